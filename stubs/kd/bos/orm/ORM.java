/* Stand-in for the platform's ORM entry: ids from the store's one counter. */
package kd.bos.orm;

import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(MainEntityType type, int count) {
        return DB.genLongIds(type.getName(), count);
    }
}
