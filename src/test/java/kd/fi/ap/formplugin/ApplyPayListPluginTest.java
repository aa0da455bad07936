/*
 * Tests the payment application list ap_payapply over a DataStore seeded with bill 101 and an
 * arap_hidebutton row that hides tblclosepay and tblunclosepay when the list is opened in app cas.
 * One test checks which list operations read the rows again, the other that the configured buttons
 * are hidden only for that app.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;

class ApplyPayListPluginTest {
    private Host host;

    @BeforeEach
    void setUp() {
        host = new Host(false);
        DataStore.get().load(JSON.parseObject("{\"ap_payapply\":[{\"id\":101,\"billno\":\"PA-001\"}],"
                + "\"arap_hidebutton\":[{\"id\":1,\"formid\":\"ap_payapply\",\"appid\":\"cas\",\"buttons\":\"tblclosepay,tblunclosepay\"}]}"));
    }

    @Test
    void closepayAndUnclosepayReadTheRowsAgain() {
        host.exec("list ap_payapply");
        ListView list = (ListView) host.top();
        // Rows added after the list opened must appear only after an operation reloads: audit
        // still shows 1, closepay shows 2 and unclosepay shows 3.
        DataStore.get().load(JSON.parseObject("{\"ap_payapply\":[{\"id\":102,\"billno\":\"PA-002\"}]}"));
        host.exec("select 101");
        host.exec("op audit");
        assertEquals(1, list.getRows().size());
        host.exec("op closepay");
        assertEquals(2, list.getRows().size());
        DataStore.get().load(JSON.parseObject("{\"ap_payapply\":[{\"id\":103,\"billno\":\"PA-003\"}]}"));
        host.exec("op unclosepay");
        assertEquals(3, list.getRows().size());
    }

    @Test
    void buttonsConfiguredForTheOpeningAppAreHidden() {
        host.exec("list ap_payapply appid=cas");
        assertFalse(host.top().isVisible("tblclosepay"));
        assertFalse(host.top().isVisible("tblunclosepay"));
        // No configuration row exists for app ap, so the buttons stay visible.
        host.exec("list ap_payapply appid=ap");
        assertTrue(host.top().isVisible("tblclosepay"));
    }
}
