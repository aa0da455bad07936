/*
 * Edits business payable bills ap_busbill on a Host loaded with busapbill.json, checking the
 * defaults taken from the org and the supplier, the lookups, row pricing with and without tax, the
 * totals after deleting, copying and bulk editing rows, discounts, tax rates from materials,
 * starting a write-off and confirming a business type change. newBillWithTwoRows builds the
 * two-row bill that several tests share, and open loads the stored bills 5001 and 5002.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;

class BusApBillEditTest {
    private Host host;
    /**
     * Set by newBillWithTwoRows or by the test that opens a bill; it points to the model of the
     * form on top.
     */
    private IDataModel model;

    @BeforeEach
    void setUp() {
        host = new Host(false);
        host.exec("data examples/busapbill.json");
        host.exec("login 10 1");
    }

    /**
     * Row 0 has 10 at 10 with 13% tax, so amount 100 and total 113; row 1 has 2 in unit 2 at 113
     * with tax, so amount 200, tax 26 and total 226; the bill's totals are 300 and 339.
     */
    private void newBillWithTwoRows() {
        host.exec("open ap_busbill new");
        model = host.top().getModel();
        host.exec("set asstact 1");
        host.exec("set e_material 1 0");
        host.exec("set e_quantity 10 0");
        host.exec("set e_taxrate 13 0");
        host.exec("set e_unitprice 10 0");
        host.exec("set isincludetax true");
        host.exec("addrow entry");
        host.exec("set e_material 1 1");
        host.exec("set e_measureunit 2 1");
        host.exec("set e_quantity 2 1");
        host.exec("set e_taxrate 13 1");
        host.exec("set e_taxunitprice 113 1");
    }

    private IDataModel open(String id) {
        host.exec("open ap_busbill " + id);
        return host.top().getModel();
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so 339 and 339.00 are equal; the actual value must be a
        // BigDecimal or the cast fails.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void aNewBillTakesTheOrgsInitDefaultsAndTheSuppliersTerms() {
        host.exec("open ap_busbill new");
        model = host.top().getModel();
        assertEquals("CNY", Host.text(model.getValue("basecurrency")));
        assertEquals("ER1", Host.text(model.getValue("exratetable")));
        assertAmount("1", model.getValue("exchangerate"));
        assertEquals("0", model.getValue("billsrctype"));
        // Only checks that the business date is not earlier than a fixed day, not that it is
        // today.
        LocalDate bizDate = new Date(((Date) model.getValue("bizdate")).getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        assertFalse(bizDate.isBefore(LocalDate.of(2027, 6, 1)));
        // Supplier 1 brings its payment condition FK01 and its settlement type JSFS02.
        host.exec("set asstact 1");
        assertEquals("FK01", Host.text(model.getValue("paycond")));
        assertEquals("JSFS02", Host.text(model.getValue("settlementtype")));
    }

    @Test
    void lookupsOfferSuppliersAndTheMaterialsOfTheBillType() {
        host.exec("open ap_busbill new");
        host.exec("pick asstact");
        assertTrue(host.output().contains("list bd_supplier: 1 rows\n  id=1 "));
        host.exec("pick e_material 0");
        assertTrue(host.output().contains("list bd_material: 2 rows\n"));
    }

    @Test
    void aLoginWithoutOrgTakesTheFirstAuthorisedOrgAndItsPayOrg() {
        // A login with 0 as its second argument must still give ORG1 as org and as pay org.
        host.exec("login 10 0");
        host.exec("open ap_busbill new");
        assertEquals("ORG1", Host.text(host.top().getModel().getValue("org")));
        assertEquals("ORG1", Host.text(host.top().getModel().getValue("payorg")));
    }

    @Test
    void rowsArePricedWithAndWithoutTaxInTheirUnitsIntoTheOpenTotals() {
        newBillWithTwoRows();
        // 10 × 1.13 = 11.3 with tax; row 1's 2 in unit 2 is 24 base units, so that unit holds 12.
        assertAmount("11.3", model.getValue("e_taxunitprice", 0));
        assertAmount("24", model.getValue("e_baseunitqty", 1));
        assertAmount("300", model.getValue("amount"));
        assertAmount("339", model.getValue("pricetaxtotal"));
        assertAmount("339", model.getValue("unwoffamt"));
        assertAmount("339", model.getValue("uninvoicedamt"));
    }

    @Test
    void aDeletedRowTakesItsAmountsOffEveryTotal() {
        newBillWithTwoRows();
        host.exec("delrow entry 0");
        assertAmount("200", model.getValue("amount"));
        assertAmount("26", model.getValue("tax"));
        assertAmount("226", model.getValue("unwoffamt"));
        assertAmount("226", model.getValue("uninvoicedamt"));
    }

    @Test
    void discountsByPercentUpToAHundredAndOverTheWholeBill() {
        newBillWithTwoRows();
        host.exec("set e_discountmode PERCENT 1");
        host.exec("set e_discountrate 10 1");
        // 10% off row 1's 226 is 22.6: 339 − 22.6 = 316.4.
        assertAmount("316.4", model.getValue("pricetaxtotal"));
        host.exec("set e_discountrate 150 1");
        assertTrue(host.output().endsWith("message: 录入的数字不能超过100\n"));
        // The rejected 150 leaves the rate at 10.
        assertAmount("10", model.getValue("e_discountrate", 1));
        host.exec("item totaldiscount");
        host.exec("return {\"discountamount\": 10}");
        assertEquals("TOTAL", model.getValue("e_discountmode", 1));
        // The 10 is shared by the rows' current totals 113 and 203.4 of 316.4 (3.57 and 6.43) and
        // replaces the percent discount: 339 − 10 = 329.
        assertAmount("3.57", model.getValue("e_discountamount", 0));
        assertAmount("6.43", model.getValue("e_discountamount", 1));
        assertAmount("329", model.getValue("pricetaxtotal"));
    }

    @Test
    void writeOffStartsWithTheBillsIdsAndDates() {
        open("5001");
        host.exec("item tblbatchwoff");
        // batchwoff gets the bill's date as JSON; no "$ref" means fastjson wrote the value out in
        // full instead of as a reference.
        assertTrue(host.output().contains("operation batchwoff: 5001 {bizdate=[{\"bizdate\":"));
        assertTrue(host.output().contains("\"id\":5001}], ids=[5001], entity=ap_busbill}\n"));
        assertFalse(host.output().contains("$ref"));
        host.exec("op woff");
        assertTrue(host.output().endsWith("operation pushwoff: 5001 {isselfwoff=true, woffmode=part}\n"));
    }

    @Test
    void aBusinessTypeChangeClearsTheRowsOrIsUndone() {
        model = open("5001");
        host.exec("set biztype 1");
        // Cancelling the confirmation restores the old business type 120; yes leaves one row, a
        // total of 0 and no supplier.
        host.exec("answer cancel");
        assertEquals("120", Host.text(model.getValue("biztype")));
        host.exec("set biztype 1");
        host.exec("answer yes");
        assertEquals(1, model.getEntryRowCount("entry"));
        assertAmount("0", model.getValue("pricetaxtotal"));
        assertEquals(null, model.getValue("asstact"));
    }

    @Test
    void bulkEditedPricesComeBackThroughTheBulkEditService() {
        model = open("5002");
        host.exec("item editinbulk");
        // The edited row 0 maps to rows 0 and 1, so both take 226; with 1 and 2 in quantity, 3 ×
        // 226 = 678.
        host.exec("return {\"entrys\": [{\"e_taxunitprice\": 226}], \"srcEntryRowMap\": {\"0\": [0, 1]}}");
        assertAmount("2", model.getValue("e_quantity", 1));
        assertAmount("678", model.getValue("pricetaxtotal"));
        assertEquals("true", host.top().getPageCache().get("iseditinbulk"));
    }

    @Test
    void aCopiedRowCountsOnceInTheTotalsAlsoAfterALaterEdit() {
        model = open("5002");
        host.exec("select entry 1");
        host.exec("op copyentryrow");
        // Copying row 1 (226) gives 339 + 226 = 565; raising row 0 from 1 to 3 at 113 adds 226,
        // giving 791, so the copy counts once.
        assertAmount("565", model.getValue("pricetaxtotal"));
        host.exec("set e_quantity 3 0");
        assertEquals(3, model.getEntryRowCount("entry"));
        assertAmount("791", model.getValue("pricetaxtotal"));
    }

    @Test
    void aMaterialsTaxRateGivesTheRowItsRateTaxAndDeductibleRate() {
        host.exec("open ap_busbill new");
        model = host.top().getModel();
        host.exec("set billtype 1");
        host.exec("set e_material 1 0");
        host.exec("set e_quantity 10 0");
        host.exec("set e_unitprice 10 0");
        // With bill type 1, material 1 brings 13% as tax rate and deductible rate; 10 × 10 = 100
        // gives tax 13.
        assertAmount("13", model.getValue("e_taxrate", 0));
        assertAmount("13", model.getValue("deductiblerate", 0));
        assertAmount("13", model.getValue("tax"));
    }

    @Test
    void aCopyHasItsOpenAmountsAndAnExchangeRateMovesOnlyLocalAmounts() {
        model = open("5002");
        host.exec("op copy");
        assertAmount("339", model.getValue("unwoffamt"));
        // Rate 2 leaves the bill currency total at 339 and doubles only the local total to 678.
        host.exec("set exchangerate 2");
        assertAmount("339", model.getValue("pricetaxtotal"));
        assertAmount("678", model.getValue("pricetaxtotalbase"));
    }
}
