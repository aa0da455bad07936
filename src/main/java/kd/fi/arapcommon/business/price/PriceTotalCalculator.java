package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

/**
 * Prices a row from its amount excluding tax (after discount): tax = round(amount x rate), total =
 * amount + tax; the gross before discount is amount + discount amount (TOTAL) or
 * round(amount x 100 / (100 - discount rate)) (PERCENT), the unit price gross / qty.
 */
public class PriceTotalCalculator extends AbstractPriceCalculator {
    private final BigDecimal inputAmount;

    public PriceTotalCalculator(BigDecimal qty, BigDecimal inputAmount, BigDecimal taxRate, String discountMode, BigDecimal discountRate,
            int precision, BigDecimal adjustamount, BigDecimal discountAmt) {
        super(qty, taxRate, discountMode, discountRate, precision, adjustamount, discountAmt);
        this.inputAmount = nvl(inputAmount);
    }

    @Override
    public void calculate() {
        amount = round(inputAmount);
        tax = taxOnAmount(amount);
        pricetaxtotal = amount.add(tax);
        BigDecimal gross = grossOf(amount);
        discountamount = gross.subtract(amount);
        unitprice = perUnit(gross);
        taxunitprice = withTax(unitprice);
        setActPrices();
    }
}
