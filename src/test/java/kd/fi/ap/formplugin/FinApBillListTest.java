/*
 * Tests the payable bill list: opening mode and org filters, the checks that adjustment, manual
 * settlement and write-off make on the selection, and operations that are cancelled or open
 * transfer forms. Each test loads the finapbills fixture and logs in, then lists bills with or
 * without parameters. It selects ids, runs list items or operations, and answers any confirmation
 * or dialog with return or answer.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class FinApBillListTest {
    private Host host;

    @BeforeEach
    void setUp() {
        host = new Host(false);
        host.exec("data examples/finapbills.json");
        host.exec("login 10 1");
    }

    @Test
    void openingModeListsOpeningBillsAndGivesBillsItsCaption() {
        // isPeriod=true narrows the list to opening bills of the orgs the user can see and hides
        // settlement.
        host.exec("list ap_finapbill isPeriod=true");
        host.exec("show tblsettle");
        assertTrue(host.output().contains("filters: org.id(1,2); scheme: \nlist ap_finapbill: 1 rows\n"
                + "  billno=AP-2004 bizdate=2026-01-01 asstact=S1 pricetaxtotal=70\ntblsettle: hidden\n"));
        host.exec("op new");
        // A new bill from opening mode is captioned as an opening bill, and modify passes isPeriod
        // on to the form.
        assertEquals("期初财务应付单", host.top().getFormShowParameter().getCaption());
        host.exec("list ap_finapbill");
        host.exec("show tblgotopurinvoice");
        assertTrue(host.output().contains("list ap_finapbill: 9 rows\n  billno=AP-2009"));
        assertTrue(host.output().endsWith("tblgotopurinvoice: shown\n"));
        host.exec("select 2004");
        host.exec("op modify");
        assertEquals(Boolean.TRUE, host.top().getFormShowParameter().getCustomParam("isPeriod"));
    }

    @Test
    void theOrgDefaultListsAndLetsSelectOnlyThatOrgsBills() {
        host.exec("list ap_finapbill initOrg=1");
        // initOrg=1 filters the list to org 1, so AP-2008 is left out and cannot be picked for an
        // adjustment.
        assertTrue(host.output().contains("filter org.id = 1\nlist ap_finapbill: 8 rows\n"));
        assertFalse(host.output().contains("AP-2008"));
        host.exec("select 2008");
        host.exec("item buckle");
        assertTrue(host.output().endsWith("tip: 请选择一条记录进行调整！\n"));
    }

    @Test
    void adjustmentNeedsOneBillPermissionAndNoMixedFarmProducts() {
        host.exec("list ap_finapbill");
        host.exec("item buckle");
        assertTrue(host.output().endsWith("tip: 请选择一条记录进行调整！\n"));
        host.exec("select 2009");
        host.exec("item rebate");
        // Bill 2009 mixes farm and non-farm products, so a total adjustment is refused. For 2008
        // the user lacks the adjustment permission.
        assertTrue(host.output().endsWith("error: 农产品和非农产品同时存在时，不允许总额调整。\n"));
        host.exec("select 2008");
        host.exec("item buckle");
        assertTrue(host.output().endsWith("error: 无“财务应付单”的“借贷项调整”权限，请联系管理员。\n"));
        host.exec("select 2001");
        host.exec("item buckle");
        host.exec("return {\"resultMap\": {\"adjusttotalamt\": 10, \"adjusttotaltaxamt\": 1, \"adjusttype\": \"buckle\"}, \"extFiledsMap\": {\"remark\": \"cut\"}}");
        // The resultMap and the extFiledsMap entries are merged into one option map for
        // billmodify.
        assertTrue(host.output().endsWith("operation billmodify: [2001] {adjusttotalamt=10, adjusttype=buckle, remark=cut, adjusttotaltaxamt=1}\n"));
    }

    @Test
    void manualSettlementTakesOneOrgOneStatusAndOpensWithTheBills() {
        host.exec("list ap_finapbill");
        host.exec("select 2001 2009");
        host.exec("item handsettle");
        // Bills of different status, or of different settlement orgs, are refused before the
        // settlement form opens.
        assertTrue(host.output().endsWith("tip: 所选单据状态必须相同才允许进行手工结算。\n"));
        host.exec("select 2001 2008");
        host.exec("item handsettle");
        assertTrue(host.output().endsWith("tip: 请选择相同结算组织下的数据进行手工结算。\n"));
        host.exec("select 2001 2002");
        host.exec("item handsettle");
        assertTrue(host.output().contains("open form ap_handsettle (MainNewTabPage) {\"finapbills\":[\"2001\",\"2002\"],\"billstatus\":\"C\",\"submitsettle\":true}"));
        assertTrue(host.output().contains("filter mainfiltergrid: billno 67 AP-2001 or billno 67 AP-2002\n"));
    }

    @Test
    void writeOffReleasesSettlementsThenAsksForThePremiumAndTransferPayment() {
        host.exec("list ap_finapbill");
        host.exec("select 2003");
        host.exec("item tblwriteoff");
        // Write-off first needs an audited bill. For 2001 it lists the linked payment settlement
        // to release, then asks to confirm because a premium was transferred out.
        assertTrue(host.output().endsWith("error: AP-2003：只有已审核的单据允许冲销。\n"));
        host.exec("select 2001");
        host.exec("item tblwriteoff");
        assertTrue(host.output().contains("\"msgs\":[\"AP-2001：PAY-3001\"]"));
        host.exec("return {}");
        assertTrue(host.output().endsWith("confirm: 财务应付单已转出质保金，冲销操作会同时冲销质保金，是否继续？\n"));
        host.exec("answer yes");
        assertTrue(host.output().endsWith("operation writeoff: [2001]\n"));
        host.exec("select 2002");
        host.exec("item tblwriteoff");
        assertTrue(host.output().endsWith("confirm: 转付业务的财务应付单，冲销操作不可逆，是否继续？\n"));
        // Answering no to the transfer-payment warning means no write-off runs for 2002.
        host.exec("answer no");
        assertFalse(host.output().contains("operation writeoff: [2002]"));
        host.exec("select 2005");
        host.exec("item tblunaudit");
        host.exec("answer yes");
        // Unaudit on a selection that holds a write-off bill asks first, because the write-off
        // bill would be deleted.
        assertTrue(host.output().endsWith("confirm: 选中的单据中包含冲销单据，反审核时会删除冲销单据，是否继续？\noperation unaudit: [2005]\n"));
    }

    @Test
    void operationsWhoseSelectionFailsTheChecksAreCancelled() {
        host.exec("list ap_finapbill");
        host.exec("select 2004");
        host.exec("op copy");
        // Copying an opening bill after the org has finished init is refused, and so is copying an
        // adjustment that has an upstream bill.
        assertTrue(host.output().endsWith("error: 组织：Head office已经初始化完成，不能新增期初单据！\noperation copy: cancelled\n"));
        host.exec("select 2007");
        host.exec("op copy");
        assertTrue(host.output().endsWith("error: 存在上游单据的调整单不允许复制！\noperation copy: cancelled\n"));
        host.exec("select 2003");
        host.exec("op billmodify");
        assertTrue(host.output().endsWith("operation billmodify: cancelled\n"));
        host.exec("select 2001 2008");
        host.exec("op liquidate");
        // Bills of two settlement orgs cannot be cleared together. transferall on that same
        // selection is cancelled as well.
        assertTrue(host.output().endsWith("tip: 请选择相同结算组织的财务应付单进行清理操作！\noperation liquidate: cancelled\n"));
        host.exec("op transferall");
        assertTrue(host.output().endsWith("operation transferall: cancelled\n"));
    }

    @Test
    void transfersOpenTheirFormsAndRefreshTheListOnClose() {
        host.exec("list ap_finapbill");
        host.exec("select 2001 2002");
        host.exec("op transferall");
        assertEquals("ap_transferall", host.top().getFormId());
        host.exec("return");
        // Closing the transfer form refreshes the list to its nine rows.
        assertTrue(host.output().contains("closed ap_transferall\nlist ap_finapbill: 9 rows\n"));
        host.exec("select 2001");
        host.exec("op transpay");
        // Transfer payment opens a modal with the selected bill ids.
        assertTrue(host.output().contains("open form transferpaybill (Modal) {\"pkIds\":[2001]}"));
    }
}
