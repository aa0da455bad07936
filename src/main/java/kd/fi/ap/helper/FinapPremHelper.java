package kd.fi.ap.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Premiums (retention money, payment property 2011) pushed out of payable bills. */
public class FinapPremHelper {

    /** Whether a premium payable bill was pushed from any of the bills. */
    public static boolean isPushPremiumBill(Object[] pks) {
        QFilter filter = new QFilter("sourcebilltype", "=", "ap_finapbill")
                .and(new QFilter("sourcebillid", "in", pks))
                .and(new QFilter("payproperty.number", "=", "2011"));
        return QueryServiceHelper.exists("ap_finapbill", new QFilter[]{filter});
    }
}
