package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;

/**
 * Base of the AR/AP bill edit pages with expense allocation: the entry "allocationentry" spreads
 * the header amount excluding tax ("amount") over its rows by percentage (a_allocationper) or by
 * amount (a_allocationamt), each with its base-currency amount (a_localamt). Amounts are rounded
 * to the base currency's precision. Nothing is calculated while "isexpensealloc" is off.
 */
public abstract class ArApBaseAllocationPlugin extends AbstractBillPlugIn {

    private static final String ENTRY = "allocationentry";
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData change = e.getChangeSet()[0];
        switch (key) {
            case "isexpensealloc":
                // Switching allocation off drops the allocation rows.
                if (!Boolean.TRUE.equals(change.getNewValue())) {
                    this.getModel().deleteEntryData(ENTRY);
                }
                break;
            case "a_allocationper":
                allocationPerChanged(change.getRowIndex());
                break;
            case "a_allocationamt":
                allocationAmtChanged(change.getRowIndex());
                break;
            case "amount":
            case "exchangerate":
                calculateAllocationDetail();
                break;
            default:
                break;
        }
    }

    /**
     * Recomputes every allocation row from the header amount. With "allocatebyper" the
     * percentages are kept and the amounts follow; otherwise the amounts are kept and the
     * percentages follow (zero while the header amount is zero). The values are written
     * without change events; callers redraw the entry.
     */
    protected void calculateAllocationDetail() {
        IDataModel model = this.getModel();
        if (!(Boolean) model.getValue("isexpensealloc")) {
            return;
        }
        int count = model.getEntryRowCount(ENTRY);
        BigDecimal amount = (BigDecimal) model.getValue("amount");
        boolean isAllocateByPer = (Boolean) model.getValue("allocatebyper");
        int precision = getLocalPrecision();
        model.beginInit();
        for (int i = 0; i < count; i++) {
            if (isAllocateByPer) {
                BigDecimal allocationAmt = amount.multiply((BigDecimal) model.getValue("a_allocationper", i)).divide(HUNDRED, 10, RoundingMode.HALF_UP);
                model.setValue("a_allocationamt", allocationAmt.setScale(precision, RoundingMode.HALF_UP), i);
                model.setValue("a_localamt", toLocal(allocationAmt, precision), i);
            } else {
                BigDecimal allocationAmt = (BigDecimal) model.getValue("a_allocationamt", i);
                model.setValue("a_allocationper", amount.signum() == 0 ? BigDecimal.ZERO
                        : allocationAmt.multiply(HUNDRED).divide(amount, precision, RoundingMode.HALF_UP), i);
                model.setValue("a_localamt", toLocal(allocationAmt, precision), i);
            }
        }
        model.endInit();
    }

    /** A typed percentage gives the row its share of the header amount. */
    private void allocationPerChanged(int row) {
        IDataModel model = this.getModel();
        BigDecimal amount = (BigDecimal) model.getValue("amount");
        int precision = getLocalPrecision();
        BigDecimal allocationAmt = amount.multiply((BigDecimal) model.getValue("a_allocationper", row)).divide(HUNDRED, 10, RoundingMode.HALF_UP);
        model.beginInit();
        model.setValue("a_allocationamt", allocationAmt.setScale(precision, RoundingMode.HALF_UP), row);
        model.setValue("a_localamt", toLocal(allocationAmt, precision), row);
        model.endInit();
        this.getView().updateView(ENTRY);
    }

    /** A typed amount gives the row its percentage of the header amount (zero when that is zero). */
    private void allocationAmtChanged(int row) {
        IDataModel model = this.getModel();
        BigDecimal amount = (BigDecimal) model.getValue("amount");
        int precision = getLocalPrecision();
        BigDecimal allocationAmt = (BigDecimal) model.getValue("a_allocationamt", row);
        BigDecimal allocationPer = amount.signum() == 0 ? BigDecimal.ZERO
                : allocationAmt.multiply(HUNDRED).divide(amount, precision, RoundingMode.HALF_UP);
        model.beginInit();
        model.setValue("a_allocationper", allocationPer, row);
        model.setValue("a_localamt", toLocal(allocationAmt, precision), row);
        model.endInit();
        this.getView().updateView(ENTRY);
    }

    /**
     * The base-currency amount: times the rate under direct quotation ("0"), divided by it under
     * indirect quotation ("1"). A zero rate counts as direct quotation, so nothing divides by zero.
     */
    private BigDecimal toLocal(BigDecimal amt, int precision) {
        IDataModel model = this.getModel();
        BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate");
        String quotation = (String) model.getValue("quotation");
        return PriceLocalCalculator.toLocal(amt, exchangeRate, precision, exchangeRate.signum() == 0 ? "0" : quotation);
    }

    private int getLocalPrecision() {
        DynamicObject baseCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
        return baseCurrency.getInt("amtprecision");
    }
}
