package kd.fi.ap.piaozone;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;

/**
 * Invoice collection for a payable bill. The collection page (ap_invcollect) returns the invoices
 * it collected from the invoice cloud as {"invoices": [{serialno, invoicetype, invoicecode,
 * invoiceno, issuedate, amount, tax, pricetaxtotal, asstactname, buyername, istaxdeduction,
 * remark, invoicestatus}, ..]}; each one not stored yet (by serial number) becomes a saved
 * invoice (ap_invoice) of the org and counterparty the payable bill's page shows.
 */
public class InvoiceCollectHelper {

    public static void showSelectInvoice(AbstractFormPlugin plugin, DynamicObject org) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ap_invcollect");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getCustomParams().put("orgPk", org.getPkValue());
        parameter.setCloseCallBack(new CloseCallBack(plugin, "selectInvoice_" + plugin.getModel().getDataEntity().getPkValue()));
        plugin.getView().showForm(parameter);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> importInvoice(AbstractFormPlugin plugin, Map<String, Object> returnData, Long finBillPk) {
        DynamicObject finBill = plugin.getModel().getDataEntity(); // the page's bill, saved or not
        List<DynamicObject> downloadInvs = new ArrayList<>();
        for (Object item : (List<Object>) returnData.get("invoices")) {
            Map<String, Object> values = (Map<String, Object>) item;
            if (QueryServiceHelper.exists("ap_invoice", new QFilter[]{new QFilter("serialno", "=", values.get("serialno"))})) {
                continue;
            }
            DynamicObject invoice = new DynamicObject(EntityMetadataCache.getDataEntityType("ap_invoice"));
            for (Map.Entry<String, Object> value : values.entrySet()) {
                if (invoice.getDataEntityType().getProperty(value.getKey()) != null) {
                    invoice.set(value.getKey(), value.getValue());
                }
            }
            invoice.set("org", finBill.get("org"));
            invoice.set("asstacttype", finBill.get("asstacttype"));
            invoice.set("receivablessupp", finBill.get("asstact"));
            invoice.set("billstatus", BillStatusEnum.SAVE.getValue());
            SaveServiceHelper.save(new DynamicObject[]{invoice});
            downloadInvs.add(invoice);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("downloadInvs", downloadInvs);
        return result;
    }

    /** The tax rate in percent: tax over amount, e.g. 13 on 100 gives 13.00; 0 without an amount. */
    public static BigDecimal calculateTaxRate(DynamicObject invoice) {
        BigDecimal amount = invoice.getBigDecimal("amount");
        if (amount.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return invoice.getBigDecimal("tax").multiply(BigDecimal.valueOf(100)).divide(amount, 2, RoundingMode.HALF_UP);
    }
}
