/*
 * Checks how the file plug-ins carry a salary file's audit, delete or save over to rows of related
 * pages. Related pages come from enabled, non-embedded display settings of a file type whose
 * relatepageinfo names the file entity. Each setting's dataquerytype decides how rows are matched:
 * "1" by a property referencing the file (named by mainpropkey, or found from metadata when that
 * is empty), "2" by employee, "3" by person. The @BeforeEach binding restores plain submit, audit
 * and confirmchange on the page, since some tests rebind them to Refuse.
 */
package kd.swc.hsbp.opplugin.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.DataStore;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.opplugin.OpTestBase;

class FileRelatedDataOpTest extends OpTestBase {
    private static final String FILE = "hsas_salaryfile";
    private static final String PAGE = "hsas_tbank";

    /** A validator bound to a page's operation that refuses every row. */
    public static class Refuse extends AbstractValidator {
        @Override
        public void validate() {
            // Adds one error per row reading "refused " plus its key, so a test can tell which
            // rows reached the validator and in what order.
            for (ExtendedDataEntity row : getDataEntities()) {
                addErrorMessage(row, "refused " + row.getDataEntity().getPkValue());
            }
        }
    }

    @BeforeEach
    void bindOperations() {
        // The page references the file entity, employees and persons. hsas_tnoref has no property
        // referencing the file.
        DynamicObjectType.define(PAGE, "status", "iscurrentversion", "datastatus",
                "salaryfile=" + FILE, "employee=hr_employee", "person=hr_person");
        DynamicObjectType.define("hsas_tnoref", "status");
        OperationServiceImpl.bind(FILE, "audit", FileBlockBaseDataCommAuditOp.class);
        OperationServiceImpl.bind(FILE, "delete", FileBlockBaseDataCommDeleteOp.class);
        OperationServiceImpl.bind(PAGE, "submit");
        OperationServiceImpl.bind(PAGE, "audit");
        OperationServiceImpl.bind(PAGE, "confirmchange");
    }

    /**
     * Stores a current file whose employee and person are plain ids, which the type "2" and "3"
     * settings match on.
     */
    private static DynamicObject file(String status, long employee, long person) {
        return stored(FILE, "status", status, "iscurrentversion", true, "employee", employee, "person", person);
    }

    /**
     * Each call stores its own file type, so several settings can point at the same page with
     * different query types and indexes.
     */
    private static void config(String page, String mainPropKey, String queryType, int index) {
        DynamicObject fileType = stored("hsbs_filetype", "relatepageinfo", FILE);
        stored("hsbs_filedetaildisplayset", "enable", "1", "entitytype", fileType, "isselfembedpage", false,
                "index", index, "pagenumber", page, "mainpropkey", mainPropKey, "dataquerytype", queryType);
    }

    /**
     * Reads the stored status, or null when the row is gone.
     */
    private static String status(DynamicObject row) {
        DynamicObject stored = load(row);
        return stored == null ? null : stored.getString("status");
    }

    @Test
    void auditSubmitsAndAuditsRelatedRowsOfAuditedFiles() {
        config(PAGE, "salaryfile", "1", 1);
        DynamicObject f1 = file("B", 11, 21);
        DynamicObject f2 = file("B", 12, 22);
        DynamicObject other = file("B", 13, 23);
        // Two rows of f1 start at A and at B, one row of f2 at A, and one row of the file left out
        // of the audit at A.
        DynamicObject[] rows = {stored(PAGE, "status", "A", "salaryfile", f1), stored(PAGE, "status", "B", "salaryfile", f1),
                stored(PAGE, "status", "A", "salaryfile", f2), stored(PAGE, "status", "A", "salaryfile", other)};

        assertTrue(run("audit", OperateOption.create(), f1, f2).isSuccess());

        assertEquals("C", status(f1));
        assertEquals("C", status(rows[0]));
        assertEquals("C", status(rows[1]));
        assertEquals("C", status(rows[2]));
        // The row of the file left out of the call keeps A, while rows of both audited files reach
        // C from A as well as from B.
        assertEquals("A", status(rows[3]));
    }

    @Test
    void auditFindsRelatedRowsByEachQueryTypeAndSkipsPagesWithoutFileProperty() {
        // The first setting points at an entity with no property referencing the file, so the
        // audit must skip it rather than fail.
        config("hsas_tnoref", "", "1", 0);
        config(PAGE, "", "1", 1);
        config(PAGE, "employee", "2", 2);
        config(PAGE, "person", "3", 3);
        DynamicObject f1 = file("B", 11, 21);
        DynamicObject f2 = file("B", 12, 22);
        DynamicObject byFile = stored(PAGE, "status", "A", "salaryfile", f1);
        // Matched through f2's employee 12 under query type "2", while byPerson is matched through
        // f1's person 21 under type "3". unrelated matches neither file and keeps A.
        DynamicObject byEmployee = stored(PAGE, "status", "A", "employee", 12L);
        DynamicObject byPerson = stored(PAGE, "status", "B", "person", 21L);
        DynamicObject unrelated = stored(PAGE, "status", "A", "employee", 99L, "person", 98L);
        DynamicObject noRef = stored("hsas_tnoref", "status", "A");

        assertTrue(run("audit", OperateOption.create(), f1, f2).isSuccess());

        assertEquals("C", status(byFile));
        assertEquals("C", status(byEmployee));
        assertEquals("C", status(byPerson));
        assertEquals("A", status(unrelated));
        assertEquals("A", status(noRef));
    }

