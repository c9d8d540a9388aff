/*
 * Stand-in for the platform's property of an entity type. A property has a name and a kind (text,
 * combo, boolean, integer, long, decimal, date, ref, mulref, entry); a reference names the entity
 * it points to, an entry or multi-reference holds the type of its rows.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;

public class DynamicProperty implements IMetadata {
    private final String name;
    private final String kind;
    private final String refEntity;
    private final DynamicObjectType rowType;
    private final Object defaultValue;

    public DynamicProperty(String name, String kind, String refEntity, DynamicObjectType rowType, Object defaultValue) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.rowType = rowType;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "mulref".equals(kind);
    }

    /** The type of the rows of an entry or multi-reference, or of the referenced entity. */
    public DynamicObjectType getRowType() {
        return "ref".equals(kind) ? EntityMetadataCache.getDataEntityType(refEntity) : rowType;
    }

    public Object newValue(DynamicObject owner) {
        if (isCollection()) {
            return new DynamicObjectCollection(rowType, owner);
        }
        if (defaultValue != null) {
            return convert(defaultValue, owner);
        }
        switch (kind) {
            case "text":
            case "combo":
                return "";
            case "boolean":
                return Boolean.FALSE;
            case "integer":
                return 0;
            case "long":
                return 0L;
            default:
                return null;
        }
    }

    /** Turns a value set from code or read from a file into the property's kind. */
    public Object convert(Object value, DynamicObject owner) {
        switch (kind) {
            case "ref":
                if (value == null || value instanceof DynamicObject) {
                    return value;
                }
                if (value instanceof Number && ((Number) value).longValue() == 0L || "".equals(value)) {
                    return null;
                }
                return EntityStore.reference(refEntity, Long.parseLong(value.toString()));
            case "entry":
            case "mulref":
                DynamicObjectCollection rows = new DynamicObjectCollection(rowType, owner);
                if (value instanceof Collection) {
                    for (Object row : (Collection<?>) value) {
                        rows.add(row instanceof DynamicObject ? (DynamicObject) row : mulRow(row));
                    }
                }
                return rows;
            case "boolean":
                if (value == null || value instanceof Boolean) {
                    return value == null ? Boolean.FALSE : value;
                }
                return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
            case "integer":
                return value == null || "".equals(value) ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
            case "long":
                return value == null || "".equals(value) ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
            case "decimal":
                if (value == null || value instanceof BigDecimal) {
                    return value;
                }
                return "".equals(value.toString().trim()) ? null : new BigDecimal(value.toString().trim());
            case "date":
                return value instanceof String ? parseDate((String) value) : value;
            default:
                return value == null || value instanceof String ? value : String.valueOf(value);
        }
    }

    private DynamicObject mulRow(Object id) {
        DynamicObject row = new DynamicObject(rowType);
        row.set("fbasedataid", id);
        return row;
    }

    private static Date parseDate(String text) {
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
