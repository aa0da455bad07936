package kd.fi.arapcommon.service.plan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Payment plan rows of a financial bill from its payment terms. The terms (paycond, a
 * bd_paycondition) hold rows in entryentity, each with a ratio in percent and days after the
 * terms date; a row's due date is the terms date plus its days, its amount the ratio of the
 * total, and the last row takes what is left so the rows add up to the total. A bill without
 * terms, or terms without rows, gets one row for the whole total due on the bill's due date.
 */
public class FinPlanRowService {

    /** datebasis of the terms counting from the last day of the business date's month. */
    public static final String MONTH_END = "monthend";

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /**
     * The date the terms count from: the business date, or the last day of its month when the
     * terms' datebasis is monthend. Without terms it is the business date.
     */
    public Date getTermsDate(DynamicObject bill) {
        Date bizDate = bill.getDate("bizdate");
        DynamicObject payCond = bill.getDynamicObject("paycond");
        if (bizDate == null || payCond == null) {
            return bizDate;
        }
        if (payCond.containsProperty("datebasis") && MONTH_END.equals(payCond.getString("datebasis"))) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(bizDate);
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            return cal.getTime();
        }
        return bizDate;
    }

    /** Plan rows for the bill's whole price-tax total (pricetaxtotal, pricetaxtotalbase). */
    public List<PlanRow> getPlanRows(DynamicObject bill) {
        return getPlanRows(bill, bill.getBigDecimal("pricetaxtotal"), bill.getBigDecimal("pricetaxtotalbase"));
    }

    /**
     * Plan rows splitting the given amounts by the bill's terms, ordered by due date. Amounts are
     * rounded to the amount precision of currency, local amounts to that of basecurrency (2 when
     * unset). The terms date is the bill's termsdate, or getTermsDate when that is empty.
     */
    public List<PlanRow> getPlanRows(DynamicObject bill, BigDecimal amount, BigDecimal localAmount) {
        List<PlanRow> rows = new ArrayList<>();
        DynamicObject payCond = bill.getDynamicObject("paycond");
        DynamicObjectCollection terms = payCond != null && payCond.containsProperty("entryentity")
                ? payCond.getDynamicObjectCollection("entryentity") : null;
        if (terms == null || terms.isEmpty()) {
            Date dueDate = bill.getDate("duedate");
            rows.add(new PlanRow(dueDate != null ? dueDate : bill.getDate("bizdate"), amount, localAmount));
            return rows;
        }

        int precision = getPrecision(bill.getDynamicObject("currency"));
        int localPrecision = getPrecision(bill.getDynamicObject("basecurrency"));
        Date termsDate = bill.getDate("termsdate");
        if (termsDate == null) {
            termsDate = getTermsDate(bill);
        }
        BigDecimal restAmount = amount;
        BigDecimal restLocal = localAmount;
        int last = terms.size() - 1;
        for (int i = 0; i <= last; i++) {
            DynamicObject term = terms.get(i);
            BigDecimal rowAmount = restAmount;
            BigDecimal rowLocal = restLocal;
            if (i < last) {
                BigDecimal ratio = term.getBigDecimal("ratio");
                rowAmount = amount.multiply(ratio).divide(HUNDRED, precision, RoundingMode.HALF_UP);
                rowLocal = localAmount.multiply(ratio).divide(HUNDRED, localPrecision, RoundingMode.HALF_UP);
                restAmount = restAmount.subtract(rowAmount);
                restLocal = restLocal.subtract(rowLocal);
            }
            rows.add(new PlanRow(addDays(termsDate, term.getInt("days")), rowAmount, rowLocal));
        }
        rows.sort(Comparator.comparing(PlanRow::getDueDate, Comparator.nullsLast(Comparator.naturalOrder())));
        return rows;
    }

    /**
     * Replaces the rows of planentity with the given rows: due date, amount and local amount, the
     * header settlementtype, the unsettled and unlocked amounts equal to the amounts, and the
     * dimension values. Written between beginInit and endInit, so no change handler runs.
     */
    public void writePlanEntry(IDataModel model, List<PlanRow> rows) {
        Object settleType = model.getValue("settlementtype");
        if (settleType instanceof DynamicObject) {
            settleType = ((DynamicObject) settleType).getPkValue();
        }
        model.beginInit();
        model.deleteEntryData("planentity");
        if (!rows.isEmpty()) {
            model.batchCreateNewEntryRow("planentity", rows.size());
        }
        for (int i = 0; i < rows.size(); i++) {
            PlanRow row = rows.get(i);
            model.setValue("planduedate", row.getDueDate(), i);
            model.setValue("planpricetax", row.getAmount(), i);
            model.setValue("planpricetaxloc", row.getLocalAmount(), i);
            model.setValue("plansettletype", settleType, i);
            model.setValue("unplansettleamt", row.getAmount(), i);
            model.setValue("unplansettlelocamt", row.getLocalAmount(), i);
            model.setValue("unplanlockamt", row.getAmount(), i);
            for (Map.Entry<String, Object> dimension : row.getDimensions().entrySet()) {
                model.setValue(dimension.getKey(), dimension.getValue(), i);
            }
        }
        model.endInit();
    }

    /** Amount precision (amtprecision) of a currency, 2 without one. */
    public static int getPrecision(DynamicObject currency) {
        return currency == null ? 2 : currency.getInt("amtprecision");
    }

    private static Date addDays(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }
}
