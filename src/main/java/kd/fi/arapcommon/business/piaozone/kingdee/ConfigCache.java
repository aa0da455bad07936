package kd.fi.arapcommon.business.piaozone.kingdee;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Invoice cloud configuration cache: entries are kept per key (entity::field) and then per
 * value of that field, e.g. "er_bd_kdinvoicecloudcfg::taxregnum" and a tax number.
 */
public class ConfigCache {

    private static final Map<String, Map<String, Object>> CACHE = new ConcurrentHashMap<>();

    public static void clear() {
        CACHE.clear();
    }

    public static void remove(String key, String subKey) {
        Map<String, Object> entries = CACHE.get(key);
        if (entries != null) {
            entries.remove(subKey);
        }
    }
}
