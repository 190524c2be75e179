// Stand-in for the platform's event in which plug-ins name the properties they read.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
