// Stand-in for the platform's mutex key: record id, entity and lock group.
package kd.bos.mutex.impl;

public class MutexBaseInfo {
    private String dataObjId;
    private String groupId;
    private String entityNumber;

    public String getDataObjId() {
        return dataObjId;
    }

    public void setDataObjId(String dataObjId) {
        this.dataObjId = dataObjId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
