// Stand-in for the form platform: a basedata property (refers to a row of another entity).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    public BasedataProp(String name, String baseEntity) {
        super(name, "basedata", baseEntity);
    }
}
