// Stand-in for the platform's lock held on a record, with the id of the user who holds it.
package kd.bos.mutex.impl;

public class MutexLockDataInfo extends MutexBaseInfo {
    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
