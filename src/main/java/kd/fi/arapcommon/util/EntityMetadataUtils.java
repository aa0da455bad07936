package kd.fi.arapcommon.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Questions about an entity's metadata.
 */
public class EntityMetadataUtils {

    /** Whether the data entity's type has a property of that name (e.g. a field an extension adds). */
    public static boolean isExistProperty(DynamicObject dataEntity, String propertyName) {
        return dataEntity.getDataEntityType().getProperty(propertyName) != null;
    }
}
