package kd.fi.arapcommon.enums;

/** Bill status values stored in a bill's billstatus field. */
public enum BillStatusEnum {

    SAVE("A"), SUBMIT("B"), AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
