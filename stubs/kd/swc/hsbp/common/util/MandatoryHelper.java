/* Replacement for the salary library's check of mandatory fields. */
package kd.swc.hsbp.common.util;

import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;

public final class MandatoryHelper {
    private MandatoryHelper() {
    }

    /** The fields of the list that the record leaves empty, joined with "、"; empty when all are filled. */
    public static StringJoiner checkMandatoryField(DynamicObject record, List<String> fields) {
        StringJoiner missing = new StringJoiner("、");
        for (String field : fields) {
            if (SWCObjectUtils.isEmpty(record.get(field))) {
                missing.add(field);
            }
        }
        return missing;
    }
}
