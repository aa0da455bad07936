/*
 * Imports examples/busapbillimport.json into the business payable bill on examples/busapbill.json.
 * It collects the new bill ids from the output and opens each one to check the defaults, unit
 * data, taxes, totals and allocations the import filled in.
 */
package kd.fi.ap.formplugin.formservice.bus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;

class BusApBillImportHelperTest {

    /**
     * compareTo ignores scale, so "24" matches 24.00. The message shows both values when they
     * differ.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void importedBillsGetTheirDefaultsMaterialDataPricesSummedIntoTheTotalsAndAllocations() {
        Host host = new Host(false);
        host.exec("data examples/busapbill.json");
        host.exec("login 10 1");
        host.exec("import ap_busbill examples/busapbillimport.json");
        List<String> ids = new ArrayList<>();
        // The ids come in the order Host printed its "imported ap_busbill" lines, so index 0 is
        // the first bill imported.
        Matcher m = Pattern.compile("imported ap_busbill (\\d+)").matcher(host.output());
        while (m.find()) {
            ids.add(m.group(1));
        }
        assertEquals(2, ids.size());
        host.exec("open ap_busbill " + ids.get(0));
        IDataModel bill = host.top().getModel();
        assertEquals("1", bill.getValue("billsrctype"));
        assertEquals("bd_supplier", bill.getValue("asstacttype"));
        // On the first bill the base quantity is 24 with coefficient 12. Row 1 gets deductible
        // rate 9 and tax 5.75. The total of 276 also becomes the unsettled amount.
        assertAmount("24", bill.getValue("e_baseunitqty", 0));
        assertAmount("12", bill.getValue("e_unitcoefficient", 0));
        assertAmount("9", bill.getValue("deductiblerate", 1));
        assertAmount("5.75", bill.getValue("e_tax", 1));
        assertAmount("276", bill.getValue("pricetaxtotal"));
        assertAmount("276", bill.getValue("unwoffamt"));
        host.exec("open ap_busbill " + ids.get(1));
        bill = host.top().getModel();
        // The second bill sums to 100, its allocation row 1 gets 60, and its row 0 deductible rate
        // is 13.
        assertAmount("100", bill.getValue("amount"));
        assertAmount("60", bill.getValue("a_allocationper", 1));
        assertAmount("13", bill.getValue("deductiblerate", 0));
    }
}
