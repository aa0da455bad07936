/*
 * Drives the invoice edit form's assign button and push-and-save through a fresh Host loaded with
 * examples/assign.json after "login 10 1". Each test builds its own Host in setUp, so the page
 * cache and the printed output never carry over between tests.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class InvoiceEdit4FinTest {
    private Host host;

    @BeforeEach
    void setUp() {
        host = new Host(false);
        host.exec("data examples/assign.json");
        host.exec("login 10 1");
    }

    @Test
    void assignOpensTheSuppliersAuditedBillsAndAssignsThePickedOnes() {
        host.exec("open ap_invoice 801");
        host.exec("item bar_assign");
        // The form hands the invoice ids to the picker through the parent view's page cache under
        // "invPks", as a bracketed list: a single invoice gives "[801]".
        assertEquals("[801]", host.top().getParentView().getPageCache().get("invPks"));
        assertTrue(host.output().contains("list ap_finapbill: 2 rows\n  id=1001 "));
        host.exec("select 1001");
        host.exec("return");
        // After bill 1001 is picked and the picker returns, the assign operation runs on invoice
        // 801 with the picked ids passed as finPks.
        assertTrue(host.output().endsWith("operation assign: 801 {finPks=[1001]}\n"));
    }

    @Test
    void invoicesWithNothingUnrelatedOrNoSupplierAreRefused() {
        host.exec("open ap_invoice 803");
        host.exec("item bar_assign");
        // Invoice 803 is refused because its unrelated amount is 0, and 808 because it has no
        // supplier. endsWith makes each refusal the last line printed.
        assertTrue(host.output().endsWith("error: 未关联金额为0,无法指定！\n"));
        host.exec("open ap_invoice 808");
        host.exec("item bar_assign");
        assertTrue(host.output().endsWith("error: 请选择往来户\n"));
    }

    @Test
    void pushAndSaveRunsAfterTheInvoiceStatusUpdate() {
        host.exec("open ap_invoice 801");
        host.exec("op pushandsave");
        assertTrue(host.output().endsWith("operation pushandsave: 801\n"));
    }
}
