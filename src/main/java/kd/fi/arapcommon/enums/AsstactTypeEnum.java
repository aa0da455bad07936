package kd.fi.arapcommon.enums;

/** Counterparty types: the basedata entity a bill's asstact refers to. */
public enum AsstactTypeEnum {

    bd_supplier;

    public String getValue() {
        return name();
    }
}
