/*
 * Stand-in for the platform's database of records: one in-memory table of records per entity,
 * shared by everything in the process. Records go in and come out as copies; a reference is kept
 * as its id and comes out as a record that fills itself from the store when read. Ids come from
 * one counter.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class EntityStore {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final Set<String> TOUCHED = new LinkedHashSet<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    private EntityStore() {
    }

    public static synchronized void clear() {
        TABLES.clear();
        TOUCHED.clear();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Stores a copy of the record, giving it and its new entry rows ids first. */
    public static synchronized void save(String entity, DynamicObject record) {
        assignIds(record);
        TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(record.getLong("id"), copy(record));
        TOUCHED.add(entity);
    }

    public static synchronized void delete(String entity, long id) {
        Map<Long, DynamicObject> table = TABLES.get(entity);
        if (table != null && table.remove(id) != null) {
            TOUCHED.add(entity);
        }
    }

    public static synchronized DynamicObject find(String entity, long id) {
        Map<Long, DynamicObject> table = TABLES.get(entity);
        DynamicObject stored = table == null ? null : table.get(id);
        return stored == null ? null : copy(stored);
    }

    /** Copies of the stored records that every filter accepts, in the given order. */
    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : TABLES.getOrDefault(entity, new LinkedHashMap<>()).values()) {
            if (matchesAll(stored, filters)) {
                result.add(copy(stored));
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            result.sort(order(orderBy));
        }
        return result;
    }

    public static synchronized Collection<DynamicObject> all(String entity) {
        return new ArrayList<>(TABLES.getOrDefault(entity, new LinkedHashMap<>()).values());
    }

    public static synchronized void clearTouched() {
        TOUCHED.clear();
    }

    public static synchronized Set<String> touched() {
        return new LinkedHashSet<>(TOUCHED);
    }

    /** A reference to a record of the entity, filled from the store when one of its values is read. */
    public static DynamicObject reference(String entity, long id) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity), id);
    }

    /** Fills a reference that holds only its id with the stored values of its record. */
    public static void fill(DynamicObject reference) {
        DynamicObject stored = find(reference.getDataEntityType().getName(), reference.getLong("id"));
        if (stored != null) {
            reference.values().putAll(stored.values());
        }
    }

    private static boolean matchesAll(DynamicObject record, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.matches(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> comparator = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> one = (a, b) -> QFilter.compare(a.get(words[0]), b.get(words[0]));
            comparator = comparator.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
        }
        return comparator;
    }

    private static void assignIds(DynamicObject record) {
        if (record.getLong("id") == 0L) {
            record.set("id", newId());
        } else {
            IDS.accumulateAndGet(record.getLong("id"), Math::max);
        }
        for (DynamicProperty property : record.getDataEntityType().getProperties()) {
            if ("entry".equals(property.getKind())) {
                for (DynamicObject row : (DynamicObjectCollection) record.values().get(property.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    /** A copy that shares nothing with the record; references become references by id. */
    public static DynamicObject copy(DynamicObject record) {
        DynamicObject copy = new DynamicObject(record.getDataEntityType());
        for (Map.Entry<String, Object> entry : record.values().entrySet()) {
            copy.values().put(entry.getKey(), copyValue(entry.getValue(), copy));
        }
        return copy;
    }

    private static Object copyValue(Object value, DynamicObject owner) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), owner);
            for (DynamicObject row : rows) {
                copy.add(copy(row));
            }
            return copy;
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            DynamicObjectType type = ref.getDataEntityType();
            return type.isOpen() ? copy(ref) : new DynamicObject(type, ref.getPkValue());
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }
}
