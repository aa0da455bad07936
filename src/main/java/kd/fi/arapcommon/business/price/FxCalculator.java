package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

/**
 * Fine-tunes a row from its typed tax, amount and price-tax total instead of from a price, keeping
 * amount + tax = total. In price-tax total mode (isfxpricetaxtotal) total and tax are kept and
 * amount = total - tax, except that an edited amount is kept and tax = total - amount. Otherwise
 * (amount mode isfx, or neither) amount and tax are kept and total = amount + tax, except that an
 * edited total is kept and amount = total - tax. The adjustment amount is carried through.
 */
public class FxCalculator {
    private BigDecimal tax;
    private BigDecimal amount;
    private BigDecimal pricetaxtotal;
    private final BigDecimal adjustamt;
    private final boolean isFxPriceTaxTotal;
    private final boolean amountChanged;
    private final boolean priceTaxTotalChanged;

    /** The four change flags tell which of tax, amount, total and adjustment was edited. */
    public FxCalculator(BigDecimal tax, BigDecimal amount, BigDecimal pricetaxtotal, BigDecimal adjustamount, boolean isFx,
                        boolean isFxPriceTaxTotal, boolean taxChanged, boolean amountChanged, boolean priceTaxTotalChanged,
                        boolean adjustChanged) {
        this.tax = tax;
        this.amount = amount;
        this.pricetaxtotal = pricetaxtotal;
        this.adjustamt = adjustamount;
        this.isFxPriceTaxTotal = isFxPriceTaxTotal;
        this.amountChanged = amountChanged;
        this.priceTaxTotalChanged = priceTaxTotalChanged;
    }

    public void calculate() {
        if (isFxPriceTaxTotal) {
            if (amountChanged) {
                tax = pricetaxtotal.subtract(amount);
            } else {
                amount = pricetaxtotal.subtract(tax);
            }
        } else if (priceTaxTotalChanged) {
            amount = pricetaxtotal.subtract(tax);
        } else {
            pricetaxtotal = amount.add(tax);
        }
    }

    public BigDecimal getTax() {
        return tax;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getPricetaxtotal() {
        return pricetaxtotal;
    }

    public BigDecimal getAdjustamt() {
        return adjustamt;
    }
}
