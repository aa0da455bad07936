package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Base data look-ups shared by AR and AP.
 */
public class BaseDataHelper {
    /**
     * The rate from one currency to another in the exchange rate table, effective on the date (the
     * latest rate not after it): "exchangeRate" and "quoteType" (true when quoted indirectly), or
     * null when the table has none.
     */
    public static Map<String, Object> getExchangeRateMap(long exrateTableId, long srcCurrencyId, long destCurrencyId, Date exrateDate) {
        Map<String, Object> map = new HashMap<>(2);
        if (srcCurrencyId == destCurrencyId) {
            map.put("exchangeRate", java.math.BigDecimal.ONE);
            map.put("quoteType", Boolean.FALSE);
            return map;
        }
        QFilter filter = new QFilter("exratetable", "=", exrateTableId);
        filter.and(new QFilter("orgcur", "=", srcCurrencyId));
        filter.and(new QFilter("cur", "=", destCurrencyId));
        filter.and(new QFilter("effectdate", "<=", exrateDate));
        DynamicObject latest = null;
        for (DynamicObject rate : QueryServiceHelper.query("bd_exrate_tree", "excval,quotetype,effectdate", new QFilter[]{filter})) {
            if (latest == null || rate.getDate("effectdate").after(latest.getDate("effectdate"))) {
                latest = rate;
            }
        }
        if (latest == null) {
            return null;
        }
        map.put("exchangeRate", latest.getBigDecimal("excval"));
        map.put("quoteType", Boolean.valueOf(latest.getBoolean("quotetype")));
        return map;
    }

    /** Whether the login user holds the permission item on the entity in the org (perm_userorg). */
    public static boolean checkCurrentUserPermission(Long orgId, String appId, String entityId, String permItemId) {
        QFilter filter = new QFilter("user", "=", kd.bos.context.RequestContext.get().getCurrUserId());
        filter.and(new QFilter("org", "=", orgId));
        filter.and(new QFilter("entity", "=", entityId));
        filter.and(new QFilter("permitem", "=", permItemId));
        return QueryServiceHelper.exists("perm_userorg", new QFilter[]{filter});
    }

    /** The ids of every version of a base data record: the rows of the entity with that masterid. */
    public static List<Long> getBaseDataIds(String entity, long masterId) {
        List<Long> ids = new ArrayList<>(2);
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter("masterid", "=", masterId)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * Limits the tax rate lookup (bd_taxrate) to the rates in force on the date (today when none
     * is given): active from activedate on, and not expired before it (expdate).
     */
    public static void taxratefilter(Date bizdate, BasedataEdit taxrateF7) {
        taxrateF7.addBeforeF7SelectListener(evt -> {
            Date date = bizdate == null ? new Date() : bizdate;
            QFilter filter = new QFilter("activedate", "<=", date);
            filter.and(new QFilter("expdate", ">=", date).or(new QFilter("expdate", "is null", null)));
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
        });
    }
}
