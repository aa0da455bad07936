/*
 * Runs the settle scheme list and the RPA settle scheme list on examples/schemes.json after "login
 * 10 1". It checks that only authorized orgs' schemes are listed, how the view-log item picks its
 * form, and when settling reports success.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class SettleSchemeListTest {
    private Host host;

    @BeforeEach
    void setUp() {
        host = new Host(false);
        host.exec("data examples/schemes.json");
        host.exec("login 10 1");
    }

    @Test
    void onlySchemesOfAuthorizedOrgsAreListed() {
        // SS-2 and RPA-2 are left out by the org permission filter, leaving 2 plain schemes and 1
        // RPA scheme.
        host.exec("list ap_settlescheme");
        assertTrue(host.output().contains("list ap_settlescheme: 2 rows"));
        assertFalse(host.output().contains("SS-2"));
        host.exec("list ap_rpa_settlescheme");
        assertTrue(host.output().contains("list ap_rpa_settlescheme: 1 rows"));
        assertFalse(host.output().contains("RPA-2"));
    }

    @Test
    void viewlogOpensTheLogOfExactlyOneSelectedScheme() {
        host.exec("list ap_settlescheme");
        // With no selection, a tip appears, and two rows give the single-row tip. Scheme 301 alone
        // opens ap_settlelog with schemePk as a Long. The Object cast makes assertEquals compare
        // 301L as an object rather than as a number.
        host.exec("item viewlog");
        assertTrue(host.output().contains("tip: 请选择要执行的数据！"));
        host.exec("select 301 303");
        host.exec("item viewlog");
        assertTrue(host.output().contains("tip: 请选择单条数据联查！"));
        host.exec("select 301");
        host.exec("item viewlog");
        assertEquals((Object) 301L, host.top().getFormShowParameter().getCustomParam("schemePk"));
        assertEquals("ap_settlelog", host.top().getEntityId());
    }

    @Test
    void rpaViewlogOpensTheRpaSettleLog() {
        host.exec("list ap_rpa_settlescheme");
        host.exec("select 201");
        host.exec("item viewlog");
        assertEquals("ap_rpa_settlelog", host.top().getEntityId());
    }

    @Test
    void settleSuccessIsToldUnlessASelectedSchemeIsDisabled() {
        host.exec("list ap_settlescheme");
        host.exec("select 301 303");
        host.exec("op settle");
        assertFalse(host.output().contains("success:"));
        host.exec("select 301");
        host.exec("op settle");
        assertTrue(host.output().contains("success: 结算方案执行成功！"));
    }
}
