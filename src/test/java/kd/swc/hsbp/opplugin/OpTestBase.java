/*
 * Gives operation tests a store reset and row helpers. The snapshot taken before each test is
 * restored after it, so rows a test saves or deletes never reach the next test. Tests build rows
 * with row, save them at once with stored and read them back with load. run calls the operation
 * service, so the plug-ins and validators bound to the operation key take part.
 */
package kd.swc.hsbp.opplugin;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.service.operation.OperationServiceImpl;

/** Rows in the platform stand-in's store, and operations run as the platform runs them; each test starts from the same store. */
public abstract class OpTestBase {
    private Object snapshot;

    @BeforeEach
    void keepStore() {
        snapshot = DataStore.snapshot();
    }

    @AfterEach
    void restoreStore() {
        DataStore.restore(snapshot);
    }

    /**
     * Values alternate property name and value; an odd count fails with an index error.
     */
    protected static DynamicObject row(String entityName, Object... values) {
        DynamicObject row = new DynamicObject(DynamicObjectType.get(entityName));
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }

    protected static DynamicObject stored(String entityName, Object... values) {
        DynamicObject row = row(entityName, values);
        DataStore.save(new DynamicObject[]{row});
        return row;
    }

    /**
     * Reads the stored row by entity and key. Tests treat null as deleted or never stored.
     */
    protected static DynamicObject load(DynamicObject row) {
        return DataStore.loadById(row.getDataEntityType().getName(), row.getPkValue());
    }

    protected static OperationResult run(String operationKey, OperateOption option, DynamicObject... rows) {
        return new OperationServiceImpl().localInvokeOperation(operationKey, rows, option);
    }
}
