/*
 * Checks how the RPA settle scheme form fills each org row's settle model from that org's AP
 * parameter ap_003. setUp loads the data inline: org 1 has ap_003 1 and org 2 has 2. Scheme 201
 * has three org rows, all stored with settle model "0", and the third has no org.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.DataStore;
import kd.bos.host.Host;

class RPASettleSchemeEditTest {
    private Host host;

    @BeforeEach
    void setUp() {
        host = new Host(false);
        DataStore.get().load(JSON.parseObject("{\"bos_org\":[{\"id\":1,\"number\":\"ORG1\"},{\"id\":2,\"number\":\"ORG2\"}],"
                + "\"sys_appparam\":[{\"id\":1,\"app\":\"ap\",\"org\":1,\"ap_003\":1},{\"id\":2,\"app\":\"ap\",\"org\":2,\"ap_003\":2}],"
                + "\"ap_rpa_settlescheme\":[{\"id\":201,\"number\":\"RPA-1\",\"orgentry\":["
                + "{\"id\":1,\"org\":1,\"settlemodel\":\"0\"},{\"id\":2,\"org\":2,\"settlemodel\":\"0\"},{\"id\":3,\"settlemodel\":\"0\"}]}]}"));
        host.exec("login 10 1");
    }

    @Test
    void newSchemeTakesTheLoginOrgsSettleModelUnchanged() {
        host.exec("open ap_rpa_settlescheme new");
        IDataModel model = host.top().getModel();
        // A new scheme gets one row for the login org 1, and its settle model is "1". Filling it
        // must leave the model unchanged, so closing would not ask to save.
        assertEquals(1, model.getEntryRowCount("orgentry"));
        assertEquals("1", model.getValue("settlemodel", 0));
        assertFalse(model.getDataChanged());
    }

    @Test
    void loadedSchemeFillsEveryRowWithAnOrg() {
        host.exec("open ap_rpa_settlescheme 201");
        IDataModel model = host.top().getModel();
        // The rows with orgs 1 and 2 take "1" and "2" from their orgs' parameters. The org-less
        // third row keeps its stored "0", and the model still reports no change.
        assertEquals("1", model.getValue("settlemodel", 0));
        assertEquals("2", model.getValue("settlemodel", 1));
        assertEquals("0", model.getValue("settlemodel", 2));
        assertFalse(model.getDataChanged());
    }

    @Test
    void editingARowsOrgRefillsThatRowOnlyAndAClearedOrgLeavesIt() {
        host.exec("open ap_rpa_settlescheme 201");
        IDataModel model = host.top().getModel();
        // "set org 2 0" puts org 2 on row 0. Only row 0 is refilled, to "2", and row 1 keeps its
        // own "2". Clearing row 1's org then leaves its "2" in place.
        host.exec("set org 2 0");
        assertEquals("2", model.getValue("settlemodel", 0));
        assertEquals("2", model.getValue("settlemodel", 1));
        host.exec("set org null 1");
        assertEquals("2", model.getValue("settlemodel", 1));
    }
}
