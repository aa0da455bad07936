package kd.fi.ap.enums;

/**
 * How a detail row's discount is given (discountmode): none, a percentage of the price
 * (discountrate), or a discount amount for the whole row (discountamount).
 */
public enum DiscountModeEnum {

    NULL("NULL"), PERCENT("PERCENT"), TOTAL("TOTAL");

    private final String value;

    DiscountModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
