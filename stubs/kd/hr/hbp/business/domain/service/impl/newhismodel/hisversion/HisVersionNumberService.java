// Stand-in for the HR base layer's version numbering: a plain stand-in that numbers nothing.
package kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion;

import kd.bos.dataentity.entity.DynamicObject;

public class HisVersionNumberService {
    private static final HisVersionNumberService INSTANCE = new HisVersionNumberService();

    public static HisVersionNumberService getInstance() {
        return INSTANCE;
    }

    public void calcVersionNumber(String entityNumber, DynamicObject[] rows) {
    }
}
