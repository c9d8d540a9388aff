/* Stand-in for the platform's wrapper of a record under validation: the record and its place in the batch. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The record's number where it has one, else its id. */
    public String getBillNo() {
        return dataEntity.containsProperty("number") ? dataEntity.getString("number") : String.valueOf(dataEntity.getPkValue());
    }
}
