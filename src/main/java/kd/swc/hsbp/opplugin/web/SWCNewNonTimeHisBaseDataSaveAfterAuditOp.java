/*
 * Saves submitted history records as a new non-time version inside the operation transaction. Each
 * record is copied onto an empty object of the same entity and marked status C, and all are saved
 * in one call. A missing response, or one whose code is not 200, aborts the operation with a
 * business exception that carries the response message. When a pageId variable is present, the
 * first new object's id is published as newPkId. After the transaction, a fixed success message is
 * set.
 */
package kd.swc.hsbp.opplugin.web;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * description: 历史非时间版本记录保存
 *
 */
public class SWCNewNonTimeHisBaseDataSaveAfterAuditOp extends AbstractOperationServicePlugIn {

    /**
     * 在执行操作的准备阶段被调用
     *
     * @param e 准备属性事件参数
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> preparePropFieldKeys = e.getFieldKeys();
        // Makes bsed and bsled part of the loaded fields, so the copy below carries them.
        preparePropFieldKeys.add("bsed");
        preparePropFieldKeys.add("bsled");
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] objs = args.getDataEntities();
        if (objs == null) {
            // A null entity array ends the step without saving.
            return;
        }
        // The entity name is used unchanged, taken from the first record, so new objects have the
        // submitted records' own type.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(objs[0].
                getDataEntityType().getName());
        List<DynamicObject> newHisDys = new ArrayList<>(10);
        DynamicObject hisDyn = null;
        for (DynamicObject dynamicObject : objs) {
            hisDyn = serviceHelper.generateEmptyDynamicObject();
            SWCHisBaseDataHelper.transferDynamicObject(dynamicObject,
                    hisDyn, null, null);
            // Status C is set after the copy, so it overrides whatever status the submitted record
            // had.
            hisDyn.set("status", "C");
            newHisDys.add(hisDyn);
        }
        HisResponse<VersionChangeRespData> res = BaseDataHisHelper.saveNoTimeVersion(newHisDys.toArray(new DynamicObject[0]), true);
        // Only code 200 counts as success.
        if (res != null && "200".equals(res.getCode())) {
            String pageId = getOption().getVariableValue("pageId", null);
            // Without pageId, no new id is handed back through the option variables.
            if (pageId != null) {
                SWCAppCache.get("hsas");
                getOption().setVariableValue("newPkId", res.getData().getNewDynamicObjects()[0].getString("id"));
            }
        } else {
            // A null response leaves the %s slot of the failure message empty.
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("保存失败：%s",
                    "SWCNewHisBaseDataBlockSaveOp_0", "swc-hsbp-opplugin"), res == null ? "" : res.getMessage()));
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
