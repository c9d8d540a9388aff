/* Replacement for the salary library's data types of items: the stored id and the display name of each. */
package kd.swc.hsbp.common.enums;

public enum DataTypeEnum {
    AMOUNT(1020L, "金额"),
    LONG(1070L, "长整型");

    private final long dbId;
    private final String name;

    DataTypeEnum(long dbId, String name) {
        this.dbId = dbId;
        this.name = name;
    }

    public long getDbId() {
        return dbId;
    }

    public String getName() {
        return name;
    }
}
