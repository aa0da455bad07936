package kd.fi.ap.mservice.helper;

import kd.bos.servicehelper.DispatchServiceHelper;

/** Answers of other apps that the payable verification needs. */
public class VerifyServiceHelper {

    /**
     * The entity key of the outsourcing inbound bill that outsourcing orders are verified
     * against, as the outsourcing app (mmc, om) answers it, e.g. "im_mdc_omcmplinbill" when the
     * completion inbound bill serves; null when the app gives no answer.
     */
    public static String getOmInBillKey() {
        Object key = DispatchServiceHelper.invokeBizService("mmc", "om", "OmInBillService", "getOmInBillKey");
        return key == null ? null : key.toString();
    }
}
