/*
 * Opens the transfer-pay form for finance bill 1001 on src/test/resources/transfers.json. It
 * checks how each detail row splits into net, tax and local amounts, how edits and a new exchange
 * rate recompute them, which entries are refused, where the payee account comes from, and which
 * exchange and tax rates apply. Values are compared as printed text, so 802.3 must print exactly
 * so.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.DataStore;
import kd.bos.host.Host;

class TransferPayEditTest {
    private Host host;
    private IDataModel model;

    @BeforeEach
    void setUp() {
        host = new Host(false);
        host.exec("data src/test/resources/transfers.json");
        host.exec("login 10 1");
        host.exec("list ap_finapbill");
        host.exec("select 1001");
        host.exec("open transferpaybill new pkIds=[1001]");
        model = host.top().getModel();
    }

    /**
     * Reads a field as Host prints it. The tests pass -1 as the row for the header field
     * head_exchangerate.
     */
    private String amount(String field, int row) {
        return Host.text(model.getValue(field, row));
    }

    @Test
    void opensWithOneRowPerDetailSplitIntoNetTaxAndLocal() {
        assertEquals(2, model.getEntryRowCount("entry"));
        assertEquals("USD", Host.text(model.getValue("fincurrency")));
        assertEquals("7.1", amount("head_exchangerate", -1));
        // Row 0's local amount is (100 + 13) × 7.1 = 802.3, so it is converted from the
        // tax-inclusive total.
        assertEquals("100", amount("transamount", 0));
        assertEquals("13", amount("transtax", 0));
        assertEquals("802.3", amount("translocalamount", 0));
        assertTrue(host.output().contains("caption asstact: 结算供应商"));
    }

    @Test
    void aLowerTaxKeepsTotalAndLocalAmountInStepAndANewRateRecomputesThem() {
        // Lowering row 0's tax to 10 gives a total of 110 and a local amount of 110 × 7.1 = 781. A
        // rate of 7.2 then gives 110 × 7.2 = 792 for row 0 and 113 × 7.2 = 813.6 for row 1.
        host.exec("set transtax 10 0");
        assertEquals("110", amount("transpricetaxtotal", 0));
        assertEquals("781", amount("translocalamount", 0));
        host.exec("set head_exchangerate 7.2");
        assertEquals("792", amount("translocalamount", 0));
        assertEquals("813.6", amount("translocalamount", 1));
    }

    @Test
    void overBalanceAndNonPositiveEntriesAreRefused() {
        // Amount 150 exceeds the unlocked balance and reverts to 100. Tax 20 reverts to 13, and -1
        // reverts to 13 with the tip that tax may not be below 0. Quantity 0 on row 1 reverts to 1
        // with the tip that it must be above 0.
        host.exec("set transamount 150 0");
        assertEquals("100", amount("transamount", 0));
        assertTrue(host.output().contains("tip: 转付金额不能大于上游未锁定金额"));
        host.exec("set transtax 20 0");
        assertEquals("13", amount("transtax", 0));
        host.exec("set transtax -1 0");
        assertEquals("13", amount("transtax", 0));
        assertTrue(host.output().contains("tip: 转付税额不能小于0！"));
        host.exec("set transqty 0 1");
        assertEquals("1", amount("transqty", 1));
        assertTrue(host.output().contains("tip: 转付数量不能小于等于0！"));
    }

    @Test
    void payeeAccountComesFromTheSupplierOrThePickedBankRow() {
        // Supplier 1 fills account 6222-0001. Picking bank row 912 from the account picker
        // replaces it with 6222-0002 and sets bank BK2. The party lookup lists 2 suppliers.
        host.exec("set asstact 1");
        assertEquals("6222-0001", model.getValue("payeebanknum"));
        host.exec("click payeebanknum");
        host.exec("select 912");
        host.exec("return");
        assertEquals("6222-0002", model.getValue("payeebanknum"));
        assertEquals("BK2", Host.text(model.getValue("bebank")));
        host.exec("pick asstact");
        assertTrue(host.output().contains("list bd_supplier: 2 rows"));
    }

    @Test
    void theTaxRateLookupFollowsTheTransferDate() {
        // With the transfer date set, the tax rate lookup lists only rate 13, which is already
        // active by then.
        host.exec("set transdate 2026-07-01");
        host.exec("pick taxrateid 0");
        assertTrue(host.output().endsWith("list bd_taxrate: 1 rows\n  id=13 number=V13 name=VAT 13% activedate=2020-01-01\n"));
    }

    @Test
    void aLaterPeriodDateTakesTheRateOfThatDate() {
        // An init record whose current date is later than every rate's effective date moves the
        // rate date to that current date. The reopened form then takes 7.3, so row 0's local
        // amount is 113 × 7.3 = 824.9.
        DataStore.get().load(JSON.parseObject("{\"ap_init\": [{\"id\": 1, \"org\": 1, \"exratetable\": 1, \"startdate\": \"2026-01-01\", \"currentdate\": \"2099-01-01\"}],"
                + " \"bd_exrate_tree\": [{\"id\": 2, \"exratetable\": 1, \"orgcur\": 2, \"cur\": 1, \"effectdate\": \"2098-01-01\", \"excval\": 7.30, \"quotetype\": false}]}"));
        host.exec("open transferpaybill new pkIds=[1001]");
        model = host.top().getModel();
        assertEquals("2099-01-01", Host.text(model.getValue("exratedate")));
        assertEquals("7.3", amount("head_exchangerate", -1));
        assertEquals("824.9", amount("translocalamount", 0));
    }

    @Test
    void transpayTellsTheListAndCloses() {
        // After transpay reports success, the form closes and the finance payable list is on top
        // again.
        host.exec("op transpay");
        assertTrue(host.output().contains("success: 财务应付单转付成功!\nclosed transferpaybill"));
        assertEquals("ap_finapbill", host.top().getFormId());
    }
}
