package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

/**
 * A detail row's price calculation: calculate() derives the row's prices and amounts from the one
 * value the user entered, and the getters return them.
 */
public interface IPriceCalculate {

    void calculate();

    /** Unit price excluding tax, before discount. */
    BigDecimal getUnitprice();

    /** Unit price including tax, before discount. */
    BigDecimal getTaxunitprice();

    /** Actual unit price excluding tax: amount / quantity. */
    BigDecimal getActunitprice();

    /** Actual unit price including tax: price-tax total / quantity. */
    BigDecimal getActtaxunitprice();

    /** Amount excluding tax, after discount. */
    BigDecimal getAmount();

    BigDecimal getTax();

    /** Amount including tax: amount + tax. */
    BigDecimal getPricetaxtotal();

    BigDecimal getDiscountamount();

    /** The row's adjustment amount, carried through. */
    BigDecimal getAdjustamt();
}
