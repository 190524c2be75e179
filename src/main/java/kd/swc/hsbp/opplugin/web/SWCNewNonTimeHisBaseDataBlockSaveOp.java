/*
 * Save plugin for non-time history records. Before the transaction, it forces every record's
 * status to C when the caller passes the status variable C. After the transaction, it sets a fixed
 * save-success message.
 */
package kd.swc.hsbp.opplugin.web;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * description: 历史非时间版本记录保存
 *
 */
public class SWCNewNonTimeHisBaseDataBlockSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] objs = args.getDataEntities();
        // A null entity array leaves the records untouched.
        if (objs == null) {
            return;
        }
        // Any other value, or no status variable at all, leaves record statuses as submitted.
        String statusParam = getOption().getVariableValue("status", null);
        // 状态参数为C时，将数据状态置为C
        if (statusParam != null && "C".equals(statusParam)) {
            for (DynamicObject dataEntity : objs) {
                dataEntity.set("status", "C");
            }
        }
    }

    /**
     * 在操作事务提交结束后执行
     *
     * @param args 操作事务执行后回传的参数
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        getOperationResult().setMessage(ResManager.loadKDString("保存成功。", "SWCNewHisBlockBaseDataCommEdit_0",
                "swc-hsbp-formplugin"));
    }

}
