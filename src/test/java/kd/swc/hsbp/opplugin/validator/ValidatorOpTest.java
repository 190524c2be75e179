/*
 * Checks the validators that guard shared base data, on a page entity whose parent references
 * itself. The network control validator refuses rows another user holds a modify lock on, naming
 * that user from bos_user. The control strategy validator passes every row. The single save and
 * delete plug-ins, bound ahead of the validators, let rows past HRDataBaseConfigValidator's data
 * dependency check while the lock check still applies.
 */
package kd.swc.hsbp.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.DataStore;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.opplugin.validator.HRDataBaseConfigValidator;
import kd.swc.hsbp.opplugin.OpTestBase;
import kd.swc.hsbp.opplugin.file.FileBlockBaseDataCommForSingleDeleteOp;
import kd.swc.hsbp.opplugin.file.FileBlockBaseDataCommForSingleSaveOp;

class ValidatorOpTest extends OpTestBase {
    private static final String PAGE = "hsas_tshared";
    private static final String EDITING = "正在编辑该记录，当前无法进行修改。";

    @BeforeAll
    static void defineEntities() {
        DynamicObjectType.define(PAGE, "name", "parent=" + PAGE);
    }

    /**
     * Takes the lock in the group MutexHelper gives for the page's modify action. Closing the
     * handle keeps the lock, as the refused saves below show.
     */
    private static void lock(DynamicObject row, String userId) throws IOException {
        try (DataMutex mutex = DataMutex.create()) {
            mutex.require(row.getString("id"), PAGE, MutexHelper.getMutexGroupId(PAGE, "modify"), userId);
        }
    }

    @Test
    void networkControlRefusesRowsThatAnotherUserEdits() throws IOException {
        OperationServiceImpl.bind(PAGE, "save", SWCNetworkControlValidator.class);
        stored("bos_user", "id", 81L, "name", "Zhang");
        DynamicObject locked = stored(PAGE, "name", "old");
        DynamicObject free = stored(PAGE, "name", "old");
        // Only this row is locked, yet the whole save fails and the free row is not stored either.
        lock(locked, "81");
        locked.set("name", "new");
        free.set("name", "new");

        OperationResult result = run("save", OperateOption.create(), locked, free);

        assertFalse(result.isSuccess());
        assertEquals("Zhang" + EDITING, result.getMessage());
        assertEquals("old", load(free).getString("name"));
        // Every mutex handle the validator opens must be closed again.
        assertEquals(0, DataMutex.openCount());
    }

    @Test
    void networkControlNamesNoOneForANamelessUserAndPassesUnknownUsers() throws IOException {
        OperationServiceImpl.bind(PAGE, "save", SWCNetworkControlValidator.class);
        stored("bos_user", "id", 82L);
        DynamicObject nameless = stored(PAGE);
        DynamicObject noUser = stored(PAGE);
        DynamicObject unknownUser = stored(PAGE);
        lock(nameless, "82");
        // A lock without a user, and one by a user absent from bos_user, are not refused. A user
        // with no name yields the message without a name.
        lock(noUser, null);
        lock(unknownUser, "404");

        // A single message, so the row locked without a user passed.
        assertEquals("网络互斥检测出有人" + EDITING, run("save", OperateOption.create(), nameless, noUser).getMessage());
        assertTrue(run("save", OperateOption.create(), noUser, unknownUser).isSuccess());
        assertEquals(0, DataMutex.openCount());
    }

    @Test
    void controlStrategyPassesEveryRow() {
        OperationServiceImpl.bind(PAGE, "save", SWCBaseDataCtrlStrategyValidator.class);

        assertTrue(run("save", OperateOption.create(), row(PAGE, "name", "a"), row(PAGE, "name", "b")).isSuccess());
    }

    @Test
    void singleSaveAndDeleteDropOnlyTheDataDependencyCheck() throws IOException {
        stored("bos_user", "id", 83L, "name", "Li");
        DynamicObject shared = stored(PAGE, "name", "shared");
        DynamicObject shared2 = stored(PAGE, "name", "shared2");
        // Each row's parent is itself, and other's parent is shared. With only the two validators
        // bound, saving or deleting shared and shared2 fails.
        shared.set("parent", shared.getPkValue());
        shared2.set("parent", shared2.getPkValue());
        DataStore.save(new DynamicObject[]{shared, shared2});
        DynamicObject other = stored(PAGE, "name", "other", "parent", shared.getPkValue());
        lock(other, "83");

        OperationServiceImpl.bind(PAGE, "save", HRDataBaseConfigValidator.class, SWCNetworkControlValidator.class);
        assertFalse(run("save", OperateOption.create(), shared, shared2).isSuccess());
        // With the single-save plug-in bound first, the same save passes, while the locked row is
        // still refused with its holder's name.
        OperationServiceImpl.bind(PAGE, "save", FileBlockBaseDataCommForSingleSaveOp.class, HRDataBaseConfigValidator.class, SWCNetworkControlValidator.class);
        assertTrue(run("save", OperateOption.create(), shared, shared2).isSuccess());
        assertEquals("Li" + EDITING, run("save", OperateOption.create(), other).getMessage());

        OperationServiceImpl.bind(PAGE, "delete", HRDataBaseConfigValidator.class, SWCNetworkControlValidator.class);
        assertFalse(run("delete", OperateOption.create(), shared, shared2).isSuccess());
        OperationServiceImpl.bind(PAGE, "delete", FileBlockBaseDataCommForSingleDeleteOp.class, HRDataBaseConfigValidator.class, SWCNetworkControlValidator.class);
        assertTrue(run("delete", OperateOption.create(), shared, shared2).isSuccess());
        // Both rows are deleted, while the refused row is still stored.
        assertNull(load(shared));
        assertNull(load(shared2));
        assertEquals("Li" + EDITING, run("delete", OperateOption.create(), other).getMessage());
        assertNotNull(load(other));
    }
}
