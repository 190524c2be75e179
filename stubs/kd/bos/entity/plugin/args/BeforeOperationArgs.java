// Stand-in for the platform's BeforeOperationArgs.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * No cancel is offered here, unlike the platform's.
 */
public class BeforeOperationArgs extends OperationArgs {
    public BeforeOperationArgs(DynamicObject[] dataEntities) {
        super(dataEntities);
    }
}
