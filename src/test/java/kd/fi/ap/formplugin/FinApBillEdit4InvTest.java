/*
 * Tests invoice handling on the payable bill form through the Host harness: assigning a supplier's
 * invoices, collecting invoices from an external payload, deleting invoice rows and following
 * invoice links. Each test loads the assign fixture and logs in before it drives the form with
 * text commands. It then checks the harness output text, the page cache or the model. Assertions
 * built on endsWith look only at the response to the latest command, because the output keeps
 * everything printed earlier.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class FinApBillEdit4InvTest {
    /**
     * Three collected invoices: a normal one with 100 plus 13 tax, a negative one whose direction
     * is opposite to a payable, and one with status "2", which the test expects to be refused as
     * voided. Only SN901 should become a row.
     */
    private static final String COLLECTED = "return {\"invoices\": ["
            + "{\"serialno\": \"SN901\", \"invoiceno\": \"901\", \"invoicecode\": \"C9\", \"amount\": 100, \"tax\": 13, \"pricetaxtotal\": 113, \"invoicestatus\": \"0\"},"
            + "{\"serialno\": \"SN902\", \"invoiceno\": \"902\", \"invoicecode\": \"C9\", \"amount\": -10, \"tax\": 0, \"pricetaxtotal\": -10, \"invoicestatus\": \"0\"},"
            + "{\"serialno\": \"SN903\", \"invoiceno\": \"903\", \"invoicecode\": \"C9\", \"amount\": 10, \"tax\": 0, \"pricetaxtotal\": 10, \"invoicestatus\": \"2\"}]}";
    private Host host;

    @BeforeEach
    void setUp() {
        host = new Host(false);
        // The fixture is loaded before login, so the user and org ids passed to login exist when
        // the session starts.
        host.exec("data examples/assign.json");
        host.exec("login 10 1");
    }

    @Test
    void assignOpensTheSuppliersInvoicesAndAssignsThePickedOnes() {
        host.exec("open ap_finapbill 1001");
        host.exec("item bar_assign");
        assertTrue(host.output().contains("list ap_invoice: 2 rows\n  id=801 "));
        // The bill ids are kept in the page cache of the form that opened the invoice list, so the
        // assign operation can read them after the list returns.
        assertEquals("[1001]", host.top().getParentView().getPageCache().get("finPks"));
        host.exec("select 801 802");
        host.exec("return");
        assertTrue(host.output().contains("operation assign: 1001 {invPks=[801,802]}\n"));
    }

    @Test
    void billsFromAnInvoiceOrFullyInvoicedAreRefused() {
        host.exec("open ap_finapbill 1003");
        host.exec("item bar_assign");
        assertTrue(host.output().endsWith("error: 上游单据已是收票单，不能指定发票！\n"));
        host.exec("open ap_finapbill 1004");
        host.exec("item bar_assign");
        assertTrue(host.output().endsWith("error: 未开票金额为0，不能指定发票！\n"));
    }

    @Test
    void collectedInvoicesBecomeRowsOfASubmittedBillAndAreAssignedOnce() {
        host.exec("open ap_finapbill 1005");
        host.exec("item bar_collect");
        assertTrue(host.output().contains("open form ap_invcollect (Modal) {\"orgPk\":1}"));
        host.exec(COLLECTED);
        // Each refused invoice gets its own message line, and the bill is still saved through
        // assignsave with the one invoice that passed.
        assertTrue(host.output().contains("发票号码902,发票代码C9：发票金额方向与应付金额方向不一致，不允许导入。\n"
                + "发票号码903,发票代码C9：已作废不允许导入。\n\noperation assignsave: 1005"));
        host.exec("show inventry");
        assertTrue(host.output().contains("inventry: 1 rows\n"));
        assertTrue(host.output().contains("i_serialno=SN901 "));
        assertTrue(host.output().contains("i_srctype=1 "));
        // A tax rate of 13 follows from tax 13 over amount 100 on SN901.
        assertTrue(host.output().contains("i_taxrate=13\n"));
        host.exec("item bar_collect");
        host.exec(COLLECTED);
        // Collecting the same serial number a second time is refused as a duplicate, not imported
        // again.
        assertTrue(host.output().endsWith("error: 发票已存在，不允许采集\n"));
        host.exec("open ap_finapbill new");
        host.exec("item bar_collect");
        // A new bill with no supplier set is stopped with a tip before the collect dialog opens.
        assertTrue(host.output().endsWith("tip: 往来户不能为空，请修改。\n"));
    }

    @Test
    void invoicesCollectedOnANewBillTakeTheOrgAndSupplierThePageShows() {
        host.exec("open ap_finapbill new");
        host.exec("set asstact 2");
        host.exec("item bar_collect");
        host.exec(COLLECTED);
        // The collected invoice is stored with the org and the supplier shown on the unsaved page,
        // here S2 from "set asstact 2".
        DynamicObject invoice = QueryServiceHelper.queryOne("ap_invoice", "org.number as org, receivablessupp.number as supplier",
                new QFilter[]{new QFilter("serialno", "=", "SN901")});
        assertEquals("ORG1", invoice.get("org"));
        assertEquals("S2", invoice.get("supplier"));
    }

    @Test
    void onlyAssignedOrCollectedRowsAreDeletedOneAtATime() {
        host.exec("open ap_finapbill 1001");
        host.exec("item i_deleteentry");
        assertTrue(host.output().endsWith("tip: 请选择一行进行操作。\n"));
        host.exec("select inventry 1");
        host.exec("item i_deleteentry");
        // Row 1 has a source other than invoice collection or payable assignment, so deleting it
        // is refused with the invoice number and code in the message.
        assertTrue(host.output().endsWith("error: 发票号码700，发票代码C7：行来源等于发票采集或应付指定发票时才可删除\n"));
        host.exec("select inventry 0");
        host.exec("item i_deleteentry");
        // Deleting the assigned row runs deleteinventry for its invoice id and then refreshes the
        // bill.
        assertTrue(host.output().endsWith("operation deleteinventry: 1001 {invPk=801}\noperation refresh\n"));
    }

    @Test
    void invoiceLinksOpenTheInvoiceOrTheCloudView() {
        host.exec("open ap_finapbill 1001");
        host.exec("link i_invoiceno 0");
        // The invoice number link builds a viewer URL from the bill's org id and the row's serial
        // number.
        assertTrue(host.output().endsWith("?orgId=1&serialNos=SN801\n"));
        host.exec("link i_billno 0");
        // The bill number link opens invoice 801 itself as the top form.
        assertEquals(801L, host.top().getModel().getDataEntity().getPkValue());
        host.exec("open ap_finapbill 1003");
        host.exec("op toviewinvoice");
        assertTrue(host.output().endsWith("?orgId=1&serialNos=SN802\n"));
    }
}
