/* Replacement for the salary library's common error messages. */
package kd.swc.hsbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Hands text, resource id and argument to ResManager.
 */
public enum SWCErrorInfoEnum {
    COMMON_ATTR_IS_NULL("请填写“{0}”。", "SWCErrorInfoEnum_0");

    private final String text;
    private final String resourceId;

    SWCErrorInfoEnum(String text, String resourceId) {
        this.text = text;
        this.resourceId = resourceId;
    }

    public String getErrInfo(String arg) {
        return ResManager.loadKDString(text, resourceId, "swc-hsbp-common", arg);
    }
}
