/*
 * Checks the verify-record list on examples/verify.json after "login 10 1". It covers how openMode
 * and org set the filter defaults, which records are listed, the party and material lookups, the
 * bill number links and unverify.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class VerifyRecordListTest {
    private Host host;

    @BeforeEach
    void setUp() {
        host = new Host(false);
        host.exec("data examples/verify.json");
        host.exec("login 10 1");
    }

    @Test
    void openModeSetsTheFilterDefaultsAndOnlyPlainWriteOffsAreListed() {
        host.exec("list ap_verifyrecord openMode=history org=1");
        // History mode with org=1 adds an org.id filter and a billdate filter, and leaves out
        // AP-1002. Current mode, checked only past the saved length, adds no such billdate filter.
        assertTrue(host.output().contains("filter org.id = 1\nfilter billdate = 63\nlist ap_verifyrecord: 1 rows"));
        assertFalse(host.output().contains("AP-1002"));
        int shown = host.output().length();
        host.exec("list ap_verifyrecord openMode=current");
        assertFalse(host.output().substring(shown).contains("billdate = 63"));
    }

    @Test
    void partyAndMaterialLookupsListAuditedEnabledRowsOnly() {
        host.exec("list ap_verifyrecord");
        // Each lookup lists a single row, id 1, of the audited and enabled ones.
        host.exec("pick asstact.name");
        assertTrue(host.output().contains("list bd_supplier: 1 rows\n  id=1 "));
        host.exec("pick material.number");
        assertTrue(host.output().contains("list bd_material: 1 rows\n  id=1 "));
    }

    @Test
    void billNumberLinksOpenTheRecordsBillOrTheEntrysSourceBill() {
        host.exec("list ap_verifyrecord");
        // The billno link on row 0 opens finance bill 1001. The entry's e_billno link opens the
        // purchase bill instead. The list is reopened in between because the link replaced it on
        // top.
        host.exec("link billno 0");
        assertEquals("ap_finapbill", host.top().getFormId());
        assertEquals(1001L, host.top().getModel().getDataEntity().getPkValue());
        host.exec("list ap_verifyrecord");
        host.exec("link e_billno 0");
        assertEquals("ap_purbill", host.top().getFormId());
    }

    @Test
    void unverifyNeedsASelectedRecordAndTellsItsSuccess() {
        host.exec("list ap_verifyrecord");
        // With nothing selected, unverify only tips and ends the output. With record 701 selected,
        // it reports success and reloads the list with 1 row.
        host.exec("op unverify");
        assertTrue(host.output().endsWith("tip: 请选择要执行的数据！\n"));
        host.exec("select 701");
        host.exec("op unverify");
        assertTrue(host.output().contains("success: 反核销成功。\nlist ap_verifyrecord: 1 rows"));
    }
}
