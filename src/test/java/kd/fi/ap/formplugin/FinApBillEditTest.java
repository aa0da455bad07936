/*
 * Tests how the payable bill form fills and recalculates fields during entry: supplier and
 * material defaults, org init defaults, row pricing with and without tax, totals, the payment plan
 * split, copying, discounts, exchange rates and unit conversion. newBill opens a new bill with
 * supplier 1 and material 1 at quantity 10, and it keeps the model. Most expected numbers follow
 * from a 13% tax rate on that row.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.DataStore;
import kd.bos.host.Host;

class FinApBillEditTest {
    private Host host;
    private IDataModel model;

    @BeforeEach
    void setUp() {
        host = new Host(false);
        host.exec("data examples/finapbilledit.json");
        host.exec("login 10 1");
    }

    /**
     * No price is set here, so each test chooses whether pricing starts from price or from tax
     * price.
     */
    private void newBill() {
        host.exec("open ap_finapbill new");
        model = host.top().getModel();
        host.exec("set asstact 1");
        host.exec("set material 1 0");
        host.exec("set quantity 10 0");
    }

    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    /**
     * Converts a model date to a local day in the system zone, so due date checks compare calendar
     * days and not instants.
     */
    private static LocalDate day(Object date) {
        return new Date(((Date) date).getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    @Test
    void aSupplierWithoutTermsOnABillWithoutBusinessDateClearsTheDueDate() {
        newBill();
        // Supplier 2 is set after the business date is cleared, so there is no date to derive a
        // due date from. Both the due date and the payment condition end up null.
        host.exec("set bizdate null");
        host.exec("set asstact 2");
        assertEquals(null, model.getValue("duedate"));
        assertEquals(null, model.getValue("paycond"));
    }

    @Test
    void aSupplierWithoutBankRowsAndAMaterialWithoutModelNumberCanBeChosen() {
        // This replaces the fixture's supplier 1 and material 1 with records that have no bank
        // rows and no model number, so choosing them must leave the bank number null and spectype
        // empty.
        DataStore.get().load(JSON.parseObject("{\"bd_supplier\": [{\"id\": 1, \"number\": \"S1\", \"name\": \"Steel works\", \"bizfunction\": \"1,2\"}],"
                + " \"bd_material\": [{\"id\": 1, \"number\": \"M1\", \"name\": \"Steel\", \"taxrate\": 1}]}"));
        newBill();
        assertEquals("S1", Host.text(model.getValue("asstact")));
        assertEquals(null, model.getValue("payeebanknum"));
        assertEquals("", model.getValue("spectype", 0));
    }

    @Test
    void aNewBillHasItsFormsDefaultBillTypeSoAnAmountInPriceTotalModeIsTaxed() {
        newBill();
        assertEquals("ApFin_pur_BT_S", Host.text(model.getValue("billtypeid")));
        host.exec("set ispricetotal true");
        host.exec("set e_amount 44 0");
        // In price-total mode an amount of 44 is taxed at 13%: 44 × 0.13 = 5.72, and the total is
        // 49.72.
        assertAmount("5.72", model.getValue("tax"));
        assertAmount("49.72", model.getValue("pricetaxtotal"));
    }

    @Test
    void aNewBillTakesTheOrgsInitDefaults() {
        host.exec("open ap_finapbill new");
        model = host.top().getModel();
        assertEquals("CNY", Host.text(model.getValue("basecurrency")));
        assertEquals("CNY", Host.text(model.getValue("currency")));
        assertEquals("ER1", Host.text(model.getValue("exratetable")));
        assertAmount("1", model.getValue("exchangerate"));
        assertEquals("JSFS01", Host.text(model.getValue("settlementtype")));
        assertEquals("0", model.getValue("billsrctype"));
        assertEquals("ORG1", Host.text(model.getValue("payorg")));
        // The business date is checked only against a fixed floor, so the test does not depend on
        // the exact day it runs.
        assertFalse(day(model.getValue("bizdate")).isBefore(LocalDate.of(2027, 6, 1)));
    }

    @Test
    void anOrgWithoutInitDataGetsAnErrorAndNoSaveButtons() {
        // Org 2 has no init data, so the form shows an error, hides save and leaves the base
        // currency blank.
        host.exec("login 10 2");
        host.exec("open ap_finapbill new");
        host.exec("show bar_save basecurrency");
        assertTrue(host.output().contains("error: 组织:Branch没有进行初始化设置，请维护！\n"));
        assertTrue(host.output().endsWith("bar_save: hidden\nbasecurrency = \n"));
    }

    @Test
    void aRowWithoutTaxIncludedIsPricedFromItsPrice() {
        newBill();
        host.exec("set price 10 0");
        // Price 10 plus 13% gives a tax price of 11.3. Quantity 10 gives 100 before tax, 13 tax
        // and 113 in total, and the whole 113 is unsettled.
        assertAmount("11.3", model.getValue("pricetax", 0));
        assertAmount("13", model.getValue("e_tax", 0));
        assertAmount("100", model.getValue("amount"));
        assertAmount("113", model.getValue("pricetaxtotal"));
        assertAmount("113", model.getValue("unsettleamount"));
    }

    @Test
    void aRowWithTaxIncludedIsPricedFromItsTaxPrice() {
        newBill();
        host.exec("set isincludetax true");
        host.exec("set pricetax 113 0");
        // With tax included, a tax price of 113 divides back to a price of 100, and quantity 10
        // gives 1000 and a total of 1130.
        assertAmount("100", model.getValue("price", 0));
        assertAmount("1000", model.getValue("e_amount", 0));
        assertAmount("1130", model.getValue("pricetaxtotal"));
    }

    @Test
    void aDeletedRowTakesItsAmountsOffTheTotals() {
        newBill();
        host.exec("set price 10 0");
        host.exec("addrow detailentry");
        host.exec("set material 1 1");
        host.exec("set quantity 2 1");
        host.exec("set price 100 1");
        // Row 0 totals 113 and row 1 (2 × 100 plus 26 tax) totals 226, so 339 together. Deleting
        // row 0 leaves only row 1's amounts.
        assertAmount("339", model.getValue("pricetaxtotal"));
        host.exec("delrow detailentry 0");
        assertAmount("200", model.getValue("amount"));
        assertAmount("26", model.getValue("tax"));
        assertAmount("226", model.getValue("pricetaxtotal"));
    }

    @Test
    void thePlanIsSplitOverTheTwoTermsOfTheSuppliersPaymentTerms() {
        newBill();
        host.exec("set price 10 0");
        assertEquals(2, model.getEntryRowCount("planentity"));
        // The supplier's terms split the 113 into two halves of 56.5, with due dates 30 days
        // apart.
        assertAmount("56.5", model.getValue("planpricetax", 0));
        assertAmount("56.5", model.getValue("unplansettleamt", 1));
        assertEquals(30, ChronoUnit.DAYS.between(day(model.getValue("planduedate", 0)), day(model.getValue("planduedate", 1))));
        host.exec("set price 10.01 0");
        // Price 10.01 gives 100.1 plus 13.01 tax, so 113.11. Halving gives 56.555, so the first
        // row takes 56.56 and the second takes the remaining 56.55.
        assertAmount("56.56", model.getValue("planpricetax", 0));
        assertAmount("56.55", model.getValue("planpricetax", 1));
    }

    @Test
    void theFirstPlanRowStaysAndAnAddedOneTakesTheHeaderDueDateAndSettlementType() {
        newBill();
        host.exec("set price 10 0");
        // Deleting the first plan row is expected to leave both rows in place.
        host.exec("delrow planentity 0");
        assertEquals(2, model.getEntryRowCount("planentity"));
        host.exec("addrow planentity");
        // A plan row added by hand takes the header due date and settlement type.
        assertEquals(day(model.getValue("duedate")), day(model.getValue("planduedate", 2)));
        assertEquals("JSFS01", Host.text(model.getValue("plansettletype", 2)));
    }

    @Test
    void aSplitSchemeMatchingTheBillTypeSplitsThePlanPerMaterial() {
        newBill();
        host.exec("set price 10 0");
        host.exec("addrow detailentry");
        host.exec("set material 2 1");
        host.exec("set quantity 2 1");
        host.exec("set price 100 1");
        assertEquals("SP1", Host.text(model.getValue("splitscheme")));
        // With material 2 on a second row, the split scheme SP1 splits each material's total over
        // the two terms: 113 gives 56.5 per term and 226 gives 113 per term, so four rows.
        assertEquals(4, model.getEntryRowCount("planentity"));
        assertAmount("56.5", model.getValue("planpricetax", 0));
        assertAmount("113", model.getValue("planpricetax", 1));
    }

    @Test
    void aCopyTakesThePeriodDateFullOpenAmountsAndNoInvoiceRows() {
        host.exec("open ap_finapbill 3001");
        host.exec("op copy");
        model = host.top().getModel();
        // The copy drops the bill number and all invoice rows, takes a current business date and
        // resets the unsettled amount to the full 113.
        assertEquals("", Host.text(model.getValue("billno")));
        assertFalse(day(model.getValue("bizdate")).isBefore(LocalDate.of(2027, 6, 1)));
        assertAmount("113", model.getValue("unsettleamount"));
        assertEquals(0, model.getEntryRowCount("inventry"));
        assertAmount("56.5", model.getValue("planpricetax", 1));
    }

    @Test
    void discountsByPercentAndByAmountLowerTheActualPrice() {
        newBill();
        host.exec("set price 10 0");
        host.exec("set discountmode PERCENT 0");
        host.exec("set discountrate 10 0");
        // A 10% discount turns price 10 into 9. That gives 90 plus 11.7 tax, 101.7 in total.
        assertAmount("9", model.getValue("actprice", 0));
        assertAmount("101.7", model.getValue("pricetaxtotal"));
        host.exec("set discountmode TOTAL 0");
        // Switching to TOTAL mode clears the rate. An amount discount of 5 over quantity 10 gives
        // an actual price of 9.5 and 95 before tax.
        assertAmount("0", model.getValue("discountrate", 0));
        host.exec("set discountamount 5 0");
        assertAmount("9.5", model.getValue("actprice", 0));
        assertAmount("95", model.getValue("amount"));
    }

    @Test
    void anExchangeRateMovesOnlyTheLocalAmounts() {
        newBill();
        host.exec("set price 10 0");
        host.exec("set currency 2");
        host.exec("set exchangerate 7");
        assertAmount("100", model.getValue("amount"));
        // Rate 7 leaves the transaction amounts as they are and scales the local ones: 100 → 700,
        // 113 → 791, and plan half 56.5 → 395.5.
        assertAmount("700", model.getValue("amountbase"));
        assertAmount("791", model.getValue("pricetaxtotalbase"));
        assertAmount("395.5", model.getValue("planpricetaxloc", 1));
    }

    @Test
    void quantitiesConvertToTheBaseUnitAndAZeroQuantityIsRolledBack() {
        newBill();
        host.exec("set measureunit 2 0");
        // Unit 2 converts at 12, so quantity 10 becomes 120 in the base unit.
        assertAmount("12", model.getValue("e_unitconvertrate", 0));
        assertAmount("120", model.getValue("e_baseunitqty", 0));
        host.exec("set quantity 0 0");
        // A quantity of zero is not accepted, and the row keeps its previous 10.
        assertAmount("10", model.getValue("quantity", 0));
    }
}
