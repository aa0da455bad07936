/*
 * Form plugin for AP RPA settle schemes that keeps each org entry row's settle model in step with
 * that org's "ap_003" system parameter. After a new record is created or an existing one is
 * loaded, every row with an org is refilled and the model is then marked unchanged. When a row's
 * org is edited, only that row is refilled. The entity names it returns let the base class work on
 * the AP scheme and rule entities.
 */
package kd.fi.ap.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.arapcommon.form.AbstractRPASettleSchemeEdit;
import kd.fi.arapcommon.util.EmptyUtils;

public class RPASettleSchemeEdit extends AbstractRPASettleSchemeEdit {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs after the base class has built the data, so the entry rows it fills already exist.
        initOrgEntrySettleModel();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        initOrgEntrySettleModel();
    }

    /**
     * Fills each org entry row's settle model from the org's "ap_003" parameter.
     */
    private void initOrgEntrySettleModel() {
        int size = this.getModel().getEntryEntity("orgentry").size();
        for (int i = 0; i < size; i++) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org", i);
            if (EmptyUtils.isNotEmpty(org)) {
                int ap003 = SystemParameterHelper.getParameterInteger((Long) org.getPkValue(), "ap_003");
                getModel().setValue("settlemodel", ap003, i);
            }
        }
        // Clears the dirty flag so that settle models filled in on create or load do not count as
        // user changes.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change's row is read, so other rows in a multi-row change set are not
        // refilled.
        int currentIndex = changeData[0].getRowIndex();
        if ("org".equals(propertyName)) {
            //获取参数
            DynamicObject org = (DynamicObject) this.getModel().getValue("org", currentIndex);
            // A cleared org leaves the row's earlier settle model as it was.
            if (EmptyUtils.isNotEmpty(org)) {
                int ap003 = SystemParameterHelper.getParameterInteger((Long) org.getPkValue(), "ap_003");
                getModel().setValue("settlemodel", ap003, currentIndex);
            }

        }
    }

    protected String settleSchemeEntity() {
        return "ap_rpa_settlescheme";
    }

    protected String settleSchemeRuleEntity() {
        return "ap_rpa_settleschemerule";
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
    }

}
