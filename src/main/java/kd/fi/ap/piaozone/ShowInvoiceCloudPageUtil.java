package kd.fi.ap.piaozone;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.arapcommon.util.StdConfig;

/**
 * Opens the invoice cloud's invoice view in a new page: its address is the standard config
 * invoicecloud.url, asked for the org's invoices of the given serial numbers.
 */
public class ShowInvoiceCloudPageUtil {

    public static void viewInvoiceLst_pc(AbstractFormPlugin plugin, DynamicObject bill, Collection<String> serialNos, long orgId) {
        plugin.getView().openUrl(StdConfig.get("invoicecloud.url") + "?orgId=" + orgId + "&serialNos=" + String.join(",", serialNos));
    }
}
