// Stand-in for the platform's operation event arguments: the rows of the operation.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class OperationArgs {
    private final DynamicObject[] dataEntities;

    public OperationArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
