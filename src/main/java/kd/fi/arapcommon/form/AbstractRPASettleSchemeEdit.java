package kd.fi.arapcommon.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;

/**
 * Base of the AR and AP RPA settle scheme edit pages: a new scheme starts with one org entry row
 * holding the login org. Subclasses name their scheme and rule entities.
 */
public abstract class AbstractRPASettleSchemeEdit extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long orgId = RequestContext.get().getOrgId();
        if (orgId != 0L) {
            int row = getModel().createNewEntryRow("orgentry");
            getModel().setValue("org", orgId, row);
        }
    }

    protected abstract String settleSchemeEntity();

    protected abstract String settleSchemeRuleEntity();
}
