/*
 * Opens a picker of approved payable bills for an invoice and passes the chosen bills to an
 * "assign" operation. showInvoiceF7 turns away invoices with a zero unrelated amount. showForm
 * builds the list filter from the invoice and registers the close action id "finapbillF7".
 * closedCallBack turns the selection into a JSON list of primary keys and invokes "assign" on the
 * caller's view. The class keeps no state of its own, so the plugin passed in supplies the view
 * for every step.
 */
package kd.fi.ap.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.util.EmptyUtils;

public class Invoice4FinCommon {

	/**
	 * 指定应付单
	 * @param isMultiSelect
	 */
	public void showInvoiceF7(AbstractFormPlugin plugin, DynamicObject invoice, boolean isMultiSelect) {
		// 未关联金额为0时不允许指定
		BigDecimal unrelatedamt = invoice.getBigDecimal("unrelatedamt");
		// Only an amount of exactly zero is refused; positive and negative amounts both open the
		// picker, and the sign later picks the filter direction.
		if (unrelatedamt.compareTo(BigDecimal.ZERO) != 0) {
			showForm(plugin, invoice, isMultiSelect);
		} else {
			plugin.getView().showErrorNotification(ResManager.loadKDString("未关联金额为0,无法指定！",
					"Invoice4FinCommon_0", "fi-ap-formplugin"));
		}

	}

	private void showForm(AbstractFormPlugin plugin, DynamicObject invoice, boolean isMultiSelect) {
        ListShowParameter lsp = ShowFormHelper.createShowListForm("ap_finapbill",isMultiSelect, 2);
        ListFilterParameter lfp = new ListFilterParameter();
        DynamicObject org = invoice.getDynamicObject("org");
        // 设置过滤条件
		QFilter qfilter = new QFilter("org", "=", org.getPkValue() );
		qfilter.and(new QFilter("billstatus", "=", "C")); //已审核
		String asstacttype = invoice.getString("asstacttype");
		BigDecimal unrelatedamt = invoice.getBigDecimal("unrelatedamt");
		// The payable's uninvoiced amount must share the invoice's sign, e.g. an unrelated amount
		// of 100 lists bills with uninvoicedamt > 0, while -50 lists only negative ones for
		// refunds.
		if (unrelatedamt.compareTo(BigDecimal.ZERO) > 0) {
			qfilter.and(new QFilter("uninvoicedamt", ">", BigDecimal.ZERO)); // 未关联发票金额> 0
		} else {
			qfilter.and(new QFilter("uninvoicedamt", "<", BigDecimal.ZERO)); //退款逻辑， 查询负数的
		}
		// 往来户类型
		if (!EmptyUtils.isEmpty(asstacttype)){
			qfilter.and(new QFilter("asstacttype", "=", asstacttype));
		}
		DynamicObject asstact = invoice.getDynamicObject("receivablessupp"); //往来户
		// The filter, list parameter and close callback are attached only when the invoice names a
		// counterparty, so the picker always opens restricted to that counterparty.
		if(!ObjectUtils.isEmpty(asstact)){ //有往来户
            qfilter.and(new QFilter("asstact", "=", asstact.getPkValue()) );
            lfp.setFilter(qfilter);
            lsp.setListFilterParameter(lfp);
            // This action id is what closedCallBack, and the edit plugin's callback, test for to
            // know the picker has closed.
            CloseCallBack closeCallBack = new CloseCallBack(plugin, "finapbillF7");
            lsp.setCloseCallBack(closeCallBack);
            plugin.getView().showForm(lsp);
        }else{
            // Without a counterparty no form is shown and the exception aborts the click with a
            // prompt to pick one.
            throw new KDBizException(ResManager.loadKDString("请选择往来户", "Invoice4FinCommon_1",
                    "fi-ap-formplugin"));

        }
	}

	/**
	 * 关闭弹框回调
	 * @param actionId
	 * @param returnData
	 */
	public void closedCallBack(AbstractFormPlugin plugin,String actionId,Object returnData) {
		// A closed picker with no return data, or a different action id, leaves the view
		// untouched.
		if (returnData != null) {
			if ("finapbillF7".equals(actionId)) {
				ListSelectedRowCollection rowList = (ListSelectedRowCollection) returnData;
				List<Object> finPks = new ArrayList<>();
				for (ListSelectedRow listSelectedRow : rowList) {
					Object finPk = listSelectedRow.getPrimaryKeyValue();
					finPks.add(finPk);
				}

				OperateOption operate = OperateOption.create();
				// The selected keys travel to the "assign" operation as a JSON array in the option
				// variable "finPks".
				operate.setVariableValue("finPks", JSONObject.toJSONString(finPks));
				plugin.getView().invokeOperation("assign", operate);
			}
		}
	}
}
