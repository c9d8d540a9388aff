/*
 * Replacement for the salary library's data service of one entity: loads, queries, saves and
 * deletes records through the platform's store. query and load return whole records; the
 * "original" queries return rows holding the selected paths, a reference giving its id.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class SWCDataServiceHelper {
    private String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    /**
     * Here selectFields is ignored and each record comes back with all its fields, unlike the
     * salary library's helper, which loads only the listed fields.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        EntityMetadataCache.getDataEntityType(entityName);
        return EntityStore.query(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] load(String selectFields, QFilter[] filters) {
        return query(selectFields, filters);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] found = query(selectFields, filters);
        return found.length == 0 ? null : found[0];
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        DynamicObjectType rowType = new DynamicObjectType(entityName, true);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject record : query(selectFields, filters)) {
            DynamicObject row = new DynamicObject(rowType);
            for (String field : selectFields.split(",")) {
                String[] alias = field.trim().split("\\s+as\\s+");
                Object value = record.get(alias[0]);
                if (value == null && alias[0].indexOf('.') > 0) {
                    value = emptyText(alias[0]);
                }
                row.set(alias[alias.length - 1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.add(row);
        }
        return rows;
    }

    /** A text or combo reached through an empty reference comes back empty, as a query row holds it; other kinds null. */
    private Object emptyText(String path) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1 && type != null; i++) {
            DynamicProperty property = type.getProperty(parts[i]);
            type = property == null ? null : property.getRowType();
        }
        DynamicProperty leaf = type == null ? null : type.getProperty(parts[parts.length - 1]);
        return leaf != null && ("text".equals(leaf.getKind()) || "combo".equals(leaf.getKind())) ? "" : null;
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = queryOriginalCollection(selectFields, filters);
        return new DataSet(rows);
    }

    public Object[] save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            EntityStore.save(entityName, record);
        }
        return records;
    }

    public void update(DynamicObject[] records) {
        save(records);
    }

    public void delete(Object[] ids) {
        for (Object id : ids) {
            EntityStore.delete(entityName, Long.parseLong(String.valueOf(id)));
        }
    }

    public void deleteOne(DynamicObject record) {
        EntityStore.delete(entityName, record.getLong("id"));
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject record : query("id", filters)) {
            deleteOne(record);
        }
    }
}
