// Stand-in for the form platform: one field of a DynamicObjectType, with its kind
// (text, decimal, integer, long, boolean, date, combo, basedata, entry).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String baseEntity;
    private DynamicObjectType parent;
    private int scale;

    public DynamicProperty(String name, String kind, String baseEntity) {
        this.name = name;
        this.kind = kind;
        this.baseEntity = baseEntity;
    }

    public String getName() {
        return name;
    }

    /** The entity a basedata field refers to. */
    public String getBaseEntityId() {
        return baseEntity;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** The scale of a decimal field (decimal:<scale> in the metadata): its 0 has that scale. */
    public void setScale(int scale) {
        this.scale = scale;
    }

    public Object defaultValue(DynamicObject owner) {
        switch (kind) {
            case "decimal":
                return BigDecimal.ZERO.setScale(scale);
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "boolean":
                return Boolean.FALSE;
            case "text":
            case "combo":
                return "";
            default:
                return null;
        }
    }

    /** Converts a value as the platform does when it is set. */
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        try {
            switch (kind) {
                case "decimal":
                    return value instanceof BigDecimal ? value : new BigDecimal(value.toString().isEmpty() ? "0" : value.toString());
                case "integer":
                    return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
                case "long":
                    return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
                case "boolean":
                    return value instanceof Boolean ? value : ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
                case "text":
                case "combo":
                    return value.toString();
                case "date":
                    return value instanceof String ? java.sql.Date.valueOf((String) value) : value;
                default:
                    return value;
            }
        } catch (NumberFormatException ex) {
            return value;
        }
    }

    public boolean isEntry() {
        return "entry".equals(kind);
    }

    public boolean isDate() {
        return "date".equals(kind);
    }

    public boolean isBasedata() {
        return "basedata".equals(kind);
    }

    @Override
    public String toString() {
        return name;
    }
}
