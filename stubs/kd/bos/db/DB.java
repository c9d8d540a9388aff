/* Stand-in for the platform's database service: ids from the store's one counter. */
package kd.bos.db;

import kd.bos.orm.EntityStore;

public final class DB {
    private DB() {
    }

    public static long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = EntityStore.newId();
        }
        return ids;
    }
}
