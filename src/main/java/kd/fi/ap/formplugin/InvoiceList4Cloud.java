/*
 * Handles toolbar clicks on an invoice list and the results of the dialogs those clicks open. A
 * collect click does one of two things. With no row selected it opens a modal collection dialog.
 * With one row selected it checks that invoice's status. A download click opens a modal download
 * dialog, and a cache-clear click empties ConfigCache. Both dialogs get an orgPk custom parameter,
 * and the collection dialog's return map drives a list refresh and a ConfigCache entry removal in
 * closedCallBack.
 */
package kd.fi.ap.formplugin;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.enums.BillStatusEnum;

public class InvoiceList4Cloud extends AbstractListPlugin {

	private static final Log logger = LogFactory.getLog(InvoiceList4Cloud.class);

	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// The key is lowercased before matching, so the compared literals must stay lowercase or
		// their branches can never be reached.
		String key = evt.getItemKey().toLowerCase();
        if ("tblcollect".equals(key)) {
            this.collect();
        } else if ("tbldownload".equals(key)) {
            this.download();
        }else if ("tblclearcache".equals(key)) {
            // 清空缓存
        	 ConfigCache.clear();
             this.getView().showSuccessNotification("Success");
        }
	}
	
	private void download() {
	    // The dialog's org defaults to the current request's org and is replaced by the first
	    // selected main org when there is one, e.g. selected orgs [101, 205] give orgPk 101.
	    long orgPk = RequestContext.get().getOrgId();
	    IListView listView = (IListView)this.getView();
	    List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
	    if (!selectedMainOrgIds.isEmpty()) {
	        orgPk = selectedMainOrgIds.get(0);
	    }
	    FormShowParameter parameter = new FormShowParameter();
	    parameter.getOpenStyle().setShowType(ShowType.Modal);
	    parameter.setFormId("ap_invdownload");
	    // The callback is tagged "invDownload", while closedCallBack acts only on "invCollect".
	    parameter.setCloseCallBack(new CloseCallBack(this, "invDownload"));
	    parameter.getCustomParams().put("orgPk", orgPk);
	    this.getView().showForm(parameter);
	}

	private void collect() {
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// Zero selected rows opens the collection dialog, two or more rows give a single-row tip,
		// and exactly one row goes on to the status check.
		if (selectedRows.size() == 0) {
			this.showInvCollect();
		} else if (selectedRows.size() != 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择单条数据！", "InvoiceList4Cloud_0", "fi-ap-formplugin"));
		} else {
			Object pk = selectedRows.get(0).getPrimaryKeyValue();
			// Only the listed fields are loaded; a billstatus other than the SAVE value, or any
			// invoicestatus other than "4", shows the tip.
			DynamicObject invoice = BusinessDataServiceHelper.loadSingle(pk, "ap_invoice",
					"org, billstatus, biztype, invoicestatus, serialno");
			// 仅暂存且发票状态为异常（4）的单据允许采集
			if (!BillStatusEnum.SAVE.getValue().equals(invoice.getString("billstatus"))
					|| !"4".equals(invoice.getString("invoicestatus"))) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("只有暂存且发票状态异常的，才允许采集！",
								"InvoiceList4Cloud_1", "fi-ap-formplugin"));
			}

		}
	}
	
	private void showInvCollect() {
	        long orgPk = RequestContext.get().getOrgId();
	        IListView listView = (IListView)this.getView();
	        List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
	        if (!selectedMainOrgIds.isEmpty()) {
	            orgPk = selectedMainOrgIds.get(0);
	        }
	        FormShowParameter parameter = new FormShowParameter();
	        parameter.getOpenStyle().setShowType(ShowType.Modal);
	        // Uses the same org choice as download: the request org unless a main org is selected.
	        parameter.getCustomParams().put("orgPk", orgPk);
	        parameter.setFormId("ap_invcollect");
	        parameter.setCloseCallBack(new CloseCallBack(this, "invCollect"));
	        this.getView().showForm(parameter);
	  }
	

	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		// Acts only on the collection dialog's callback with non-empty return data, which is cast
		// on the assumption that it is a map with String keys.
		if ("invCollect".equals(actionId) && !ObjectUtils.isEmpty(returnData)) {
			Map<String, Object> returnMap = (Map<String, Object>) returnData;
			// A missing "success" key counts as failure, so the list refreshes only when the
			// dialog explicitly returns true.
			if (returnMap.get("success") != null && (Boolean) returnMap.get("success")) {
	            IListView listView = (IListView)this.getView();
				listView.refresh();
				logger.info("---success---导入发票成功！");
			} else {
				logger.info("---failure---导入发票失败！");
			}

			// Runs after both success and failure, removing the cached entry stored under the
			// er_bd_kdinvoicecloudcfg::taxregnum key for the returned tax number.
			Object  taxRegnum = returnMap.get("taxRegnum");
			if(taxRegnum != null) {
				ConfigCache.remove("er_bd_kdinvoicecloudcfg::taxregnum", taxRegnum.toString());
			}
		}

	}
    }
