package kd.fi.ap.piaozone;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.ap.formplugin.FinApBill4InvCommon;
import kd.fi.ap.formplugin.Invoice4FinCommon;

/**
 * Takes the result of an assignment picker to the "assign" operation: invoices picked for a
 * payable bill ("invoiceF7") or payable bills picked for an invoice ("finapbillF7").
 */
public class InvoiceAssignHelper {

    public void closedCallBack(AbstractFormPlugin plugin, String actionId, Object returnData) {
        if ("invoiceF7".equalsIgnoreCase(actionId)) {
            new FinApBill4InvCommon().closedCallBack(plugin, "invoiceF7", returnData);
        } else if ("finapbillF7".equalsIgnoreCase(actionId)) {
            new Invoice4FinCommon().closedCallBack(plugin, "finapbillF7", returnData);
        }
    }
}
