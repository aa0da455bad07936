package kd.fi.ap.helper;

/**
 * Reads an org's AP parameters, typed.
 */
public class SystemParameterHelper {

    public static int getParameterInteger(long orgId, String key) {
        Object value = kd.fi.arapcommon.helper.SystemParameterHelper.getAPAppParameter(orgId, key);
        return value == null || "".equals(value) ? 0 : Integer.parseInt(value.toString());
    }

    /** An unset parameter counts as 0, a switch as 1 (on) or 0 (off). */
    public static int getParameterNull(long orgId, String key) {
        Object value = kd.fi.arapcommon.helper.SystemParameterHelper.getAPAppParameter(orgId, key);
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return getParameterInteger(orgId, key);
    }

    /** An unset parameter is off; "1" or "true" is on. */
    public static boolean getParameterBoolean(long orgId, String key) {
        return kd.fi.arapcommon.helper.SystemParameterHelper.getAPBooleanParam(orgId, key);
    }
}
