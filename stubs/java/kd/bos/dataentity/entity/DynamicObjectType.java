// Stand-in for the form platform: the type of a DynamicObject, its fields by name.
package kd.bos.dataentity.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    /** Types built from rows (no metadata) take new fields as they are set. */
    private boolean open;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** A property taken into another type (the bulk editor's rows) keeps the type it was declared in. */
    public void addProperty(DynamicProperty property) {
        if (property.getParent() == null) {
            property.setParent(this);
        }
        properties.put(property.getName(), property);
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }
}
