package kd.fi.arapcommon.excecontrol;

import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.dataentity.resource.ResManager;

/**
 * Runs the customised execution controls plugged in for a control point (e.g. "SZJK-PRE-0018",
 * before a transfer; "SZJK-PRE-0023", the bills that repeat this one). With none plugged in,
 * nothing is checked and the result is null; else it is the last service's result.
 */
public class ExecCtrlHelper {
    public static Object execCustomizeCtrlService(String ctrlCode, Map<String, Object> param, Object... args) {
        Object result = null;
        for (ICustomizeCtrlService service : ServiceLoader.load(ICustomizeCtrlService.class)) {
            if (ctrlCode.equals(service.getCtrlCode())) {
                result = service.exec(param, args);
            }
        }
        return result;
    }

    /**
     * The message naming the bills found to repeat this one (same trading party, amount and so
     * on), for an AR bill (receivables) or an AP bill (payables).
     */
    public static String getSameBillMessage(List<String> sameBillNos, boolean isAr) {
        String billNos = String.join("、", sameBillNos);
        if (isAr) {
            return ResManager.loadKDString("存在往来户、金额等信息相同的应收单：%s。", "ExecCtrlHelper_0", "fi-arapcommon", billNos);
        }
        return ResManager.loadKDString("存在往来户、金额等信息相同的应付单：%s。", "ExecCtrlHelper_1", "fi-arapcommon", billNos);
    }
}
