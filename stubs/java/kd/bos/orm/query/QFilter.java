// Stand-in for the form platform: a query condition over a (dotted) property path, joined by and/or.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Evaluates a condition in memory through test and testAll against data entities: each comparison
 * type is matched here by hand, and numbers, dates, booleans and strings are compared by value.
 * The platform's QFilter is turned into a database query rather than tested against loaded
 * objects.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{"or", other});
        return this;
    }

    /** Whether the data entity passes this condition and the ones joined to it, left to right. */
    public boolean test(DynamicObject obj) {
        boolean result = testSelf(obj);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(obj);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    public static boolean testAll(DynamicObject obj, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A bill passes when any value its path reaches (one per entry row) passes. */
    private boolean testSelf(DynamicObject obj) {
        if ("1".equals(property) && value != null && "1".equals(value.toString())) {
            return true;
        }
        List<Object> values = new ArrayList<>();
        collect(obj, property.split("\\."), 0, values);
        if (values.isEmpty()) {
            values.add(null);
        }
        for (Object v : values) {
            if (match(v)) {
                return true;
            }
        }
        return false;
    }

    /** The values a dotted path reaches, over every row of an entry it passes. */
    public static void collect(Object obj, String[] path, int i, List<Object> out) {
        if (obj instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) obj) {
                collect(row, path, i, out);
            }
            return;
        }
        if (i == path.length) {
            out.add(obj instanceof DynamicObject ? ((DynamicObject) obj).getPkValue() : obj);
            return;
        }
        if (!(obj instanceof DynamicObject)) {
            return;
        }
        DynamicObject d = (DynamicObject) obj;
        String name = path[i];
        if (!d.getDataEntityType().isOpen() && d.getDataEntityType().getProperty(name) == null) {
            throw new IllegalArgumentException("The entity " + d.getDataEntityType().getName() + " has no property " + name);
        }
        if (d.getDataEntityType().getProperty(name) == null && !d.containsProperty(name)) {
            out.add(null);
            return;
        }
        collect(d.get(name), path, i + 1, out);
    }

    private boolean match(Object v) {
        switch (cp) {
            case "=":
                return same(v, value);
            case "!=":
            case "<>":
                return !same(v, value);
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "is null":
                return v == null || "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0L);
            case "is not null":
                return !(v == null || "".equals(v));
            case "like":
                return v != null && v.toString().matches(value.toString().replace("%", ".*"));
            case "ilike":
                return v != null && v.toString().toLowerCase().matches(value.toString().toLowerCase().replace("%", ".*"));
            default:
                Integer c = compare(v, value);
                if (c == null) {
                    return false;
                }
                switch (cp) {
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    default:
                        throw new IllegalArgumentException("Unknown compare type " + cp);
                }
        }
    }

    private boolean in(Object v) {
        Collection<?> options;
        if (value instanceof Collection) {
            options = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            options = Arrays.asList((Object[]) value);
        } else if (value instanceof long[]) {
            options = Arrays.stream((long[]) value).boxed().toList();
        } else {
            options = List.of(value);
        }
        for (Object o : options) {
            if (same(v, o)) {
                return true;
            }
        }
        return false;
    }

    static boolean same(Object a, Object b) {
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        Integer c = compare(a, b);
        if (c != null) {
            return c == 0;
        }
        return String.valueOf(norm(a)).equals(String.valueOf(norm(b)));
    }

    private static Object norm(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if ("true".equals(v)) {
            return "1";
        }
        if ("false".equals(v)) {
            return "0";
        }
        return v == null ? "" : v;
    }

    private static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if ((a instanceof Number || b instanceof Number) || (a instanceof Boolean || b instanceof Boolean)) {
            return null;
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }
}
