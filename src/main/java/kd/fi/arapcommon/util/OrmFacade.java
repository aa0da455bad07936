/*
 * Loads one data entity by primary key through BusinessDataServiceHelper, limited to the listed
 * properties.
 */
package kd.fi.arapcommon.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Loads data entities for the AR/AP plug-ins.
 */
public class OrmFacade {

    public DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return BusinessDataServiceHelper.loadSingle(pk, entity, selectProperties);
    }
}
