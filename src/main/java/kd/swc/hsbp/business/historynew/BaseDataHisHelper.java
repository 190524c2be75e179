/*
 * Turns rows into an effective history version through the history-model service and reports the
 * outcome as a HisResponse instead of throwing. The two public methods differ only in the
 * time-version flag they pass. saveVersion builds the parameter from the rows, asks the service
 * for the new rows and saves them if asked. It then answers code "200" with those rows, or "500"
 * with the exception message when a RuntimeException occurs.
 */
package kd.swc.hsbp.business.historynew;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisVersionChangeService;
import kd.hr.hbp.business.domain.util.HisLineOpUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 基础资料历史版本生效
 */
public class BaseDataHisHelper {

    public static HisResponse<VersionChangeRespData> saveTimeVersion(DynamicObject[] rows, boolean save) {
        return saveVersion(rows, save, true);
    }

    public static HisResponse<VersionChangeRespData> saveNoTimeVersion(DynamicObject[] rows, boolean save) {
        return saveVersion(rows, save, false);
    }

    private static HisResponse<VersionChangeRespData> saveVersion(DynamicObject[] rows, boolean save, boolean timeVersion) {
        // Built outside the try, so a failure here propagates instead of becoming a "500"
        // response.
        HisVersionParamBo param = HisLineOpUtil.saveEffect(rows, OperateOption.create());
        param.setTimeVersion(timeVersion);
        try {
            DynamicObject[] newRows = HisVersionChangeService.getInstance().saveEffVersion(param);
            // Nothing is saved for an empty result. All new rows go through one helper named by
            // the first row's entity.
            if (save && newRows.length > 0) {
                new SWCDataServiceHelper(newRows[0].getDataEntityType().getName()).save(newRows);
            }
            return new HisResponse<>("200", null, new VersionChangeRespData(newRows));
        } catch (RuntimeException e) {
            return new HisResponse<>("500", e.getMessage(), null);
        }
    }
}
