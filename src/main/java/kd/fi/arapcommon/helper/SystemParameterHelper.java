package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads an org's application parameters (AP and AR): one row per app and org in the entity
 * sys_appparam, each parameter a column.
 */
public class SystemParameterHelper {

    public static Object getAPAppParameter(long orgId, String key) {
        return getAppParameter("ap", orgId, key);
    }

    public static Object getARAppParameter(long orgId, String key) {
        return getAppParameter("ar", orgId, key);
    }

    /** An AP switch: unset is off; "1" or "true" is on. */
    public static boolean getAPBooleanParam(long orgId, String key) {
        Object value = getAPAppParameter(orgId, key);
        return value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
    }

    private static Object getAppParameter(String app, long orgId, String key) {
        QFilter filter = new QFilter("app", "=", app).and(new QFilter("org", "=", orgId));
        DynamicObject row = QueryServiceHelper.queryOne("sys_appparam", key, new QFilter[]{filter});
        return row == null ? null : row.get(key);
    }
}
