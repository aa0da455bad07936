package kd.fi.ap.piaozone;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.StdConfig;

/**
 * Opens the invoice cloud's invoice view in a new page: its address is the standard config
 * invoicecloud.url, asked for the org's invoices of the given serial numbers.
 */
public class ShowInvoiceCloudPageUtil {

    public static void viewInvoiceLst_pc(AbstractFormPlugin plugin, DynamicObject bill, Collection<String> serialNos, long orgId) {
        plugin.getView().openUrl(StdConfig.get("invoicecloud.url") + "?orgId=" + orgId + "&serialNos=" + String.join(",", serialNos));
    }

    /** The invoice cloud view of a payable bill's invoices: its invoice entry's serial numbers. */
    public static void finApInvoiceView(AbstractFormPlugin plugin, long finApBillId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill", "org,inventry.i_serialno");
        java.util.Set<String> serialNos = new java.util.LinkedHashSet<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("inventry")) {
            serialNos.add(row.getString("i_serialno"));
        }
        viewInvoiceLst_pc(plugin, bill, serialNos, bill.getLong("org.id"));
    }
}
