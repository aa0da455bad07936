package kd.fi.arapcommon.service.plan.split.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Payment plan split schemes (arap_plansplitscheme). A scheme applies to the bills of one entity
 * (billentity) of one org (org, none for every org) while enabled (enable "1"); schemes are tried
 * by priority, lowest first. Its conditionentry rows (c_field, a header field of the bill, and
 * c_value) must all hold for it to match; its dimensionentry rows (d_field, a detail row field,
 * and d_planfield, the plan entry field that shows its value) split the plan.
 */
public class PlanSplitSchemeServiceHelper {

    public static final String SCHEME_ENTITY = "arap_plansplitscheme";

    /** The enabled schemes for the bill's entity and org, in the order they are tried. */
    public static DynamicObject[] getMatchSchemes(DynamicObject bill) {
        long orgId = bill.getLong("org");
        DynamicObject[] schemes = BusinessDataServiceHelper.load(SCHEME_ENTITY,
                "id,number,name,billentity,org,enable,priority,conditionentry,dimensionentry",
                new QFilter[]{new QFilter("billentity", "=", bill.getDataEntityType().getName())});
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject scheme : schemes) {
            String enable = scheme.getString("enable");
            if (!"1".equals(enable) && !"true".equals(enable)) {
                continue;
            }
            long schemeOrg = scheme.containsProperty("org") ? scheme.getLong("org") : 0L;
            if (schemeOrg == 0L || schemeOrg == orgId) {
                result.add(scheme);
            }
        }
        result.sort(Comparator.comparingLong((DynamicObject s) -> s.containsProperty("priority") ? s.getLong("priority") : 0L)
                .thenComparing(s -> String.valueOf(s.getString("number"))));
        return result.toArray(new DynamicObject[0]);
    }

    /** The first scheme of getMatchSchemes whose conditions the bill meets, or null. */
    public static DynamicObject matchSingleScheme(DynamicObject bill) {
        return matchSingleScheme(bill, getMatchSchemes(bill));
    }

    /** The first of the given schemes whose conditions the bill meets, or null. */
    public static DynamicObject matchSingleScheme(DynamicObject bill, DynamicObject[] schemes) {
        if (schemes == null) {
            return null;
        }
        for (DynamicObject scheme : schemes) {
            if (isMatch(bill, scheme)) {
                return scheme;
            }
        }
        return null;
    }

    /**
     * The scheme's split dimensions: detail row field key (d_field) to the plan entry field key
     * that shows its value (d_planfield, "" when none). Empty when the scheme is not found.
     */
    public static Map<String, String> getDimensionMapBySchemeId(long schemeId, DynamicObjectType schemeType) {
        Map<String, String> dimensions = new LinkedHashMap<>();
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(schemeId, schemeType);
        if (scheme == null || !scheme.containsProperty("dimensionentry")) {
            return dimensions;
        }
        for (DynamicObject row : scheme.getDynamicObjectCollection("dimensionentry")) {
            String planField = row.containsProperty("d_planfield") ? row.getString("d_planfield") : null;
            dimensions.put(row.getString("d_field"), planField == null ? "" : planField);
        }
        return dimensions;
    }

    private static boolean isMatch(DynamicObject bill, DynamicObject scheme) {
        if (!scheme.containsProperty("conditionentry")) {
            return true;
        }
        DynamicObjectCollection conditions = scheme.getDynamicObjectCollection("conditionentry");
        for (DynamicObject condition : conditions) {
            if (!isMatch(bill.get(condition.getString("c_field")), condition.getString("c_value"))) {
                return false;
            }
        }
        return true;
    }

    /** A basedata value matches its id or number; an empty value matches an empty c_value. */
    private static boolean isMatch(Object value, String expected) {
        if (value == null || "".equals(value)) {
            return expected == null || expected.isEmpty();
        }
        if (value instanceof DynamicObject) {
            DynamicObject data = (DynamicObject) value;
            return String.valueOf(data.getPkValue()).equals(expected)
                    || (data.containsProperty("number") && expected != null && expected.equals(data.getString("number")));
        }
        return String.valueOf(value).equals(expected);
    }
}
