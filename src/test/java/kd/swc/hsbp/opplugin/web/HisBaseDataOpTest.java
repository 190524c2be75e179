/*
 * Checks the history-model plug-ins on a main entity and its his entity, which are defined with
 * identical properties. The effect operation turns his rows into versions of the main entity. The
 * save plug-ins on the main entity audit, copy or make rows effective depending on the option
 * variables status, statusCancel and pageId. Results come back through the operation message and
 * the option variables newPkId, currentPkId and changeRespData.
 */
package kd.swc.hsbp.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.opplugin.OpTestBase;

class HisBaseDataOpTest extends OpTestBase {
    private static final String MAIN = "hsbs_tgrade";

    @BeforeAll
    static void defineEntities() {
        // creator references bos_user. version() finds a record's non-current rows by boid.
        String[] properties = {"name", "status", "enable", "boid", "iscurrentversion", "bsed", "bsled", "creator=bos_user", "createtime"};
        DynamicObjectType.define(MAIN, properties);
        DynamicObjectType.define(MAIN + "his", properties);
        OperationServiceImpl.bind(MAIN + "his", "effect", AbstractSWCNewHisBaseDataHisEffectOp.class);
    }

    /**
     * Arguments alternate variable name and value, so option("status", "C") sets one variable.
     */
    private static OperateOption option(String... nameValues) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < nameValues.length; i += 2) {
            option.setVariableValue(nameValues[i], nameValues[i + 1]);
        }
        return option;
    }

    /**
     * Returns the first non-current main row with that boid, and fails with an index error when
     * there is none.
     */
    private static DynamicObject version(long boid) {
        QFilter filter = new QFilter("boid", "=", boid).and("iscurrentversion", "=", Boolean.FALSE);
        return DataStore.load(MAIN, null, filter.toArray(), null)[0];
    }

    @Test
    void effectMakesEachHistoryRowANewTimeVersion() {
        // The effect stamps this user as creator of the new version, as v1's creator 7 shows.
        RequestContext.get().setCurrUserId(7L);
        DynamicObject h1 = stored(MAIN + "his", "name", "g1", "status", "A", "boid", 501L, "bsed", new Date());
        DynamicObject h2 = stored(MAIN + "his", "name", "g2", "status", "A", "boid", 502L, "bsed", new Date());
        // The tip is appended to the success message, giving "保存成功。 warn".
        OperateOption option = option("showWarningTip", " warn");

        OperationResult result = run("effect", option, h1, h2);

        assertEquals("保存成功。 warn", result.getMessage());
        DynamicObject v1 = version(501L);
        assertEquals("C", v1.getString("status"));
        assertEquals("1", v1.getString("enable"));
        assertEquals(7L, v1.getLong("creator"));
        assertNotNull(v1.get("createtime"));
        // The main row whose id equals h2's boid 502 carries h2's name and is current.
        assertEquals("g2", load(row(MAIN, "id", 502L)).getString("name"));
        assertTrue(load(row(MAIN, "id", 502L)).getBoolean("iscurrentversion"));
        // newPkId holds the first new version's id, and currentPkId holds the first row's boid
        // 501.
        assertEquals(v1.getString("id"), option.getVariableValue("newPkId", null));
        assertEquals("501", option.getVariableValue("currentPkId", null));
        // Keys are the his rows' ids and values the ids of their new versions.
        JsonObject changes = new Gson().fromJson(option.getVariableValue("changeRespData", null), JsonObject.class);
        assertEquals(v1.getLong("id"), changes.get(h1.getString("id")).getAsLong());
        assertEquals(version(502L).getLong("id"), changes.get(h2.getString("id")).getAsLong());
    }

    @Test
    void effectFailsWhenTheVersionServiceRefuses() {
        // Unlike the rows above, this one has no bsed. The effect throws a "保存失败：" message and
        // stores no main row for boid 503.
        DynamicObject h = stored(MAIN + "his", "name", "g", "status", "A", "boid", 503L);

        KDBizException failure = assertThrows(KDBizException.class, () -> run("effect", OperateOption.create(), h));

        assertTrue(failure.getMessage().startsWith("保存失败："), failure.getMessage());
        assertNull(load(row(MAIN, "id", 503L)));
    }

    @Test
    void nonTimeBlockSaveAuditsRowsOnlyWithOptionStatusC() {
        OperationServiceImpl.bind(MAIN, "save", SWCNewNonTimeHisBaseDataBlockSaveOp.class);
        DynamicObject[] rows = {row(MAIN, "name", "a", "status", "A"), row(MAIN, "name", "b", "status", "A")};

        // With status C in the options both rows are stored audited, while status B leaves the
        // next row at A.
        OperationResult result = run("save", option("status", "C"), rows);

        assertEquals("保存成功。", result.getMessage());
        assertEquals("C", load(rows[0]).getString("status"));
        assertEquals("C", load(rows[1]).getString("status"));
        DynamicObject kept = row(MAIN, "name", "c", "status", "A");
        run("save", option("status", "B"), kept);
        assertEquals("A", load(kept).getString("status"));
    }

    @Test
    void nonTimeSaveAfterAuditStoresAuditedCopiesAndNewPkIdOnlyForAPage() {
        OperationServiceImpl.bind(MAIN, "save", SWCNewNonTimeHisBaseDataSaveAfterAuditOp.class);
        // With pageId set, newPkId is filled. The later run without it leaves newPkId unset.
        OperateOption option = option("pageId", "page1");
        DynamicObject[] rows = {row(MAIN, "name", "a", "status", "A", "boid", 601L), row(MAIN, "name", "b", "status", "A", "boid", 602L)};

        OperationResult result = run("save", option, rows);

        assertEquals("保存成功。", result.getMessage());
        // Each saved row gets a non-current audited copy under its boid, and the row with id 602
        // is audited too.
        DynamicObject copy = version(601L);
        assertEquals(copy.getString("id"), option.getVariableValue("newPkId", null));
        assertEquals("C", copy.getString("status"));
        assertEquals("b", version(602L).getString("name"));
        assertEquals("C", load(row(MAIN, "id", 602L)).getString("status"));
        OperateOption noPage = option();
        run("save", noPage, row(MAIN, "name", "c", "status", "A"));
        assertNull(noPage.getVariableValue("newPkId", null));
    }

    @Test
    void timeBlockSaveMakesSavedRowsEffective() {
        OperationServiceImpl.bind(MAIN, "save", SWCNewTimeHisBaseDataBlockSaveOp.class);
        // The current rows use their boid as id.
        DynamicObject c1 = stored(MAIN, "id", 701L, "boid", 701L, "name", "old1", "status", "C", "iscurrentversion", true);
        DynamicObject c2 = stored(MAIN, "id", 702L, "boid", 702L, "name", "old2", "status", "C", "iscurrentversion", true);
        DynamicObject[] rows = {row(MAIN, "boid", 701L, "name", "new1", "status", "A", "bsed", new Date()),
                row(MAIN, "boid", 702L, "name", "new2", "status", "A", "bsed", new Date())};

        // Status C makes the save effective. The current rows of boids 701 and 702 take the new
        // names, the first saved row is audited and the second is stored as not current.
        OperationResult result = run("save", option("status", "C", "eventId", "42"), rows);

        assertEquals("保存成功。", result.getMessage());
        assertEquals("new1", load(c1).getString("name"));
        assertEquals("new2", load(c2).getString("name"));
        assertEquals("C", load(rows[0]).getString("status"));
        assertFalse(load(rows[1]).getBoolean("iscurrentversion"));
    }

    @Test
    void timeBlockSaveOnlySavesWhenCancelledNotAuditingOrNotPending() {
        OperationServiceImpl.bind(MAIN, "save", SWCNewTimeHisBaseDataBlockSaveOp.class);
        DynamicObject current = stored(MAIN, "id", 801L, "boid", 801L, "name", "old", "status", "C", "iscurrentversion", true);
        // Three cases that must only save: a cancelled audit, status B, and a row already at B.
        // Each row keeps its own status, and the current row keeps its old name.
        OperateOption[] options = {option("status", "C", "statusCancel", "1"), option("status", "B"), option("status", "C")};
        String[] statuses = {"A", "A", "B"};
        for (int i = 0; i < options.length; i++) {
            DynamicObject row = row(MAIN, "boid", 801L, "name", "new", "status", statuses[i], "bsed", new Date());
            run("save", options[i], row);
            assertEquals(statuses[i], load(row).getString("status"));
            assertEquals("old", load(current).getString("name"));
        }
    }

    @Test
    void timeBlockSaveFailureKeepsTheCurrentVersion() {
        OperationServiceImpl.bind(MAIN, "save", SWCNewTimeHisBaseDataBlockSaveOp.class);
        DynamicObject current = stored(MAIN, "id", 901L, "boid", 901L, "name", "old", "status", "C", "iscurrentversion", true);
        DynamicObject row = row(MAIN, "boid", 901L, "name", "new", "status", "A");

        // A row without bsed under status C makes the save throw. The current version keeps its
        // name and the row is not stored.
        KDBizException failure = assertThrows(KDBizException.class, () -> run("save", option("status", "C"), row));

        assertTrue(failure.getMessage().startsWith("保存失败："), failure.getMessage());
        assertEquals("old", load(current).getString("name"));
        assertNull(load(row));
    }
}
