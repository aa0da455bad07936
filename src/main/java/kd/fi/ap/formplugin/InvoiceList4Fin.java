/*
 * Lets a user assign audited invoices on a list to payables. The assign button gathers the
 * selected invoice ids and stores them as JSON in the page cache under invPks. It then loads and
 * validates those invoices. If they pass, Invoice4FinCommon opens a selection dialog for the first
 * invoice, and that dialog's result, tagged finapbillF7, goes to InvoiceAssignHelper. After an
 * assign, or a successful antiassign, operation the list is refreshed.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.LinkedList;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.piaozone.InvoiceAssignHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.util.JsonUtils;
import kd.fi.arapcommon.util.StringUtils;

public class InvoiceList4Fin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(InvoiceList4Fin.class);

    /**
     * One helper instance per plugin, used only to open the selection dialog once validation
     * passes.
     */
    private Invoice4FinCommon common = new Invoice4FinCommon();

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        if ("tbl_assign".equals(key)) {
            // 指定应付
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Keys are collected into a set, so duplicates collapse; an empty selection still goes
            // through assignFinAp, where an empty load result yields the choose-data tip.
            Set<Object> ids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            // The ids are cached before validation runs, so they are stored even when the
            // assignment is then refused.
            getPageCache().put("invPks", JsonUtils.objToJson(ids));
            assignFinAp(ids);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("finapbillF7".equalsIgnoreCase(actionId)) {
            // InvoiceAssignHelper帮助类实现
            InvoiceAssignHelper assignHelper = new InvoiceAssignHelper();
            // Handling of the returned data is left to InvoiceAssignHelper, with this plugin
            // passed in.
            assignHelper.closedCallBack(this, actionId, e.getReturnData());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        // An assign operation triggers a refresh whatever its result, while antiassign refreshes
        // only when its result succeeded.
        if ("assign".equals(operateKey)
        		|| ("antiassign".equals(operateKey) && operationResult.isSuccess())) {
            this.getView().invokeOperation("refresh");
        }
    }


    private void assignFinAp(Set<Object> ids) {
        DynamicObject[] invoiceBills = BusinessDataServiceHelper.load("ap_invoice", "billstatus,billno,org, asstacttype, receivablessupp, unrelatedamt,currency,invoicestatus", new QFilter[] {new QFilter("id", "in", ids)});
        String message = getAssignFinApMessage(invoiceBills);
        // True when at most one invoice was loaded, e.g. 1 bill gives true and 3 bills give false;
        // it is passed as the third argument to showInvoiceF7.
        boolean isMultiSelect = invoiceBills.length <= 1;
        if (message == null) {
            // A null message implies at least one bill was loaded, because an empty array returns
            // a message, so index 0 exists; only that first invoice is passed on.
            common.showInvoiceF7(this, invoiceBills[0], isMultiSelect);
        } else {
            this.getView().showTipNotification(message);
        }
    }

    /**
     * Returns the text of the first failed rule, or null when every bill passes.
     */
    private String getAssignFinApMessage(DynamicObject[] invoiceBills) {
        if (invoiceBills.length == 0) {
            return ResManager.loadKDString("请选择要执行的数据。", "InvoiceList4Fin_3", "fi-ap-formplugin");
        }

        // 判断收票单据
        Set<Long> orgIds = new HashSet<>(invoiceBills.length);
        Set<String> asstactTypes = new HashSet<>(5);
        Set<Long> asstacts = new HashSet<>(invoiceBills.length);
        Set<Long> currencys = new HashSet<>(invoiceBills.length);
        LinkedList<BigDecimal> largeThanZero = new LinkedList<>();
        LinkedList<BigDecimal> lessThanZero = new LinkedList<>();

        // Each bill is checked in order for audit status, invoice status and amount before any
        // cross-bill comparison. For example, a second bill that is unaudited and from another org
        // reports the audit message.
        for (DynamicObject invoiceBill : invoiceBills) {
            BigDecimal unRelatedAmt = invoiceBill.getBigDecimal("unrelatedamt");
            if (!BillStatusEnum.AUDIT.getValue().equals(invoiceBill.getString("billstatus"))) {
                return ResManager.loadKDString("请选择审核状态单据！", "InvoiceList4Fin_1", "fi-ap-formplugin");
            }
            String invoiceStatus = invoiceBill.getString("invoicestatus");
            // An empty invoice status is accepted just like "0".
            if (StringUtils.isNotEmpty(invoiceStatus) && !"0".equals(invoiceStatus)) {
                return ResManager.loadKDString("%s：发票状态为异常/红冲/作废/失控，不允许指定应付！", "InvoiceList4Fin_4", "fi-ap-formplugin", new Object[] {invoiceBill.getString("billno")});
            }
            if (unRelatedAmt.compareTo(BigDecimal.ZERO) == 0) {
                return ResManager.loadKDString("%s：未关联金额为0,无法指定！", "InvoiceList4Fin_2", "fi-ap-formplugin", new Object[] {invoiceBill.getString("billno")});
            }
            // A lone bill needs only the three checks above; returning here skips the org,
            // partner, currency and direction checks and their reads.
            if (invoiceBills.length == 1) {
                return null;
            }

            orgIds.add(invoiceBill.getDynamicObject("org").getLong("id"));
            asstactTypes.add(invoiceBill.getString("asstacttype"));
            asstacts.add(invoiceBill.getDynamicObject("receivablessupp").getLong("id"));
            currencys.add(invoiceBill.getDynamicObject("currency").getLong("id"));
            // The sets hold the distinct values seen so far, so a size above one means this bill
            // differs from an earlier one in settlement org, partner type, partner
            // (receivablessupp) or currency.
            if (orgIds.size() > 1 || asstactTypes.size() > 1 || asstacts.size() > 1 || currencys.size() > 1) {
                return ResManager.loadKDString("请选择结算组织+往来类型+往来户+结算币别相同的收票单进行指定应付。", "InvoiceList4Fin_5", "fi-ap-formplugin");
            }

            // Zero never reaches here, having been rejected above; for example, amounts 100 then
            // -50 fill both lists and the second bill gets the direction message.
            if (unRelatedAmt.compareTo(BigDecimal.ZERO) > 0) {
                largeThanZero.add(unRelatedAmt);
            } else {
                lessThanZero.add(unRelatedAmt);
            }

            if (largeThanZero.size() > 0 && lessThanZero.size() > 0) {
                return ResManager.loadKDString("请选择金额方向相同的收票单进行指定应付。", "InvoiceList4Fin_6", "fi-ap-formplugin");
            }
        }

        // Reached only when several bills all pass every check.
        return null;
    }
}
