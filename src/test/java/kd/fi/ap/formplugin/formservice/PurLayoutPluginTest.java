/*
 * Checks the purchase fields of a new finance payable bill on examples/schemes.json. The default
 * purchase org depends on the login, the purchaser fills the department, a new purchase org clears
 * both, and the purchaser lookup needs a purchase org.
 */
package kd.fi.ap.formplugin.formservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;

class PurLayoutPluginTest {
    private Host host;

    @BeforeEach
    void setUp() {
        host = new Host(false);
        host.exec("data examples/schemes.json");
    }

    @Test
    void onlyAPurchasingOrgBecomesThePurchaseOrg() {
        // The first login gives purchase org 1, which is a purchasing org. After the second login
        // the field stays null.
        host.exec("login 10 1");
        host.exec("open ap_finapbill new");
        assertEquals(1L, ((DynamicObject) host.top().getModel().getValue("purorg")).getLong("id"));
        host.exec("login 10 2");
        host.exec("open ap_finapbill new");
        assertNull(host.top().getModel().getValue("purorg"));
    }

    @Test
    void purchaserFillsTheDeptAndANewPurchaseOrgClearsBoth() {
        host.exec("login 10 1");
        host.exec("open ap_finapbill new");
        IDataModel model = host.top().getModel();
        // Purchaser 61 fills department 51. Changing the purchase org to 2 clears both the
        // purchaser and the department.
        host.exec("set purchaser 61");
        assertEquals(51L, ((DynamicObject) model.getValue("purdept")).getLong("id"));
        host.exec("set purorg 2");
        assertNull(model.getValue("purchaser"));
        assertNull(model.getValue("purdept"));
    }

    @Test
    void purchaserLookupNeedsAPurchaseOrgAndListsEnabledBuyingGroupsOnly() {
        host.exec("login 10 2");
        host.exec("open ap_finapbill new");
        // Without a purchase org the lookup only tips. With org 1 it lists one operator, P01.
        host.exec("pick purchaser");
        assertTrue(host.output().contains("tip: 请选择采购组织！"));
        host.exec("set purorg 1");
        host.exec("pick purchaser");
        assertTrue(host.output().contains("list bd_operator: 1 rows"));
        assertTrue(host.output().contains("number=P01"));
    }
}
