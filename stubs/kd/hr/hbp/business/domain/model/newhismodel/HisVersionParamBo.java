// Stand-in for the HR base layer's version parameters: the rows to make effective, their option and event.
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public class HisVersionParamBo {
    private final DynamicObject[] dataEntities;
    private final OperateOption option;
    private Long eventId;
    private boolean timeVersion = true;

    public HisVersionParamBo(DynamicObject[] dataEntities, OperateOption option) {
        this.dataEntities = dataEntities;
        this.option = option;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public boolean isTimeVersion() {
        return timeVersion;
    }

    public void setTimeVersion(boolean timeVersion) {
        this.timeVersion = timeVersion;
    }
}
