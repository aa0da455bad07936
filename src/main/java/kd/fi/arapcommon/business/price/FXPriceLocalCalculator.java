/*
 * Converts a fine-tuned row to local currency. calculate() first runs the wrapped FxCalculator so
 * amount, tax and total agree, then converts the total, tax and adjustment through
 * PriceLocalCalculator.toLocal. The local amount is derived, not converted, so local amount +
 * local tax = local total exactly. The local getters return null until calculate() has run, while
 * the foreign getters read straight from the wrapped calculator.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

/**
 * Runs a FxCalculator and adds its local-currency amounts the way PriceLocalCalculator does:
 * quotation "1" divides by the rate, any other multiplies, half up to the local precision; the
 * local amount is local total - local tax.
 */
public class FXPriceLocalCalculator {
    private final FxCalculator calculator;
    private final BigDecimal exchangeRate;
    private final int localPrecision;
    private final String quotation;

    private BigDecimal amountLocal;
    private BigDecimal taxLocal;
    private BigDecimal priceTaxTotalLocal;
    private BigDecimal adjustamtlocal;

    public FXPriceLocalCalculator(FxCalculator calculator, BigDecimal exchangeRate, int localPrecision, String quotation) {
        this.calculator = calculator;
        this.exchangeRate = exchangeRate;
        this.localPrecision = localPrecision;
        this.quotation = quotation;
    }

    public void calculate() {
        // Must come first, since the conversions below read the figures it adjusts.
        calculator.calculate();
        priceTaxTotalLocal = PriceLocalCalculator.toLocal(calculator.getPricetaxtotal(), exchangeRate, localPrecision, quotation);
        taxLocal = PriceLocalCalculator.toLocal(calculator.getTax(), exchangeRate, localPrecision, quotation);
        // Amount 1, tax 1 and total 2 at rate 0.5 and local precision 0 give local total 1 and
        // local tax 1 (0.5 rounds up), so the local amount is 0, where converting the amount alone
        // would give 1.
        amountLocal = priceTaxTotalLocal.subtract(taxLocal);
        adjustamtlocal = PriceLocalCalculator.toLocal(calculator.getAdjustamt(), exchangeRate, localPrecision, quotation);
    }

    public BigDecimal getTax() {
        return calculator.getTax();
    }

    public BigDecimal getAmount() {
        return calculator.getAmount();
    }

    public BigDecimal getPricetaxtotal() {
        return calculator.getPricetaxtotal();
    }

    public BigDecimal getAdjustamt() {
        return calculator.getAdjustamt();
    }

    public BigDecimal getTaxLocal() {
        return taxLocal;
    }

    public BigDecimal getAmountLocal() {
        return amountLocal;
    }

    public BigDecimal getPriceTaxTotalLocal() {
        return priceTaxTotalLocal;
    }

    public BigDecimal getAdjustamtlocal() {
        return adjustamtlocal;
    }
}
