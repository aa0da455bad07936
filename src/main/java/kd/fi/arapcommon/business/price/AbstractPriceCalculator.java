package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The shared part of the four price calculators: the row inputs, the results, and the discount and
 * rounding rules. Amounts round half up to the amount precision; derived unit prices to 10
 * decimals. The tax rate is a percentage (13 means 13%).
 * <p>
 * Discount modes (discountmode): "PERCENT" takes discountrate percent off the gross amount
 * (quantity x unit price), "TOTAL" takes the given discount amount off it, any other mode gives no
 * discount. The discount applies to the tax-inclusive gross for the calculators that start from a
 * tax-inclusive value, and to the tax-exclusive gross for the others.
 * <p>
 * The adjustment amount is carried through unchanged (rounded to the amount precision); it does
 * not enter the prices or amounts.
 */
public abstract class AbstractPriceCalculator implements IPriceCalculate {
    private static final BigDecimal HUNDRED = new BigDecimal(100);
    private static final int PRICE_SCALE = 10;

    protected final BigDecimal qty;
    /** The tax rate as a fraction: 13 becomes 0.13. */
    protected final BigDecimal rate;
    protected final String discountMode;
    protected final BigDecimal discountRate;
    protected final int precision;
    protected final BigDecimal discountAmtIn;

    protected BigDecimal unitprice;
    protected BigDecimal taxunitprice;
    protected BigDecimal actunitprice;
    protected BigDecimal acttaxunitprice;
    protected BigDecimal amount;
    protected BigDecimal tax;
    protected BigDecimal pricetaxtotal;
    protected BigDecimal discountamount;
    protected BigDecimal adjustamt;

    protected AbstractPriceCalculator(BigDecimal qty, BigDecimal taxRate, String discountMode, BigDecimal discountRate,
                                      int precision, BigDecimal adjustamount, BigDecimal discountAmt) {
        this.qty = nvl(qty);
        this.rate = nvl(taxRate).divide(HUNDRED, PRICE_SCALE, RoundingMode.HALF_UP);
        this.discountMode = discountMode;
        this.discountRate = nvl(discountRate);
        this.precision = precision;
        this.adjustamt = round(nvl(adjustamount));
        this.discountAmtIn = round(nvl(discountAmt));
    }

    /** The discount on a gross amount under the row's discount mode. */
    protected BigDecimal discountOf(BigDecimal gross) {
        if ("PERCENT".equals(discountMode)) {
            return round(gross.multiply(discountRate).divide(HUNDRED));
        }
        return "TOTAL".equals(discountMode) ? discountAmtIn : BigDecimal.ZERO;
    }

    /**
     * The gross amount a net amount was discounted from. A 100 percent discount leaves no way back
     * to the gross, so the net is taken as gross.
     */
    protected BigDecimal grossOf(BigDecimal net) {
        if ("PERCENT".equals(discountMode)) {
            BigDecimal kept = HUNDRED.subtract(discountRate);
            return kept.signum() == 0 ? net : round(net.multiply(HUNDRED).divide(kept, PRICE_SCALE, RoundingMode.HALF_UP));
        }
        return "TOTAL".equals(discountMode) ? net.add(discountAmtIn) : net;
    }

    /** Tax of a tax-exclusive amount. */
    protected BigDecimal taxOnAmount(BigDecimal amt) {
        return round(amt.multiply(rate));
    }

    /** Tax contained in a tax-inclusive amount. */
    protected BigDecimal taxInTotal(BigDecimal total) {
        return round(total.multiply(rate).divide(BigDecimal.ONE.add(rate), PRICE_SCALE, RoundingMode.HALF_UP));
    }

    /** Sets the actual unit prices from amount and total; with no quantity they are the list prices. */
    protected void setActPrices() {
        actunitprice = qty.signum() == 0 ? unitprice : perUnit(amount);
        acttaxunitprice = qty.signum() == 0 ? taxunitprice : perUnit(pricetaxtotal);
    }

    /** An amount per unit of quantity (0 with no quantity). */
    protected BigDecimal perUnit(BigDecimal amt) {
        return qty.signum() == 0 ? BigDecimal.ZERO : price(amt.divide(qty, PRICE_SCALE, RoundingMode.HALF_UP));
    }

    protected BigDecimal withTax(BigDecimal price) {
        return price(price.multiply(BigDecimal.ONE.add(rate)));
    }

    protected BigDecimal withoutTax(BigDecimal price) {
        return price(price.divide(BigDecimal.ONE.add(rate), PRICE_SCALE, RoundingMode.HALF_UP));
    }

    protected BigDecimal round(BigDecimal value) {
        return value.setScale(precision, RoundingMode.HALF_UP);
    }

    /** A unit price at 10 decimals, trailing zeros dropped. */
    protected static BigDecimal price(BigDecimal value) {
        BigDecimal p = value.setScale(PRICE_SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
        return p.scale() < 0 ? p.setScale(0) : p;
    }

    protected static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    @Override
    public BigDecimal getUnitprice() {
        return unitprice;
    }

    @Override
    public BigDecimal getTaxunitprice() {
        return taxunitprice;
    }

    @Override
    public BigDecimal getActunitprice() {
        return actunitprice;
    }

    @Override
    public BigDecimal getActtaxunitprice() {
        return acttaxunitprice;
    }

    @Override
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    @Override
    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    @Override
    public BigDecimal getPricetaxtotal() {
        return pricetaxtotal;
    }

    public void setPricetaxtotal(BigDecimal pricetaxtotal) {
        this.pricetaxtotal = pricetaxtotal;
    }

    @Override
    public BigDecimal getDiscountamount() {
        return discountamount;
    }

    @Override
    public BigDecimal getAdjustamt() {
        return adjustamt;
    }
}
