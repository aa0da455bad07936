package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Tax settings of orgs. */
public class TaxHelper {

    /** Whether the org calculates tax on its AP (isAr false) or AR bills: its bos_org row's needtax. */
    public static boolean isNeedTax(long orgId, boolean isAr) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "needtax", new QFilter[]{new QFilter("id", "=", orgId)});
        return org != null && org.getBoolean("needtax");
    }
}
