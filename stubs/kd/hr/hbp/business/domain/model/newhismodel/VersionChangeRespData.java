// Stand-in for the HR base layer's version change data: the objects that a change made.
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;

public class VersionChangeRespData {
    private final DynamicObject[] newDynamicObjects;

    public VersionChangeRespData(DynamicObject[] newDynamicObjects) {
        this.newDynamicObjects = newDynamicObjects;
    }

    public DynamicObject[] getNewDynamicObjects() {
        return newDynamicObjects;
    }
}
