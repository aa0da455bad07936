/*
 * Opens the transfer-all form for bills 1001 and 1002, selected in the finance payable list on
 * src/test/resources/transfers.json. It checks the source rows and totals, how the header party
 * type reaches target rows, how imported rows replace the target rows, and the amount check on the
 * transfer operation. setUp keeps the form's model, so tests read fields directly.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;

class TransferAllEditTest {
    private Host host;
    private IDataModel model;

    @BeforeEach
    void setUp() {
        host = new Host(false);
        host.exec("data src/test/resources/transfers.json");
        host.exec("login 10 1");
        host.exec("list ap_finapbill");
        host.exec("select 1001 1002");
        host.exec("open ap_transferall new pkIds=[1001,1002]");
        model = host.top().getModel();
    }

    @Test
    void opensWithOneRowPerBillAndTheUnlockedTotal() {
        assertEquals(2, model.getEntryRowCount("entryentity"));
        // compareTo ignores scale, so 226 equals 226.00. Row 0 can transfer 226, and the header
        // total over both bills is 276.
        assertEquals(0, new BigDecimal("226").compareTo((BigDecimal) model.getValue("cantransferamt", 0)));
        assertEquals(0, new BigDecimal("276").compareTo((BigDecimal) model.getValue("transferamount")));
        assertEquals("bd_supplier", model.getValue("t_asstacttype", 0));
    }

    @Test
    void headerTypeGoesToEveryTargetRowAndSetsTheCaptions() {
        // Setting row 0's party to 2 fills its payee account 7333-0001. After a second target row
        // is added, choosing bd_customer in the header sets row 1's type, clears row 0's party and
        // retitles both party captions.
        host.exec("set t_asstact 2 0");
        assertEquals("7333-0001", model.getValue("t_payeebanknum", 0));
        host.exec("addrow tagentry");
        host.exec("set head_asstacttype bd_customer");
        assertEquals("bd_customer", model.getValue("t_asstacttype", 1));
        assertEquals(null, model.getValue("t_asstact", 0));
        assertTrue(host.output().endsWith("caption t_asstact: 往来户\ncaption asstact: 往来户\n"));
    }

    @Test
    void importedRowsReplaceTheTargetRows() {
        host.exec("op transferall_import");
        // The first imported row is customer S2 with amount 200 and tax 26, so its price-tax total
        // is 226. The second names only S1 and 60, so it gets bd_supplier and the account
        // 6222-0001. The two rows replace whatever target rows there were.
        host.exec("return {\"rowDatas\":[{\"asstactype\":\"bd_customer\",\"asstact.number\":\"S2\",\"bebank.number\":\"BK2\",\"payproperty.number\":\"1001\",\"amount\":200,\"tax\":26},{\"asstact.number\":\"S1\",\"amount\":60}]}");
        assertEquals(2, model.getEntryRowCount("tagentry"));
        assertEquals("S2", Host.text(model.getValue("t_asstact", 0)));
        assertEquals("bd_customer", model.getValue("t_asstacttype", 0));
        assertEquals("bd_supplier", model.getValue("t_asstacttype", 1));
        assertEquals("1001", Host.text(model.getValue("t_payproperty", 0)));
        assertEquals(0, new BigDecimal("226").compareTo((BigDecimal) model.getValue("transpricetaxtotal", 0)));
        assertEquals("6222-0001", model.getValue("t_payeebanknum", 1));
    }

    @Test
    void aTransferAmountOffTheUnlockedTotalIsRefusedAndRefilledThenTheTransferCloses() {
        // 100 is not the unlocked total of 276, so the first transferall is cancelled and the
        // field is refilled with 276. The second run then succeeds and closes the form.
        host.exec("set transferamount 100");
        host.exec("op transferall");
        assertTrue(host.output().contains("operation transferall: cancelled"));
        assertEquals(0, new BigDecimal("276").compareTo((BigDecimal) model.getValue("transferamount")));
        host.exec("op transferall");
        assertTrue(host.output().endsWith("success: 财务应付单转付成功!\nclosed ap_transferall\n"));
    }
}
