/*
 * Stand-in for the platform's record locks: the locks held, by entity, lock group and record id.
 * A user editing a record in another session holds its lock.
 */
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;

public class DataMutex implements AutoCloseable {
    private static final Map<String, Map<String, String>> LOCKS = new HashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    public static synchronized void lock(String pkId, String groupId, String entityId, String user) {
        Map<String, String> info = new HashMap<>();
        info.put("userid", user);
        LOCKS.put(entityId + "/" + groupId + "/" + pkId, info);
    }

    public static synchronized void clear() {
        LOCKS.clear();
    }

    /** Who holds the lock of the record, or null when it is free. */
    public Map<String, String> getLockInfo(String pkId, String groupId, String entityId) {
        synchronized (DataMutex.class) {
            return LOCKS.get(entityId + "/" + groupId + "/" + pkId);
        }
    }

    @Override
    public void close() {
    }
}
