/*
 * Backs the settlement scheme list page, reading the selection from the billlistap list control.
 * It limits the listed schemes to organizations the user is authorized for. The viewlog toolbar
 * item opens the settlement log for exactly one selected scheme. After a successful settle
 * operation it shows a success message, unless any selected scheme is disabled.
 */
package kd.fi.ap.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.helper.OrgHelper;

//结算方案列表页
public class SettleSchemeList extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(SettleSchemeList.class);


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The viewlog item needs exactly one selected row. With none, or with more than one, it
        // shows a tip and stops before opening anything.
        if ("viewlog".equals(evt.getItemKey())) {
            BillList list = this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            logger.info("选中行selectedRows:" + selectedRows.size());
            Object[] primaryKeys = selectedRows.getPrimaryKeyValues();
            logger.info("选中行primaryKeys数组:" + primaryKeys.length);
            if (primaryKeys.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！","SettleSchemeList_0","fi-ap-formplugin"));
                return;
            }
            if (primaryKeys.length>1){
                this.getView().showTipNotification(ResManager.loadKDString( "请选择单条数据联查！","SettleSchemeList_1","fi-ap-formplugin"));
                return;
            }
            // Opens the ap_settlelog list in a new main tab. The selected scheme's key is handed
            // over as the custom parameter schemePk.
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("ap_settlelog");
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The cast assumes the list's primary keys are Long values.
            Long pk = (Long)selectedRows.get(0).getPrimaryKeyValue();
            listShowParameter.setCustomParam("schemePk", pk);
            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("settle".equals(args.getOperateKey())&&args.getOperationResult().isSuccess()) {
            BillList list = this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            if (selectedRows != null) {
                Object[] pks = selectedRows.getPrimaryKeyValues();

                // 选中的方案中有停用的，不提示成功
                for(int i = 0; i < pks.length; ++i) {
                    DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(pks[i], "ap_settlescheme", "enable");
                    if ("0".equals(scheme.getString("enable"))) {
                        return;
                    }
                }
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("结算方案执行成功！","SettleSchemeList_2","fi-ap-formplugin"));
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Collects the ids of the organizations authorized for ap_settlescheme under this
        // permission item. Only rows whose orgentry organization id is in that list are kept. The
        // filter is added before the base class applies its own.
        List<Long> orgIds = OrgHelper.getIdList(OrgHelper.getAuthorizedBankOrg("ap_settlescheme", "47150e89000000ac"));
        e.getCustomQFilters().add(new QFilter("orgentry.org.id", "in", orgIds));

        super.setFilter(e);
    }


}
