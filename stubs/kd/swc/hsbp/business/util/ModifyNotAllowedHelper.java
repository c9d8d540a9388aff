/* Replacement for the salary library's check of fields that a stored record may not change. */
package kd.swc.hsbp.business.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public final class ModifyNotAllowedHelper {
    private ModifyNotAllowedHelper() {
    }

    /** For each stored record that changes one of the fields, the message naming them. */
    public static Map<DynamicObject, String> checkFieldNotAllowedModify(List<DynamicObject> records, List<String> fields) {
        Map<DynamicObject, String> result = new HashMap<>();
        for (DynamicObject record : records) {
            DynamicObject stored = record.getLong("id") == 0L ? null
                    : EntityStore.find(record.getDataEntityType().getName(), record.getLong("id"));
            if (stored == null) {
                continue;
            }
            StringJoiner changed = new StringJoiner("、");
            for (String field : fields) {
                if (!new QFilter(field, "=", record.get(field)).matches(stored)) {
                    changed.add(field);
                }
            }
            if (changed.length() > 0) {
                result.put(record, ResManager.loadKDString("“{0}”不允许修改。", "ModifyNotAllowedHelper_0", "swc-hsbp-business", changed.toString()));
            }
        }
        return result;
    }
}
