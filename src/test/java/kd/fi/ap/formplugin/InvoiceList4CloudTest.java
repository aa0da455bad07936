/*
 * Exercises the invoice list's collect and download buttons on examples/invoices.json, with the
 * list already opened by setUp after login. Host.output keeps growing over a test, so a saved
 * length marks where newer output starts.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class InvoiceList4CloudTest {
    private Host host;

    @BeforeEach
    void setUp() {
        host = new Host(false);
        host.exec("data examples/invoices.json");
        host.exec("login 10 1");
        host.exec("list ap_invoice");
    }

    @Test
    void collectWithNoRowOpensTheDialogAndItsSuccessRefreshesTheList() {
        host.exec("item tblcollect");
        assertTrue(host.output().contains("open form ap_invcollect (Modal) {\"orgPk\":1}"));
        // setUp already printed "list ap_invoice", so later checks read only the text past this
        // length. Without it, the refresh checks would match the first listing.
        int shown = host.output().length();
        // A dialog that returns success false must not reload the list. Success true closes
        // ap_invcollect and then reruns the list, which shows 2 rows.
        host.exec("return {\"success\": false}");
        assertFalse(host.output().substring(shown).contains("list ap_invoice"));
        host.exec("item tblcollect");
        host.exec("return {\"success\": true, \"taxRegnum\": \"91440300\"}");
        assertTrue(host.output().substring(shown).contains("closed ap_invcollect\nlist ap_invoice: 2 rows"));
    }

    @Test
    void collectChecksOneSelectedInvoicesStatus() {
        // Collect needs exactly one row. Two rows give the single-row tip. 802 fails the status
        // rule, which allows only temporarily saved invoices with an abnormal status. 801 passes
        // with no tip.
        host.exec("select 801 802");
        host.exec("item tblcollect");
        assertTrue(host.output().contains("tip: 请选择单条数据！"));
        host.exec("select 802");
        host.exec("item tblcollect");
        assertTrue(host.output().contains("tip: 只有暂存且发票状态异常的，才允许采集！"));
        int shown = host.output().length();
        host.exec("select 801");
        host.exec("item tblcollect");
        assertFalse(host.output().substring(shown).contains("tip:"));
    }

    @Test
    void downloadOpensItsDialogWithTheSelectedInvoicesOrg() {
        host.exec("select 801");
        host.exec("item tbldownload");
        // Here orgPk is 2, taken from the selected invoice 801. Collect with nothing selected sent
        // orgPk 1 instead.
        assertTrue(host.output().contains("open form ap_invdownload (Modal) {\"orgPk\":2}"));
    }
}
