/*
 * Base class for wage-standard save checks that allow at most one record per administrative
 * division and policy year. validateRepeat first finds duplicates within the batch while
 * collecting the divisions and year dates. It then loads stored records for those values and
 * reports any entity whose key already belongs to a different stored id. Subclasses supply the
 * entity number to query and the error text.
 */
package kd.swc.hsbs.opplugin.validator.policy.wage;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.hsbs.common.constants.PolicyDataConstants;

/**
 * 工资标准保存校验基类
 *
 */
public abstract class AbstractWageSaveValidator extends SWCDataBaseValidator implements PolicyDataConstants {

    protected void validateRepeat(ExtendedDataEntity[] dataEntities) {
        Set<Long> adminDivision = new HashSet<>(16);
        Set<Date> years = new HashSet<>(16);
        Map<String, Long> uniqueIdMap = new HashMap<>(16);

        // Fills adminDivision and years as a side effect; the database query below depends on
        // these sets being populated first.
        validateCurrentRepeat(dataEntities, adminDivision, years, uniqueIdMap);
        // 找出现有数据相同的，生成uniqueStr->id的map
        Map<String, Long> uniqueDbIdMap = getDbUniqueIdMap(adminDivision, years);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            Date date = obj.getDate("policyyear");
            // Entities without a policy year get no key and are never checked for duplicates.
            if (date == null) {
                continue;
            }
            String uniqueStr = getUniqueStr(obj);
            if (uniqueDbIdMap.get(uniqueStr) == null) {
                continue;
            }
            // Equal ids mean the stored row is the entity itself, which is allowed on a re-save.
            // Example: stored key 1001_2023 with id 55; a batch entity with id 55 passes and any
            // other id fails.
            if (uniqueDbIdMap.get(uniqueStr) != obj.getLong("id")) {
                addFatalErrorMessage(dataEntity, getErrorMsgWithObj(obj));
            }
        }
    }

    protected abstract String getErrorMsgWithObj(DynamicObject obj);

    protected abstract String getEntityNumber();

    /**
     * Matches stored rows whose division is in adminDivision and whose policyyear equals one of
     * the collected year dates; when several rows share a key, the last one read wins.
     */
    protected Map<String, Long> getDbUniqueIdMap(Set<Long> adminDivision, Set<Date> years) {
        Map<String, Long> uniqueDbIdMap = new HashMap<>(16);
        // 找出现有数据相同的，生成uniqueStr->id的map
        SWCDataServiceHelper helper = new SWCDataServiceHelper(getEntityNumber());
        QFilter filter = new QFilter("admindivision", "in", adminDivision);
        filter.and(new QFilter("policyyear", "in", years));
        DynamicObject[] dbDyObjs = helper.queryOriginalArray("id, admindivision, admindivision.id, policyyear", filter.toArray());
        for (DynamicObject dbDyObj : dbDyObjs) {
            Date date = dbDyObj.getDate("policyyear");
            if (date == null) {
                continue;
            }
            String uniqueStr = getUniqueStr(dbDyObj);
            uniqueDbIdMap.put(uniqueStr, dbDyObj.getLong("id"));
        }
        return uniqueDbIdMap;
    }

    /**
     * The first entity with a given key is kept in uniqueIdMap, and each later one with the same
     * key gets the error, so three duplicates in a batch report two errors.
     */
    protected void validateCurrentRepeat(ExtendedDataEntity[] dataEntities, Set<Long> adminDivision, Set<Date> years, Map<String, Long> uniqueIdMap) {
        // 找出本次所有待保存数据中重复的(uniqueStr是行政区划+年)
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            Date date = obj.getDate("policyyear");
            if (date == null) {
                continue;
            }

            adminDivision.add(obj.getLong("admindivision.id"));
            // The query filter gets the year date from getYearDate, not the raw policy date.
            years.add(SWCDateTimeUtils.getYearDate(date));

            String uniqueStr = getUniqueStr(obj);
            if (uniqueIdMap.containsKey(uniqueStr)) {
                addFatalErrorMessage(dataEntity, getErrorMsgWithObj(obj));
            } else {
                uniqueIdMap.put(uniqueStr, obj.getLong("id"));
            }
        }
    }

    /**
     * Builds a key from the division id and year, such as 1001_2023 for division 1001 and a policy
     * year in 2023; callers skip null policy years before calling.
     */
    protected String getUniqueStr(DynamicObject dataEntity) {
        Date date = dataEntity.getDate("policyyear");
        long adminDivision = dataEntity.getLong("admindivision.id");
        return adminDivision + "_" + SWCDateTimeUtils.getYear(date);
    }

}
