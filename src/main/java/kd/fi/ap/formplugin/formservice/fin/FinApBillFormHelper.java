package kd.fi.ap.formplugin.formservice.fin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.service.plan.FinPlanRowService;
import kd.fi.arapcommon.service.plan.PlanRow;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * Shared logic of the payable bill edit page and its Excel import: header defaults from the org's
 * AP init row, and the payment plan (planentity) from the payment terms (paycond).
 */
public class FinApBillFormHelper {

    /**
     * Rebuilds the payment plan for the whole price-tax total from the payment terms. An empty
     * termsdate is first computed from the bill; the header duedate becomes the latest plan due
     * date. All between beginInit and endInit, so the bill's change handlers do not re-split.
     */
    public static void calculatePlan(IDataModel model) {
        FinPlanRowService service = new FinPlanRowService();
        model.beginInit();
        if (model.getValue("termsdate") == null) {
            model.setValue("termsdate", service.getTermsDate(model.getDataEntity(true)));
        }
        List<PlanRow> rows = service.getPlanRows(model.getDataEntity(true));
        service.writePlanEntry(model, rows);
        if (!rows.isEmpty()) {
            model.setValue("duedate", rows.get(rows.size() - 1).getDueDate());
        }
        model.endInit();
    }

    /**
     * Rescales a copied bill's plan rows to its new price-tax total, each row keeping its share of
     * the old plan total; the last row takes the rounding remainder. Unsettled and unlocked
     * amounts equal the new amounts. A plan that is empty or totals zero is rebuilt by
     * calculatePlan.
     */
    public static void calculatePlan4Copy(IDataModel model) {
        DynamicObjectCollection plan = model.getEntryEntity("planentity");
        BigDecimal oldTotal = BigDecimal.ZERO;
        for (DynamicObject row : plan) {
            oldTotal = oldTotal.add(row.getBigDecimal("planpricetax"));
        }
        if (plan.isEmpty() || oldTotal.signum() == 0) {
            calculatePlan(model);
            return;
        }
        BigDecimal total = (BigDecimal) model.getValue("pricetaxtotal");
        BigDecimal totalLocal = (BigDecimal) model.getValue("pricetaxtotalbase");
        int precision = FinPlanRowService.getPrecision((DynamicObject) model.getValue("currency"));
        int localPrecision = getLocalPrecision(model);

        BigDecimal restAmount = total;
        BigDecimal restLocal = totalLocal;
        int last = plan.size() - 1;
        model.beginInit();
        for (int i = 0; i <= last; i++) {
            BigDecimal amount = restAmount;
            BigDecimal local = restLocal;
            if (i < last) {
                BigDecimal old = plan.get(i).getBigDecimal("planpricetax");
                amount = total.multiply(old).divide(oldTotal, precision, RoundingMode.HALF_UP);
                local = totalLocal.multiply(old).divide(oldTotal, localPrecision, RoundingMode.HALF_UP);
                restAmount = restAmount.subtract(amount);
                restLocal = restLocal.subtract(local);
            }
            model.setValue("planpricetax", amount, i);
            model.setValue("planpricetaxloc", local, i);
            model.setValue("unplansettleamt", amount, i);
            model.setValue("unplansettlelocamt", local, i);
            model.setValue("unplanlockamt", amount, i);
        }
        model.endInit();
    }

    /** The plan rows the payment terms give for the whole bill, ordered by due date; the model is not changed. */
    public static List<PlanRow> calculatePlanRow(IDataModel model) {
        return new FinPlanRowService().getPlanRows(model.getDataEntity(true));
    }

    /** Amount precision of the base currency (basecurrency), 2 without one. */
    public static int getLocalPrecision(IDataModel model) {
        return FinPlanRowService.getPrecision((DynamicObject) model.getValue("basecurrency"));
    }

    /**
     * Header defaults of a new or imported bill from the org's AP init row. Empty fields only:
     * basecurrency from the init row's standard currency, currency from basecurrency, exratetable
     * from the init row, bizdate today, exratedate the business date; the same currency as the
     * base one gives exchange rate 1 direct. A bill entered on the page (page cache isWebApi not
     * "true") has a business date before the current period date (or the start date, when there
     * is no current date) raised to it; an imported one keeps its own. Plan rows without a
     * settlement type take the header settlementtype.
     */
    public static void createByInit(IDataModel model, IPageCache pageCache, InitHelper init) {
        createHeadByInit(model, pageCache, init);
        DynamicObject settleType = (DynamicObject) model.getValue("settlementtype");
        if (settleType != null) {
            int planCount = model.getEntryRowCount("planentity");
            for (int i = 0; i < planCount; i++) {
                if (model.getValue("plansettletype", i) == null) {
                    model.setValue("plansettletype", settleType.getPkValue(), i);
                }
            }
        }
    }

    /** The header part of createByInit, which business bills (no payment plan) use alone. */
    public static void createHeadByInit(IDataModel model, IPageCache pageCache, InitHelper init) {
        if (EmptyUtils.isEmpty(model.getValue("basecurrency"))) {
            DynamicObject standardCurrency = init.getStandardCurrency();
            if (standardCurrency != null) {
                model.setValue("basecurrency", standardCurrency.getPkValue());
            }
        }
        DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
        if (EmptyUtils.isEmpty(model.getValue("currency")) && baseCurrency != null) {
            model.setValue("currency", baseCurrency.getPkValue());
        }
        if (EmptyUtils.isEmpty(model.getValue("exratetable")) && EmptyUtils.isNotEmpty(init.getExrateTable())) {
            Object table = init.getExrateTable();
            model.setValue("exratetable", table instanceof DynamicObject ? ((DynamicObject) table).getPkValue() : table);
        }

        Date bizDate = (Date) model.getValue("bizdate");
        if (bizDate == null) {
            bizDate = new Date();
        }
        Date periodDate = init.getCurrentDate() == null ? init.getStartDate() : init.getCurrentDate();
        if (!"true".equals(pageCache.get("isWebApi")) && periodDate != null && periodDate.after(bizDate)) {
            bizDate = periodDate;
        }
        if (!bizDate.equals(model.getValue("bizdate"))) {
            model.setValue("bizdate", bizDate);
        }
        if (model.getValue("exratedate") == null) {
            model.setValue("exratedate", bizDate);
        }

        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (currency != null && baseCurrency != null && currency.getPkValue().equals(baseCurrency.getPkValue())) {
            model.setValue("exchangerate", BigDecimal.ONE);
            model.setValue("quotation", "0");
        }
    }
}
