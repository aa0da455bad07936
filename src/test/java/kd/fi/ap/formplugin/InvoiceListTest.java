/*
 * Covers the general invoice list on examples/invoices.json: the separate list for OTHER invoices,
 * the type filter that the ignoreInvoiceType system property widens, the push button's dependence
 * on the searched orgs, bill and entry matching with match records, the cloud invoice view and
 * pool sync. The system property is JVM-wide, so tearDown clears it after every test.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class InvoiceListTest {
    private Host host;

    @BeforeEach
    void setUp() {
        host = new Host(false);
        host.exec("data examples/invoices.json");
        host.exec("login 10 1");
    }

    @AfterEach
    void tearDown() {
        // Without this, the "ar,ap" value set in one test would leave OTHER invoices in every
        // later general list.
        System.clearProperty("ignoreInvoiceType");
    }

    @Test
    void otherInvoiceListHasItsOwnFiltersColumnsRowsAndNewButton() {
        host.exec("list ap_invoice invoiceType=OTHER");
        host.exec("show tblnew tblnew4otr");
        // With invoiceType=OTHER the list holds only OTH-803. It hides tblnew and shows tblnew4otr
        // in its place.
        assertTrue(host.output().contains("filters: org.id(1,2); scheme: org.name(Head,Branch)\nlist ap_invoice: 1 rows\n"
                + "  billno=OTH-803 invoicetype=OTHER billstatus=B invoicestatus=1\ntblnew: hidden\ntblnew4otr: shown"));
        // The new form opened from the OTHER list gets the caption 其他发票 ("other invoice") and
        // carries invoiceType OTHER as a custom param.
        host.exec("op new");
        assertEquals("其他发票", host.top().getFormShowParameter().getCaption());
        assertEquals("OTHER", host.top().getFormShowParameter().getCustomParam("invoiceType"));
    }

    @Test
    void generalListLeavesOutOtherInvoicesUnlessAllTypesAreConfigured() {
        host.exec("list ap_invoice");
        // By default the scheme filters invoice type to VAT and PLAIN, giving 2 rows. Once
        // ignoreInvoiceType is "ar,ap", OTHER joins the filter and 3 rows are listed.
        assertTrue(host.output().contains("scheme: org.name(Head,Branch) invoicetype(VAT,PLAIN)\nlist ap_invoice: 2 rows\n"
                + "  billno=INV-801 invoicetype=VAT billstatus=A invoicestatus=4 amount=100 asstactname=Supplier one"));
        System.setProperty("ignoreInvoiceType", "ar,ap");
        host.exec("list ap_invoice");
        assertTrue(host.output().contains("invoicetype(VAT,PLAIN,OTHER)\nlist ap_invoice: 3 rows"));
    }

    @Test
    void pushButtonFollowsTheSearchedOrgsParameter() {
        host.exec("list ap_invoice");
        // The button is shown three times: before any search, after searching org ids 1,2, and
        // after searching org names Branch,Head. The asserts only prove that both states appear
        // somewhere and that the last one is shown.
        host.exec("show tblpushap");
        host.exec("search org.id=1,2");
        host.exec("show tblpushap");
        host.exec("search org.name=Branch,Head");
        host.exec("show tblpushap");
        assertTrue(host.output().contains("tblpushap: shown\n"));
        assertTrue(host.output().contains("tblpushap: hidden\n"));
        assertTrue(host.output().endsWith("tblpushap: shown\n"));
    }

    @Test
    void invoiceMatchOpensForOneInvoiceThatIsNotDraftOrFullyMatched() {
        host.exec("list ap_invoice");
        // With no selection, the single-row tip appears. 801 is refused because it is neither
        // submitted nor approved, and it has no match record. 802 opens invoice_match in a new tab
        // with matchType BILL and viewMode false.
        host.exec("item tblbillmatch");
        assertTrue(host.output().contains("tip: 请选择单行数据操作！"));
        host.exec("select 801");
        host.exec("item tblbillmatch");
        assertTrue(host.output().contains("tip: 只有已提交或已审批的收票单才允许进行单据匹配"));
        host.exec("item tblmatchrecord");
        assertTrue(host.output().contains("tip: 无匹配记录"));
        host.exec("select 802");
        host.exec("item tblbillmatch");
        assertTrue(host.output().contains("open form invoice_match (MainNewTabPage) {\"param\":{\"bizType\":\"1\",\"invoicePk\":802,\"matchType\":\"BILL\",\"viewMode\":false}}"));
        host.exec("list ap_invoice invoiceType=OTHER");
        // OTHER invoice 803 is fully matched, so entry matching is refused. Its match record still
        // opens, with matchType ENTRY in view mode.
        host.exec("select 803");
        host.exec("item tblentrymatch");
        assertTrue(host.output().contains("tip: 只有未完全匹配的收票单才允许进行单据匹配"));
        host.exec("item tblmatchrecord");
        assertTrue(host.output().contains("\"matchType\":\"ENTRY\",\"viewMode\":true}}"));
    }

    @Test
    void viewInvoiceOpensTheCloudViewForExactlyOneRow() {
        host.exec("list ap_invoice");
        // With no row, a tip appears; with two rows, an error. For 802 the opened view carries
        // orgId 1 and its two serial numbers, SN802 and SN803.
        host.exec("op toviewinvoice");
        assertTrue(host.output().contains("tip: 请选择要执行的数据！"));
        host.exec("select 801 802");
        host.exec("op toviewinvoice");
        assertTrue(host.output().contains("error: 请选择一条单据查看！"));
        host.exec("select 802");
        host.exec("op toviewinvoice");
        assertTrue(host.output().contains("?orgId=1&serialNos=SN802,SN803"));
    }

    @Test
    void syncWithTheInvoicePoolTellsItsResultAndRefreshes() {
        host.exec("list ap_invoice");
        host.exec("select 802");
        host.exec("op synchrocloud");
        // Syncing 802 prints the tip that this bill needs no pool sync, and the list is reloaded
        // with 2 rows either way.
        assertTrue(host.output().contains("tip: 同步状态为无需同步或已同步，以及非发票采集或下载发票生成的收票单无需同步全票池。\nlist ap_invoice: 2 rows"));
    }
}
