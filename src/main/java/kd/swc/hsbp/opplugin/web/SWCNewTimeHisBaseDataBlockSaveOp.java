/*
 * Save plugin for time-versioned history records, whose work happens at the end of the operation
 * transaction. The effect step runs only when the caller passes status C, no statusCancel variable
 * is present, and the first record is still status A. The records then go through the history
 * version change service, which returns the versions to keep, and their version numbers are
 * computed. Current versions are copied onto freshly loaded stored rows and saved, and non-current
 * versions are saved as returned. Any failure in the version services becomes a business error
 * with code 500. After the transaction, a fixed success message is set.
 */
package kd.swc.hsbp.opplugin.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisVersionChangeService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.HisVersionNumberService;
import kd.hr.hbp.business.domain.util.HisLineOpUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;

/**
 * description: 历史版本记录保存
 *
 */
public class SWCNewTimeHisBaseDataBlockSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Left empty so nothing runs at transaction start; all the work is in endOperationTransaction.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
    }

    /**
     * 可用于生效逻辑处理
     *
     * @param e 结束操作事务事件args
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 1. 更新生效区间、确认当前版本
        DynamicObject[] dataCol = e.getDataEntities();
        // With no entities there is no version change to make.
        if (dataCol == null || dataCol.length == 0) {
            return;
        }

        OperateOption operateOption = getOption();
        String statusCancelParam = getOption().getVariableValue("statusCancel", null);
        String statusParam = getOption().getVariableValue("status", null);

        // The mere presence of statusCancel, whatever its value, skips the effect step.
        if (statusCancelParam != null) {
            return;
        }

        // Only the first record's status is checked, and that single check decides for the whole
        // batch.
        if (statusParam != null && "C".equals(statusParam)
                && "A".equals(dataCol[0].get("status"))) {
            doSaveTimeHisEffect(dataCol, operateOption);
        }
    }

    /**
     * 执行生效保存操作
     *
     * @param dataCol       数据
     * @param operateOption 操作参数
     */
    private void doSaveTimeHisEffect(DynamicObject[] dataCol, OperateOption operateOption) {
        // Builds the version change parameters from the records and the operation option.
        HisVersionParamBo hisVersionParamBo = HisLineOpUtil.saveEffect(dataCol, operateOption);
        String eventId = operateOption.getVariableValue("eventId", null);
        // eventId arrives as a string and must parse as a long; when it is absent, no event id is
        // set.
        if (null != eventId) {
            hisVersionParamBo.setEventId(Long.valueOf(eventId));
        }
        try {
            // dataCol now refers to the versions the service returned, not the submitted records,
            // so every later step works on those.
            dataCol = HisVersionChangeService.getInstance().saveEffVersion(hisVersionParamBo);
            String entityNum = dataCol[0].getDataEntityType().getName();
            HisVersionNumberService.getInstance().calcVersionNumber(entityNum, dataCol);
        } catch (Exception ex) {
            // Any exception, including one from version numbering, is rethrown as a KDBizException
            // with code 500 and the original message.
            throw new KDBizException(ex, new ErrorCode("500",
                    String.format(Locale.ROOT, ResManager.loadKDString("保存失败：%s", "SWCNewHisBaseDataBlockSaveOp_0",
                            "swc-hsbp-opplugin"), ex.getMessage())));
        }

        // Splits the results by iscurrentversion: non-current versions are saved directly, while
        // current ones are keyed by id for merging with stored rows.
        List<Long> hisCurrDyIds = new ArrayList<>(10);
        Map<Long, DynamicObject> hisCurrDyMaps = new HashMap<>(16);
        List<DynamicObject> hisVerDys = new ArrayList<>(10);
        for (DynamicObject dy : dataCol) {
            if (!dy.getBoolean("iscurrentversion")) {
                hisVerDys.add(dy);
            } else {
                hisCurrDyIds.add(dy.getLong("id"));
                hisCurrDyMaps.put(dy.getLong("id"), dy);
            }
        }

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(dataCol[0].getDataEntityType().getName());
        // Loads the stored rows of the current versions so their values are overwritten in place.
        // Current rows are saved before the historical ones, and a stored row without a matching
        // result is saved unchanged.
        DynamicObject[] currDBDys = serviceHelper.query(hisCurrDyIds.toArray());
        for (DynamicObject currDBDy : currDBDys) {
            DynamicObject currDy = hisCurrDyMaps.get(currDBDy.getLong("id"));
            if (currDy != null) {
                SWCHisBaseDataHelper.transferDynamicObject(currDy,
                        currDBDy, null, null);

            }
        }

        //当为当前数据时候
        serviceHelper.save(currDBDys);
        //当为历史数据时候保存
        serviceHelper.save(hisVerDys.toArray(new DynamicObject[0]));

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
