// Stand-in for the form platform: a data entity holding values by property name under its type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), this));
            } else {
                values.put(p.getName(), p.defaultValue(this));
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || resolvePath(name) != NONE;
    }

    private static final Object NONE = new Object();

    private Object resolvePath(String name) {
        int dot = name.indexOf('.');
        if (dot < 0 || !values.containsKey(name.substring(0, dot))) {
            return NONE;
        }
        Object head = values.get(name.substring(0, dot));
        if (head == null) {
            return null;
        }
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(name.substring(dot + 1));
        }
        return NONE;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        Object v = resolvePath(name);
        if (v == NONE) {
            throw new IllegalArgumentException("The entity " + type.getName() + " has no property " + name);
        }
        return v;
    }

    public Object get(DynamicProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && !values.containsKey(name)) {
            if (!type.isOpen()) {
                throw new IllegalArgumentException("The entity " + type.getName() + " has no property " + name);
            }
        }
        values.put(name, p == null ? value : p.convert(value));
    }

    public Object getPkValue() {
        return values.containsKey("id") ? values.get("id") : null;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof DynamicObject) {
            return new BigDecimal(String.valueOf(((DynamicObject) v).getPkValue()));
        }
        return new BigDecimal(v.toString());
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
            if (v == null) {
                return 0L;
            }
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return new BigDecimal(v.toString()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return new LocaleString(v == null ? "" : v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
