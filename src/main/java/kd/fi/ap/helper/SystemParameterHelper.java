package kd.fi.ap.helper;

/**
 * Reads an org's AP parameters, typed.
 */
public class SystemParameterHelper {

    public static int getParameterInteger(long orgId, String key) {
        Object value = kd.fi.arapcommon.helper.SystemParameterHelper.getAPAppParameter(orgId, key);
        return value == null || "".equals(value) ? 0 : Integer.parseInt(value.toString());
    }
}
