package kd.fi.arapcommon.helper;

/**
 * The line type switch of an org: with line types enabled, a bill row's line type decides which
 * materials it takes, not the bill type.
 */
public class LineTypeHelper {

    /** Whether the org has line types enabled (parameter enablelinetype of AR or AP; unset is off). */
    public static boolean getParam(long orgId, boolean isAr) {
        Object value = isAr ? SystemParameterHelper.getARAppParameter(orgId, "enablelinetype")
                : SystemParameterHelper.getAPAppParameter(orgId, "enablelinetype");
        return value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
    }
}
