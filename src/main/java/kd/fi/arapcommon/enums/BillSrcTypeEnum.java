package kd.fi.arapcommon.enums;

/** Where a bill comes from (billsrctype): typed in by hand or imported. */
public enum BillSrcTypeEnum {

    MANUAL("0"), IMPORT("1");

    private final String value;

    BillSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