    @Test
    void auditFindsRelatedRowsOfAnotherFileEntityWithoutAKey() {
        // A second file entity whose bank page links to it through a property named tfile. With an
        // empty mainpropkey, the property must be found from the reference, not from a fixed name.
        DynamicObjectType.define("hsas_tfile", "status");
        DynamicObjectType.define("hsas_tfilebank", "status", "tfile=hsas_tfile");
        OperationServiceImpl.bind("hsas_tfile", "audit", FileBlockBaseDataCommAuditOp.class);
        DynamicObject fileType = stored("hsbs_filetype", "relatepageinfo", "hsas_tfile");
        stored("hsbs_filedetaildisplayset", "enable", "1", "entitytype", fileType, "isselfembedpage", false,
                "index", 1, "pagenumber", "hsas_tfilebank", "mainpropkey", "", "dataquerytype", "1");
        DynamicObject tfile = stored("hsas_tfile", "status", "B");
        DynamicObject related = stored("hsas_tfilebank", "status", "A", "tfile", tfile);

        assertTrue(run("audit", OperateOption.create(), tfile).isSuccess());

        assertEquals("C", status(related));
    }

    @Test
    void auditWithoutMatchingConfigLeavesRelatedRows() {
        DynamicObject fileType = stored("hsbs_filetype", "relatepageinfo", FILE);
        // Neither setting counts, since the first is disabled and the second is an embedded page.
        // Only the file itself gets audited.
        stored("hsbs_filedetaildisplayset", "enable", "0", "entitytype", fileType, "pagenumber", PAGE, "mainpropkey", "salaryfile", "dataquerytype", "1");
        stored("hsbs_filedetaildisplayset", "enable", "1", "entitytype", fileType, "isselfembedpage", true, "pagenumber", PAGE, "mainpropkey", "salaryfile", "dataquerytype", "1");
        DynamicObject f1 = file("B", 11, 21);
        DynamicObject related = stored(PAGE, "status", "A", "salaryfile", f1);

        assertTrue(run("audit", OperateOption.create(), f1).isSuccess());

        assertEquals("C", status(f1));
        assertEquals("A", status(related));
    }

    @Test
    void auditStopsWhenRelatedSubmitOrAuditFails() {
        config(PAGE, "salaryfile", "1", 1);
        DynamicObject f1 = file("B", 11, 21);
        DynamicObject pending = stored(PAGE, "status", "A", "salaryfile", f1);
        // Refuse on the page's submit makes the whole audit throw with its message. The file stays
        // at B and the related row at A.
        OperationServiceImpl.bind(PAGE, "submit", Refuse.class);

        KDBizException submitFailure = assertThrows(KDBizException.class, () -> run("audit", OperateOption.create(), f1));
        assertEquals("refused " + pending.getPkValue(), submitFailure.getMessage());
        assertEquals("B", status(f1));
        assertEquals("A", status(pending));

        OperationServiceImpl.bind(PAGE, "submit");
        OperationServiceImpl.bind(PAGE, "audit", Refuse.class);
        // Runs on a fresh copy of f1 from the store, which the failed run left at B. The refused
        // audit likewise leaves the related row at A.
        KDBizException auditFailure = assertThrows(KDBizException.class, () -> run("audit", OperateOption.create(), load(f1)));
        assertEquals("refused " + pending.getPkValue(), auditFailure.getMessage());
        assertEquals("A", status(pending));
    }

    @Test
    void deleteRemovesPendingRelatedRowsExceptThoseOfKeptFiles() {
        // All three query types point at the page, so related rows are found by file, by employee
        // and by person.
        config(PAGE, "", "1", 1);
        config(PAGE, "employee", "2", 2);
        config(PAGE, "person", "3", 3);
        DynamicObject f1 = file("A", 11, 21);
        DynamicObject f2 = file("A", 12, 22);
        // An audited file that survives the delete and shares employee 12 with f2.
        file("C", 12, 23);
        DynamicObject byFile = stored(PAGE, "status", "A", "salaryfile", f1);
        DynamicObject byEmployee = stored(PAGE, "status", "A", "employee", 11L);
        // Matches f2 by employee 12, but the surviving file has that employee too, so the row
        // stays.
        DynamicObject keptEmployee = stored(PAGE, "status", "A", "employee", 12L);
        DynamicObject byPerson = stored(PAGE, "status", "A", "person", 22L);
        // Already audited, so the delete leaves it even though it references a deleted file.
        DynamicObject audited = stored(PAGE, "status", "C", "salaryfile", f2);

        assertTrue(run("delete", OperateOption.create(), f1, f2).isSuccess());

        assertNull(load(f1));
        assertNull(load(byFile));
        assertNull(load(byEmployee));
        assertNull(load(byPerson));
        assertNotNull(load(keptEmployee));
        assertNotNull(load(audited));
    }

