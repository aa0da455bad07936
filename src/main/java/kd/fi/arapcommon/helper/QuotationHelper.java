package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * The exchange rate and its quotation of a bill: "0" direct (local = foreign x rate), "1" indirect
 * (local = foreign / rate).
 */
public class QuotationHelper {

    /**
     * For an imported bill: a positive imported exchangerate is kept (an empty quotation becomes
     * direct, "0"); otherwise the rate from currency to basecurrency in exratetable on exratedate
     * (BaseDataHelper.getExchangeRateMap) is set with its quotation. Without any of those four
     * values, or a rate in the table, the bill is left as it is.
     */
    public void getExchangeRate4Import(IDataModel model) {
        BigDecimal importRate = (BigDecimal) model.getValue("exchangerate");
        if (importRate != null && importRate.signum() > 0) {
            Object quotation = model.getValue("quotation");
            if (quotation == null || "".equals(quotation)) {
                model.setValue("quotation", "0");
            }
            return;
        }
        DynamicObject table = (DynamicObject) model.getValue("exratetable");
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
        Date date = (Date) model.getValue("exratedate");
        if (table == null || currency == null || baseCurrency == null || date == null) {
            return;
        }
        Map<String, Object> rateMap = BaseDataHelper.getExchangeRateMap(table.getLong("id"), currency.getLong("id"),
                baseCurrency.getLong("id"), date);
        if (rateMap == null) {
            return;
        }
        model.setValue("quotation", (Boolean) rateMap.get("quoteType") ? "1" : "0");
        model.setValue("exchangerate", rateMap.get("exchangeRate"));
    }
}
