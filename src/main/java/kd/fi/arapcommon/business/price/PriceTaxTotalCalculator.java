package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

/**
 * Prices a row from its price-tax total (after discount): tax = round(total x rate / (1 + rate)),
 * amount = total - tax; the gross before discount is total + discount amount (TOTAL) or
 * round(total x 100 / (100 - discount rate)) (PERCENT), the tax-inclusive unit price gross / qty.
 */
public class PriceTaxTotalCalculator extends AbstractPriceCalculator {
    private final BigDecimal inputTotal;

    public PriceTaxTotalCalculator(BigDecimal qty, BigDecimal inputTotal, BigDecimal taxRate, String discountMode, BigDecimal discountRate,
            int precision, BigDecimal adjustamount, BigDecimal discountAmt) {
        super(qty, taxRate, discountMode, discountRate, precision, adjustamount, discountAmt);
        this.inputTotal = nvl(inputTotal);
    }

    @Override
    public void calculate() {
        pricetaxtotal = round(inputTotal);
        tax = taxInTotal(pricetaxtotal);
        amount = pricetaxtotal.subtract(tax);
        BigDecimal gross = grossOf(pricetaxtotal);
        discountamount = gross.subtract(pricetaxtotal);
        taxunitprice = perUnit(gross);
        unitprice = withoutTax(taxunitprice);
        setActPrices();
    }
}
