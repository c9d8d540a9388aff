/* Data types of items: the stored id of the data type (hsbs_datatype) and its name. */
package kd.swc.hsbs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 数据类型
 */
public enum DataTypeEnum {

    NUMBERIC(1010L, "数值", "DataTypeEnum_0"),
    TEXT(1030L, "文本", "DataTypeEnum_1"),
    DATE(1050L, "日期", "DataTypeEnum_2");

    private final long code;
    private final String desc;
    private final String resourceId;

    DataTypeEnum(long code, String desc, String resourceId) {
        this.code = code;
        this.desc = desc;
        this.resourceId = resourceId;
    }

    public long getCode() {
        return code;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, resourceId, "swc-hsbs-opplugin", new Object[0]);
    }
}
