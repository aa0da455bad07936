package kd.fi.arapcommon.util;

import com.alibaba.fastjson.JSON;

/** JSON text of values, e.g. a set of ids cached in a page. */
public class JsonUtils {

    public static String objToJson(Object value) {
        return JSON.toJSONString(value);
    }
}
