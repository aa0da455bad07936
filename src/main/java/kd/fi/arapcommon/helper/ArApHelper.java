package kd.fi.arapcommon.helper;

/**
 * AR/AP parameters read for several forms.
 */
public class ArApHelper {

    /** The org's AP settle model, its "ap_003" parameter (0 when the org has none). */
    public static int getApSettleParam(Object orgPk) {
        Object value = SystemParameterHelper.getAPAppParameter(Long.parseLong(orgPk.toString()), "ap_003");
        return value == null ? 0 : Integer.parseInt(value.toString());
    }
}
