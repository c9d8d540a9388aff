/*
 * Shared work of the base data save validators. loadDataFromDb reads the stored rows of the
 * validator's own entity for the ids of the batch in one query and keys them by id; a record not
 * yet stored (id 0 or unknown id) has no entry.
 */
package kd.swc.hsbs.business.basedata.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 基础资料校验公共服务
 */
public class HSBSBaseValidatorService {

    private final SWCDataBaseValidator validator;

    public HSBSBaseValidatorService(SWCDataBaseValidator validator) {
        this.validator = validator;
    }

    /**
     * 加载数据库中的数据，按id分组
     *
     * @param dataEntities 校验数据
     * @param selectFields 查询字段
     * @return id -> 数据库中的数据
     */
    public Map<Long, DynamicObject> loadDataFromDb(ExtendedDataEntity[] dataEntities, String selectFields) {
        Set<Long> ids = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long id = dataEntity.getDataEntity().getLong("id");
            if (id != 0L) {
                ids.add(id);
            }
        }
        Map<Long, DynamicObject> dbDataMap = new HashMap<>(ids.size());
        if (ids.isEmpty()) {
            return dbDataMap;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(validator.getEntityKey());
        DynamicObject[] dbDatas = helper.query(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject dbData : dbDatas) {
            dbDataMap.put(dbData.getLong("id"), dbData);
        }
        return dbDataMap;
    }
}
