/*
 * Runs the list page of financial payable bills (ap_finapbill) in one of two modes,
 * opening-balance or normal, and checks selected rows before it opens adjustment,
 * manual-settlement, invoice and purchase-invoice pages. afterCreateNewData sets the mode once and
 * keeps it as the string under "isPeriod" in the page cache. isPeriod() reads it back, and the
 * filter, column and new-bill hooks use it. Write-off and unaudit pass through chains of
 * confirmations: itemClick opens a dialog, and closedCallBack or confirmCallBack carry the chain
 * on until the "writeoff" or "unaudit" operation is invoked. beforeDoOperation cancels copy,
 * bill-modify, liquidate and transfer-all operations whose selections fail checks.
 * afterDoOperation replaces platform messages and opens follow-up forms.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.PushAndSave;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.helper.BillmodifyVerify;
import kd.fi.ap.helper.FinapPremHelper;
import kd.fi.ap.helper.ViewsettleHelper;
import kd.fi.ap.helper.ViewverHelper;
import kd.fi.ap.helper.WriteoffVerify;
import kd.fi.ap.piaozone.ShowInvoiceCloudPageUtil;
import kd.fi.ap.vo.CheckResult;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OperationConfirmHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.helper.TaxHelper;
import kd.fi.arapcommon.service.writeoff.WriteOffHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.OperationUtils;

public class FinApBillList extends ApCoreBillList {

    /**
     * Used only to record, at info level, the message of a failed purchase-service call in
     * filterContainerInit.
     */
    private static Log log = LogFactory.getLog(FinApBillList.class);

    /**
     * Callback id of the confirm dialog for unaudit; confirmCallBack matches it and then runs the
     * unaudit operation.
     */
    private static final String unauditCallBack = "unauditCallBack";
    /**
     * Serves both as the confirm-dialog callback id and as the operation key invoked, so
     * confirmCallBack can pass the id it receives straight to invokeOperation.
     */
    private static final String writeoffCallBack = "writeoff";
    /**
     * Toolbar item key that itemClick compares against to start the unaudit flow.
     */
    private static final String btnUnaudit = "tblunaudit";

    /**
     * Stores the list mode before the filter and column hooks read it through isPeriod(). Writing
     * "false" first means the key always holds a value. Only the presence of the isPeriod custom
     * parameter counts, not its value, so any non-null value passed by the caller turns on opening
     * mode.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ListShowParameter param = getView().getFormShowParameter();
        getPageCache().put("isPeriod", "false");
        if (param.getCustomParam("isPeriod") != null) {
            getPageCache().put("isPeriod", "true");
            // In opening mode, settlement, write-off, voucher, freeze and purchase-invoice buttons
            // are hidden. In the normal list only the purchase-invoice button is hidden here, and
            // filterContainerInit may show it again.
            getView().setVisible(Boolean.FALSE, "tblcheck", "tbladjust", "tbltrack", "tblprint", "tblsettle",
                    "tblimagereview",
                    "iswrittenoff", "hadwrittenoff", "tblgeneratevoucher", "tblgotopurinvoice", "bar_freeze",
                    "bar_unfreeze");
        } else {
            getView().setVisible(Boolean.FALSE, "tblgotopurinvoice");
        }
    }

    /**
     * In opening mode, removes the settle, verify and freeze status filters; otherwise asks the
     * purchase service whether the register-purchase-invoice button applies. After that, if the
     * caller passed initOrg, it becomes the default value of the org.id common filter.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        if (isPeriod()) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            // Walks backwards so that removing index i does not shift the columns that still have
            // to be checked.
            for (int i = commonFilterColumns.size() - 1; i >= 0; i--) {
                FilterColumn column = commonFilterColumns.get(i);
                if ("settlestatus".equals(column.getFieldName()) || "verifystatus".equals(column.getFieldName())
                        || "freezestate".equals(column.getFieldName())) {
                    // 期初应付单不显示的过滤字段;
                    commonFilterColumns.remove(i);
                }
            }
        } else {
            // The remote check runs in its own new transaction scope, closed by
            // try-with-resources. Any exception is only logged and leaves the button hidden. A
            // null result fails on unboxing and ends up in the same catch.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    Boolean isCQConfig = (Boolean) DispatchServiceHelper
                            .invokeBizService("scm", "pur", "IBillGenericService", "isCQConfig");
                    if (isCQConfig) {
                        // 登记采购发票
                        getView().setVisible(Boolean.TRUE, "tblgotopurinvoice");
                    }
                } catch (Exception e) {
                    log.info(e.getMessage());
                }
            }
        }
        // 获取自定义参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object initOrg = formShowParameter.getCustomParam("initOrg");
        // ObjectUtils.isEmpty skips both null and empty values. The loop stops at the first common
        // filter whose field is org.id and treats each element as a CommonFilterColumn.
        if (!ObjectUtils.isEmpty(initOrg)) {
            List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
            Iterator<FilterColumn> iterator = commonFilterColumns.iterator();
            while (iterator.hasNext()) {
                CommonFilterColumn commonFilter = (CommonFilterColumn) iterator.next();
                if (commonFilter.getFieldName().equals("org.id")) {
                    commonFilter.setDefaultValue(initOrg.toString());
                    break;
                }
            }
        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
    }

    /**
     * Sorts by newest business date first. Only in opening mode does this method add the condition
     * isperiod = true. For the normal list it adds no condition on that flag.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.setOrderBy("bizdate desc");
        if (isPeriod()) {
            List<QFilter> qFilters = e.getQFilters();
            qFilters.add(new QFilter("isperiod", "=", Boolean.TRUE));
        }
    }

    /**
     * Passes the opening-mode flag to the bill form about to open. A new bill takes the list's
     * mode. An existing bill takes the value of its own isperiod field, so an opening bill opened
     * from any list still gets the opening caption.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        ListView listView = (ListView) e.getSource();
        String entityTypeId = listView.getEntityTypeId();
        BillShowParameter parameter = (BillShowParameter) e.getParameter();
        OperationStatus opStatus = parameter.getStatus();
        boolean isPeriod;
        if (OperationStatus.ADDNEW.equals(opStatus)) {
            isPeriod = isPeriod();
        } else {
            // Loads only the isperiod property of the bill being opened, using the list's entity
            // type and the parameter's primary key.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(parameter.getPkId(), entityTypeId, "isperiod");
            isPeriod = bill.getBoolean("isperiod");
        }
        parameter.setCustomParam("isPeriod", isPeriod);
        if (isPeriod) {
            parameter.setCaption(ResManager.loadKDString("期初财务应付单", "FinApBillList_0",
                    "fi-ap-formplugin"));
        }
    }

    /**
     * Handles toolbar clicks on the billlistap list. It first runs single-row checks for total and
     * entry adjustments. For most keys it then requires a selection before dispatching to
     * view-settle, view-verify, unaudit, write-off, manual settlement or invoice view. The
     * purchase-invoice key is handled last and needs no selection.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] pks = selectedRows.getPrimaryKeyValues();
        // Total adjustments (buckle, rebate, adjustinv, overdue) need exactly one row. The bill is
        // loaded with currency, org and line materials, then checked for permission and for mixed
        // farm-product lines before adiustShowForm opens the adjustment dialog.
        if("buckle".equals(key) || "rebate".equals(key) || "adjustinv".equals(key) || "overdue".equals(key)) {
            if (pks.length != 1) {
                String message = String.format(
                        ResManager.loadKDString("请选择一条记录进行调整！", "FinApBillList_42",
                                "fi-ap-formplugin"));
                this.getView().showTipNotification(message);
            } else {
                DynamicObject[] datas = BusinessDataServiceHelper.load("ap_finapbill",
                        "currency,org,id,detailentry.material",
                        new QFilter[]{(new QFilter("id", "in", pks))});
                // Exactly one id was passed to the query, so the bill is read from index 0.
                DynamicObject bill = datas[0];
                Long orgId = (Long) bill.get("org.id");
                //若无“财务应付单”的“借贷项调整”权限，则不允许总额调整
                if (!BaseDataHelper.checkCurrentUserPermission(orgId, "ap", "ap_finapbill", "0A3J+YT5CUD4")) {
                    String message = String.format(
                            ResManager.loadKDString("无“财务应付单”的“借贷项调整”权限，请联系管理员。", "FinApBillList_54",
                                    "fi-ap-formplugin"));
                    this.getView().showErrorNotification(message);
                    return;
                }
                //农产品和非农产品同时存在时，不允许总额调整
                DynamicObjectCollection detailentry = bill.getDynamicObjectCollection("detailentry");
                // Only the first line's material decides whether the farm-product check runs. The
                // set of farmproducts flags has a size above 1 only when the lines hold both true
                // and false. For example, flags true, true, false give {true, false}, and the
                // adjustment is refused.
                Object firstMaterial = detailentry.get(0).get("material");
                if (firstMaterial != null) {
                    Set<Boolean> farmproductsSet = detailentry.stream()
                            .map(v -> v.getBoolean("material.farmproducts")).collect(Collectors.toSet());
                    if (farmproductsSet.size() > 1) {
                        String message = String.format(
                                ResManager.loadKDString("农产品和非农产品同时存在时，不允许总额调整。", "FinApBillList_56",
                                        "fi-ap-formplugin"));
                        this.getView().showErrorNotification(message);
                        return;
                    }
                }
                adiustShowForm(key, bill);
            }
        }

        // Entry-level adjustment keys also need one row. The adjustment type passed to billmodify
        // is the key with "entry" removed, so rebateentry becomes rebate and adjustinventry
        // becomes adjustinv. beforeDoOperation then checks billmodify again through
        // BillmodifyVerify.
        if("buckleentry".equals(key) || "rebateentry".equals(key) || "adjustinventry".equals(key)
                || "overdueentry".equals(key)) {
            if(pks.length != 1) {
                String message = String.format(
                        ResManager.loadKDString("请选择一条记录进行调整！", "FinApBillList_55",
                                "fi-ap-formplugin"));
                this.getView().showTipNotification(message);
            } else {
                OperateOption option = OperateOption.create();
                option.setVariableValue("adjusttype", key.replace("entry", ""));
                this.getView().invokeOperation("billmodify", option);
            }
        }

        // Any key not exempted returns here when nothing is selected, including the adjustment
        // keys handled above. Manual settlement shows a hint listing its selection rules, with
        // 18000 passed as the display argument.
        if (!key.equals("tblrefresh") && !key.equals("tblgotopurinvoice") && !key.equals("tblnew1") && !key.equals("exportbylist") && selectedRows.size() == 0) { // 新增页签和刷新页签和登记采购发票和导出页签无需检验
            if ("handsettle".equals(key)) {
                // 手工结算
                this.getView().showTipNotification(ResManager.loadKDString("请选择往来类型、往来户、结算币别相同，未锁定金额不全部为0并且未完全结算的数据！", "FinApBillList_42",
                        "fi-ap-formplugin"), 18000);
            }
            return;
        }

        if ("viewsettle".equals(key)) {
            ViewsettleHelper.itemClick(evt, getModel(), this.getView(), true);
        } else if ("viewver".equals(key)) {
            ViewverHelper.itemClick(evt, getModel(), this.getView(), true);
        } else if (Objects.equals(key, btnUnaudit)) {
                boolean isWriteOff = WriteOffHelper.containWriteOff(selectedRows, "ap_finapbill");
                boolean isPremium = this.containPremium(selectedRows);
                if (isWriteOff && !isPremium) {
                this.getView().showConfirm(
                        ResManager.loadKDString("选中的单据中包含冲销单据，反审核时会删除冲销单据，是否继续？",
                                "FinApBillList_9", "fi-ap-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(unauditCallBack));
            } else {
                getView().invokeOperation("unaudit");
            }
        } else if (Objects.equals(key, "tblwriteoff")) {
            // 冲销额度校验
            CheckResult result = WriteoffVerify.check(pks);
            // A failed amount check stops here with the verifier's message, and no operation is
            // invoked.
            if (!result.isIspass()) {
                this.getView().showErrorNotification(result.getMessage());
                return;
            }
            // Exactly one route is taken, in this order: a settlement-release dialog if any
            // selected bill has been settled, else a transfer-payment confirm, else a premium
            // confirm, else write-off at once.
            boolean isTanspay = WriteOffHelper.containProperty(selectedRows, "ap_finapbill", "istanspay");
            Map<String, Set<String>> settleBillNumberMap = WriteOffHelper.getSettleBillNumberMap(pks);
            // The release dialog comes from OperationConfirmHelper. The operationConfirm branch of
            // closedCallBack then repeats the transfer-payment and premium checks, so a settled
            // selection still goes through them.
            if (settleBillNumberMap.size() > 0) {
                String title = ResManager.loadKDString("所选单据与以下单据进行过结算，冲销会释放双方的可结算额度，且重新入账系统不会对其自动结算",
                        "FinApBillList_66", "fi-ap-formplugin");
                String title1 = ResManager.loadKDString("请务必关注被释放的单据，并及时对重新入账的应付单进行结算，避免重复支付。",
                        "FinApBillList_67", "fi-ap-formplugin");
                List<String> msgs = WriteOffHelper.getOperationConfirmMessage(settleBillNumberMap, false);
                OperationConfirmHelper operationConfirmHelper = new OperationConfirmHelper(this.getView(), this);
                operationConfirmHelper.openOperationConfirm(title, title1, msgs, false);
            } else if (isTanspay) {
                //转付业务的财务应付单，冲销给二次询问按钮
                this.getView().showConfirm(
                        ResManager.loadKDString("转付业务的财务应付单，冲销操作不可逆，是否继续？", "FinApBillList_65",
                                "fi-ap-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("checkIsPushPremiumBill"));
            } else if(FinapPremHelper.isPushPremiumBill(pks)){
                // The premium confirm uses writeoffCallBack as its id, so OK in confirmCallBack
                // invokes the write-off operation.
                this.getView().showConfirm(
                        ResManager.loadKDString("财务应付单已转出质保金，冲销操作会同时冲销质保金，是否继续？", "FinApBillList_35",
                                "fi-ap-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(writeoffCallBack));
            } else {
                getView().invokeOperation(writeoffCallBack);
            }
        } else if ("handsettle".equals(key)) {
            // 手工结算
            DynamicObject[] datas = BusinessDataServiceHelper.load(
                    "ap_finapbill", "id,org,asstact,currency,asstacttype,settlestatus,billstatus,unlockamt",
                    new QFilter[]{(new QFilter("id", "in", pks))});
            // Manual settlement counts submitted (B) and audited (C) bills and collects settlement
            // organizations by master id. All bills must share one organization, whose AP
            // parameter ap_016 decides whether submitted bills may be settled.
            int submitCount = 0;
            int auditCount = 0;
            Set<Long> orgPks = new HashSet<>(64);
            for (DynamicObject data : datas) {
                orgPks.add(data.getLong("org.masterid"));
                // 单据状态
                String billStatus = data.getString("billstatus");
                if ("B".equals(billStatus)) {
                    submitCount++;
                } else if ("C".equals(billStatus)) {
                    auditCount++;
                }
            }
            if (orgPks.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择相同结算组织下的数据进行手工结算。",
                        "FinApBillList_50", "fi-ap-formplugin"));
                return;
            }

            // next() takes the organization left after the single-organization check. With ap_016
            // on, 2 submitted and 1 audited out of 3 bills pass the count check (2+1 = 3) but fail
            // the mixing check. With it off, any bill that is not audited fails.
            boolean submitSettle = SystemParameterHelper.getAPBooleanParam(orgPks.iterator().next(), "ap_016");
            if (submitSettle) {
                // 参数已勾选，提交、已审核状态放行
                if (submitCount + auditCount < datas.length) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有已提交或已审核态的单据允许进行手工结算。",
                            "FinApBillList_48", "fi-ap-formplugin"));
                    return;
                }
                // 已提交与已审核状态不能混选
                if (submitCount > 0 && auditCount > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选单据状态必须相同才允许进行手工结算。",
                            "FinApBillList_51", "fi-ap-formplugin"));
                    return;
                }
            } else {
                // 参数未勾选，仅已审核态放行
                if (auditCount < datas.length) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有已审核态的单据允许进行手工结算。",
                            "FinApBillList_49", "fi-ap-formplugin"));
                    return;
                }
            }

            // Second pass. A bill is offered for settlement only if it is not fully settled and
            // its lines' unlocked amounts do not sum to zero. For example, lines of 100 and -100
            // sum to 0 and the bill is dropped, while 100 and -40 give 60 and the bill stays.
            // Every selected bill, offered or not, must share one trading partner and one
            // currency.
            Set<Long> asstactPks = new HashSet<>(64);
            Set<Long> currencyPks = new HashSet<>(64);
            List<String> selectPks = new ArrayList<>(64);
            for (DynamicObject data : datas) {
                BigDecimal unlockamtTotal = BigDecimal.ZERO;
                asstactPks.add(data.getLong("asstact.masterid"));
                currencyPks.add(data.getLong("currency.masterid"));
                DynamicObjectCollection details = data.getDynamicObjectCollection("detailentry");
                for (DynamicObject detail : details) {
                    unlockamtTotal = unlockamtTotal.add(detail.getBigDecimal("unlockamt"));
                }
                if (!"settled".equals(data.getString("settlestatus"))
                        && unlockamtTotal.compareTo(BigDecimal.ZERO) != 0) {
                    selectPks.add(data.getString("id"));
                }
            }
            // 往来户、结算币别不同的单据不能进行手工结算
            if (asstactPks.size() > 1 || currencyPks.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请选择往来类型、往来户、结算币别相同，未锁定金额不全部为0并且未完全结算的数据！", "FinApBillList_42",
                        "fi-ap-formplugin"), 18000);
                return;
            }

            // Opens ap_handsettle only for the filtered ids. It needs view permission on
            // ap_handsettle for the bills' organization, and the refusal message names the first
            // bill's organization.
            if (selectPks.size() > 0) {

                DynamicObject org = (DynamicObject) datas[0].get("org");
                if (!BaseDataHelper.checkCurrentUserPermission(orgPks.iterator().next(), "ap", "ap_handsettle", "47150e89000000ac")) {
                    String message = ResManager.loadKDString("您没有%s应付手工结算的查看权限！", "FinApBillList_1", "fi-ap-formplugin",
                            org.getLocaleString("name").getLocaleValue());
                    this.getView().showErrorNotification(message);
                    return;
                }

                FormShowParameter formShowParameter = new FormShowParameter();
                Map<String, Object> customParams = new HashMap<>();
                formShowParameter.setFormId("ap_handsettle");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCaption(ResManager.loadKDString("手工结算", "ApManualSettlePlugin_1",
                        "fi-ap-formplugin"));
                // submitsettle and the first bill's status go with the ids. After the checks above
                // that status holds for every bill: uniform when ap_016 is on, and audited when it
                // is off.
                customParams.put("finapbills", selectPks);
                formShowParameter.setCustomParams(customParams);
                customParams.put("submitsettle", submitSettle);
                customParams.put("billstatus", datas[0].getString("billstatus"));

                this.getView().showForm(formShowParameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择往来类型、往来户、结算币别相同，未锁定金额不全部为0并且未完全结算的数据！", "FinApBillList_42",
                        "fi-ap-formplugin"), 18000);
            }
        } else if ("bar_invoiceview".equals(key)) {
            // viewInvoice throws unless exactly one row is selected.
            viewInvoice(pks);
        }
        // 登记采购发票
        if ("tblgotopurinvoice".equals(key)) {
            // This key was exempt from the selection check. Permission is tested against the
            // user's current organization, and then the pur_invoice list opens in a new main tab.
            Long orgId = RequestContext.get().getOrgId();
            if (!BaseDataHelper.checkCurrentUserPermission(orgId, "ap", "ap_finapbill",
                    "47156aff000000ac")) {
                String message = String.format(
                        ResManager.loadKDString("您没有新增权限！", "FinApBillList_41",
                                "fi-ap-formplugin"));
                this.getView().showErrorNotification(message);
            } else {
                ListShowParameter parameter = new ListShowParameter();
                parameter.setBillFormId("pur_invoice");
                parameter.setFormId("bos_list");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(parameter);
            }
        }
    }

    /**
     * Returns whether any selected bill carries the payment property whose number is "2011".
     * Primary keys are copied out row by row, the property's id is looked up on every call, and
     * one exists-query joins id-in with that property id.
     */
    private boolean containPremium(ListSelectedRowCollection selectedRows) {
        int size = selectedRows.size();
        Object[] pks = new Object[size];
        for (int index = 0; index < size; ++index) {
            ListSelectedRow row = selectedRows.get(index);
            pks[index] = row.getPrimaryKeyValue();
        }
        QFilter filter = new QFilter("id", "in", pks);

        DynamicObject premium = QueryServiceHelper.queryOne("ap_payproperty",
                "id",
                new QFilter[]{new QFilter("number", "=", "2011")});
        filter = filter.and(new QFilter("payproperty", "=", premium.getLong("id")));
        return QueryServiceHelper.exists("ap_finapbill", new QFilter[]{filter});
    }

    /**
     * Runs before list operations and cancels them through args.setCancel when the selection
     * breaks a rule. Push operations first send the selected ids to a custom execution-control
     * service. Liquidate with several rows, copy, billmodify, and transferall with other than one
     * row each get their own checks.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        // For Push and PushAndSave, the selected primary keys are turned into a set, which removes
        // duplicates, and passed to ExecCtrlHelper under the control code shown.
        if (op instanceof Push || op instanceof PushAndSave) {
            BillList billList = getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            Set<Object> billIds = Arrays.stream(primaryKeyValues).collect(Collectors.toSet());
            ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0018", null, new Object[]{billIds});
        }

        String key = op.getOperateKey();
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] pks = selectedRows.getPrimaryKeyValues();

        // Liquidation of several rows: each bill must match the first on settlement organization,
        // trading-partner master id, currency and exchange-rate table. The first mismatch shows
        // which field differs and cancels.
        if (pks.length > 1 && "liquidate".equals(key)) {
            // 多选月末清理时，结算组织、往来户、结算币别、汇率表必须相同
            DynamicObject[] bills = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
                    billList.getEntityType());
            // Guards against an empty load result before bills[0] is read.
            if (bills.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行月末清理！", "FinApBillList_38",
                        "fi-ap-formplugin"));
                args.setCancel(true);
                return;
            }
            long orgId = bills[0].getLong("org.id");
            long asstactId = bills[0].getLong("asstact.masterid");
            long currencyId = bills[0].getLong("currency.id");
            long exratetableId = bills[0].getLong("exratetable.id");
            for (DynamicObject bill : bills) {
                if (bill.getLong("org.id") != orgId) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请选择相同结算组织的财务应付单进行清理操作！",
                                    "FinApBillList_44", "fi-ap-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if (bill.getLong("asstact.masterid") != asstactId) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请选择相同往来户的财务应付单进行清理操作！",
                                    "FinApBillList_45", "fi-ap-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if (bill.getLong("currency.id") != currencyId) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请选择相同结算币别的财务应付单进行清理操作！",
                                    "FinApBillList_46", "fi-ap-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if (bill.getLong("exratetable.id") != exratetableId) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请选择相同汇率表的财务应付单进行清理操作！",
                                    "FinApBillList_47", "fi-ap-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
        }

        // Copy has its own checks, billmodify is checked only when the key is not writeoff, and
        // any other key goes on to the transfer-all check below.
        if ("copy".equals(key)) {
            copy(args);
        } else if (!Objects.equals("writeoff", key)) {
            if (Objects.equals("billmodify", key)) {
                // billmodify accepts one row. More than one cancels; for a single id,
                // BillmodifyVerify decides and its message is shown when it refuses.
                if (pks.length > 1) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请选择一条记录进行调整！", "FinApBillList_17",
                                            "fi-ap-formplugin"));
                    args.setCancel(true);
                    return;
                }
                CheckResult result = BillmodifyVerify.check(pks[0]);
                if (!result.isIspass()) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(result.getMessage());
                }
            }
        }

        // Transfer-all: every bill must share organization, bill type, payment organization,
        // trading-partner type and currency with the first. Ids are compared as longs and types as
        // strings, and the first mismatch cancels with a message naming that field.
        if (pks.length != 1 && "transferall".equals(key)) {
            // 全部转单时，需要校验结算组织、单据类型、付款组织、往来类型和结算币别是否一致
            DynamicObject[] selectBills = BusinessDataServiceHelper.load("ap_finapbill",
                    "org,billtypeid,payorg,asstacttype,currency",
                    new QFilter[]{(new QFilter("id", "in", pks))});
            long orgId = selectBills[0].getLong("org.id");
            String billtypeId = selectBills[0].getString("billtypeid");
            long payOrgId = selectBills[0].getLong("payorg.id");
            String asstactType = selectBills[0].getString("asstacttype");
            long currencyId = selectBills[0].getLong("currency.id");
            for (DynamicObject bill : selectBills) {
                if (bill.getLong("org.id") != orgId) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("所选多张单据结算组织不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币别必须一致，请重新选择。",
                                    "FinApBillList_60", "fi-ap-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if (!billtypeId.equals(bill.getString("billtypeid"))) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("所选多张单据单据类型不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币别必须一致，请重新选择。",
                                    "FinApBillList_61", "fi-ap-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if (bill.getLong("payorg.id") != payOrgId) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("所选多张单据付款组织不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币别必须一致，请重新选择。",
                                    "FinApBillList_62", "fi-ap-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if (!asstactType.equals(bill.getString("asstacttype"))) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("所选多张单据往来类型不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币别必须一致，请重新选择。",
                                    "FinApBillList_63", "fi-ap-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if (bill.getLong("currency.id") != currencyId) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("所选多张单据结算币别不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币别必须一致，请重新选择。",
                                    "FinApBillList_64", "fi-ap-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
        }

    }

    /**
     * 复制操作前的校验
     *
     * @param args before DO Operation事件参数
     */
    private void copy(BeforeDoOperationEventArgs args) {
        // Rejects empty or multi-row selections, then loads the chosen bill in full. An opening
        // bill cannot be copied once its organization has finished AP initialisation. A bill of
        // type ApFin_borr_BT_S that has a source bill type cannot be copied either, and each
        // refusal shows its own error.
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // The plugin's view is cast to ListView to read the entity type that loadSingle uses.
        ListView listView = (ListView) this.getView();
        String entityTypeId = listView.getEntityTypeId();

        if (selectedRows != null) {
            Object[] pks = selectedRows.getPrimaryKeyValues();
            // 是否选择数据
            if (pks.length <= 0) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("没有选择任何数据，请先选择数据！", "FinApBillList_24",
                                "fi-ap-formplugin"));
            } else {
                if (pks.length > 1) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("不支持批量操作，请重新选择数据。", "FinApBillList_25",
                                    "fi-ap-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // 判断所选单据 是否期初数据， 且其 所属组织 已经完成了期初录入
                DynamicObject busInfo = BusinessDataServiceHelper
                        .loadSingle(selectedRows.get(0).getPrimaryKeyValue(), entityTypeId);
                if (busInfo.getBoolean("isperiod")) {
                    DynamicObject org = busInfo.getDynamicObject("org");
                    // InitHelper is built from the bill's organization id and ap_init. When
                    // isFinishInit is true, the copy is cancelled.
                    InitHelper initHelper = new InitHelper(org.getLong("id"), "ap_init");
                    if (initHelper.isFinishInit()) {
                        String msg = ResManager.loadKDString("组织：%s已经初始化完成，不能新增期初单据！",
                                "FinApBillList_39", "fi-ap-formplugin",
                                org.getLocaleString("name").getLocaleValue());
                        this.getView().showErrorNotification(msg);
                        args.setCancel(true);
                    }
                }
                //存在上游单据的调整单不允许复制
                String sourceBillType = busInfo.getString("sourcebilltype");
                String billType = busInfo.getString("billtypeid.number");
                if (EmptyUtils.isNotEmpty(sourceBillType) && "ApFin_borr_BT_S".equals(billType)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("存在上游单据的调整单不允许复制！",
                            "FinApBillList_52", "fi-ap-formplugin"));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * 查看财务应付单对应的发票信息
     */
    private void viewInvoice(Object[] pks) {
        // Accepts exactly one id and throws KDBizException otherwise. The id goes through
        // String.valueOf before Long.parseLong, so both Long and numeric String keys parse.
        if (pks.length == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择要执行的数据！", "InvoiceList_10", "fi-ap-formplugin"));
        }
        if (pks.length > 1) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择一条单据查看！", "InvoiceList_11", "fi-ap-formplugin"));
        }
        // 执行操作
        ShowInvoiceCloudPageUtil.finApInvoiceView(this,
                Long.parseLong(String.valueOf(pks[0])));
    }

    /**
     * Replaces the platform's messages after some operations and opens follow-up forms. For assign
     * and audit, the result message is a marker that selects the success text, and the default
     * message is suppressed. transpay and transferall open a modal with the ids that succeeded,
     * whose close refreshes the list through refreshlist. untranspay refreshes directly, and
     * toviewinvoice shows the invoice of its succeeded id.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        OperationResult operationResult = e.getOperationResult();
        switch (e.getOperateKey()) {
            case "assign":
                if (operationResult.isSuccess()) {
                    if ("finbill_status_C".equals(operationResult.getMessage())) {
                        this.getView().showSuccessNotification(ResManager.loadKDString(
                                "指定成功，并根据应付单是否可抵扣进项税更新了收票单进项税抵扣标识。",
                                "FinApBillEdit_19", "fi-ap-formplugin"));
                    } else {
                        this.getView().showSuccessNotification(ResManager.loadKDString(
                                "指定成功，并根据指定的收票单是否可抵扣进项税更新了应付单进项税抵扣标识。",
                                "FinApBillEdit_20", "fi-ap-formplugin"));
                    }
                    operationResult.setShowMessage(false);
                }
                break;
            case "audit":
                if (operationResult.isSuccess()) {
                    if ("invoice_is_null".equals(operationResult.getMessage())) {
                        this.getView().showSuccessNotification(ResManager.loadKDString(
                                "审核成功，并根据应付单是否可抵扣进项税更新了收票单进项税抵扣标识。",
                                "FinApBillEdit_17", "fi-ap-formplugin"));
                    } else {
                        this.getView().showSuccessNotification(ResManager.loadKDString("审核成功。", "FinApBillEdit_18",
                                "fi-ap-formplugin"));
                    }
                    operationResult.setShowMessage(false);
                }
                break;
            case "transpay":
            case "untranspay":
                // transpay and untranspay share one case label, and the key is tested again to
                // split them.
                if ("transpay".equals(e.getOperateKey())) {
                    List<Object> successPkIds = operationResult.getSuccessPkIds();
                    // If no bill succeeded, nothing opens and the default message stays shown.
                    if (successPkIds.size() > 0) {
                        operationResult.setShowMessage(false);
                        FormShowParameter showParameter = new FormShowParameter();
                        showParameter.setFormId("transferpaybill");
                        showParameter.setCustomParam("pkIds", successPkIds);
                        showParameter.getOpenStyle().setShowType(ShowType.Modal);
                        showParameter.setCloseCallBack(new CloseCallBack(this, "refreshlist"));
                        this.getView().showForm(showParameter);
                    }
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "FinApBillList_28",
                            "fi-ap-formplugin"));
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "transferall":
                List<Object> successPks = operationResult.getSuccessPkIds();
                if (successPks.size() > 0) {
                    operationResult.setShowMessage(false);
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("ap_transferall");
                    showParameter.setCustomParam("pkIds", successPks);
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setCloseCallBack(new CloseCallBack(this, "refreshlist"));
                    this.getView().showForm(showParameter);
                }
                break;
            case "toviewinvoice":
                if (operationResult != null && operationResult.isSuccess()) {
                    List<Object> successIds = operationResult.getSuccessPkIds();
                    // viewInvoice throws unless exactly one id succeeded.
                    viewInvoice(successIds.toArray());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Carries on flows started by forms this list opened. refreshlist reloads the list.
     * ap_totaladjust turns the adjustment dialog's returned maps into billmodify options.
     * operationConfirm resumes the write-off chain after the settlement-release dialog.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The return data is cast up front for the ap_totaladjust branch. The operationConfirm
        // branch only tests it for null.
        Map<String, Map<String, Object>> resultMap = (Map<String, Map<String, Object>>) e.getReturnData();
        if ("refreshlist".equals(e.getActionId())) {
            this.getView().invokeOperation("refresh");
        }
        if ("ap_totaladjust".equals(e.getActionId())) {
            // A dialog closed without data returns here, so cancelling the adjustment invokes
            // nothing.
            if (EmptyUtils.isEmpty(resultMap)) {
                return;
            }
            if (resultMap.size() > 0) {
                // resultMap must hold adjusttotalamt, adjusttotaltaxamt and adjusttype, which are
                // passed to billmodify as strings. Entries of extFiledsMap are added under their
                // own keys, and null values are skipped.
                Map<String, Object> adjustMap = resultMap.get("resultMap");
                OperateOption option = OperateOption.create();
                option.setVariableValue("adjusttotalamt",
                        adjustMap.get("adjusttotalamt").toString());
                option.setVariableValue("adjusttotaltaxamt",
                        adjustMap.get("adjusttotaltaxamt").toString());
                option.setVariableValue("adjusttype",
                        adjustMap.get("adjusttype").toString());
                Map<String, Object> extFieldsMap = resultMap.get("extFiledsMap");
                if (extFieldsMap != null && extFieldsMap.size() > 0) {
                    Iterator<Map.Entry<String, Object>> entries = extFieldsMap.entrySet().iterator();
                    while (entries.hasNext()) {
                        Map.Entry<String, Object> entry = entries.next();
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        if (value == null) {
                            continue;
                        }
                        option.setVariableValue(key, value.toString());
                    }
                }
                this.getView().invokeOperation("billmodify", option);
            }
        }

        // 结算释放确认后，继续校验转付与质保金再冲销
        if ("operationConfirm".equals(e.getActionId()) && e.getReturnData() != null) {
            // Reads the current selection again instead of using the returned data, so write-off
            // acts on whatever is selected when the dialog closes.
            BillList billList = getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Object[] pks = selectedRows.getPrimaryKeyValues();
            // 校验单据是否为转付业务
            boolean isTanspay = WriteOffHelper.containProperty(selectedRows, "ap_finapbill", "istanspay");
            // Transfer-payment bills go through the checkIsPushPremiumBill confirm; its OK in
            // confirmCallBack still runs the premium check before write-off.
            if(isTanspay) {
                // 转付二次弹窗确认
                getView().showConfirm(
                        ResManager.loadKDString("转付业务的财务应付单，冲销操作不可逆，是否继续？", "FinApBillList_65",
                                "fi-ap-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("checkIsPushPremiumBill"));
            } else if(FinapPremHelper.isPushPremiumBill(pks)){
                this.getView().showConfirm(
                        ResManager.loadKDString("财务应付单已转出质保金，冲销操作会同时冲销质保金，是否继续？", "FinApBillList_35",
                                "fi-ap-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(writeoffCallBack));
            } else {
                // 发起冲销操作
                getView().invokeOperation(writeoffCallBack);
            }
        }

    }

    /**
     * Acts only on a Yes result for the three known callback ids; any other result or id does
     * nothing. checkIsPushPremiumBill is the middle step of write-off: after the transfer-payment
     * confirm it may raise the premium confirm, whose OK comes back here as writeoff.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        IFormView view = this.getView();
        String callBackID = e.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if (Objects.equals(callBackID, unauditCallBack) && isOK) {
            // 执行反审核操作
            view.invokeOperation("unaudit");
        } else if (Objects.equals(callBackID, writeoffCallBack) && isOK) {
            view.invokeOperation(writeoffCallBack);
        } else if (Objects.equals(callBackID, "checkIsPushPremiumBill") && isOK) {
            // 转付确认后再校验是否已转出质保金
            BillList billList = getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Object[] pks = selectedRows.getPrimaryKeyValues();
            if(FinapPremHelper.isPushPremiumBill(pks)){
                this.getView().showConfirm(
                        ResManager.loadKDString("财务应付单已转出质保金，冲销操作会同时冲销质保金，是否继续？", "FinApBillList_35",
                                "fi-ap-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(writeoffCallBack));
            } else {
                view.invokeOperation(writeoffCallBack);
            }
        }
    }

    /**
     * In opening mode, drops the source bill type, source bill number and voucher columns.
     * Iterating from the end keeps the indexes valid while columns are removed.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        if (isPeriod()) {
            List<IListColumn> listColumns = args.getListColumns();
            for (int i = listColumns.size() - 1; i >= 0; i--) {
                IListColumn column = listColumns.get(i);
                if ("sourcebilltype".equals(column.getListFieldKey()) || "sourcebillno".equals(column.getListFieldKey())
                        || "isvoucher".equals(column.getListFieldKey())) {
                    // 期初应付单不需要显示的列表字段;
                    listColumns.remove(column);
                }
            }
        }
    }

    /**
     * Opens the form named by billtype for the given primary key in a new main tab, on the view
     * passed in. Closing it fires the refreshlist callback, and closedCallBack then refreshes this
     * list.
     */
    public void showFinModifyBill(Object primaryKeyValue, IFormView view, String billtype) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setPkId(primaryKeyValue);
        billShowParameter.setFormId(billtype);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        CloseCallBack closeCallBack = new CloseCallBack(this, "refreshlist");
        billShowParameter.setCloseCallBack(closeCallBack);
        view.showForm(billShowParameter);
    }

    /**
     * True only when afterCreateNewData stored "true"; a missing key reads as false.
     */
    protected boolean isPeriod() {
        return "true".equals(getPageCache().get("isPeriod"));
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
    }

    /**
     * Shows the batch tax-calculation button only when TaxHelper reports that the current
     * organization needs tax. OperationUtils then adjusts button visibility by app for
     * ap_finapbill.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean needTax = TaxHelper.isNeedTax(RequestContext.get().getOrgId(), false);
        if (needTax) {
            this.getView().setVisible(Boolean.TRUE, "batchcalculatetaxcbtn");
        } else {
            this.getView().setVisible(Boolean.FALSE, "batchcalculatetaxcbtn");
        }
        OperationUtils.setListButtonUnvisibleByAppId("ap_finapbill", this.getView());
    }

    /**
     * 全选行时只取主键
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The anonymous provider overrides only isOnlyPK4SelectedAllRows and inherits all other
        // behaviour from ListDataProvider.
        args.setListDataProvider(new ListDataProvider() {
            protected boolean isOnlyPK4SelectedAllRows() {
                return true;
            }
        });
    }


    /**
     * 总额调整操作
     *
     * @param key  操作标识
     * @param data 行记录
     */
    public void adiustShowForm(String key, DynamicObject data) {
        // Passes the currency id, the clicked key as adjusttype, and the bill id to the modal
        // ap_totaladjust form. The close callback id ap_totaladjust sends the result to
        // closedCallBack, which invokes billmodify.
        FormShowParameter formShowParameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        formShowParameter.setFormId("ap_totaladjust");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObject currency = data.getDynamicObject("currency");
        customParams.put("currency", currency.getPkValue());
        customParams.put("adjusttype", key);
        customParams.put("pkValue", data.getPkValue());
        formShowParameter.setCustomParams(customParams);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "ap_totaladjust"));
        this.getView().showForm(formShowParameter);
    }


}
