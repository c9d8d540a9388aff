/* Error messages of the salary base data, filled from their arguments. */
package kd.swc.hsbs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 基础资料错误信息
 */
public enum HSBSErrorInfoEnum {

    COMMON_COUNTRY_MUST_CHINA("国家/地区只能为“中国”。", "HSBSErrorInfoEnum_0"),
    /**
     * {0} is filled from the first argument passed to getInfo, the name of the fetch source.
     */
    BASE_FETCH_CFG_FOR_FETCH_SRC_COUNTRY_NOT_CONSISTENT("“{0}”的国家/地区与当前国家/地区不一致。", "HSBSErrorInfoEnum_1"),
    BASE_FETCH_CFG_FOR_CREATE_ORG_NOR_CONSISTENT("所选累计器与创建组织不一致，请重新选择。", "HSBSErrorInfoEnum_2");

    private final String info;
    private final String resourceId;

    HSBSErrorInfoEnum(String info, String resourceId) {
        this.info = info;
        this.resourceId = resourceId;
    }

    /**
     * The text is loaded by its resource id from swc-hsbs-opplugin with args passed as the format
     * arguments; the other two messages have no placeholders.
     */
    public String getInfo(Object... args) {
        return ResManager.loadKDString(info, resourceId, "swc-hsbs-opplugin", args);
    }
}
