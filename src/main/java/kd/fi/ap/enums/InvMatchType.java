package kd.fi.ap.enums;

/** How an invoice is matched against bills: as whole bills or entry by entry. */
public enum InvMatchType {
    BILL, ENTRY
}
