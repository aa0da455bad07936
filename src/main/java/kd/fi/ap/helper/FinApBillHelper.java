package kd.fi.ap.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Helpers of the payable bill edit pages. */
public class FinApBillHelper {

    /**
     * Puts the trading party's invoice supplier and delivery supplier into the page cache as
     * "invoiceSupplierId" and "deliverSupplierId" (ids as strings), read from the supplier's
     * "invoicesupplier" and "deliversupplier"; an empty one falls back to the supplier itself.
     * When the trading party is not a supplier, or is empty, both are "0", meaning none.
     */
    public static void setSuppliersToViewCash(IDataModel model, IPageCache pageCache) {
        String invoiceSupplierId = "0";
        String deliverSupplierId = "0";
        DynamicObject asstact = (DynamicObject) model.getValue("asstact");
        if ("bd_supplier".equals(model.getValue("asstacttype")) && asstact != null) {
            DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "id, invoicesupplier, deliversupplier",
                    new QFilter[]{new QFilter("id", "=", asstact.getPkValue())});
            if (supplier != null) {
                long supplierId = supplier.getLong("id");
                long invoiceSupplier = supplier.getLong("invoicesupplier");
                long deliverSupplier = supplier.getLong("deliversupplier");
                invoiceSupplierId = String.valueOf(invoiceSupplier == 0L ? supplierId : invoiceSupplier);
                deliverSupplierId = String.valueOf(deliverSupplier == 0L ? supplierId : deliverSupplier);
            }
        }
        pageCache.put("invoiceSupplierId", invoiceSupplierId);
        pageCache.put("deliverSupplierId", deliverSupplierId);
    }
}
