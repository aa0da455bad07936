// Stand-in for the form platform: the type of a bill or basedata entity (from its form metadata).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private String displayName;

    public MainEntityType(String name) {
        super(name);
    }

    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(displayName == null ? getName() : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** The property of that name in the header or in one of the entries, or null. */
    public kd.bos.dataentity.metadata.IDataEntityProperty findProperty(String name) {
        if (getProperty(name) != null) {
            return getProperty(name);
        }
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p : getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp
                    && ((kd.bos.entity.property.EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(name) != null) {
                return ((kd.bos.entity.property.EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(name);
            }
        }
        return null;
    }
}
