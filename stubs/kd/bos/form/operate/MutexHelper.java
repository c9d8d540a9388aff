/* Stand-in for the platform's lock groups: one group per entity and operation. */
package kd.bos.form.operate;

public final class MutexHelper {
    private MutexHelper() {
    }

    public static String getMutexGroupId(String entityId, String operationKey) {
        return entityId + "_" + operationKey;
    }
}
