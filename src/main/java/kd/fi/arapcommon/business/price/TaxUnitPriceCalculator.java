package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

/**
 * Prices a row from its unit price including tax: gross = round(qty x tax price), total = gross -
 * discount, tax = round(total x rate / (1 + rate)), amount = total - tax; the price excluding tax
 * is tax price / (1 + rate).
 */
public class TaxUnitPriceCalculator extends AbstractPriceCalculator {
    private final BigDecimal taxUnitPrice;

    public TaxUnitPriceCalculator(BigDecimal qty, BigDecimal taxUnitPrice, BigDecimal taxRate, String discountMode, BigDecimal discountRate,
            int precision, BigDecimal adjustamount, BigDecimal discountAmt) {
        super(qty, taxRate, discountMode, discountRate, precision, adjustamount, discountAmt);
        this.taxUnitPrice = nvl(taxUnitPrice);
    }

    @Override
    public void calculate() {
        taxunitprice = price(taxUnitPrice);
        unitprice = withoutTax(taxunitprice);
        BigDecimal gross = round(qty.multiply(taxunitprice));
        discountamount = discountOf(gross);
        pricetaxtotal = gross.subtract(discountamount);
        tax = taxInTotal(pricetaxtotal);
        amount = pricetaxtotal.subtract(tax);
        setActPrices();
    }
}
