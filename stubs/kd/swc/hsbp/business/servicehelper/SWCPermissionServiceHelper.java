/*
 * Replacement for the salary library's permission helper. Sign-in and rights are the platform's
 * and are not rebuilt: the user here has rights in every organisation. Base data control is real:
 * a record of an entity with a creating organisation serves that organisation.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public final class SWCPermissionServiceHelper {
    private SWCPermissionServiceHelper() {
    }

    public static HasPermOrgResult getPermOrgs(String appId, String entityNumber, String permItemId) {
        return new HasPermOrgResult(true, new ArrayList<>());
    }

    /** The records of the entity that the organisations may use, or null when its records serve every organisation. */
    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean includeShared) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        return type.getProperties().containsKey("createorg") ? new QFilter("createorg", "in", orgIds) : null;
    }

    /** The ids of the base data of the field that the records' organisations may use. */
    public static Set<Long> getValidBaseDataEntityIds(List<DynamicObject> records, String orgField, String baseDataField, String appId) {
        Set<Long> ids = new HashSet<>();
        if (records.isEmpty()) {
            return ids;
        }
        String baseDataEntity = records.get(0).getDataEntityType().getProperty(baseDataField).getRefEntity();
        List<Long> orgIds = new ArrayList<>();
        records.forEach(record -> orgIds.add(record.getLong(orgField + ".id")));
        QFilter filter = getBaseDataFilter(baseDataEntity, orgIds, true);
        EntityStore.query(baseDataEntity, filter == null ? null : filter.toArray(), null).forEach(r -> ids.add(r.getLong("id")));
        return ids;
    }
}
