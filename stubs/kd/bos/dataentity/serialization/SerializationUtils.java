// Stand-in for the platform's serializer: JSON through Gson.
package kd.bos.dataentity.serialization;

import com.google.gson.Gson;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        return new Gson().toJson(value);
    }
}
