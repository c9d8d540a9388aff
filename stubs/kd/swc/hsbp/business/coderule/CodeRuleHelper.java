/* Replacement for the salary library's code rules: the next number of an entity, its key and a sequence. */
package kd.swc.hsbp.business.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;

public final class CodeRuleHelper {
    private static final Map<String, AtomicInteger> SEQUENCES = new ConcurrentHashMap<>();

    private CodeRuleHelper() {
    }

    public static String getNumber(DynamicObject record, Long orgId) {
        String entity = record.getDataEntityType().getName();
        int next = SEQUENCES.computeIfAbsent(entity, e -> new AtomicInteger()).incrementAndGet();
        return String.format("%s-%06d", entity.toUpperCase(), next);
    }
}
