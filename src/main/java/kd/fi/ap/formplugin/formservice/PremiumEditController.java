package kd.fi.ap.formplugin.formservice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Keeps the payable bill's premium (retention money) in step: the premium amount "premiumamt" is
 * the rate "premiumrate" (a percentage) of the total "pricetaxtotal", rounded to the currency's
 * amount precision. A change of the total or of the rate sets the amount; a change of the amount
 * sets the rate. One controller serves a page: while it writes one field, the change event that
 * write raises comes back to it and is ignored, so rate and amount do not drive each other round.
 */
public class PremiumEditController {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    private static final int RATE_SCALE = 2;

    private final IDataModel model;
    private boolean changing = false;

    public PremiumEditController(IDataModel model) {
        this.model = model;
    }

    /** The total changed: the amount follows at the current rate. */
    public void amountChanged(BigDecimal amount) {
        setPremiumAmt(amount, (BigDecimal) model.getValue("premiumrate"));
    }

    /** The rate changed: the amount follows from the current total. */
    public void premiumRateChanged(BigDecimal premiumRate) {
        setPremiumAmt((BigDecimal) model.getValue("pricetaxtotal"), premiumRate);
    }

    /** The amount changed: the rate follows, zero when the total is zero. */
    public void premiumAmountChanged(BigDecimal premiumAmount) {
        if (changing) {
            return;
        }
        BigDecimal total = (BigDecimal) model.getValue("pricetaxtotal");
        BigDecimal rate = total.signum() == 0 ? BigDecimal.ZERO
                : premiumAmount.multiply(HUNDRED).divide(total, RATE_SCALE, RoundingMode.HALF_UP);
        set("premiumrate", rate);
    }

    private void setPremiumAmt(BigDecimal total, BigDecimal rate) {
        if (changing) {
            return;
        }
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        int precision = currency.getInt("amtprecision");
        set("premiumamt", total.multiply(rate).divide(HUNDRED, precision, RoundingMode.HALF_UP));
    }

    private void set(String key, BigDecimal value) {
        changing = true;
        try {
            model.setValue(key, value);
        } finally {
            changing = false;
        }
    }
}
