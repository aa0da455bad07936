package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Wraps a row's price calculator and adds its local-currency amounts: quotation "1" (indirect)
 * divides by the exchange rate, any other quotation multiplies, rounding half up to the local
 * precision. The price-tax total, tax, discount and adjustment are converted; the local amount is
 * local total - local tax, so the local figures add up like the foreign ones.
 */
public class PriceLocalCalculator {
    private final IPriceCalculate calculator;
    private final BigDecimal exchangeRate;
    private final int localPrecision;
    private final boolean isCalculate;
    private final String quotation;

    private BigDecimal amountlocal;
    private BigDecimal taxlocal;
    private BigDecimal pricetaxtotallocal;
    private BigDecimal discountamountlocal;
    private BigDecimal adjustamtlocal;

    public PriceLocalCalculator(IPriceCalculate calculator, BigDecimal exchangeRate, int localPrecision, String quotation) {
        this(calculator, exchangeRate, localPrecision, true, quotation);
    }

    /** With isCalculate false the wrapped calculator has already run and is not run again. */
    public PriceLocalCalculator(IPriceCalculate calculator, BigDecimal exchangeRate, int localPrecision, boolean isCalculate,
                                String quotation) {
        this.calculator = calculator;
        this.exchangeRate = exchangeRate;
        this.localPrecision = localPrecision;
        this.isCalculate = isCalculate;
        this.quotation = quotation;
    }

    public void calculate() {
        if (isCalculate) {
            calculator.calculate();
        }
        pricetaxtotallocal = toLocal(calculator.getPricetaxtotal(), exchangeRate, localPrecision, quotation);
        taxlocal = toLocal(calculator.getTax(), exchangeRate, localPrecision, quotation);
        amountlocal = pricetaxtotallocal.subtract(taxlocal);
        discountamountlocal = toLocal(calculator.getDiscountamount(), exchangeRate, localPrecision, quotation);
        adjustamtlocal = toLocal(calculator.getAdjustamt(), exchangeRate, localPrecision, quotation);
    }

    /** A foreign amount in local currency: / rate for quotation "1", else x rate. */
    public static BigDecimal toLocal(BigDecimal value, BigDecimal exchangeRate, int localPrecision, String quotation) {
        if ("1".equals(quotation)) {
            return value.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
        }
        return value.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
    }

    public BigDecimal getUnitprice() {
        return calculator.getUnitprice();
    }

    public BigDecimal getTaxunitprice() {
        return calculator.getTaxunitprice();
    }

    public BigDecimal getActunitprice() {
        return calculator.getActunitprice();
    }

    public BigDecimal getActtaxunitprice() {
        return calculator.getActtaxunitprice();
    }

    public BigDecimal getAmount() {
        return calculator.getAmount();
    }

    public BigDecimal getTax() {
        return calculator.getTax();
    }

    public BigDecimal getPricetaxtotal() {
        return calculator.getPricetaxtotal();
    }

    public BigDecimal getDiscountamount() {
        return calculator.getDiscountamount();
    }

    public BigDecimal getAdjustamt() {
        return calculator.getAdjustamt();
    }

    public BigDecimal getAmountlocal() {
        return amountlocal;
    }

    public BigDecimal getTaxlocal() {
        return taxlocal;
    }

    public BigDecimal getPricetaxtotallocal() {
        return pricetaxtotallocal;
    }

    public BigDecimal getDiscountamountlocal() {
        return discountamountlocal;
    }

    public BigDecimal getAdjustamtlocal() {
        return adjustamtlocal;
    }
}
