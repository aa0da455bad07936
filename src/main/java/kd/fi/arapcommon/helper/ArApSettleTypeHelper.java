package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Settlement types (bd_settlementtype) a bill defaults to.
 */
public class ArApSettleTypeHelper {

    /** The id of the enabled settlement type flagged as default, or 0 when there is none. */
    public static long getDefaultSettleType() {
        QFilter[] filters = new QFilter[]{new QFilter("isdefault", "=", Boolean.TRUE), new QFilter("enable", "=", Boolean.TRUE)};
        DynamicObject settleType = QueryServiceHelper.queryOne("bd_settlementtype", "id", filters);
        return settleType == null ? 0L : settleType.getLong("id");
    }

    /**
     * The settlement type kept on the trading party (its settlementtypeid, on bd_supplier or
     * bd_customer), or 0 when the party has none.
     */
    public static long getAsstactSettleType(String asstactType, long asstactId) {
        DynamicObject asstact = QueryServiceHelper.queryOne(asstactType, "settlementtypeid",
                new QFilter[]{new QFilter("id", "=", asstactId)});
        if (asstact == null || asstact.get("settlementtypeid") == null) {
            return 0L;
        }
        return asstact.getLong("settlementtypeid");
    }
}
