// The start: plays the platform's part for one audit of salary files, and prints what it did to their related data.
package kd.swc.hsbp.example;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.file.FileBlockBaseDataCommAuditOp;

/**
 * Stores one file type with an enabled display setting, two files in status B and three bank rows.
 * It audits both files in one call, then prints each bank row's status and the audit message.
 */
public class FileAuditExample {
    public static void main(String[] args) {
        // The platform's metadata: a related-data page of salary files, and the plug-in on the files' audit.
        DynamicObjectType.define("hsas_filebank", "name", "status", "salaryfile=hsas_salaryfile");
        OperationServiceImpl.bind("hsas_salaryfile", "audit", FileBlockBaseDataCommAuditOp.class);

        // The setting's entitytype of 1L points at the file type saved with id 1, whose
        // relatepageinfo names the file entity. enable "1", isselfembedpage false and
        // dataquerytype "1" are the values the related-data tests give a setting the audit
        // follows.
        DataStore.save(new DynamicObject[]{row("hsbs_filetype", "id", 1L, "relatepageinfo", "hsas_salaryfile"),
                row("hsbs_filedetaildisplayset", "enable", "1", "entitytype", 1L, "isselfembedpage", false, "index", 1,
                        "pagenumber", "hsas_filebank", "mainpropkey", "", "dataquerytype", "1")});
        // Both files start in status B as current versions, the state the tests audit to C.
        DynamicObject[] files = {row("hsas_salaryfile", "status", "B", "iscurrentversion", true),
                row("hsas_salaryfile", "status", "B", "iscurrentversion", true)};
        DataStore.save(files);
        // Bank 1 and bank 2 belong to the first file, bank 3 to the second. Bank 2 already stands
        // at B, so the audit meets related rows in both starting statuses.
        DataStore.save(new DynamicObject[]{row("hsas_filebank", "name", "bank 1", "status", "A", "salaryfile", files[0]),
                row("hsas_filebank", "name", "bank 2", "status", "B", "salaryfile", files[0]),
                row("hsas_filebank", "name", "bank 3", "status", "A", "salaryfile", files[1])});

        // Going through the operation service makes the plug-in bound above run as it would on the
        // platform.
        OperationResult result = new OperationServiceImpl().localInvokeOperation("audit", files, OperateOption.create());

        // Null filters load every bank row, not only those the audit touched.
        for (DynamicObject bank : new SWCDataServiceHelper("hsas_filebank").query("name,status,salaryfile", null)) {
            System.out.println(bank.getString("name") + " of file " + bank.getLong("salaryfile") + ": status " + bank.getString("status"));
        }
        System.out.println("audit: " + result.getMessage());
    }

    /**
     * Values alternate property name and value, so row("x", "name", "a") sets one property. An odd
     * count fails with an index error, and a non-String name fails with a cast error.
     */
    private static DynamicObject row(String entityName, Object... values) {
        DynamicObject row = new DynamicObject(DynamicObjectType.get(entityName));
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }
}
