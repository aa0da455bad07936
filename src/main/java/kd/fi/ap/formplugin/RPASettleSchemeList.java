/*
 * List plugin for AP RPA settle schemes that shows only schemes with an org entry whose org is
 * among those OrgHelper reports as authorized for the scheme entity. It also names the AP scheme
 * and settle log entities for the base class.
 */
package kd.fi.ap.formplugin;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.ap.helper.OrgHelper;
import kd.fi.arapcommon.form.AbstractRPASettleSchemeList;

public class RPASettleSchemeList extends AbstractRPASettleSchemeList {
    protected String settleSchemeEntity() {
        return "ap_rpa_settlescheme";
    }

    protected String settleLogEntity() {
        return "ap_rpa_settlelog";
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<Long> orgIds = OrgHelper.getIdList(OrgHelper.getAuthorizedBankOrg(settleSchemeEntity(), "47150e89000000ac"));
        e.getCustomQFilters().add(new QFilter("orgentry.org.id", "in", orgIds));
        super.setFilter(e);
    }
}
