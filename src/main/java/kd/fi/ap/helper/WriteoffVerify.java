/*
 * Loads all the given payable bills in one query and checks them in the order the query returns
 * them. It stops at the first failure with a CheckResult whose localized message names that bill's
 * number.
 */
package kd.fi.ap.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.vo.CheckResult;

/**
 * Whether payable bills may be written off (reversed): each must be audited, not itself a
 * write-off bill (iswrittenoff) and not written off already (hadwrittenoff).
 */
public class WriteoffVerify {

    public static CheckResult check(Object[] pks) {
        // Ids that match no bill give no row, so they never cause a refusal.
        for (DynamicObject bill : QueryServiceHelper.query("ap_finapbill", "billno,billstatus,iswrittenoff,hadwrittenoff",
                new QFilter[]{new QFilter("id", "in", pks)})) {
            String billno = bill.getString("billno");
            // The three tests run in this order, so a bill failing several of them reports only
            // the first.
            if (!"C".equals(bill.getString("billstatus"))) {
                return new CheckResult(false, ResManager.loadKDString("%s：只有已审核的单据允许冲销。", "WriteoffVerify_0", "fi-ap-business", billno));
            }
            if (bill.getBoolean("iswrittenoff")) {
                return new CheckResult(false, ResManager.loadKDString("%s：冲销生成的单据不允许冲销。", "WriteoffVerify_1", "fi-ap-business", billno));
            }
            if (bill.getBoolean("hadwrittenoff")) {
                return new CheckResult(false, ResManager.loadKDString("%s：单据已冲销，不允许重复冲销。", "WriteoffVerify_2", "fi-ap-business", billno));
            }
        }
        return new CheckResult(true, null);
    }
}
