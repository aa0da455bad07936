package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

/**
 * Prices a row from its unit price excluding tax: gross = round(qty x price), amount = gross -
 * discount, tax = round(amount x rate), total = amount + tax; the tax-inclusive price is
 * price x (1 + rate).
 */
public class UnitPriceCalculator extends AbstractPriceCalculator {
    private final BigDecimal unitPrice;

    public UnitPriceCalculator(BigDecimal qty, BigDecimal unitPrice, BigDecimal taxRate, String discountMode, BigDecimal discountRate,
            int precision, BigDecimal adjustamount, BigDecimal discountAmt) {
        super(qty, taxRate, discountMode, discountRate, precision, adjustamount, discountAmt);
        this.unitPrice = nvl(unitPrice);
    }

    @Override
    public void calculate() {
        unitprice = price(unitPrice);
        taxunitprice = withTax(unitprice);
        BigDecimal gross = round(qty.multiply(unitprice));
        discountamount = discountOf(gross);
        amount = gross.subtract(discountamount);
        tax = taxOnAmount(amount);
        pricetaxtotal = amount.add(tax);
        setActPrices();
    }
}
