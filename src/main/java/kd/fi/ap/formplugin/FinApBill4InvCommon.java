/*
 * Shared helper with no state that lets a payable-bill plugin pick invoices to assign.
 * showInvoiceF7 rejects unsuitable bills, and showForm opens an ap_invoice list filtered to the
 * bill's org, amount sign and counterparty with callback id "invoiceF7". The host plugin must
 * forward its closed callback to closedCallBack, which gathers the chosen invoice keys and runs
 * the "assign" operation with them.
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
import kd.fi.arapcommon.enums.AsstactTypeEnum;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 发票share类
 * 获取发票过滤条件,弹出发票信息窗口等
 */
public class FinApBill4InvCommon {

    public void showInvoiceF7(AbstractFormPlugin plugin, DynamicObject finbill){
        // Two cases are refused with a notification: the bill came from a receipt invoice, or its
        // uninvoiced amount is exactly zero.
        if ("ap_invoice".equals(finbill.getString("sourcebilltype"))){
            plugin.getView().showErrorNotification(ResManager.loadKDString("上游单据已是收票单，不能指定发票！", "FinApBill4InvCommon_0", "fi-ap-formplugin"));
        }else if (finbill.getBigDecimal("uninvoicedamt").compareTo(BigDecimal.ZERO) == 0) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("未开票金额为0，不能指定发票！", "FinApBill4InvCommon_1", "fi-ap-formplugin"));
        }else {
            showForm(plugin, finbill);
        }
    }

    private void showForm(AbstractFormPlugin plugin, DynamicObject finbill) {

        ListShowParameter lsp = ShowFormHelper.createShowListForm("ap_invoice",true, 2);
        ListFilterParameter lfp = new ListFilterParameter();
        DynamicObject org = finbill.getDynamicObject("org");
        // The bill must have an org, since its primary key is read here directly.
        QFilter qfilter = new QFilter("org", "=",  org.getPkValue());

        //未开票金额大于0时过滤未关联金额大于0的发票，否则过滤未关联金额小于0的发票
        BigDecimal uninvoicedamt = finbill.getBigDecimal("uninvoicedamt");
        // Matches the sign of the amounts: an uninvoiced amount of 500 lists invoices with
        // positive unrelatedamt, and -200 lists negative ones; zero cannot reach here.
        if (uninvoicedamt.compareTo(BigDecimal.ZERO) > 0){
            qfilter.and(new QFilter("unrelatedamt", ">", BigDecimal.ZERO));
        }else{
            qfilter.and(new QFilter("unrelatedamt", "<", BigDecimal.ZERO));
        }
        qfilter.and(new QFilter("invoicestatus", "in", new String[]{"0",""}));
        qfilter.and(new QFilter("billstatus", "=", "C"));

        String asstacttype = finbill.getString("asstacttype");
        if (!EmptyUtils.isEmpty(asstacttype)) {
            qfilter.and(new QFilter("asstacttype", "=",  asstacttype));
        }

        DynamicObject asstact = finbill.getDynamicObject("asstact");
        if (!ObjectUtils.isEmpty(asstact)) {
            // Supplier invoices match on the counterparty's masterid; other counterparty types
            // match on exact primary key.
            if(AsstactTypeEnum.bd_supplier.getValue().equals(asstacttype)) {
                qfilter.and(new QFilter("receivablessupp.masterid", "=",  asstact.get("masterid")));
            } else {
                qfilter.and(new QFilter("receivablessupp", "=",  asstact.getPkValue()));
            }

            // The filter and callback are applied only when a counterparty is set; otherwise a
            // KDBizException is thrown and no list opens.
            lfp.setFilter(qfilter);
            lsp.setListFilterParameter(lfp);
            lsp.setCloseCallBack(new CloseCallBack(plugin, "invoiceF7"));
            plugin.getView().showForm(lsp);
        } else {
            throw new KDBizException(ResManager.loadKDString("请选择往来户","FinApBill4InvCommon_2", "fi-ap-formplugin"));
        }
    }

    public void closedCallBack(AbstractFormPlugin plugin, String actionId, Object returnData) {
        // A null result or any other action id is ignored.
        if (returnData != null && "invoiceF7".equals(actionId)) {
            ListSelectedRowCollection rowList = (ListSelectedRowCollection)returnData;
            List<Long> invPks = new ArrayList<>();
            for (ListSelectedRow listSelectedRow : rowList) {
                // Each selected row's primary key is cast to Long.
                Long invPk = (Long)listSelectedRow.getPrimaryKeyValue();
                invPks.add(invPk);
            }
            OperateOption operate = OperateOption.create();
            // The keys are passed as a JSON array such as [101,102] in the option variable invPks
            // for the assign operation.
            operate.setVariableValue("invPks", JSONObject.toJSONString(invPks));
            plugin.getView().invokeOperation("assign", operate);
        }

    }
}
