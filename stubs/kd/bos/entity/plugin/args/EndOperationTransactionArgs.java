// Stand-in for the platform's EndOperationTransactionArgs.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class EndOperationTransactionArgs extends OperationArgs {
    public EndOperationTransactionArgs(DynamicObject[] dataEntities) {
        super(dataEntities);
    }
}
