package kd.fi.arapcommon.excecontrol;

import java.util.List;
import java.util.ServiceLoader;

import kd.bos.dataentity.resource.ResManager;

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
