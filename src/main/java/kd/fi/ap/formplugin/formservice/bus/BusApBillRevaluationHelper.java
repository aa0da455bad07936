package kd.fi.ap.formplugin.formservice.bus;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Revaluation of a business payable bill (ap_busbill). */
public class BusApBillRevaluationHelper {

    /** Shows on the page why the revalued bill was revalued before (hadrevaluation); nothing when it passes. */
    public static void validator(Long billId, IFormView parentView) {
        DynamicObject bill = QueryServiceHelper.queryOne("ap_busbill", "billno,hadrevaluation",
                new QFilter[]{new QFilter("id", "=", billId)});
        if (bill != null && bill.getBoolean("hadrevaluation")) {
            parentView.showTipNotification(String.format(ResManager.loadKDString("单据编号%s：暂估应付单已重估，不允许再次重估。",
                    "BusApBillRevaluationHelper_0", "fi-ap-formplugin"), bill.getString("billno")));
        }
    }
}
