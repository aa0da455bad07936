package kd.fi.ap.enums;

/** Where a row of a payable bill's invoice entry (i_srctype) comes from. */
public enum InvoiceSrcTypeEnum {

    INVOICECOLLECT("1"), ASSIGNINVOICE("2");

    private final String value;

    InvoiceSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
