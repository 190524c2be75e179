// Stand-in for the platform's network mutex: locks kept in memory by record id, entity, group and user id.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.mutex.impl.MutexBaseInfo;
import kd.bos.mutex.impl.MutexLockDataInfo;

public class DataMutex implements Closeable {
    private static final List<MutexLockDataInfo> LOCKS = new CopyOnWriteArrayList<>();
    private static final AtomicInteger OPEN = new AtomicInteger();
    private boolean closed;

    private DataMutex() {
        OPEN.incrementAndGet();
    }

    public static DataMutex create() {
        return new DataMutex();
    }

    /** How many mutexes are open now. */
    public static int openCount() {
        return OPEN.get();
    }

    /** Takes a lock as the user who opens the record for editing. */
    public void require(String dataObjId, String entityNumber, String groupId, String userId) {
        MutexLockDataInfo lock = new MutexLockDataInfo();
        lock.setDataObjId(dataObjId);
        lock.setEntityNumber(entityNumber);
        lock.setGroupId(groupId);
        lock.setUserId(userId);
        LOCKS.add(lock);
    }

    public List<MutexLockDataInfo> getLockInfo(List<MutexBaseInfo> keys) {
        List<MutexLockDataInfo> found = new ArrayList<>();
        for (MutexLockDataInfo lock : LOCKS) {
            for (MutexBaseInfo key : keys) {
                if (Objects.equals(lock.getDataObjId(), key.getDataObjId()) && Objects.equals(lock.getGroupId(), key.getGroupId())
                        && Objects.equals(lock.getEntityNumber(), key.getEntityNumber())) {
                    found.add(lock);
                }
            }
        }
        return found;
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            OPEN.decrementAndGet();
        }
    }
}
