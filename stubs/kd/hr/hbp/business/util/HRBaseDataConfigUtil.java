/*
 * Replacement for the HR library's base data configuration: whether an entity's records need audit
 * comes from the stored hbp_basedataconfig record of that entity, off when there is none.
 */
package kd.hr.hbp.business.util;

import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public final class HRBaseDataConfigUtil {
    private HRBaseDataConfigUtil() {
    }

    public static boolean getAudit(String entityName) {
        return EntityStore.query("hbp_basedataconfig", new QFilter("entitynumber", "=", entityName).toArray(), null)
                .stream().anyMatch(config -> config.getBoolean("isaudit"));
    }
}
