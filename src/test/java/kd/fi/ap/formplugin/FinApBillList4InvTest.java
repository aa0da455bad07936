/*
 * Tests the assign-invoice action on the payable bill list: it needs exactly one selected bill
 * that is not a draft, and after a successful assignment the list is refreshed.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class FinApBillList4InvTest {
    private Host host;

    @BeforeEach
    void setUp() {
        host = new Host(false);
        host.exec("data examples/assign.json");
        host.exec("login 10 1");
        host.exec("list ap_finapbill");
    }

    @Test
    void assignTakesOneBillThatIsNotADraftAndRefreshesAfterwards() {
        host.exec("item bar_assign");
        assertTrue(host.output().endsWith("tip: 请选择要执行的数据。\n"));
        host.exec("select 1001 1002");
        host.exec("item bar_assign");
        assertTrue(host.output().endsWith("tip: 请选择单条数据！\n"));
        // The selected ids are cached in the list page even when the selection is refused for
        // holding two bills.
        assertEquals("[1001,1002]", host.top().getPageCache().get("finPks"));
        host.exec("select 1002");
        host.exec("item bar_assign");
        assertTrue(host.output().endsWith("tip: 暂存态的单据不允许指定发票！\n"));
        host.exec("select 1001");
        host.exec("item bar_assign");
        host.exec("select 802");
        host.exec("return");
        // The assign result goes to the single bill, a success message follows, and the list is
        // reloaded with its five rows.
        assertTrue(host.output().contains("operation assign: [1001] {invPks=[802]}\nsuccess: 指定成功，并根据指定的收票单是否可抵扣进项税更新了应付单进项税抵扣标识。\nlist ap_finapbill: 5 rows"));
    }
}
