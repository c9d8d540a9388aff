/*
 * Stand-in for the platform's query condition: a property path, a comparison and a value, joined
 * with others by and/or. and() and or() change the filter they are called on and return it; the
 * joined parts are applied left to right. A path through an entry or a multi-reference matches when
 * any of its rows matches.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        joined.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        joined.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * The platform's QFilter becomes an SQL condition that the database evaluates. This stub
     * instead tests each stored record in Java, so how it treats nulls, blank text, numbers held
     * as text and dates follows key and compare below rather than a database.
     */
    public boolean matches(DynamicObject record) {
        boolean result = matchesSelf(record);
        for (Object[] part : joined) {
            boolean other = ((QFilter) part[1]).matches(record);
            result = "and".equals(part[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean matchesSelf(DynamicObject record) {
        List<Object> found = new ArrayList<>();
        collect(record, property, found);
        if (found.isEmpty()) {
            found.add(null);
        }
        for (Object actual : found) {
            if (test(actual)) {
                return true;
            }
        }
        return false;
    }

    private boolean test(Object actual) {
        switch (cp) {
            case "=":
            case "==":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return values().stream().anyMatch(v -> same(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> same(actual, v));
            case ">":
                return actual != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case "like":
            case "not like":
                boolean like = actual != null && Pattern.matches(
                        ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), key(actual));
                return "like".equals(cp) == like;
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            default:
                throw new IllegalArgumentException("unknown comparison " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().collect(java.util.stream.Collectors.toList());
        }
        return Collections.singletonList(value);
    }

    /** The values that a path reaches on a record, one for each row that it passes through. */
    private static void collect(Object current, String path, List<Object> found) {
        if (current instanceof Collection) {
            for (Object row : (Collection<?>) current) {
                collect(row, path, found);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            return;
        }
        DynamicObject record = (DynamicObject) current;
        if (record.containsProperty(path) || path.indexOf('.') < 0) {
            Object got = record.get(path);
            if (got instanceof Collection) {
                for (Object row : (Collection<?>) got) {
                    found.add(((DynamicObject) row).containsProperty("fbasedataid") ? ((DynamicObject) row).get("fbasedataid") : row);
                }
            } else {
                found.add(got);
            }
            return;
        }
        int dot = path.indexOf('.');
        collect(record.get(path.substring(0, dot)), path.substring(dot + 1), found);
    }

    private static boolean same(Object a, Object b) {
        String ka = key(a);
        String kb = key(b);
        return ka == null ? kb == null || kb.isEmpty() : ka.equals(kb) || kb == null && ka.isEmpty();
    }

    /** A form of a value that compares equal across its types: ids, numbers, flags and dates. */
    static String key(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return String.valueOf(((Date) v).getTime());
        }
        String text = v.toString();
        return text.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(text).stripTrailingZeros().toPlainString() : text;
    }

    public static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        String ka = key(a);
        String kb = key(b);
        if (ka.matches("-?\\d+(\\.\\d+)?") && kb.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(ka).compareTo(new BigDecimal(kb));
        }
        return ka.compareTo(kb);
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (joined.isEmpty() ? "" : " " + joined.size() + " joined");
    }
}
