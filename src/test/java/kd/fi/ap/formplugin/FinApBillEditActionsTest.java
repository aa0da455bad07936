/*
 * Tests payable bill form actions beyond plain entry: toolbar state by status, the settlement
 * banner, narrowed lookups, payment plan checks on save, write-off and adjustments, discounts,
 * bulk edit, premium and core bill picks. Most tests start from bill 3001 in the fixture or from a
 * bill saved by savedBill. They then send commands to the Host and read model values or output.
 * The model field is set only by savedBill or by the tests that assign it themselves.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.DataStore;
import kd.bos.host.Host;

class FinApBillEditActionsTest {
    private Host host;
    private IDataModel model;

    @BeforeEach
    void setUp() {
        host = new Host(false);
        host.exec("data examples/finapbilledit.json");
        host.exec("login 10 1");
    }

    /**
     * Saves one row of material 1 with quantity 10 at price 10, which is 100 plus 13 tax, 113 in
     * total, and keeps its model for later checks.
     */
    private void savedBill() {
        host.exec("open ap_finapbill new");
        model = host.top().getModel();
        host.exec("set asstact 1");
        host.exec("set material 1 0");
        host.exec("set quantity 10 0");
        host.exec("set price 10 0");
        host.exec("op save");
    }

    @Test
    void theToolbarFollowsTheBillStatus() {
        savedBill();
        host.exec("show bar_submit bar_audit");
        // A saved bill shows submit, while audit stays hidden until the bill is submitted.
        assertTrue(host.output().endsWith("bar_submit: shown\nbar_audit: hidden\n"));
        host.exec("op submit");
        host.exec("show bar_submit bar_unsubmit bar_settle push");
        // After submit, the submit button stays visible but is disabled, and push is hidden until
        // audit.
        assertTrue(host.output().endsWith("bar_submit: shown, disabled\nbar_unsubmit: shown\nbar_settle: shown\npush: hidden\n"));
        host.exec("op audit");
        host.exec("show bar_audit push");
        assertTrue(host.output().contains("success: 审核成功。\n"));
        assertTrue(host.output().endsWith("bar_audit: shown, disabled\npush: shown\n"));
    }

    @Test
    void theSettlementBannerSumsThePaymentBillsAndOpensManualSettlement() {
        host.exec("open ap_finapbill 3001");
        // The banner counts the payment bills that can settle against this bill, and it shows
        // their payable sum and the settleable amount with two decimals.
        assertTrue(host.output().contains("label settleinfo_labelap: 已为您筛选出能够与本单结算的付款单2笔，应付金额共计：100.00，可结算金额：50.00。\n"));
        host.exec("click settleinfo_view");
        // Manual settlement opens with this bill id, its status C and submitsettle set. Returning
        // from it hides the banner flex.
        assertTrue(host.output().contains("open form ap_handsettle (MainNewTabPage) {\"finapbills\":[\"3001\"],\"billstatus\":\"C\",\"submitsettle\":true}"));
        host.exec("return");
        host.exec("show settleinfoflex");
        assertTrue(host.output().endsWith("settleinfoflex: hidden\n"));
    }

    @Test
    void lookupsAreNarrowedToSuppliersCurrentTaxRatesAndTheMaterialsUnits() {
        host.exec("open ap_finapbill new");
        host.exec("pick asstact");
        assertTrue(host.output().contains("list bd_supplier: 1 rows\n  id=1 "));
        host.exec("pick taxrateid 0");
        assertTrue(host.output().contains("list bd_taxrate: 1 rows\n  id=1 "));
        host.exec("set material 1 0");
        host.exec("pick measureunit 0");
        assertTrue(host.output().contains("list bd_measureunits: 2 rows\n"));
    }

    @Test
    void aPlanThatDoesNotAddUpToTheBillIsRefusedOnSave() {
        savedBill();
        host.exec("set planpricetax 50 0");
        host.exec("op save");
        // The plan row is changed to 50 while the bill totals 113. Because the plan sum no longer
        // equals the bill amount, the save is refused and the operation is cancelled.
        assertTrue(host.output().endsWith("error: 付款计划应付金额合计与整单应付金额一致才能保存，请修改后重试\noperation save: cancelled\n"));
    }

    @Test
    void writeOffAndAdjustmentsNeedAnAuditedBill() {
        savedBill();
        host.exec("item tblwriteoff");
        assertTrue(host.output().endsWith("只有已审核的单据允许冲销。\n"));
        host.exec("item buckleentry");
        // On an unaudited bill, write-off only shows a message, and the adjustment entry cancels
        // billmodify.
        assertTrue(host.output().endsWith("operation billmodify: cancelled\n"));
        host.exec("open ap_finapbill 3001");
        host.exec("item tblwriteoff");
        assertTrue(host.output().endsWith("operation writeoff: 3001\n"));
        host.exec("item buckle");
        host.exec("return {\"resultMap\": {\"adjusttotalamt\": 10, \"adjusttotaltaxamt\": 1, \"adjusttype\": \"buckle\"}}");
        // The adjustment dialog's resultMap is passed as the options of billmodify on the audited
        // bill.
        assertTrue(host.output().endsWith("operation billmodify: 3001 {adjusttotalamt=10, adjusttype=buckle, adjusttotaltaxamt=1}\n"));
    }

    @Test
    void aWholeBillDiscountIsSpreadOverTheRows() {
        host.exec("open ap_finapbill 3001");
        model = host.top().getModel();
        host.exec("item totaldiscount");
        host.exec("return {\"discountamount\": 11.3}");
        assertEquals("TOTAL", model.getValue("discountmode", 0));
        assertAmount("11.3", model.getValue("discountamount", 0));
        // A whole-bill discount of 11.3 sets the row to TOTAL mode and lowers its 113 total to
        // 101.7.
        assertAmount("101.7", model.getValue("e_pricetaxtotal", 0));
    }

    @Test
    void bulkEditedRowsAreWrittenBackAndRecalculated() {
        host.exec("open ap_finapbill 3001");
        model = host.top().getModel();
        host.exec("item editinbulk");
        host.exec("return {\"entrys\": [{\"pricetax\": 226}], \"srcEntryRowMap\": {\"0\": [0]}}");
        // srcEntryRowMap maps returned entry 0 back to bill row 0, so its tax price of 226
        // replaces the old one and the header total is recomputed to 226.
        assertAmount("226", model.getValue("pricetaxtotal"));
    }

    @Test
    void aQuantityChangeAfterAWholeBillDiscountOverAGiftRowMovesTheTotal() {
        savedBill();
        host.exec("set quantity 1 0");
        host.exec("set price 100 0");
        host.exec("addrow detailentry");
        host.exec("set material 1 1");
        host.exec("set quantity 1 1");
        host.exec("set price 60 1");
        host.exec("addrow detailentry");
        host.exec("set material 1 2");
        host.exec("set ispresent true 2");
        host.exec("item totaldiscount");
        host.exec("return {\"discountamount\": 8}");
        // Rows of 100 and 60 before tax plus a gift row give 160. The discount of 8 leaves 152,
        // and 152 × 1.13 = 171.76.
        assertAmount("171.76", model.getValue("pricetaxtotal"));
        host.exec("set quantity 5 1");
        // Row 1 at quantity 5 gives 100 + 300 = 400 before tax. The discount stays 8, so 392 ×
        // 1.13 = 442.96.
        assertAmount("442.96", model.getValue("pricetaxtotal"));
    }

    @Test
    void aPaidBillWithOneSettledLineBesideAnOpenOneCountsInTheSettlementBanner() {
        DataStore.get().load(JSON.parseObject("{\"ap_paidbill\": [{\"id\": 601, \"org\": 1, \"billstatus\": \"C\", \"paymenttype\": {\"entity\": \"bd_paymenttype\", \"id\": 1},"
                + " \"payeetype\": \"bd_supplier\", \"payee\": 1, \"currency\": 1, \"entry\": [{\"id\": 6011, \"e_actamt\": 20, \"e_unsettledamt\": 20},"
                + " {\"id\": 6012, \"e_actamt\": 5, \"e_unsettledamt\": 0}]}]}"));
        host.exec("open ap_finapbill 3001");
        assertTrue(host.output().contains("付款单2笔，应付金额共计：105.00，可结算金额：50.00。\n"));
    }

    @Test
    void thePremiumAmountAndRateFollowEachOther() {
        savedBill();
        host.exec("set ispremium true");
        host.exec("set premiumrate 10");
        // Premium rate 10 on the 113 total gives 11.3. Setting the amount to 22.6 moves the rate
        // back to 20.
        assertAmount("11.3", model.getValue("premiumamt"));
        host.exec("set premiumamt 22.6");
        assertAmount("20", model.getValue("premiumrate"));
    }

    @Test
    void coreBillTypesLeaveOutOutsourcingOrdersWhenCompletionReceiptsServe() {
        host.exec("open ap_finapbill new");
        host.exec("click corebilltype");
        // Only the purchase order type is offered as a core bill type.
        assertTrue(host.output().endsWith("options corebilltype: pm_purorderbill 采购订单\n"));
    }

    @Test
    void aPickedCoreBillIsWrittenToTheRow() {
        host.exec("open ap_finapbill new");
        host.exec("click corebillno");
        // Picking a core bill number before a core bill type is set only shows a tip.
        assertTrue(host.output().endsWith("tip: 请先选择核心单据类型。\n"));
        host.exec("set corebilltype pm_purorderbill 0");
        host.exec("click corebillno");
        host.exec("select 702 701");
        host.exec("return");
        // Two orders are picked, and the row holds PO-701, which the test expects from the picked
        // rows.
        assertEquals("PO-701", host.top().getModel().getValue("corebillno", 0));
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so 113 and 113.00 count as equal. The actual value must be a
        // BigDecimal.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }
}
