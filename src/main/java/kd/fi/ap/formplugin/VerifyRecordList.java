/*
 * Customises the list of verification records: filter lookups, default filter values when the list
 * is opened with an openMode parameter, handling of the unverify result, links from bill numbers
 * to the source bills, and a fixed filter on writeofftypeid. The hyperlink handler loads the
 * clicked record through ormFacade and opens the bill it points to in view mode in a new main tab.
 */
package kd.fi.ap.formplugin;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.util.OrmFacade;

public class VerifyRecordList extends AbstractListPlugin {

    /**
     * Used only by billListHyperLinkClick to load the clicked verification record with its
     * entries.
     */
    private final OrmFacade ormFacade = new OrmFacade();

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        //往来户、物料只显示已审核且可用的数据
        if("asstact.name".equals(fieldName) || "e_asstact.name".equals(fieldName) || "material.number".equals(fieldName)){
        	// The party and material filter lookups offer only records with status "C" and enable
        	// "1".
        	args.getQfilters().add(new QFilter("status", "=","C").and(new QFilter("enable", "=","1")));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter para = this.getView().getFormShowParameter();
        // Defaults are applied only when the list is opened with an openMode parameter, which also
        // disables the list header. Each column gets at most one default: org and asstacttype from
        // the custom parameters when present, and billdate "63" only in "history" mode.
        if (para.getCustomParam("openMode") != null) {
            this.getView().setEnable(false, "");//清单头部变灰色
            String orgId = para.getCustomParam("org");
            String asstactType = para.getCustomParam("asstacttype");
            List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
            for (FilterColumn column : filterColumnList) {
                if (orgId != null && "org.id".equals(column.getFieldName())) {
                    column.setDefaultValue(orgId);
                } else if (asstactType != null && "asstacttype".equals(column.getFieldName())) {
                    column.setDefaultValue(asstactType);
                } else if ("billdate".equals(column.getFieldName()) && "history".equals(para.getCustomParam("openMode"))) {
                    column.setDefaultValue("63");
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate operate = (FormOperate) args.getSource();
        // Every operation started from this list has its batchop_batchsize variable set to "0".
        operate.getOption().setVariableValue("batchop_batchsize", String.valueOf(0));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // After "unverify", a success with at least one successful id shows a success note, and a
        // success with no ids shows the operation message as an error. The list is refreshed
        // whether or not the operation succeeded.
        if ("unverify".equals(args.getOperateKey())) {
            if (args.getOperationResult().isSuccess()) {
                List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                if (!ObjectUtils.isEmpty(successPkIds) && successPkIds.size() > 0)
                    this.getView().showSuccessNotification(ResManager.loadKDString("反核销成功。","VerifyRecordList_0", "fi-ap-formplugin"));
                else this.getView().showErrorNotification(args.getOperationResult().getMessage());
            }
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        int rowIndex = args.getHyperLinkClickEvent().getRowIndex();
        BillList billList = (BillList)args.getHyperLinkClickEvent().getSource();
        final Object pkId = billList.getFocusRowPkId();
        // Loads the focused row's header bill reference and its entries. A "billno" link opens the
        // header bill using billtype as the form id.
        DynamicObject rowData = ormFacade.loadSingle(pkId,"ap_verifyrecord", "id,billid,billtype,entry.id,entry.e_billid,entry.e_billtype");
        if ("billno".equals(fieldName)) {
            args.setCancel(true);
            BillShowParameter param = new BillShowParameter();
            param.setPkId(rowData.get("billid"));
            param.setStatus(OperationStatus.VIEW);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setFormId(rowData.getString("billtype"));
            this.getView().showForm(param);
        } else if ("e_billno".equals(fieldName)){
            args.setCancel(true);
            BillList list = this.getControl("billlistap");
            final ListSelectedRowCollection selectedRows = list.getSelectedRows();
            // For an "e_billno" link, the entry key is taken from the selected row whose row key
            // equals the clicked row index. It stays 0 when no selected row matches.
            long entryKey = 0;
            for (ListSelectedRow selectedRow : selectedRows) {
                if (rowIndex == selectedRow.getRowKey()) {
                    entryKey = (long)selectedRow.getEntryPrimaryKeyValue();
                    break;
                }
            }
            DynamicObjectCollection entryColl = rowData.getDynamicObjectCollection("entry");
            DynamicObject entry = null;
            for (DynamicObject entryObj : entryColl) {
                // The loaded entry whose primary key equals that entry key supplies the bill id
                // and form id of the bill to open.
                long entryId = (long)entryObj.getPkValue();
                if (entryKey == entryId){
                    entry = entryObj;
                    break;
                }
            }
            if (!ObjectUtils.isEmpty(entry)) {
                BillShowParameter param = new BillShowParameter();
                param.setPkId(entry.get("e_billid"));
                param.setStatus(OperationStatus.VIEW);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setFormId(entry.getString("e_billtype"));
                this.getView().showForm(param);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // The list always shows only records whose writeofftypeid is 0 or null. When the list is
        // opened with a billId parameter, the filter container is hidden.
        QFilter filter = new QFilter("writeofftypeid", "=", 0);
        filter.or(new QFilter("writeofftypeid", "is null", null));
        qFilters.add(filter);
        ListShowParameter para =this.getView().getFormShowParameter();
        Object billId = para.getCustomParam("billId");
        if(!ObjectUtils.isEmpty(billId)){
        	getView().setVisible(false, "filtercontainerap");
        }
    }
}
