/*
 * Handles two list events. Clicking viewlog with exactly one selected scheme opens the subclass's
 * settle log list in a new main tab, passing that scheme's primary key as custom parameter
 * schemePk; any other selection count only shows a tip. After a successful settle, the success
 * notice appears only when no selected scheme has enable "0". Both events read the selected rows
 * from the billlistap control.
 */
package kd.fi.arapcommon.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Base of the AR and AP RPA settle scheme lists: viewlog opens the settle log list of the one
 * selected scheme; a successful settle of enabled schemes is told. Subclasses name their scheme
 * and settle log entities.
 */
public abstract class AbstractRPASettleSchemeList extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("viewlog".equals(evt.getItemKey())) {
            ListSelectedRowCollection selectedRows = ((BillList) getView().getControl("billlistap")).getSelectedRows();
            // Zero or several selected rows both stop here, since only one schemePk can be passed.
            if (selectedRows.size() != 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择单条数据联查！", "AbstractRPASettleSchemeList_0", "fi-arapcommon"));
                return;
            }
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId(settleLogEntity());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCustomParam("schemePk", selectedRows.get(0).getPrimaryKeyValue());
            getView().showForm(parameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("settle".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            for (Object pk : ((BillList) getView().getControl("billlistap")).getSelectedRows().getPrimaryKeyValues()) {
                // Loads only the enable field of the subclass's scheme entity, going through the
                // cache.
                DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(pk, settleSchemeEntity(), "enable");
                if ("0".equals(scheme.getString("enable"))) {
                    // The first disabled scheme ends the check, so no notice is shown for the
                    // whole settle.
                    return;
                }
            }
            getView().showSuccessNotification(ResManager.loadKDString("结算方案执行成功！", "AbstractRPASettleSchemeList_1", "fi-arapcommon"));
        }
    }

    /**
     * The entity from which each selected scheme's enable flag is loaded after settle.
     */
    protected abstract String settleSchemeEntity();

    /**
     * The list form that viewlog opens.
     */
    protected abstract String settleLogEntity();
}
