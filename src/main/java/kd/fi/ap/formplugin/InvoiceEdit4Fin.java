/*
 * Bill-form plugin for a single invoice that starts assigning payable bills and refreshes the
 * invoice status before push-and-save. The assign button caches the invoice id and opens the
 * picker through Invoice4FinCommon. The picker's close, under action id "finapbillF7", goes to
 * InvoiceAssignHelper. Before the "pushandsave" operation, the invoice's own "updateinvstatus"
 * operation runs first.
 */
package kd.fi.ap.formplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.piaozone.InvoiceAssignHelper;
import kd.fi.arapcommon.util.JsonUtils;

public class InvoiceEdit4Fin extends AbstractBillPlugIn {

	private Invoice4FinCommon common = new Invoice4FinCommon();

	private static final Log logger = LogFactory.getLog(InvoiceEdit4Fin.class);

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// The key is lowercased, so the button matches "bar_assign" in any letter case.
		String key = evt.getItemKey().toLowerCase();
		if ("bar_assign".equals(key)){
			DynamicObject invoice = getModel().getDataEntity(false);
			Set<Long> invPks = new HashSet<>(2);
			invPks.add(invoice.getLong("id"));
			// The current invoice id is written to the page cache as a JSON set under "invPks"
			// before the picker opens.
			getPageCache().put("invPks", JsonUtils.objToJson(invPks));
			common.showInvoiceF7(this, invoice, true);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// The match ignores case, and handling goes to InvoiceAssignHelper rather than to
		// Invoice4FinCommon.closedCallBack.
		if ("finapbillF7".equalsIgnoreCase(actionId)) {
			InvoiceAssignHelper assignHelper = new InvoiceAssignHelper();
			assignHelper.closedCallBack(this, actionId, e.getReturnData());
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String key = op.getOperateKey();
		if ("pushandsave".equals(key)) {
			// 执行收票单的更新发票状态操作
			DynamicObject invoice = getModel().getDataEntity(false);
			Set<Long> invPks = new HashSet<>(2);
			invPks.add(invoice.getLong("id"));
			// Runs synchronously for just this invoice's id, so the status update comes before
			// push-and-save proceeds.
			OperationResult result = OperationServiceHelper.executeOperate("updateinvstatus", "ap_invoice", invPks.toArray(), OperateOption.create());
			// A failed status update is only logged; push-and-save is not cancelled and the user
			// sees no message.
			if(!result.isSuccess()){
				logger.info("UpdateInvStatus failed : "+ result.getMessage());
			}
		}
	}
}