    @Test
    void saveStoresRowsOfAuditedCurrentFilesAsAudited() {
        OperationServiceImpl.bind(PAGE, "save", FileBlockBaseDataCommSaveOp.class);
        config(PAGE, "", "1", 1);
        DynamicObject audited = file("C", 11, 21);
        DynamicObject pending = file("B", 12, 22);
        // Unsaved rows. The one pointing at the audited file is stored as C, the other keeps the A
        // it came with.
        DynamicObject[] rows = {row(PAGE, "status", "A", "salaryfile", audited), row(PAGE, "status", "A", "salaryfile", pending)};

        OperationResult result = run("save", OperateOption.create(), rows);

        assertEquals("保存成功。", result.getMessage());
        assertEquals("C", status(rows[0]));
        assertEquals("A", status(rows[1]));
    }

    @Test
    void saveFindsFilesByEmployeeOrPersonAndNeedsAKeyForThem() {
        OperationServiceImpl.bind(PAGE, "save", FileBlockBaseDataCommSaveOp.class);
        file("C", 11, 21);
        DynamicObject fileType = stored("hsbs_filetype", "relatepageinfo", FILE);
        // Query type "2" with an empty mainpropkey. The first save shows this setting matches no
        // file.
        DynamicObject conf = stored("hsbs_filedetaildisplayset", "enable", "1", "entitytype", fileType, "index", 1,
                "pagenumber", PAGE, "mainpropkey", "", "dataquerytype", "2");
        DynamicObject[] rows = {row(PAGE, "status", "A", "employee", 11L, "person", 21L), row(PAGE, "status", "A", "employee", 12L, "person", 22L)};

        run("save", OperateOption.create(), rows);
        assertEquals("A", status(rows[0]));

        // Each pass switches the setting to a query type with its key and resets rows[0] to A.
        // Only the row whose employee 11 or person 21 belongs to the audited file becomes C, and
        // the assertion message names the case.
        for (String[] typeAndKey : new String[][]{{"2", "employee"}, {"3", "person"}}) {
            conf.set("dataquerytype", typeAndKey[0]);
            conf.set("mainpropkey", typeAndKey[1]);
            DataStore.save(new DynamicObject[]{conf});
            rows[0].set("status", "A");
            run("save", OperateOption.create(), rows);
            assertEquals("C", status(rows[0]), typeAndKey[1]);
            assertEquals("A", status(rows[1]), typeAndKey[1]);
        }
    }

    @Test
    void hisSaveSubmitsAndAuditsCurrentRowsAndConfirmsChanges() {
        OperationServiceImpl.bind(PAGE, "save", FileHisBlockBaseDataCommSaveOp.class);
        config(PAGE, "salaryfile", "1", 1);
        DynamicObject audited = file("C", 11, 21);
        DynamicObject pending = file("B", 12, 22);
        // Current rows follow their file's status. The non-current row with datastatus "-3" keeps
        // A even though its file is audited.
        DynamicObject[] rows = {row(PAGE, "status", "A", "iscurrentversion", true, "salaryfile", audited),
                row(PAGE, "status", "A", "iscurrentversion", true, "salaryfile", pending),
                row(PAGE, "status", "A", "iscurrentversion", false, "datastatus", "-3", "salaryfile", audited)};

        OperationResult result = run("save", OperateOption.create(), rows);

        assertEquals("保存成功。", result.getMessage());
        assertEquals("C", status(rows[0]));
        assertEquals("A", status(rows[1]));
        assertEquals("A", status(rows[2]));

        // With confirmchange refused, saving two "-3" rows fails with both refusals joined by ";"
        // in row order, and the first change is not stored.
        OperationServiceImpl.bind(PAGE, "confirmchange", Refuse.class);
        DynamicObject[] changes = {row(PAGE, "status", "A", "iscurrentversion", false, "datastatus", "-3", "salaryfile", audited),
                row(PAGE, "status", "A", "iscurrentversion", false, "datastatus", "-3", "salaryfile", audited)};
        KDException failure = assertThrows(KDException.class, () -> run("save", OperateOption.create(), changes));
        assertEquals("refused " + changes[0].getPkValue() + ";refused " + changes[1].getPkValue(), failure.getMessage());
        assertNull(load(changes[0]));
    }
}
