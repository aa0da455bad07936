package kd.fi.arapcommon.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The org's AR/AP init row (ap_init or ar_init): its exchange rate table, standard currency and period dates.
 */
public class InitHelper {
    private final DynamicObject init;

    public InitHelper(Long orgId, String initEntity) {
        this.init = QueryServiceHelper.queryOne(initEntity, "id,org,exratetable,standardcurrency,startdate,currentdate,isfinishinit",
                new QFilter[]{new QFilter("org", "=", orgId)});
    }

    /** The id of the org's init row; null when the org has none. */
    public Object getInitId() {
        return init == null ? null : init.get("id");
    }

    /** The org's standard currency (bd_currency); null without an init row or currency. */
    public DynamicObject getStandardCurrency() {
        Object currency = init == null ? null : init.get("standardcurrency");
        return currency == null ? null : BusinessDataServiceHelper.loadSingleFromCache(currency, "bd_currency");
    }

    public Object getExrateTable() {
        return init == null ? null : init.get("exratetable");
    }

    /** The date the org's current period has reached. */
    public Date getCurrentDate() {
        return init == null ? null : init.getDate("currentdate");
    }

    /** The date the org started AP/AR with. */
    public Date getStartDate() {
        return init == null ? null : init.getDate("startdate");
    }

    /** Whether the org has finished its init (opening bills may no longer be added). */
    public boolean isFinishInit() {
        return init != null && init.getBoolean("isfinishinit");
    }
}
