/*
 * Imports examples/finapbillimport.json into finance payable bills on examples/finapbilledit.json
 * in setUp, and keeps the new ids for each test. It checks pricing with and without tax, unit
 * conversion, payment-term splits, allocation, tolerance on entered amounts and tax, and the
 * refusal of an org without init data.
 */
package kd.fi.ap.formplugin.formservice.fin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;

class FinApBillImportHelperTest {
    private Host host;
    /**
     * JUnit builds a new instance for each test, so this list starts empty before setUp fills it.
     */
    private final List<String> ids = new ArrayList<>();

    @BeforeEach
    void setUp() {
        host = new Host(false);
        host.exec("data examples/finapbilledit.json");
        host.exec("login 10 1");
        host.exec("import ap_finapbill examples/finapbillimport.json");
        Matcher m = Pattern.compile("imported ap_finapbill (\\d+)").matcher(host.output());
        while (m.find()) {
            ids.add(m.group(1));
        }
    }

    /**
     * The index is the import order, so 0 is the first imported bill.
     */
    private IDataModel open(int bill) {
        host.exec("open ap_finapbill " + ids.get(bill));
        return host.top().getModel();
    }

    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void importedBillsArePricedWithAndWithoutTaxInTheirUnitsSplitByTheirTermsAndAllocated() {
        assertEquals(2, ids.size());
        IDataModel bill = open(0);
        assertEquals("1", bill.getValue("billsrctype"));
        assertAmount("12", bill.getValue("e_unitconvertrate", 1));
        assertAmount("24", bill.getValue("e_baseunitqty", 1));
        // The first bill totals 340.01 net and 384.2 with tax. Its terms split this over two plan
        // rows, and row 1 is 384.2 / 2 = 192.1.
        assertAmount("340.01", bill.getValue("amount"));
        assertAmount("384.2", bill.getValue("pricetaxtotal"));
        assertEquals(2, bill.getEntryRowCount("planentity"));
        assertAmount("192.1", bill.getValue("planpricetax", 1));
        bill = open(1);
        // The second bill has price 100 and a total of 452 in one plan row, and its allocation row
        // 1 gets 75.
        assertAmount("100", bill.getValue("price", 0));
        assertAmount("452", bill.getValue("pricetaxtotal"));
        assertEquals(1, bill.getEntryRowCount("planentity"));
        assertAmount("75", bill.getValue("a_allocationper", 1));
    }

    @Test
    void anAmountAndTaxWithinTheToleranceAreKeptAndTheTermsGiveTheDates() {
        IDataModel bill = open(0);
        // The entered 100.01 and 12.99 stay as entered rather than being recomputed. The bill's
        // terms set both the terms date and the due date.
        assertAmount("100.01", bill.getValue("e_amount", 0));
        assertAmount("12.99", bill.getValue("e_tax", 0));
        assertEquals("2027-06-10", Host.text(bill.getValue("termsdate")));
        assertEquals("2027-07-10", Host.text(bill.getValue("duedate")));
    }

    @Test
    void aBillOfAnOrgWithoutInitDataIsRefused() {
        // The Branch bill is refused with an init-data error that is the last line setUp printed.
        // Only the other two bills produce ids.
        assertTrue(host.output().endsWith("error: 组织:Branch没有进行初始化设置，请维护！\n"));
    }
}
