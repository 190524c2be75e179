// Stand-in for the HR base layer's version line helper.
package kd.hr.hbp.business.domain.util;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;

public class HisLineOpUtil {
    public static HisVersionParamBo saveEffect(DynamicObject[] rows, OperateOption option) {
        return new HisVersionParamBo(rows, option);
    }
}
