/*
 * Holds what the invoice match page is opened with: New() and the setters, each returning the same
 * object, build it in one chained expression.
 */
package kd.fi.ap.vo;

/** What the invoice match page (invoice_match) is opened with. */
public class InvoiceMatchParam {

    private String bizType;
    /**
     * Stays 0 until setInvoicePk is called.
     */
    private long invoicePk;
    private String matchType;
    private boolean viewMode;

    public static InvoiceMatchParam New() {
        return new InvoiceMatchParam();
    }

    public String getBizType() {
        return bizType;
    }

    public InvoiceMatchParam setBizType(String bizType) {
        this.bizType = bizType;
        return this;
    }

    public long getInvoicePk() {
        return invoicePk;
    }

    public InvoiceMatchParam setInvoicePk(long invoicePk) {
        this.invoicePk = invoicePk;
        return this;
    }

    public String getMatchType() {
        return matchType;
    }

    public InvoiceMatchParam setMatchType(String matchType) {
        this.matchType = matchType;
        return this;
    }

    public boolean isViewMode() {
        return viewMode;
    }

    /**
     * Returns nothing, so viewMode has to be set in its own statement after the chain.
     */
    public void setViewMode(boolean viewMode) {
        this.viewMode = viewMode;
    }
}
