package kd.fi.arapcommon.excecontrol;

import java.util.ServiceLoader;

/**
 * Runs the customised execution controls plugged in for a control point (e.g. "SZJK-PRE-0018",
 * before a transfer). With none plugged in, nothing is checked.
 */
public class ExecCtrlHelper {
    public static void execCustomizeCtrlService(String ctrlCode, String billEntity, Object[] args) {
        for (ICustomizeCtrlService service : ServiceLoader.load(ICustomizeCtrlService.class)) {
            if (ctrlCode.equals(service.getCtrlCode())) {
                service.exec(billEntity, args);
            }
        }
    }
}
