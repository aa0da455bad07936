/*
 * Looks up one payable bill by primary key and returns a CheckResult: refused with a localized
 * message naming the bill number, or passed with no message.
 */
package kd.fi.ap.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.vo.CheckResult;

/** Whether a payable bill may be adjusted (billmodify): audited and untouched by write-off. */
public class BillmodifyVerify {

    public static CheckResult check(Object pk) {
        DynamicObject bill = QueryServiceHelper.queryOne("ap_finapbill", "billno,billstatus,iswrittenoff,hadwrittenoff",
                new QFilter[]{new QFilter("id", "=", pk)});
        // Status is checked first, so a bill that fails both tests gets the audit message.
        if (!"C".equals(bill.getString("billstatus"))) {
            return new CheckResult(false, ResManager.loadKDString("%s：只有已审核的单据允许调整。", "BillmodifyVerify_0", "fi-ap-business", bill.getString("billno")));
        }
        // Either write-off flag alone is enough to refuse.
        if (bill.getBoolean("iswrittenoff") || bill.getBoolean("hadwrittenoff")) {
            return new CheckResult(false, ResManager.loadKDString("%s：冲销相关的单据不允许调整。", "BillmodifyVerify_1", "fi-ap-business", bill.getString("billno")));
        }
        return new CheckResult(true, null);
    }
}
