/*
 * Checks the invoice list's assign button on examples/assign.json. The picker opens for matching
 * selected invoices, the list refreshes after assigning, and each rule refuses with its own tip.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class InvoiceList4FinTest {
    private Host host;

    @BeforeEach
    void setUp() {
        host = new Host(false);
        host.exec("data examples/assign.json");
        host.exec("login 10 1");
        host.exec("list ap_invoice");
    }

    @Test
    void assignOpensThePickerForTheFirstOfMatchingInvoicesAndRefreshes() {
        host.exec("select 801 802");
        host.exec("item tbl_assign");
        assertEquals("[801,802]", host.top().getParentView().getPageCache().get("invPks"));
        host.exec("select 1001");
        host.exec("return");
        // Assign receives both invoice ids and the picked bill as finPks. The list is then
        // reloaded and shows 8 rows.
        assertTrue(host.output().contains("operation assign: [801, 802] {finPks=[1001]}\nlist ap_invoice: 8 rows"));
    }

    @Test
    void eachRuleRefusesWithItsOwnTip() {
        // Each pair is a selection and the tip expected as the last output line. The empty
        // selection sends "select " with nothing after it. Adding 806 or 807 to 801 breaks the
        // same-group rule or the same amount-direction rule.
        String[][] cases = {
            {"", "请选择要执行的数据。"},
            {"804", "请选择审核状态单据！"},
            {"805", "INV-805：发票状态为异常/红冲/作废/失控，不允许指定应付！"},
            {"803", "INV-803：未关联金额为0,无法指定！"},
            {"801 806", "请选择结算组织+往来类型+往来户+结算币别相同的收票单进行指定应付。"},
            {"801 807", "请选择金额方向相同的收票单进行指定应付。"}};
        for (String[] c : cases) {
            host.exec("select " + c[0]);
            host.exec("item tbl_assign");
            assertTrue(host.output().endsWith("tip: " + c[1] + "\n"), c[1]);
        }
    }
}
