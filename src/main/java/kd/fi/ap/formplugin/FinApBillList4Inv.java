/*
 * Adds invoice assignment to the payable bill list. Every toolbar click caches the selected bill
 * pks under "finPks". The bar_assign button opens the invoice picker only when exactly one bill is
 * selected and that bill is not in the save status. Picker results are passed to
 * InvoiceAssignHelper, and the list refreshes after assign or antiassign.
 */
package kd.fi.ap.formplugin;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.piaozone.InvoiceAssignHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.JsonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 应付单列表FormPlugin[发票关联]
 */
public class FinApBillList4Inv extends AbstractListPlugin {

	private FinApBill4InvCommon common = new FinApBill4InvCommon();

	@Override
	public void itemClick(ItemClickEvent e) {
		super.itemClick(e);
		String key = e.getItemKey();
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		ListView listView = (ListView) this.getView();
		String entityTypeId = listView.getEntityTypeId();
		// The pks are cached on every button click, before the key is checked, so the cache always
		// reflects the latest selection.
		Set ids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
		this.getPageCache().put("finPks", JsonUtils.objToJson(ids));
		if ("bar_assign".equals(key)) {
			if (EmptyUtils.isEmpty(ids)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "FinApBillList4Inv_2", "fi-ap-formplugin"));
			} else {
				// Assignment works on one bill at a time; a selection of several bills only shows
				// a tip.
				if (ids.size() > 1) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请选择单条数据！", "FinApBillList4Inv_0", "fi-ap-formplugin"));
				} else {
					Object pk = selectedRows.get(0).getPrimaryKeyValue();
					// Only the fields listed here are loaded for the picker and the status check.
					DynamicObject finbill = BusinessDataServiceHelper.loadSingle(pk, entityTypeId,
							"org, asstacttype, asstact, sourcebilltype, uninvoicedamt,billstatus");
					String billStatus = finbill.getString("billstatus");
					// Bills still in the save status cannot have invoices assigned.
					if (StringUtils.equals(billStatus, BillStatusEnum.SAVE.getValue())) {
						this.getView().showTipNotification(ResManager.loadKDString("暂存态的单据不允许指定发票！",
								"FinApBillList4Inv_1", "fi-ap-formplugin"));
						return;
					}
					this.common.showInvoiceF7(this, finbill);
				}
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if ("invoiceF7".equalsIgnoreCase(actionId)) {
			InvoiceAssignHelper assignHelper = new InvoiceAssignHelper();
			assignHelper.closedCallBack(this, actionId, e.getReturnData());
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		OperationResult operationResult = e.getOperationResult();
		// Because && binds before ||, assign refreshes the list whatever its result, while
		// antiassign refreshes only on success.
		if ("assign".equals(operateKey) || "antiassign".equals(operateKey) && operationResult.isSuccess()) {
			this.getView().invokeOperation("refresh");
		}
	}

}
