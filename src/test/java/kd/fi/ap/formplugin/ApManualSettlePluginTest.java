/*
 * Drives the manual settlement form ap_handsettle on a Host that each test sets up with
 * handsettle.json and a login, then opens the form anew. The tests open the form with and without
 * passed payable bill ids, change the org and the settle relation, query and settle, and try
 * settlements that must be refused. Assertions read the form's model, controls and page cache, the
 * text the Host prints, and the rows stored in the DataStore.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.DataStore;
import kd.bos.host.Host;

class ApManualSettlePluginTest {
    private Host host;

    @BeforeEach
    void setUp() {
        // The data load and the login run before every test, so each test starts from the same
        // stored rows and the same login.
        host = new Host(false);
        host.exec("data src/test/resources/handsettle.json");
        host.exec("login 10 1");
    }

    @Test
    void openedWithBillsAtAnotherLoginOrgItSettlesInTheBillsOrg() {
        // The login's second argument changes from 1 to 2, yet the form is expected to show ORG1
        // and to load both passed bills.
        host.exec("login 10 2");
        host.exec("open ap_handsettle new finapbills=[\"1001\",\"1002\"] submitsettle=true billstatus=B");
        IDataModel model = host.top().getModel();
        assertEquals("ORG1", Host.text(model.getValue("org")));
        assertEquals(2, model.getEntryRowCount("mainbill"));
        assertEquals("PAY-3001", model.getValue("asst_billno", 0));
    }

    @Test
    void opensWithPassedBillsAndQueriesThem() {
        // The empty id among the passed ids must be skipped: the main filter names only AP-1001
        // and AP-1002, and two mainbill rows load.
        host.exec("open ap_handsettle new finapbills=[\"1001\",\"\",\"1002\"] submitsettle=true billstatus=B");
        IDataModel model = host.top().getModel();
        assertTrue(host.output().contains("filter mainfiltergrid: billno 67 AP-1001 or billno 67 AP-1002\n"
                + "filter asstfiltergrid: org 67 1 and asstact 67 1 and currency 67 1\n"));
        // With passed bills the relation combo offers exactly these four values in this order, and
        // it is expected to be locked.
        assertEquals(List.of("appaysettle", "aparsettle", "aprecsettle", "apself"),
                ((ComboEdit) host.top().getControl("settlerelation")).getComboItems().stream().map(i -> i.getValue()).toList());
        assertFalse(host.top().isEnabled("settlerelation"));
        // The submitsettle open argument is kept in the page cache as text.
        assertEquals("true", host.top().getPageCache().get("submitsettle"));
        assertEquals(2, model.getEntryRowCount("mainbill"));
        // The opposite side loads as well; its first row is PAY-3001.
        assertEquals("PAY-3001", model.getValue("asst_billno", 0));
    }

    @Test
    void opensWithoutBillsWithTheDefaultFilters() {
        host.exec("open ap_handsettle new");
        // Without passed bills neither filter grid gets a row, and the two date captions read bill
        // date and payment date.
        assertTrue(host.output().contains("filter mainfiltergrid: (no rows)\nfilter asstfiltergrid: (no rows)\n"
                + "caption bizdate: 单据日期\ncaption asst_bizdate: 付款日期\n"));
        assertEquals("ORG1", Host.text(host.top().getModel().getValue("org")));
        // settleparam is 1 for the login's org; another test expects 2 once the org is set to 2.
        assertEquals(1, host.top().getModel().getValue("settleparam"));
        assertFalse(host.top().isEnabled("bizdate"));
        assertEquals(0, host.top().getModel().getEntryRowCount("mainbill"));
    }

    @Test
    void orgReloadsTheSettleModelAndARelationClearsPassedBillsAndRelabels() {
        host.exec("open ap_handsettle new finapbills=[\"1001\"] submitsettle=false billstatus=C");
        IDataModel model = host.top().getModel();
        // Changing the org must reload the settle parameter, which gives 2 here.
        host.exec("set org 2");
        assertEquals(2, model.getValue("settleparam"));
        // Choosing aparsettle empties both entries even though a bill was passed, sets asstbillnum
        // to "0" and relabels the opposite date as business date.
        host.exec("set settlerelation aparsettle");
        assertEquals(0, model.getEntryRowCount("mainbill"));
        assertEquals(0, model.getEntryRowCount("asstbill"));
        assertEquals("0", host.top().getPageCache().get("asstbillnum"));
        assertTrue(host.output().endsWith("caption bizdate: 单据日期\ncaption asst_bizdate: 业务日期\n"));
    }

    @Test
    void queryFillsBothSidesAndSettleWritesTheRecord() {
        host.exec("open ap_handsettle new");
        IDataModel model = host.top().getModel();
        // Filtering on partner 1 and querying fills AP-1001 on the own side and one row on the
        // opposite side.
        host.exec("set asstactvalue 1");
        host.exec("click btnquery");
        assertEquals("AP-1001", model.getValue("e_billno", 0));
        assertEquals(1, model.getEntryRowCount("asstbill"));
        // The last argument is the row index, so 113 is set on opposite row 0.
        host.exec("set asst_settleamt 113 0");
        host.exec("click btnsettle");
        assertTrue(host.output().endsWith("success: 结算成功。\n"));
        // After the settlement the settled bill leaves mainbill and the opposite row shows 50
        // still unsettled.
        assertEquals(0, model.getEntryRowCount("mainbill"));
        assertEquals("50", Host.text(model.getValue("asst_unsettleamt", 0)));
        assertEquals("settled", DataStore.get().find("ap_finapbill", 1001).getString("settlestatus"));
        // The stored record holds one detail row per side, two in all, and the settled amount 113.
        var record = DataStore.get().rows("ap_settlerecord").get(0);
        assertEquals(2, record.getJSONArray("detail").size());
        assertEquals("113", Host.text(record.getBigDecimal("settleamt")));
    }

    @Test
    void verifyRefusesNoBillsTooMuchAndUnequalTotals() {
        host.exec("open ap_handsettle new");
        host.exec("click btnsettle");
        assertTrue(host.output().endsWith("tip: 请先查询本方和对方单据。\n"));
        host.exec("set asstactvalue 1");
        host.exec("click btnquery");
        host.exec("set e_settleamt 120 0");
        host.exec("click btnsettle");
        assertTrue(host.output().endsWith("tip: 结算金额不能超过未结算金额。\n"));
        host.exec("set e_settleamt 100 0");
        host.exec("click btnsettle");
        assertTrue(host.output().endsWith("tip: 本方与对方的结算金额合计须相等且不为0。\n"));
        // None of the refused attempts may write a settlement record.
        assertTrue(DataStore.get().rows("ap_settlerecord").isEmpty());
    }
}
