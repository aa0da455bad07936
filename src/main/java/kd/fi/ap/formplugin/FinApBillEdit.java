/*
 * Edit-page plugin for the financial payable bill. It wires lookup filters and click listeners at
 * registration, fills defaults when a bill is created or copied, and then reacts to field changes,
 * row additions and deletions, toolbar clicks, dialog callbacks and operations. Detail rows drive
 * the header: each row recalculation (calculateRow, ifFxCalculate, calculateAllRow) rewrites the
 * row amounts through a price calculator and moves the header totals by the old-to-new difference,
 * and the payment plan entry is then re-split by PlanSplitAndFiller. The instance flags
 * isCopyEntryRow and isCopyData, set in beforeDoOperation and afterCopyData, change how these
 * recalculations treat old row values and the plan. The cached InitHelper supplies the current
 * period date that bounds the business date, and the base currency used on copy. Toolbar
 * visibility and the settlement and duplicate-bill banners are recomputed after binding and after
 * save, submit and audit operations.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.PushAndSave;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.SubmitAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BillTypeEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.fin.ApEditInBulkService;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.ap.enums.DiscountModeEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.formplugin.formservice.PremiumEditController;
import kd.fi.ap.formplugin.formservice.fin.FinApBillFormHelper;
import kd.fi.ap.formplugin.formservice.fin.FinApBillImportHelper;
import kd.fi.ap.helper.BillmodifyVerify;
import kd.fi.ap.helper.FinApBillHelper;
import kd.fi.ap.helper.FinapPremHelper;
import kd.fi.ap.helper.OrgHelper;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.ap.helper.ViewsettleHelper;
import kd.fi.ap.helper.ViewverHelper;
import kd.fi.ap.helper.WriteoffVerify;
import kd.fi.ap.mservice.helper.VerifyServiceHelper;
import kd.fi.ap.piaozone.ShowInvoiceCloudPageUtil;
import kd.fi.ap.vo.CheckResult;
import kd.fi.arapcommon.business.price.FXPriceLocalCalculator;
import kd.fi.arapcommon.business.price.FxCalculator;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.form.ArApBaseAllocationPlugin;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.ArApCorebillHelper;
import kd.fi.arapcommon.helper.ArApSettleTypeHelper;
import kd.fi.arapcommon.helper.AsstactHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.LineTypeHelper;
import kd.fi.arapcommon.helper.MTOHelper;
import kd.fi.arapcommon.helper.MaterialFilterHelper;
import kd.fi.arapcommon.helper.OperationConfirmHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.service.EditInBulkService;
import kd.fi.arapcommon.service.plan.FinPlanRowService;
import kd.fi.arapcommon.service.plan.PlanRow;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndFiller;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.service.writeoff.WriteOffHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.EntityMetadataUtils;
import kd.fi.arapcommon.util.OperationUtils;

/**
 * <p>
 * 财务应付单编辑插件
 * </p>
 */
public class FinApBillEdit extends ArApBaseAllocationPlugin implements EntryGridBindDataListener {

    /**
     * Initialisation record of the bill's organisation for "ap_init". It is created in
     * createNewModel for non-period bills, in afterBindData when still null, and in afterCopyData.
     * setDateRanges and afterCopyData read its current date, or its start date when the current date is
     * empty.
     */
    private InitHelper init;
    /**
     * Set to true only by checkInit when the organisation has no initialisation record.
     * fillToolBar then returns right after hiding the status-driven buttons, so the bill cannot be
     * saved, submitted or audited from this page.
     */
    private boolean onlyExit = false;
    /**
     * Set to true before the copyentryrow and splitrow operations. While true, afterAddRow
     * recalculates the new row, calculateRow treats every old row value as zero, and ifFxCalculate
     * treats the old local tax as zero. The whole new row is then added to the header totals
     * instead of a difference.
     */
    private boolean isCopyEntryRow = false;
    /**
     * Set in afterCopyData. While true, calculateAllRow rebuilds the payment plan with
     * calculatePlan4Copy instead of re-splitting it.
     */
    private boolean isCopyData = false;

    /**
     * 拆分方案缓存
     */
    private Map<String, DynamicObject[]> splitSchemesCache;

    /**
     * Created lazily by getPremiumEditController on first use and bound to this page's model. The
     * three premium change handlers share it.
     */
    private PremiumEditController premiumEditController;
    /**
     * Created lazily by getImportHelper. The three import events share one instance, so state it
     * keeps between those events survives the whole import.
     */
    private FinApBillImportHelper importHelper;

    /**
     * 注册监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // The base plugin registers its own listeners before the bill-specific filters below are
        // attached.
        super.registerListener(e);
        filterBilltype();
        // filterMaterial reads the organisation at this moment. Whether a material filter gets
        // attached is therefore decided once per page, not on every lookup.
        filterMaterial();
        // 物料版本过滤。根据单据上行的物料进行过滤
        filterMaterialVersion();
        // Restricts the units offered on a detail row, based on that row's material. The filter
        // itself is built by FormServiceHelper.
        filterMeasureUnit();
        // filterTaxrate passes the business date read now, at registration. A later change of the
        // business date does not reach this call.
        filterTaxrate();

        filterPayproperty();

        //配置代码过滤
        filterConfiguredCode();

        //往来户过滤
        filterAsstact();

        // The payee account field opens the account picker. The four banner buttons either open
        // the matching list or settle page, or hide the banner, all in click().
        addClickListeners(new String[]{"payeebanknum", "settleinfo_view", "settleinfo_ignore", "sameinfo_view",
                "sameinfo_ignore"});
        this.addClickListeners("corebilltype");
        // A click on the core bill number opens the core bill picker for the current row through
        // showCoreBillF7.
        this.addClickListeners("corebillno");
        // 单据菜单项监听
        this.addItemClickListeners("advcontoolbarap");

        //分录绑定数据时控制配置代码和跟踪号的可编辑性
        EntryGrid entryGrid = this.getView().getControl("detailentry");
        // Registers this plugin as the bind listener of the detail grid, so entryGridBindData
        // reapplies the per-row enable state each time rows are bound.
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }

    }

    /**
     * Runs each time detail rows are bound to the grid. It hands the bound rows to
     * controlEnableForMTO, which enables or locks configuredcode and tracknumber on each row.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {

        List<RowDataEntity> entities = e.getRows();

        controlEnableForMTO(entities);
    }

    /**
     * Restricts the trading-party lookup only when the trading-party type is bd_supplier. The
     * filter keeps suppliers whose bizfunction contains "2". Other types open unfiltered. The type
     * is read on each lookup, so a later type change is honoured.
     */
    private void filterAsstact() {
        ItemClassEdit asstactF7 = this.getControl("asstact");
        asstactF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            String asstactType = this.getModel().getValue("asstacttype").toString();
            if ("bd_supplier".equals(asstactType)) {
                QFilter filter = new QFilter("bizfunction", "ilike", "%2%");
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(filter);
            }

        });
    }

    /**
     * Narrows the payment-property lookup for bills pushed from an ap_busbill. Only properties
     * whose isbasedonamt flag equals that of the source business bill's payment property are
     * offered. Bills from any other source, or whose source bill is not found, get no extra
     * filter.
     */
    private void filterPayproperty() {
        BasedataEdit paypropertyF7 = this.getControl("payproperty");
        paypropertyF7.addBeforeF7SelectListener(evt -> {
            String srcId = this.getModel().getValue("sourcebillid").toString();
            String srcType = (String) this.getModel().getValue("sourcebilltype");
            if (!"ap_busbill".equals(srcType)) {
                return;
            }

            // The source id is read through toString and parsed back to a long. A sourcebillid of
            // 123 becomes the filter id = 123L.
            QFilter busFilter = new QFilter("id", "=", Long.valueOf(srcId));
            DynamicObject busBill = QueryServiceHelper.queryOne("ap_busbill", "payproperty.isbasedonamt",
                    busFilter.toArray());

            if (busBill == null) {
                return;
            }

            ListFilterParameter lfp = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            // The condition is added to the list's existing QFilters, so filters set by the base
            // lookup are kept.
            lfp.getQFilters().add(new QFilter("isbasedonamt", "=", busBill.getBoolean("payproperty.isbasedonamt")));
        });
    }

    /**
     * 单据类型过滤，期初单据的单据类型下拉框过滤掉“借款单”单据类型。
     */
    private void filterBilltype() {
        // The number is compared on every lookup, so switching isperiod on or off between lookups
        // changes the offered bill types right away.
        BillTypeEdit billType = this.getControl("billtypeid");
        billType.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            if ((boolean) this.getModel().getValue("isperiod")) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                QFilter qFilter = new QFilter("number", "<>", "ApFin_borr_BT_S");
                showParameter.getListFilterParameter().setFilter(qFilter);
            }

        });
    }

    /**
     * 物料过滤
     */
    private void filterMaterial() {

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // When LineTypeHelper.getParam returns true for the bill's organisation, no material
        // filter is attached at all. When the organisation is still empty, the filter is attached.
        if (!ObjectUtils.isEmpty(org) && LineTypeHelper.getParam(org.getLong("id"), false)) {
            return;
        }

        BasedataEdit materialF7 = this.getControl("material");
        materialF7.addBeforeF7SelectListener(evt -> {
            // No bill type yet means the material list is not filtered.
            DynamicObject billtype = (DynamicObject) this.getModel().getValue("billtypeid");
            if (ObjectUtils.isEmpty(billtype)) {
                return;
            }

            QFilter filter = null;
            // The bill type number selects the material-type condition. Purchase and product bill
            // types take the list from MaterialFilterHelper. The service, purchase-fee and asset
            // bill types each take one fixed code. Any other bill type leaves the list unfiltered.
            if ("ApFin_pur_BT_S".equals(billtype.getString("number"))
                    || "ApFin_product_BT_S".equals(billtype.getString("number"))) {
                //采购应付单的物料、产品应付单的物料
                filter = new QFilter("materialtype", "in", MaterialFilterHelper.getMaterialTypes());
            } else if ("ApFin_service_BT_S".equals(billtype.getString("number"))) {
                filter = new QFilter("materialtype", "=", "9");
            } else if ("ApFin_purfee_BT_S".equals(billtype.getString("number"))) {
                filter = new QFilter("materialtype", "=", "7");
            } else if ("ap_finapbill_asset_BT_S".equals(billtype.getString("number"))) {
                filter = new QFilter("materialtype", "=", "8");
            }
            // The condition is appended to the existing QFilters of the list, so it narrows
            // whatever the lookup already applies.
            if (filter != null) {
                ListFilterParameter parameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                parameter.getQFilters().add(filter);
            }
        });
    }

    /**
     * 计量单位过滤
     */
    private void filterMeasureUnit() {
        BasedataEdit measureUnitEdit = this.getControl("measureunit");
        FormServiceHelper.addMeasureUnitFilter(this.getModel(), "material", "detailentry", measureUnitEdit);
    }

    /**
     * 税率过滤
     */
    private void filterTaxrate() {
        Date bizdate = (Date) this.getModel().getValue("bizdate");
        BasedataEdit taxrateF7 = this.getControl("taxrateid");
        BaseDataHelper.taxratefilter(bizdate, taxrateF7);
    }

    /**
     * 删除明细行前，从表头合计中扣减被删除行的金额
     *
     * @param e
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Only detail rows are handled. Each deleted row's amounts are subtracted from the header
        // totals here, before deletion, because deleteDetailentry reads them from the model by row
        // index and they are gone once the rows are removed.
        if (e.getEntryProp().getName().equals("detailentry")) {
            int length = e.getRowIndexs().length;
            // Indexes are handled one by one. Each call subtracts from the header totals left by
            // the previous call, so deleting two rows removes both rows' amounts.
            for (int i = 0; i < length; i++) {
                this.deleteDetailentry(e.getRowIndexs()[i]);
            }
        }
        if (e.getEntryProp().getName().equals("planentity")) {
            this.deletePlanentry(e);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // After the detail rows are removed, the header total has changed, so the payment plan is
        // re-split against it.
        super.afterDeleteRow(e);
        if (e.getEntryProp().getName().equals("detailentry")) {
            this.splitPlanEntry();
        }
    }

    private void deletePlanentry(BeforeDeleteRowEventArgs e) {
        int rowIndex = e.getRowIndexs()[0];
        if (e.getRowIndexs().length == 1 && rowIndex == 0) {
            e.setCancel(true);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // The base plugin's handling runs before the row-specific work below.
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        // A copied or split row already holds amounts. With isCopyEntryRow set, calculateRow
        // treats its old values as zero and adds the full row to the header totals. The empty
        // change key means no old value overrides the values read from the model.
        if (this.isCopyEntryRow && "detailentry".equals(entryProp.getName())) {
            int rowIndex = e.getRowDataEntities()[0].getRowIndex();
            calculateRow(this.getModel(), rowIndex, "", BigDecimal.ZERO);
        }

        if ("planentity".equals(entryProp.getName())) {
            createPlanRow(e.getRowDataEntities()[0].getRowIndex());
        }
        if ("detailentry".equals(entryProp.getName())) {
            // Only the first added row is handled. Its index drives the enable state and the
            // supplier defaults below.
            int rowIndex = e.getRowDataEntities()[0].getRowIndex();
            addRowChangeMtoEnable(rowIndex);
            // 新增分录行时，将缓存的供应商赋值给分录,复制分录时，保留原值
            if (!isCopyEntryRow) {
                //缓存中没有供应商时重新读取
                String invoiceSupplierId = this.getPageCache().get("invoiceSupplierId");
                // Supplier ids live in the page cache as strings. When either is missing, both are
                // reloaded from the trading party before they are read again.
                String deliverSupplierId = this.getPageCache().get("deliverSupplierId");
                if (StringUtils.isEmpty(invoiceSupplierId) || StringUtils.isEmpty(deliverSupplierId)) {
                    FinApBillHelper.setSuppliersToViewCash(this.getModel(), this.getPageCache());
                }
                invoiceSupplierId = this.getPageCache().get("invoiceSupplierId");
                deliverSupplierId = this.getPageCache().get("deliverSupplierId");
                // "0" and empty both mean no supplier, so only real ids are parsed and written. A
                // cached value of "0" leaves e_invoicesupplierid as it is.
                if (StringUtils.isNotEmpty(invoiceSupplierId) && !"0".equals(invoiceSupplierId)) {
                    this.getModel().setValue("e_invoicesupplierid", Long.parseLong(invoiceSupplierId), rowIndex);
                }
                if (StringUtils.isNotEmpty(deliverSupplierId) && !"0".equals(deliverSupplierId)) {
                    this.getModel().setValue("e_deliversupplierid", Long.parseLong(deliverSupplierId), rowIndex);
                }
            }
            isCopyEntryRow = false;
        }
    }

    /**
     * Sets the configured-code and track-number enable state of a newly added row. Only a copied
     * row that already has a material takes its state from that material through changeMtoEnable.
     * Any other new row locks both fields until a material is chosen, and materialChanged reopens
     * them.
     */
    private void addRowChangeMtoEnable(int rowIndex) {

        DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex);
        if (this.isCopyEntryRow && EmptyUtils.isNotEmpty(material)) {
            changeMtoEnable(material, rowIndex);
        } else {
            this.getView().setEnable(false, rowIndex, "configuredcode");
            this.getView().setEnable(false, rowIndex, "tracknumber");
        }
    }

    private void createPlanRow(int rowIndex) {

        // 取表头到期日为付款计划的到期日赋值，取表头结算方式默认为付款计划结算方式
        Date dueDate = (Date) this.getModel().getValue("duedate");
        Date bizdate = (Date) this.getModel().getValue("bizdate");
        if (this.getModel().getValue("planduedate", rowIndex) == null) {
            this.getModel().setValue("planduedate", dueDate, rowIndex);
        }
        Object settlementType = this.getModel().getValue("settlementtype");
        if (settlementType != null) {
            settlementType = ((DynamicObject) settlementType).getPkValue();
        }
        this.getModel().setValue("plansettletype", settlementType, rowIndex);

        // 计划付款日期的最大值为到期日
        DateEdit planDueDateEdit = this.getView().getControl("planduedate");
        if (dueDate != null && bizdate != null) {
            planDueDateEdit.setMaxDate(DateUtils.getDataFormat(dueDate, true));
        }
    }

    private void deleteDetailentry(int rowIndex) {
        // Subtracts one detail row from the header totals. Example: header amount 300 and row
        // e_amount 100 give amount 200. The same 200 is written to unverifyamount, so that
        // remaining amount is reset to the new total rather than reduced by its own row value.
        IBillModel m = (IBillModel) this.getModel();
        m.setValue("tax", ((BigDecimal) m.getValue("tax")).subtract((BigDecimal) m.getValue("e_tax", rowIndex)));
        m.setValue("taxlocamt", ((BigDecimal) m.getValue("taxlocamt")).subtract((BigDecimal) m.getValue("e_taxlocalamt", rowIndex)));

        BigDecimal amount = ((BigDecimal) m.getValue("amount")).subtract((BigDecimal) m.getValue("e_amount", rowIndex));
        m.setValue("amount", amount);
        m.setValue("unverifyamount", amount);
        m.setValue("amountbase", ((BigDecimal) m.getValue("amountbase")).subtract((BigDecimal) m.getValue("e_amountbase", rowIndex)));

        // The new tax-inclusive total is computed once and written to unsettleamount and
        // uninvoicedamt. The total field itself is written further down, after the base-currency
        // fields.
        BigDecimal priceTaxTotal = ((BigDecimal) m.getValue("pricetaxtotal")).subtract((BigDecimal) m.getValue("e_pricetaxtotal", rowIndex));
        m.setValue("unsettleamount", priceTaxTotal);
        m.setValue("uninvoicedamt", priceTaxTotal);

        // The same subtraction in base currency. The result feeds both the base total and its
        // unsettled amount.
        BigDecimal priceTaxTotalBase = ((BigDecimal) m.getValue("pricetaxtotalbase")).subtract((BigDecimal) m.getValue("e_pricetaxtotalbase", rowIndex));
        m.setValue("pricetaxtotalbase", priceTaxTotalBase);
        m.setValue("unsettleamountbase", priceTaxTotalBase);

        // 含税
        m.setValue("pricetaxtotal", priceTaxTotal);
        // 币别和本位币的调整金额
        m.setValue("adjustamount", ((BigDecimal) m.getValue("adjustamount")).subtract((BigDecimal) m.getValue("e_adjustamount", rowIndex)));
        // Adjustment amounts are reduced by the row's own adjustment in both bill and base
        // currency.
        m.setValue("adjustlocalamt", ((BigDecimal) m.getValue("adjustlocalamt")).subtract((BigDecimal) m.getValue("e_adjustlocalamt", rowIndex)));
    }

    /**
     * 新增一张单据，绑定默认组织，默认单据类型
     *
     * @param e 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The base plugin's defaults are applied before the bill-specific defaults below.
        super.afterCreateNewData(e);

        // The show parameter carries the custom param isPeriod when the page is opened for
        // opening-balance bills.
        BillShowParameter parameter = this.getView().getFormShowParameter();
        // 日期
        BookDateHelper.setBookDate(this.getModel(), false);

        // 期初
        if (parameter.getCustomParam("isPeriod") != null) {
            // The isPeriod custom param is copied into isperiod. createNewModel and afterBindData
            // both branch on that field.
            this.getModel().setValue("isperiod", parameter.getCustomParam("isPeriod"));
        }
        // 默认应付结算方式
        long settleTypeId = ArApSettleTypeHelper.getDefaultSettleType();
        // A default settlement type of 0 means none is configured, so no default is written.
        if (settleTypeId != 0) {
            IBillModel model = (IBillModel) this.getModel();
            // Imported bills carry their own values, so the header and first plan row settlement
            // types are only defaulted for interactive creation.
            if (!model.isFromImport()) {
                model.setValue("settlementtype", settleTypeId);
                // Plan row 0 receives the same settlement type as the header.
                model.setValue("plansettletype", settleTypeId, 0);
            }

        }

        //非WebApi调用时才初始化默认数据
        if (!"true".equals(getPageCache().get("isWebApi"))) {
            // A page-cache flag "isWebApi" equal to "true" skips the interactive defaults:
            // organisation, initialisation check, due date and source type.
            this.createNewModel();
        }

        // The split scheme is matched against the fully defaulted bill. This must come after
        // createNewModel, because the organisation and other header values it fills take part in
        // the match.
        DynamicObject finBill = this.getModel().getDataEntity(true);
        DynamicObject splitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finBill);
        this.getModel().setValue("splitscheme", splitScheme);

        // Builds the payment plan rows from the chosen scheme and the current totals.
        splitPlanEntry();

    }

    private void createNewModel() {
        // Fills a new bill's organisation and the defaults that depend on it. Opening-balance
        // bills stop after the organisation is set, with no initialisation check.
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");

        // 创建默认的组织
        if (ObjectUtils.isEmpty(org)) {
            // Organisations the user may use for ap_finapbill under the given permission item. The
            // first one flagged fisaccounting becomes the default, and the loop stops there.
            DynamicObjectCollection orgs = OrgHelper.getAuthorizedBankOrg("ap_finapbill", "47156aff000000ac");
            for (DynamicObject bankOrg : orgs) {
                // 默认取第一个核算组织
                if (bankOrg.getBoolean("fisaccounting")) {
                    org = bankOrg;
                    this.getModel().setValue("org", org.getLong("id"));
                    break;
                }
            }
        }

        // 判断组织是否为空
        if (ObjectUtils.isEmpty(org)) {
            // 错误提示
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("没有有权限的结算组织。", "ApFinCoreBillEdit_3", "fi-ap-formplugin"));
            // With no usable organisation the method stops before init is created. afterBindData
            // also returns early when the organisation is empty.
            return;
        }

        // 组织ID
        long orgId = (Long) org.getPkValue();
        // onlyExit如果没有初始化设置，将不允许操作单据
        if (!(boolean) model.getValue("isperiod")) {
            // The initialisation record is loaded only for non-period bills. checkInit needs it
            // right after.
            init = new InitHelper(orgId, "ap_init");

            if (checkInit(org)) {
                // FinApBillFormHelper.createByInit fills the remaining header defaults from the
                // initialisation record and the page cache.
                FinApBillFormHelper.createByInit(this.getModel(), this.getPageCache(), init);
                if (EmptyUtils.isEmpty(this.getModel().getValue("payorg"))) {
                    // When no paying organisation was set, the bill's own organisation is reloaded
                    // from cache to read fisbankroll. It becomes the paying organisation only when
                    // that flag is true.
                    Object payOrgPk = org.getPkValue();
                    DynamicObject payorg = BusinessDataServiceHelper.loadSingleFromCache(payOrgPk, org.getDynamicObjectType());
                    if (payorg.getBoolean("fisbankroll")) {
                        this.getModel().setValue("payorg", payorg);
                    }
                }

                // The due date defaults to today and is copied to plan row 0, so the first plan
                // row starts with the same due date as the header.
                if (EmptyUtils.isEmpty(this.getModel().getValue("duedate"))) {
                    this.getModel().setValue("duedate", new Date());
                }
                this.getModel().setValue("planduedate", this.getModel().getValue("duedate"), 0);

                // A bill created here is marked as manually entered.
                model.setValue("billsrctype", BillSrcTypeEnum.MANUAL.getValue());
            } else {
                // Without an initialisation record, the action buttons are hidden and only exiting
                // remains. checkInit has already shown the error and set onlyExit.
                this.getView().setVisible(false, new String[]{"bar_new", "bar_save", "bar_submit", "bar_unsubmit",
                        "bar_submitandnew", "bar_del", "bar_print", "bar_audit", "bar_unaudit", "bar_track",
                        "bar_generatevoucher", "bar_draw"});
            }

        }
    }

    private boolean checkInit(DynamicObject org) {
        // An empty initId means the organisation has no initialisation setup. The error names the
        // organisation in the user's locale, onlyExit is set, and false is returned.
        if (ObjectUtils.isEmpty(init.getInitId())) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("组织:%s没有进行初始化设置，请维护！", "FinApBillEdit_0", "fi-ap-formplugin",
                            org.getLocaleString("name").getLocaleValue()));
            onlyExit = true;
            return false;
        }
        return true;
    }

    @Override
    public void afterBindData(EventObject e) {
        // The base plugin binds first. The payment plan date range is then set for every bill
        // before any early return.
        super.afterBindData(e);

        /*
         * 设置付款计划到期日的最大值
         */
        setPlanDuedateRange();

        // Opening-balance bills get only the toolbar. They skip the initialisation date bounds,
        // the settlement banner and the MTO visibility rules.
        boolean isPeriod = (boolean) this.getModel().getValue("isperiod");
        if (isPeriod) {
            fillToolBar();
            return;
        }

        IBillModel model = (IBillModel) this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        // Without an organisation there is no initialisation record to read, so only the toolbar
        // is set.
        if (ObjectUtils.isEmpty(org)) {
            fillToolBar();
            return;
        }

        // 组织ID
        long orgId = (Long) org.getPkValue();

        // 初始化信息
        if (init == null) {
            // An existing bill opened for editing has no init yet, because createNewModel did not
            // run, so it is loaded here for setDateRanges.
            init = new InitHelper(orgId, "ap_init");
        }

        // Applies the business-date and premium-due-date bounds. This needs init, which is why it
        // follows the null check.
        setDateRanges();
        fillToolBar();
        // Shows the settlement banner when payment bills that can settle against this one exist.
        paySettleWarn();
        String sourceBillType = (String) this.getModel().getValue("sourcebilltype");
        DynamicObject billtype = (DynamicObject) this.getModel().getValue("billtypeid");
        // A borrow-type bill that has a source bill cannot be copied, so its copy button is
        // hidden.
        if (EmptyUtils.isNotEmpty(sourceBillType) && EmptyUtils.isNotEmpty(billtype)
                && "ApFin_borr_BT_S".equals(billtype.getString("number"))) {
            this.getView().setVisible(false, new String[]{"bar_copy",});
        }
        //控制配置代码和跟踪号的显示
        controlVisibleForMTO();
        // 根据配置，隐藏低代码平台的按钮
        OperationUtils.setButtonUnvisibleByAppId(getModel().getDataEntityType().getName(), getView());

        // The trading-party caption follows the type. It is reset here on bind and again whenever
        // asstacttype changes.
        setAsstactCaption();
    }

    private void setAsstactCaption() {
        // Captions the trading-party field as a settlement supplier when the type is bd_supplier,
        // and with the generic trading-party caption for any other or empty type.
        String asstactType = (String) this.getModel().getValue("asstacttype");
        String supplierCaption = ResManager.loadKDString("结算供应商", "FinApBillEdit_36", "fi-ap-formplugin");
        String asstactCaption = ResManager.loadKDString("往来户", "FinApBillEdit_37", "fi-ap-formplugin");
        ItemClassEdit asstact = this.getControl("asstact");
        if ("bd_supplier".equals(asstactType)) {
            asstact.setCaption(new LocaleString(supplierCaption));
        } else {
            asstact.setCaption(new LocaleString(asstactCaption));
        }
    }

    public void afterLoadData(EventObject e) {
        // The duplicate-bill banner starts hidden and is shown again by sameBillWarn only when the
        // check below finds matches.
        this.getView().setVisible(false, new String[]{"sameinfoflex"});

        // 暂存或已提交时校验重复单据
        Object billStatus = this.getModel().getValue("billstatus");
        // The custom control service returns a map whose values are lists of bill numbers. An
        // empty or null result leaves the banner hidden.
        if ("B".equals(billStatus) || "A".equals(billStatus)) {
            Map<String, List<String>> sameBillInfo = (Map<String, List<String>>) ExecCtrlHelper
                    .execCustomizeCtrlService("SZJK-PRE-0023", new HashMap<>(2),
                            this.getModel().getDataEntity(true));
            sameBillWarn(sameBillInfo);
        }

    }

    /**
     * 借款单根据来源单据的单据类型控制配置代码和跟踪号字段的显示隐藏
     */
    private void controlVisibleForMTO() {
        // Both fields are made visible first, so only borrow-type bills can end up with either
        // hidden.
        this.getView().setVisible(true, new String[]{"configuredcode"});
        this.getView().setVisible(true, new String[]{"tracknumber"});

        DynamicObject billtype = (DynamicObject) this.getModel().getValue("billtypeid");
        if (EmptyUtils.isNotEmpty(billtype)
                && "ApFin_borr_BT_S".equals(billtype.getString("number"))) {
            String sourceBillType = (String) this.getModel().getValue("sourcebilltype");
            // The source id is unboxed for the comparison. A borrow bill whose source is another
            // payable bill with a non-zero id takes the first branch.
            Long sourceBillId = (Long) this.getModel().getValue("sourcebillid");
            if ("ap_finapbill".equals(sourceBillType) && sourceBillId != 0) {
                // The source payable bill's type number decides which MTO fields stay visible.
                DynamicObject bill = QueryServiceHelper.queryOne("ap_finapbill", "billtypeid.number",
                        new QFilter[]{new QFilter("id", "=", sourceBillId)});
                String srcBillTypeNumber = bill.getString("billtypeid.number");
                // The configured code stays visible only when the source is a product payable
                // bill.
                if (!"ApFin_product_BT_S".equals(srcBillTypeNumber)) {
                    this.getView().setVisible(false, new String[]{"configuredcode"});
                }

                // The track number stays visible for purchase, product, fee and asset source bill
                // types, and is hidden for any other.
                if (!"ApFin_pur_BT_S".equals(srcBillTypeNumber)
                        && !"ApFin_product_BT_S".equals(srcBillTypeNumber)
                        && !"ApFin_fee_BT_S".equals(srcBillTypeNumber)
                        && !"ap_finapbill_asset_BT_S".equals(srcBillTypeNumber)) {
                    this.getView().setVisible(false, new String[]{"tracknumber"});
                }
            } else {
                // A borrow bill that is not sourced from a payable bill hides both fields.
                this.getView().setVisible(false, new String[]{"configuredcode"});
                this.getView().setVisible(false, new String[]{"tracknumber"});
            }
        }
    }

	/**
     * 控制配置代码和跟踪号字段的可编辑性
     * 1、有来源单据时不可编辑，来源为单一发票时按物料属性控制
     * 2、无来源单据时按物料属性控制
     */
    private void controlEnableForMTO(List<RowDataEntity> entries) {

        // Enables or locks configuredcode and tracknumber for each bound row. The list position i
        // is used as the grid row index.
        String sourceBillType = (String)this.getModel().getValue("sourcebilltype");
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // Material master ids from all bound rows are gathered, so tracing methods come back from
        // one MTOHelper call instead of one per row.
        Set<Long> materialIds = entries.stream().map(row -> (row.getDataEntity().getLong("material.masterid"))).collect(Collectors.toSet());
        Map<Long, List<String>> tracewayMap = MTOHelper.getMaterialToTraceWayMap(materialIds, org);
        // When the bill has a source, both fields are locked on every row first. Only an invoice
        // source can reopen them.
        if (EmptyUtils.isNotEmpty(sourceBillType)) {
            for (int i = 0; i < entries.size(); i++) {
                this.getView().setEnable(false, i,new String[]{"configuredcode"});
                this.getView().setEnable(false, i, new String[]{"tracknumber"});
            }
            // For an invoice source, the rows are reopened only when BOTPHelper.findSourceBills
            // returns a map with exactly one entry. The same material rules then apply per row.
            if ("ap_invoice".equals(sourceBillType)) {
                long billId = (long) this.getModel().getValue("id");
                Map<String, HashSet<Long>> findSourceBills = BOTPHelper.findSourceBills("ap_finapbill", billId);
                /*多个来源单据时不放开*/
                if (findSourceBills.size() == 1) {
                    for (int i = 0; i < entries.size(); i++) {
                        String configProperty = entries.get(i).getDataEntity().getString("material.configproperties");

                        /*配置代码可编辑*/
                        if ("2".equals(configProperty)) {
                            this.getView().setEnable(true, i, new String[]{"configuredcode"});
                        } else {
                            this.getView().setEnable(false, i, new String[]{"configuredcode"});
                        }

                        /*跟踪号可编辑*/
                        Long masterid = entries.get(i).getDataEntity().getLong("material.masterid");
                        List<String> tracewayNumbers = tracewayMap.get(masterid);
                        // The track number opens only when the material's tracing-method list
                        // contains "GZ001". A missing or empty list locks it.
                        if (EmptyUtils.isNotEmpty(tracewayNumbers) && tracewayNumbers.contains("GZ001")) {
                            this.getView().setEnable(true, i, new String[]{"tracknumber"});
                        } else {
                            this.getView().setEnable(false, i, new String[]{"tracknumber"});
                        }
                    }
                }
            }
        } else {
            // Without a source bill, every row follows the material rules directly, with the same
            // checks as the invoice branch.
            for (int i = 0; i < entries.size(); i++) {
                String configProperty = entries.get(i).getDataEntity().getString("material.configproperties");
                /* 配置代码可编辑*/
                if ("2".equals(configProperty)) {
                    this.getView().setEnable(true, i, new String[]{"configuredcode"});
                } else {
                    this.getView().setEnable(false, i, new String[]{"configuredcode"});
                }

                /* 跟踪号可编辑*/
                Long masterid = entries.get(i).getDataEntity().getLong("material.masterid");
                List<String> tracewayNumbers = tracewayMap.get(masterid);
                if (EmptyUtils.isNotEmpty(tracewayNumbers) && tracewayNumbers.contains("GZ001")) {
                    this.getView().setEnable(true, i, new String[]{"tracknumber"});
                } else {
                    this.getView().setEnable(false, i, new String[]{"tracknumber"});
                }
            }
        }
    }

	/**
     * @Description 根据选中物料置灰配置代码和跟踪号
     */

    public void changeMtoEnable(DynamicObject material,int row){
        // Applies the same configproperties and "GZ001" rules as controlEnableForMTO to a single
        // row. materialChanged calls it when a material is picked, and addRowChangeMtoEnable calls
        // it for a copied row.
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        String configproperty = material.getString("configproperties");
        Long masterid = material.getLong("masterid");
        Set<Long> masterids = new HashSet<Long>(1);
        masterids.add(masterid);
        // A one-element id set gives the tracing-method map for this material alone.
        Map<Long, List<String>> tracewayMap = MTOHelper.getMaterialToTraceWayMap(masterids,org);
        List<String> tracewayNumbers = tracewayMap.get(masterid);
        /*配置代码可编辑*/
        if("2".equals(configproperty)){
            this.getView().setEnable(true, row, new String[]{"configuredcode"});
        }else {
            this.getView().setEnable(false, row, new String[]{"configuredcode"});
        }
        /*跟踪号可编辑*/
        if (EmptyUtils.isNotEmpty(tracewayNumbers) && tracewayNumbers.contains("GZ001")) {
            this.getView().setEnable(true, row, new String[]{"tracknumber"});
        }else{
            this.getView().setEnable(false, row, new String[]{"tracknumber"});
        }

    }
    /**
     * 设置关联业务单据的核心单据类型下拉列表
     */
    private void setCoreBillTypeFilter() {
        ComboEdit control = this.getControl("corebilltype");
        ComboProp property = (ComboProp) control.getProperty();
        List<ValueMapItem> comboItems = property.getComboItems();

        List<ComboItem> items = new ArrayList<>(2);
        for (ValueMapItem comboItem : comboItems) {
            // 不可见的选项跳过
            if (!comboItem.isItemVisible()) {
                continue;
            }
            // 委外订单
            if ("pm_om_purorderbill".equals(comboItem.getValue())) {

                String omInBillKey = VerifyServiceHelper.getOmInBillKey();
                // 委外入库单为完工入库单时不显示
                if ("im_mdc_omcmplinbill".equals(omInBillKey)) {
                    continue;
                }
            }

            ComboItem item = new ComboItem();
            item.setCaption(comboItem.getName());
            item.setValue(comboItem.getValue());
            items.add(item);
        }
        control.setComboItems(items);
    }

    /**
     * 为付款计划到期日设置过滤条件,小于或者等于到期日
     */
    private void setPlanDuedateRange() {
        // Caps the plan due-date picker at the header due date. A null due date leaves the
        // previous cap in place.
        DateEdit planDueDateEdit = this.getView().getControl("planduedate");
        Date maxDate = (Date) this.getModel().getValue("duedate");
        if (maxDate != null) {
            planDueDateEdit.setMaxDate(maxDate);
        }
    }

    /**
     * 冲销单的业务日期最小值为原单业务日期
     */
    private void setWrittenOffBillBizDateRange() {
        // Used for written-off bills instead of the period bound. The business date may not
        // precede the business date of the bill being written off. When that source bill is not
        // found, no minimum is set.
        DateEdit writtenOffBillBizDate = this.getView().getControl("bizdate");
        long sourcebillid = (long) this.getModel().getValue("sourcebillid");
        DynamicObject srcBill = QueryServiceHelper.queryOne("ap_finapbill", "bizdate",
                new QFilter[]{new QFilter("id", "=", sourcebillid)});

        if (srcBill != null) {
            writtenOffBillBizDate.setMinDate(srcBill.getDate("bizdate"));
        }
    }

    /**
     * 设置业务日期和质保金到期日的可选范围
     */
    private void setDateRanges() {
        // With no initialisation record there is no period date, so neither the business date nor
        // the premium due date gets a bound.
        if (ObjectUtils.isEmpty(init.getInitId())) {
            return;
        }
        Date currentDate = init.getCurrentDate();
        //当前日期为空时使用启用日期
        if (ObjectUtils.isEmpty(currentDate)) {
            // Example: a current date that is empty falls back to the start date, so the earliest
            // selectable business date is the start date.
            currentDate = init.getStartDate();
        }
        // 只允许输入启用会计期间后的日期
        if ((boolean) this.getModel().getValue("iswrittenoff")) {
            // Written-off bills take their minimum business date from the source bill instead of
            // the period date.
            this.setWrittenOffBillBizDateRange();
        } else {
            DateEdit bizDateEdit = this.getControl("bizdate");
            // Business dates before the current period date cannot be picked.
            bizDateEdit.setMinDate(currentDate);
        }

        //到期日
        DateEdit date = this.getControl("premduedate");
        // The premium due date may not be earlier than the business date held at bind time. A
        // later change of the business date does not move this bound.
        date.setMinDate((Date) this.getModel().getValue("bizdate"));

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The base plugin handles the change first. Only the first entry of the change set is
        // used, so key, values and row index all refer to one row.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        int currentIndex = changeData[0].getRowIndex();

        IDataModel m = this.getModel();

        switch (key) {
            // A new scheme means new split rules, so the plan is rebuilt.
            case "splitscheme":
                splitPlanEntry();
                break;
            case "org":
                // Organisation, bill type and currency may not be cleared. A null new value puts
                // the old value back.
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), "org", oldValue);
                }
                break;
            case "billtypeid":
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), "billtypeid", oldValue);
                }
                break;
            // A unit change recomputes the base quantity from the conversion rate, then rounds the
            // quantity to the new unit's precision.
            case "measureunit":
                // 根据单位转换率计算基本数量
                calculateBaseQty(currentIndex);
                // 根据计量单位的精度设置数量精度
                calculateQty(currentIndex);
                break;
            case "e_pricetaxtotal":
            case "e_amount":
                //外币拆分逻辑，本币不重算
                String billTypeNo = ((DynamicObject) m.getValue("billtypeid")).getString("number");
                String srcBillType = (String) m.getValue("sourcebilltype");
                // Foreign-exchange entry modes, and borrow bills with a source, recalculate
                // through ifFxCalculate and keep the typed amount. Other bills recalculate the
                // whole row through calculateRow. Both receive the old value, because the model
                // already holds the new one.
                if ((boolean) this.getModel().getValue("isfx") || (boolean) this.getModel().getValue("isfxpricetaxtotal") || ("ApFin_borr_BT_S".equals(billTypeNo) && EmptyUtils.isNotEmpty(srcBillType))) {
                    ifFxCalculate(m, currentIndex, key, (BigDecimal) oldValue, null);
                    break;
                } else {
                    calculateRow(m, currentIndex, key, oldValue);
                    break;
                }
            case "e_tax":
            case "e_adjustamount":
                // Tax and adjustment amounts always go through the foreign-exchange path, whatever
                // the entry mode.
                ifFxCalculate(m, currentIndex, key, (BigDecimal) oldValue, null);
                break;
            case "quantity":
                DynamicObject payproperty = (DynamicObject) m.getValue("payproperty");
                // With an amount-based payment property the quantity must be exactly 1 or -1.
                // Example: 2 is rejected and rolled back with a tip, while -1 passes on to the
                // zero check.
                if (payproperty != null && payproperty.getBoolean("isbasedonamt")) {
                    // 金额基准时数量只能为1或-1
                    if (((BigDecimal) newValue).abs().compareTo(BigDecimal.ONE) != 0) {
                        // 恢复原始值
                        FormServiceHelper.recoverOldValue(this.getView(), key, oldValue, currentIndex);
                        // 提示信息
                        this.getView().showTipNotification(
                                ResManager.loadKDString("金额基准业务，数量应为1或-1！", "FinApBillEdit_14", "fi-ap-formplugin"));
                        break;
                    }
                }
                // 数量为0时恢复原值
                if (BigDecimal.ZERO.compareTo((BigDecimal) newValue) == 0) {
                    // 恢复原始值
                    FormServiceHelper.recoverOldValue(this.getView(), key, oldValue, currentIndex);
                    // A zero quantity is rolled back, and the method returns at once, skipping the
                    // split-scheme handling at its end.
                    return;
                }
                // 根据计量单位和基本单位的换算关系，获得换算率和基本数量
                calculateBaseQty(currentIndex);
                // 待校验数量同步为数量
                this.getModel().setValue("unverifyquantity", newValue, currentIndex);

            // A valid quantity change reaches this point by falling through from the quantity
            // case. It has already set the base quantity and unverifyquantity, and now
            // recalculates the row like a price or tax-rate change.
            case "price":
            case "pricetax":
            case "taxrate":
            case "discountrate":
                calculateRow(m, currentIndex, key, oldValue);
                break;
            // An amount typed in percent mode is not acted on here. In TOTAL mode the change falls
            // through to the discount-mode handling.
            case "discountamount":
                if (!"TOTAL".equals(m.getValue("discountmode"))) {
                    break;
                }
            // The rate is always zeroed. The amount is zeroed only when the new value is "TOTAL",
            // which is the discount-mode case. When the discount amount itself changed, its new
            // value is a number, so the typed amount is kept and the row is recalculated with it.
            case "discountmode":
                m.setValue("discountrate", BigDecimal.ZERO, currentIndex);
                if ("TOTAL".equals(newValue)) {
                    m.setValue("discountamount", BigDecimal.ZERO, currentIndex);
                }
                calculateRow(m, currentIndex, key, oldValue);
                break;
            case "planpricetax":
                // Recomputes the plan row's base amount and resets its remaining amounts from the
                // new planned amount.
                planpricetaxChanged((BigDecimal) oldValue, (BigDecimal) newValue, currentIndex);
                break;
            case "premiumamt":
                this.premiumAmountChanged(newValue);
                break;
            case "premiumrate":
                this.premiumRateChanged(newValue);
                break;
            case "pricetaxtotal":
                // The plan is re-split against the new total before the premium amount is
                // recalculated from it.
                splitPlanEntry();
                this.priceTaxTotalChanged((BigDecimal) newValue);
                break;
            case "bizdate":
                // The accounting date follows the business date. The terms date is then
                // recomputed, and its own change handler re-splits the plan and sets the header
                // due date.
                BookDateHelper.setBookDate(this.getModel(), false);
                bizDateChanged();
                break;
            case "paycond":
                // Without a payment condition, the due date and terms date both take the business
                // date.
                if (newValue == null) {
                    getModel().setValue("duedate", getModel().getValue("bizdate"));
                    // 终点日期取业务日期
                    getModel().setValue("termsdate", getModel().getValue("bizdate"));
                } else {
                    // 付款条件改变，清空终点日
                    getModel().beginInit();
                    // The writes between beginInit and endInit are followed by explicit updateView
                    // calls for the three affected areas. The plan is recalculated in between from
                    // the cleared dates.
                    getModel().setValue("termsdate", null);
                    getModel().setValue("duedate", null);
                    // 重新计算付款计划
                    FinApBillFormHelper.calculatePlan(getModel());
                    getModel().endInit();
                    getView().updateView("termsdate");
                    getView().updateView("duedate");
                    getView().updateView("planentity");
                }
                // 付款条件改变时重新拆分付款计划行
                splitPlanEntry();
                // 设置到期日范围
                setPlanDuedateRange();
                break;
            case "duedate":
                // The plan date cap is moved first. A cleared due date is then reset to the
                // business date, which comes back through this same case with a non-null value.
                setPlanDuedateRange();
                //到期日不能为空，到期日为空时默认给业务日期
                if (newValue == null) {
                    getModel().setValue("duedate", getModel().getValue("bizdate"));
                }
                break;
            case "currency":
                // A cleared currency is restored. The first assignment, with a null old value,
                // needs no recalculation.
                if (newValue == null) {

                    FormServiceHelper.recoverOldValue(this.getView(), "currency", oldValue);
                    return;
                }

                if (oldValue == null) {
                    return;
                }

                int oldPrecision = ((DynamicObject) oldValue).getInt("amtprecision");
                int newPrecision = ((DynamicObject) newValue).getInt("amtprecision");

                // 精度不一样，需要重算
                if (oldPrecision != newPrecision) {
                    this.calculateAllRow(m);
                }
                break;
            case "exratetable":
            case "exratedate":
                // Rate table and rate date may not be cleared. Beyond that rule, this method does
                // nothing else for them.
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), key, oldValue);
                    return;
                }
                if (oldValue == null) {
                    return;
                }
                break;
            case "exchangerate":
                // An empty rate stops here with an error. Any other rate reprices every row,
                // because local amounts depend on it.
                if (EmptyUtils.isEmpty(newValue)) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("该结算币别汇率为空！", "FinApBillEdit_2", "fi-ar-formplugin"));
                    return;
                }
                this.calculateAllRow(m);
                break;
            case "material":
                //物料改变时清空物料版本、配置代码和跟踪号
                m.setValue("e_materialversion", null, currentIndex);
                m.setValue("configuredcode", null, currentIndex);
                m.setValue("tracknumber", null, currentIndex);
                this.materialChanged(changeData);
                break;
            case "asstact":
                // 存在来源为发票采集的发票行时，不允许切换往来户
                DynamicObjectCollection invEntries = this.getModel().getEntryEntity("inventry");
                // Rows whose source type is INVOICECOLLECT lock the trading party. When any exist,
                // the change is rolled back, the data-changed flag is reset, and a tip is shown.
                if (invEntries.size() > 0) {
                    List<DynamicObject> collectRows = invEntries.stream().filter(
                            invEntry -> InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(invEntry.getString("i_srctype")))
                            .collect(Collectors.toList());
                    if (collectRows.size() > 0) {
                        m.setDataChanged(false);
                        FormServiceHelper.recoverOldValue(this.getView(), key, oldValue);
                        this.getView().showTipNotification(ResManager.loadKDString("存在行来源为“发票采集”的发票行，不允许删除、切换往来户。", "FinApBillEdit_21", "fi-ap-formplugin"));
                        return;
                    }
                }

                // Bank details and payment condition are refreshed first, then the payment
                // currency, before the supplier-linked fields below.
                this.asstactChanged(newValue);
                this.setPaymentCurrency();

                String asstactType = (String) m.getValue("asstacttype");
                DynamicObject asstact = (DynamicObject) m.getValue("asstact");
                // A cleared trading party also clears the linked suppliers and returns, skipping
                // the settlement type and split-scheme handling.
                if (ObjectUtils.isEmpty(asstact)) {
                    clearAssLinkSupplier();
                    return;
                }
                /*
                 * 往来户类型是供应商时，将供应商关联的发票供应商、收货供应商写入页面缓存，并更新到所有明细行上
                 */
                if ("bd_supplier".equals(asstactType)) {
                    // The page cache is refreshed from the new supplier. Its cached ids, as
                    // strings, are then written to every detail row, replacing any row-level
                    // values.
                    FinApBillHelper.setSuppliersToViewCash(this.getModel(), this.getPageCache());
                    //更新明细分录的值
                    DynamicObjectCollection entrys = this.getModel().getEntryEntity("detailentry");
                    if (entrys != null && entrys.size() > 0) {
                        for (int i = 0; i < entrys.size(); i++) {
                            //设置分录的发票供应商和收货供应商
                            this.getModel().setValue("e_invoicesupplierid", this.getPageCache().get("invoiceSupplierId"), i);
                            this.getModel().setValue("e_deliversupplierid", this.getPageCache().get("deliverSupplierId"), i);
                        }
                    }
                }
                // A trading party with its own settlement type, meaning a non-zero id, overrides
                // the header settlement type. With none, the method returns before the
                // split-scheme handling.
                long asstactSettleTypeId = ArApSettleTypeHelper.getAsstactSettleType(asstactType, asstact.getLong("id"));
                if (asstactSettleTypeId == 0) {
                    return;
                }
                m.setValue("settlementtype", asstactSettleTypeId);
                break;
            case "settlementtype":
                // Every plan row takes the header settlement type. Clearing the header leaves the
                // plan rows untouched.
                DynamicObject headSettleType = (DynamicObject) m.getValue("settlementtype");
                if (!ObjectUtils.isEmpty(headSettleType)) {
                    int planCount = m.getEntryRowCount("planentity");
                    for (int j = 0; j < planCount; j++) {
                        m.setValue("plansettletype", headSettleType.getLong("id"), j);
                    }

                }
                break;
            case "termsdate":// 终点日改变
                termsDateChanged();
                break;
            case "payproperty":
                //由应付单生成的借款单不处理
                DynamicObject billType = (DynamicObject) m.getValue("billtypeid");
                Object sourceBillType = m.getValue("sourcebilltype");
                // The quantity rules of the payment property apply to every bill except a borrow
                // bill generated from a payable bill.
                if (!"ApFin_borr_BT_S".equals(billType.getString("number"))
                        || !"ap_finapbill".equals(sourceBillType)) {
                    FormServiceHelper.paypropertyChanged(m, "detailentry", "quantity");
                }
                break;
            case "corebilltype":
                // The core bill number and entry sequence belong to the previous core bill type,
                // so they are cleared on the same row.
                m.setValue("corebillno", null, currentIndex);
                m.setValue("corebillentryseq", null, currentIndex);
                break;
            case "biztype":
                // Switching business type clears the detail rows, and the trading party too when
                // its VMI setting does not fit. The message says which will happen. The switch
                // itself runs in confirmCallBack.
                if (!Objects.equals(newValue, oldValue)) {
                    DynamicObject oldBizType = (DynamicObject) oldValue;
                    String type = (String) m.getValue("asstacttype");

                    String message = ResManager.loadKDString("业务类型切换，将清除当前单据明细行信息，是否确认切换？", "FinApBillEdit_22", "fi-ap-formplugin");
                    if ("bd_supplier".equals(type)) {
                        DynamicObject supplier = (DynamicObject) m.getValue("asstact");
                        if (!isVmiMatch((DynamicObject) newValue, supplier)) {
                            message = ResManager.loadKDString("业务类型切换，将清除当前单据往来户信息及明细行信息，是否确认切换？", "FinApBillEdit_24", "fi-ap-formplugin");
                        }
                    }
                    // The previous business type id is kept in the page cache so that Cancel can
                    // restore it. "0" is stored when there was none.
                    this.getPageCache().put("OLDBIZTYPEID",
                            oldValue == null ? String.valueOf(0L) : String.valueOf(oldBizType.getPkValue()));
                    this.getView().showConfirm(message, MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(key, this));
                }
                break;
            case "isfx":
                // The two foreign-exchange entry modes are mutually exclusive. Turning one on
                // turns the other off, and turning one off changes nothing.
                if ((boolean) newValue) {
                    m.setValue("isfxpricetaxtotal", false);
                }
                break;
            case "isfxpricetaxtotal":
                if ((boolean) newValue) {
                    m.setValue("isfx", false);
                }
                break;
            case "taxrateid"://税率，改变对应的分录的税率，不重算金额
                DynamicObject material = (DynamicObject) this.getModel().getValue("material", currentIndex);
                BigDecimal e_taxrate = (BigDecimal) this.getModel().getValue("taxrate", currentIndex);
                // The row tax rate follows the chosen tax-rate record, or becomes 0 when cleared.
                // Amounts are not recalculated here.
                if (newValue != null) {
                    DynamicObject taxRateDy = (DynamicObject) newValue;
                    e_taxrate = taxRateDy.getBigDecimal("taxrate");
                    this.getModel().setValue("taxrate", e_taxrate, currentIndex);
                } else {
                    this.getModel().setValue("taxrate", 0, currentIndex);
                }

                // The deductible rate follows the tax rate, except for a farm-product material,
                // which keeps its own deductible rate. A row without a material always follows the
                // tax rate.
                if (EmptyUtils.isNotEmpty(material)) {
                    boolean isFarm = material.getBoolean("farmproducts");
                    if (!isFarm) {
                        this.getModel().setValue("deductiblerate", e_taxrate,
                                currentIndex);
                    }
                } else {
                    this.getModel().setValue("deductiblerate", e_taxrate, currentIndex);
                }
                break;
            case "e_farmproducts":
                // Only ticking the flag on a row with a material changes anything. A farm-product
                // material supplies its own deductible rate, and any other material uses the row
                // tax rate.
                boolean farmProducts = (boolean) this.getModel().getValue("e_farmproducts", currentIndex);
                material = (DynamicObject) this.getModel().getValue("material", currentIndex);
                if (farmProducts && EmptyUtils.isNotEmpty(material)) {
                    boolean isFarm = material.getBoolean("farmproducts");
                    if (isFarm) {
                        BigDecimal deRate = material.getBigDecimal("deductiblerate");
                        this.getModel().setValue("deductiblerate", deRate, currentIndex);
                    } else {
                        BigDecimal taxrate = (BigDecimal) this.getModel().getValue("taxrate", currentIndex);
                        this.getModel().setValue("deductiblerate", taxrate, currentIndex);
                    }
                }
                break;
            case "asstacttype":
                // A new trading-party type invalidates the linked header and row suppliers, so
                // they are cleared along with the caption update.
                setAsstactCaption();
                clearAssLinkSupplier();

                break;
            default:
                break;
        }

        // The split scheme is rematched for header fields of basedata, text, combo or boolean
        // type, except the scheme itself and the bill number. This happens only while the bill is
        // in status A and not written off.
        MainEntityType mainEntityType = m.getDataEntityType();
        IDataEntityProperty property = mainEntityType.findProperty(key);
        // 暂存态单据的表头字段变化时重新匹配拆分方案
        if (mainEntityType.getProperty(key) != null &&
                (property instanceof BasedataProp || property instanceof TextProp || property instanceof ComboProp || property instanceof BooleanProp)
                && !"splitscheme".equals(key)
                && !"billno".equals(key)
                && "A".equals(this.getModel().getValue("billstatus"))
                && !(Boolean) getModel().getValue("iswrittenoff")) {
            matchSplitSchemeAndSplitPlan();
        }

        // 相关的拆分的维度变更了，按重新拆分处理
        DynamicObject splitScheme = (DynamicObject) m.getValue("splitscheme");
        // The dimension fields of the current scheme decide whether this change needs a re-split.
        // With no scheme the map stays empty and nothing is re-split.
        Map<String, String> dimensions = new HashMap<>();
        if (splitScheme != null) {
            dimensions = PlanSplitSchemeServiceHelper.getDimensionMapBySchemeId(splitScheme.getLong("id"), splitScheme.getDynamicObjectType());
        }
        // A change to a scheme dimension re-splits the plan, even when rematching above already
        // did so.
        if (dimensions.get(key) != null) {
            splitPlanEntry();
        }
    }

    /**
     * 拆分付款计划，并且填充其它字段
     */
    private void splitPlanEntry() {
        // 拆分
        PlanSplitAndFiller.splitAndFill(this.getView());
    }

    private void clearAssLinkSupplier() {
        // Clears the header receiving supplier and the invoice and delivery suppliers on every
        // detail row. Used when the trading party or its type is cleared or changed.
        getModel().setValue("receivingsupplierid", null);//表头供应商
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("detailentry");
        if (entrys != null && entrys.size() > 0) {
            for (int i = 0; i < entrys.size(); i++) {
                //清空分录的发票供应商和收货供应商
                this.getModel().setValue("e_invoicesupplierid", null, i);
                this.getModel().setValue("e_deliversupplierid", null, i);
            }
        }
    }

    private void matchSplitSchemeAndSplitPlan() {
        // Picks the best split scheme for the current bill and re-splits only when the choice
        // differs.
        IDataModel model = this.getModel();

        DynamicObject finBill = model.getDataEntity(true);

        DynamicObject[] matchSchemes;
        // Candidate schemes are loaded on the first call and cached for the life of this plugin
        // instance. Later calls match against that same candidate set.
        if (splitSchemesCache == null) {
            splitSchemesCache = new HashMap<>();
            matchSchemes = PlanSplitSchemeServiceHelper.getMatchSchemes(finBill);
            splitSchemesCache.put("matchSchemes", matchSchemes);
        } else {
            matchSchemes = splitSchemesCache.get("matchSchemes");
        }

        DynamicObject oldSplitScheme = (DynamicObject) this.getModel().getValue("splitscheme");

        DynamicObject splitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finBill, matchSchemes);

        // The scheme is written between beginInit and endInit and then refreshed by updateView.
        // This method decides for itself whether to split.
        model.beginInit();
        this.getModel().setValue("splitscheme", splitScheme);
        model.endInit();
        this.getView().updateView("splitscheme");

        // 拆分方案变化时重新拆分
        if (oldSplitScheme == null) {
            if (splitScheme != null) {
                splitPlanEntry();
            }
        } else {
            if (splitScheme == null) {
                splitPlanEntry();
            } else {
                if (oldSplitScheme.getLong("id") != splitScheme.getLong("id")) {
                    splitPlanEntry();
                }
            }
        }
    }

    /**
     * <h2>是否为VMI</h2>
     *
     * @param bizType
     * @param asstact
     * @return boolean
     */
    private boolean isVmiMatch(DynamicObject bizType, DynamicObject asstact) {
        // Returns true when either argument is empty. It returns false only when the supplier's
        // enablevmi is false and the business type's domain is "6".
        boolean isMatch = true;
        if (ObjectUtils.isEmpty(bizType) || ObjectUtils.isEmpty(asstact)) {
            return isMatch;
        }

        String domain = bizType.getString("domain");
        // The supplier is reloaded through the cache to read enablevmi, which the trading-party
        // object passed in may not carry.
        DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "enablevmi",
                new QFilter[]{new QFilter("id", "=", asstact.getLong("id"))});
        boolean enableVmi = supplier.getBoolean("enablevmi");
        if (!enableVmi && "6".equals(domain)) {
            isMatch = false;
        }

        return isMatch;
    }

    /**
     * <h2>物料改变,自动设置默认计量单位，默认税率，默认基本单位</h2>
     *
     * @param data
     */
    private void materialChanged(ChangeData[] data) {
        // 获取第一条更改后的数据

        int row = data[0].getRowIndex();
        // 获取新值
        Object propValue = data[0].getNewValue();
        // 新值不为空
        if (propValue != null) {
            // Applies a newly chosen material's defaults to one detail row.
            DynamicObject material = (DynamicObject) propValue;

            //物料是农产品时取物料的扣除率，否则取税率
            boolean isFarm = material.getBoolean("farmproducts");
            // A farm-product material supplies its own deductible rate and marks the row flag. Any
            // other material uses the row's current tax rate, read before the material's own tax
            // rate is written below.
            if (isFarm) {
                BigDecimal deRate = material.getBigDecimal("deductiblerate");
                this.getModel().setValue("deductiblerate", deRate, row);
                this.getModel().setValue("e_farmproducts", isFarm, row);
            } else {
                BigDecimal taxrate = (BigDecimal) this.getModel().getValue("taxrate", row);
                this.getModel().setValue("deductiblerate", taxrate, row);
            }

            // The row's configured-code and track-number enable state is set from the new
            // material.
            changeMtoEnable(material,row); // 置灰配置代码和跟踪号
            // 获取物料上的规格型号
            this.getModel().setValue("spectype", material.getString("modelnum"), row);

            // 获取物料上的基本单位,单位转换率是1，数量就是基本数量
            if (material.getDynamicObject("baseunit") != null) {
                // The material's base unit becomes both the row unit and the base unit. With a
                // rate of 1 the base quantity equals the quantity. Example: quantity 5 gives
                // e_baseunitqty 5.
                Object unitID = (material.getDynamicObject("baseunit")).getPkValue();
                IDataModel model = this.getModel();
                model.setValue("measureunit", unitID, row);
                model.setValue("e_baseunit", unitID, row);
                model.setValue("e_unitconvertrate", BigDecimal.ONE, row);
                model.setValue("e_baseunitqty", model.getValue("quantity", row), row);
            }

            // 获取物料上的税率,不为空将设置，为空不影响
            if (material.getDynamicObject("taxrate") != null) {
                Object taxrateId = (material.getDynamicObject("taxrate")).getPkValue();
                // The tax-rate record is loaded through the cache to read its numeric rate. The
                // row then gets both the record and the rate. A material without a tax rate leaves
                // the row's rate as it is.
                DynamicObject taxRateBase = BusinessDataServiceHelper.loadSingleFromCache(taxrateId, "bd_taxrate");
                BigDecimal e_taxrate = taxRateBase.getBigDecimal("taxrate");
                IDataModel model = this.getModel();
                model.setValue("taxrateid", taxrateId, row);
                model.setValue("taxrate", e_taxrate, row);
            }
        } else {// 新值为空
            // A cleared material clears the specification, unit and base unit, and locks both MTO
            // fields.
            this.getModel().setValue("spectype", null, row);
            this.getModel().setValue("measureunit", null, row);
            this.getModel().setValue("e_baseunit", null, row);
            this.getView().setEnable(false, row, "configuredcode");
            this.getView().setEnable(false, row, "tracknumber");
        }
    }

    /**
     * <h2>往来户改变</h2>
     *
     * @param newValue
     */
    private void asstactChanged(Object newValue) {
        // 为空，清空往来户名称、银行账号、开户行、付款条件
        if (newValue == null) {
            // A cleared trading party clears its name, bank account, bank and payment condition.
            this.getModel().setValue("asstactname", null);
            this.getModel().setValue("payeebanknum", null);
            this.getModel().setValue("bebank", null);
            this.getModel().setValue("paycond", null);// 付款条件置空

        } else { // 有往来户时,查询往来户信息
            // 往来户
            DynamicObject asstact = (DynamicObject) newValue;
            // 银行账号和开户行
            Map<Object, Object> map = AsstactHelper.getaccbebankMap(asstact);
            // Account and bank come from AsstactHelper's map under the keys account and bebank.
            this.getModel().setValue("payeebanknum", map.get("account"));
            this.getModel().setValue("bebank", map.get("bebank"));

            // 往来户名称
            this.getModel().setValue("asstactname", asstact.get("name"));

            // 付款条件
            DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "paycond",
                    new QFilter[]{new QFilter("id", "=", asstact.getPkValue())});
            if (supplier == null) {
                this.getModel().setValue("paycond", null);
                return;
            }
            long paycondId = supplier.getLong("paycond");
            if (paycondId == 0L) {
                this.getModel().setValue("paycond", null);
                return;
            }
            DynamicObject paycondition = QueryServiceHelper.queryOne("bd_paycondition", "paybill,enable",
                    new QFilter[]{new QFilter("id", "=", paycondId)});
            if (paycondition == null) {
                this.getModel().setValue("paycond", null);
                return;
            }

            // A payment condition is kept only when it is flagged for payable bills (paybill) and
            // its enable value is "1". Otherwise the field is cleared.
            if (paycondition.getBoolean("paybill") && StringUtils.equals("1", (String) paycondition.get("enable"))) {// 是否启用
                this.getModel().setValue("paycond", paycondId);
            } else {
                this.getModel().setValue("paycond", null);
            }
        }
    }

    /**
     * <h2>往来户为供应商时带出付款币别,往来户为其他时，付款方式币别默认为业务币别</h2>
     */
    private void setPaymentCurrency() {
        // The trading party's entity type decides the source. A non-supplier party, or a supplier
        // with no payment currency (id 0), gets the bill currency.
        DynamicObject asstact = this.getModel().getDataEntity().getDynamicObject("asstact");
        if (ObjectUtils.isEmpty(asstact)) {
            return;
        }
        String asstactType = asstact.getDataEntityType().getName();
        if (!"bd_supplier".equals(asstactType)) {
            this.setPaymentCurrencywithCurrency();
            return;
        }
        Object asstactPk = asstact.getPkValue();
        DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "paymentcurrency",
                new QFilter[]{new QFilter("id", "=", asstactPk)});
        // The supplier row is assumed to exist, because its paymentcurrency is read without a null
        // check.
        long paymentCurrencyId = supplier.getLong("paymentcurrency");
        if (paymentCurrencyId == 0L) {
            this.setPaymentCurrencywithCurrency();
            return;
        }
        this.getModel().setValue("paymentcurrency", paymentCurrencyId);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // Control keys are lowercased before matching.
        String key = source.getKey().toLowerCase();
        switch (key) {
            case "payeebanknum":
                assacctShowF7();
                break;
            case "corebillno":
                this.showCoreBillF7();
                break;
            case "corebilltype":
                this.setCoreBillTypeFilter();
                break;
            case "settleinfo_view":
                // Opens manual settlement for this bill alone, passing its id, the ap_016 setting
                // of its organisation and its status, then hides the settlement banner.
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                // 打开手工结算
                List<String> selectPks = new ArrayList<>(64);
                selectPks.add(this.getModel().getValue("id").toString());
                FormShowParameter formShowParameter = new FormShowParameter();
                Map<String, Object> customParams = new HashMap<>();
                formShowParameter.setFormId("ap_handsettle");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

                // 设置界面标题
                formShowParameter.setCaption(ResManager.loadKDString("手工结算", "ApManualSettlePlugin_1",
                        "fi-ap-formplugin"));

                customParams.put("finapbills", selectPks);
                customParams.put("submitsettle", SystemParameterHelper.getParameterBoolean(org.getLong("id"), "ap_016"));
                customParams.put("billstatus", this.getModel().getValue("billstatus"));
                formShowParameter.setCustomParams(customParams);
                this.getView().showForm(formShowParameter);
                this.getView().setVisible(false, new String[]{"settleinfoflex"});
                break;
            case "settleinfo_ignore":
                this.getView().setVisible(false, new String[]{"settleinfoflex"});
                break;
            case "sameinfo_view":
                // The duplicate check is run again on click. Only the first list in the result's
                // values filters the opened list. An empty or null result falls through to the
                // ignore case and just hides the banner.
                Map<Long, List<String>> sameBillInfo = (Map<Long, List<String>>) ExecCtrlHelper
                        .execCustomizeCtrlService("SZJK-PRE-0023", new HashMap<>(2),
                                this.getModel().getDataEntity(true));
                if (sameBillInfo != null && !sameBillInfo.isEmpty()) {
                    List<List<String>> sameBillNos = new ArrayList<>(sameBillInfo.values());
                    ListShowParameter parameter = new ListShowParameter();
                    parameter.setBillFormId("ap_finapbill");
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    parameter.setLookUp(true);
                    QFilter qFilter = new QFilter("billno", "in", sameBillNos.get(0));
                    parameter.getListFilterParameter().setFilter(qFilter);
                    this.getView().showForm(parameter);
                    this.getView().setVisible(false, new String[]{"sameinfoflex"});
                    break;
                }
                // 没有重复单据时隐藏提示
            case "sameinfo_ignore":
                this.getView().setVisible(false, new String[]{"sameinfoflex"});
                break;
            default:
                break;

        }

    }

    /**
     * 根据条件查找核心单据
     */
    private void showCoreBillF7() {
        // The core bill type of the current detail row decides which bills the picker offers. The
        // picker's result comes back in closedCallBack under coreBill.
        int currentRow = this.getModel().getEntryCurrentRowIndex("detailentry");
        String corebilltype = (String) this.getModel().getValue("corebilltype", currentRow);
        ArApCorebillHelper.showCoreBillF7(corebilltype, this.getView(), this.getPluginName());
    }

    /**
     * 根据条件往来账号F7
     */
    private void assacctShowF7() {
        // The account picker is built from the current trading party. Its selection is applied in
        // closeassaccountF7.
        DynamicObject asstact = (DynamicObject) this.getModel().getValue("asstact");
        AsstactHelper.assacctShowF7(asstact, this.getView(), this.getPluginName());

    }

    /**
     * <h3>带出付款方式币别</h3>
     */
    private void setPaymentCurrencywithCurrency() {
        // The payment currency simply copies the bill currency object. A null currency clears it.
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        this.getModel().setValue("paymentcurrency", currency);
    }

    /**
     * <p>
     * 业务日期改变，终点日改变
     * </p>
     */
    private void bizDateChanged() {

        // FinPlanRowService derives the terms date from the whole bill. Writing it triggers the
        // termsdate handler.
        FinPlanRowService finPlanRowService = new FinPlanRowService();
        Date termsDate = finPlanRowService.getTermsDate(this.getModel().getDataEntity(true));
        this.getModel().setValue("termsdate", termsDate);

    }

    /**
     * <p>
     * 终点日期改变，设置付款计划的最大到期日
     * </p>
     */
    private void termsDateChanged() {
        // The terms date drives the plan split. A cleared terms date leaves the plan and header
        // due date untouched.
        Date termsDate = (Date) this.getModel().getValue("termsdate");
        // 终点日不为空才拆分计划
        if (termsDate != null) {
            splitPlanEntry();
            // 设置表头到期日
            setHeadDueDateByPlanEntryMax();
        }

    }

    /**
     * <p>
     * 设置表头到期日=付款计划的最大到期日
     * </p>
     */
    private void setHeadDueDateByPlanEntryMax() {
        // The last plan row's due date becomes the header due date. This relies on the plan having
        // at least one row, with the latest due date last.
        DynamicObjectCollection planEntries = this.getModel().getEntryEntity("planentity");
        Object planEntryMaxDueDate = planEntries.get(planEntries.size() - 1).get("planduedate");

        this.getModel().setValue("duedate", planEntryMaxDueDate);
    }

    /**
     * <p>
     * 付款计划行改变付款金额
     * </p>
     *
     * @param oldValue 旧的计划付款金额
     * @param newValue 新的计划付款金额
     * @param currentindex 行号
     */
    private void planpricetaxChanged(BigDecimal oldValue, BigDecimal newValue, int currentindex) {
        // 汇率类型，汇率，精度
        IDataModel model = this.getModel();
        // Converts a changed planned amount to base currency. Example: quotation "0", rate 7.1234
        // and 100.00 give 712.34. Quotation "1", rate 0.5 and 100 give 200.00.
        String quotation = (String) model.getValue("quotation");
        BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate");
        // 汇率为0的时候默认为直接标价法避免除0
        if ("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }
        BigDecimal localamount;
        if ("1".equals(quotation)) { // 间接标价法，除以
            localamount = newValue.divide(exchangeRate, FinApBillFormHelper.getLocalPrecision(model),
                    RoundingMode.HALF_UP);
        } else {// 直接标价法，乘以
            localamount =
                    newValue.multiply(exchangeRate).setScale(FinApBillFormHelper.getLocalPrecision(model), RoundingMode.HALF_UP);
        }
        // 计划付款金额本位币
        this.getModel().setValue("planpricetaxloc", localamount, currentindex);
        // 未结算金额本位币=计划付款金额本位币、未结算金额=计划付款金额、未锁定金额=计划付款金额
        this.getModel().setValue("unplansettlelocamt", localamount, currentindex);
        // Unsettled and unlocked amounts are reset to the full new planned amount.
        this.getModel().setValue("unplansettleamt", newValue, currentindex);
        this.getModel().setValue("unplanlockamt", newValue, currentindex);
    }

    /**
     * <p>
     * 重算全部行
     * </p>
     */
    private void calculateAllRow(IDataModel m) {

        // The header total before recalculation is kept. calculateAllRow compares it with the new
        // total to decide whether to re-split the plan here.
        BigDecimal oldPriceTaxTotal = (BigDecimal) m.getValue("pricetaxtotal");

        // Unlike calculateRow, the totals are rebuilt from zero over all rows rather than adjusted
        // by differences.
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxLocAmt = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal localAmt = BigDecimal.ZERO;
        BigDecimal priceTaxTotal = BigDecimal.ZERO;
        BigDecimal priceTaxTotallocal = BigDecimal.ZERO;
        BigDecimal uninvoicedamt = BigDecimal.ZERO;

        // 调整金额
        BigDecimal adjustamountTotal = BigDecimal.ZERO;
        BigDecimal adjustlocalamtTotal = BigDecimal.ZERO;

        int entryRowCount = m.getEntryRowCount("detailentry");

        // Every row is repriced with the current currency, rate and precision, and its results are
        // added to the running totals.
        for (int i = 0; i < entryRowCount; i++) {
            // 重算行
            PriceLocalCalculator calculator = buildCalculator(m, i);
            setRowValue(m, calculator, i);

            tax = tax.add(calculator.getTax());
            taxLocAmt = taxLocAmt.add(calculator.getTaxlocal());

            amount = amount.add(calculator.getAmount());
            localAmt = localAmt.add(calculator.getAmountlocal());
            priceTaxTotal = priceTaxTotal.add(calculator.getPricetaxtotal());
            priceTaxTotallocal = priceTaxTotallocal.add(calculator.getPricetaxtotallocal());
            // The uninvoiced amount is read after setRowValue, so it is the row's freshly derived
            // value.
            uninvoicedamt = uninvoicedamt.add((BigDecimal) m.getValue("e_uninvoicedamt", i));

            // 调整金额
            adjustamountTotal = adjustamountTotal.add(calculator.getAdjustamt());
            adjustlocalamtTotal = adjustlocalamtTotal.add(calculator.getAdjustamtlocal());
        }

        // 合计行
        m.setValue("tax", tax);
        m.setValue("taxlocamt", taxLocAmt);

        m.setValue("amount", amount);
        // The remaining amounts are reset to the new totals, the same way the delta paths do it.
        m.setValue("unverifyamount", amount);
        m.setValue("amountbase", localAmt);

        m.setValue("unsettleamount", priceTaxTotal);
        m.setValue("uninvoicedamt", uninvoicedamt);

        m.setValue("pricetaxtotalbase", priceTaxTotallocal);
        m.setValue("unsettleamountbase", priceTaxTotallocal);

        // 调整金额
        m.setValue("adjustamount", adjustamountTotal);
        m.setValue("adjustlocalamt", adjustlocalamtTotal);

        // 含税
        m.setValue("pricetaxtotal", priceTaxTotal);


        // 复制时按复制逻辑重算付款计划
        if (this.isCopyData) {
            // A copied bill rebuilds its plan through the copy-specific helper instead of being
            // re-split.
            FinApBillFormHelper.calculatePlan4Copy(m);
        } else {
            // The plan is re-split here only when the total is unchanged. A changed total reaches
            // the pricetaxtotal branch of propertyChanged, which also re-splits.
            if (oldPriceTaxTotal.compareTo(priceTaxTotal) == 0) {
                // 没有改变含税总计时重新拆分付款计划
                PlanSplitAndFiller.splitAndFill(this.getView());
            }
        }

    }

    /**
     * 重算单行并更新表头合计
     *
     * @param m
     * @param index
     * @param changeKey
     * @param oldValue
     */
    private void calculateRow(IDataModel m, int index, String changeKey, Object oldValue) {
        // 查询出原值
        BigDecimal oldEntryTax = this.isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_tax", index);
        // The row's values before recalculation are kept to adjust the header totals by the
        // difference. Example: header amount 500, row old 100 and new 120 gives 520. A copied row
        // counts its old values as zero, so its whole amount is added.
        BigDecimal oldEntryTaxLocal = this.isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_taxlocalamt", index);
        BigDecimal oldEntryAmount = this.isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_amount", index);
        BigDecimal oldEntryAmountLocal = this.isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_amountbase", index);
        BigDecimal oldEntryPriceTaxTotal = this.isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_pricetaxtotal", index);
        BigDecimal oldEntryPriceTaxTotalLocal = this.isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_pricetaxtotalbase", index);
        BigDecimal oldEntryUnInvoicedAmt = this.isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_uninvoicedamt", index);

        // 调整总额调整金额
        BigDecimal oldEntryAdjustAmount = this.isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_adjustamount", index);
        BigDecimal oldEntryAdjustAmountLocal = this.isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_adjustlocalamt", index);


        // 修改的是金额字段时，模型中已是新值，需用传入的旧值
        if ("e_amount".equals(changeKey)) {
            // When the edited field is the amount or the tax-inclusive total, the model already
            // holds the typed value, so the handler's old value is the true previous one.
            oldEntryAmount = (BigDecimal) oldValue;
        }
        if ("e_pricetaxtotal".equals(changeKey)) {
            oldEntryPriceTaxTotal = (BigDecimal) oldValue;
        }

        // 重算行
        PriceLocalCalculator calculator = buildCalculator(m, index);
        // Row prices, tax, discount and amounts are all rewritten from the calculator before the
        // header is adjusted.
        setRowValue(m, calculator, index);

        // 重算合计
        m.setValue("tax", ((BigDecimal) m.getValue("tax")).subtract(oldEntryTax).add(calculator.getTax()));
        m.setValue("taxlocamt", ((BigDecimal) m.getValue("taxlocamt")).subtract(oldEntryTaxLocal).add(calculator.getTaxlocal()));

        BigDecimal amount = ((BigDecimal) m.getValue("amount")).subtract(oldEntryAmount).add(calculator.getAmount());
        m.setValue("amount", amount);
        m.setValue("unverifyamount", amount);
        m.setValue("amountbase", ((BigDecimal) m.getValue("amountbase")).subtract(oldEntryAmountLocal).add(calculator.getAmountlocal()));

        // The new tax-inclusive total drives unsettleamount now. The total itself is written last.
        BigDecimal priceTaxTotal = ((BigDecimal) m.getValue("pricetaxtotal"))
                .subtract(oldEntryPriceTaxTotal).add(calculator.getPricetaxtotal());
        m.setValue("unsettleamount", priceTaxTotal);

        // 调整总额调整金额
        m.setValue("adjustamount", ((BigDecimal) m.getValue("adjustamount")).subtract(oldEntryAdjustAmount).add(calculator.getAdjustamt()));
        m.setValue("adjustlocalamt", ((BigDecimal) m.getValue("adjustlocalamt")).subtract(oldEntryAdjustAmountLocal).add(calculator.getAdjustamtlocal()));

        // The row's new uninvoiced amount comes from assigendEntryAmount, which setRowValue has
        // already run.
        BigDecimal uninvoicedamt = ((BigDecimal) m.getValue("uninvoicedamt")).subtract(oldEntryUnInvoicedAmt).add(
                (BigDecimal) m.getValue("e_uninvoicedamt", index));
        m.setValue("uninvoicedamt", uninvoicedamt);

        BigDecimal priceTaxTotalLocal = ((BigDecimal) m.getValue("pricetaxtotalbase")).subtract(oldEntryPriceTaxTotalLocal).add(
                calculator.getPricetaxtotallocal());
        m.setValue("pricetaxtotalbase", priceTaxTotalLocal);

        m.setValue("unsettleamountbase", priceTaxTotalLocal);
        // 含税
        m.setValue("pricetaxtotal", priceTaxTotal);

    }


    private void ifFxCalculate(IDataModel m, int index, String key, BigDecimal oldValue, BeforeFieldPostBackEvent e) {
        // A missing old value is treated as 0, so the header difference adds the full new value.
        if (EmptyUtils.isEmpty(oldValue)) {
            oldValue = BigDecimal.ZERO;
        }

        // Called from beforeFieldPostBack with a typed value, the model still holds the old value.
        // The typed value then replaces the model value for the edited field only. Example: typing
        // 50 into e_tax makes e_tax 50, while e_amount is read from the model.
        boolean hasPostedValue = e != null && EmptyUtils.isNotEmpty(e.getValue());

        BigDecimal e_tax = hasPostedValue && "e_tax".equals(key) ? new BigDecimal(e.getValue().toString()) : (BigDecimal) m.getValue("e_tax", index);
        BigDecimal e_amount = hasPostedValue && "e_amount".equals(key) ? new BigDecimal(e.getValue().toString()) : (BigDecimal) m.getValue("e_amount", index);
        BigDecimal e_priceTaxTotal = hasPostedValue && "e_pricetaxtotal".equals(key) ? new BigDecimal(e.getValue().toString()) : (BigDecimal) m.getValue("e_pricetaxtotal", index);
        BigDecimal e_adjustamount = (BigDecimal) m.getValue("e_adjustamount", index);


        // Old row values for the header differences. The edited field uses the handler's old
        // value, and every other field uses its current model value before this recalculation.
        BigDecimal oldEntryTax = "e_tax".equals(key) ? oldValue : e_tax;
        // A copied row counts its old local tax as zero, so its full local tax is added to the
        // header.
        BigDecimal oldEntryTaxLocal = this.isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_taxlocalamt", index);
        BigDecimal oldEntryAmount = "e_amount".equals(key) ? oldValue : e_amount;
        BigDecimal oldEntryAdjustAmount = "e_adjustamount".equals(key) ? oldValue : e_adjustamount;
        BigDecimal oldEntryPriceTaxTotal = "e_pricetaxtotal".equals(key) ? oldValue : e_priceTaxTotal;
        BigDecimal oldEntryAmountLocal = (BigDecimal) m.getValue("e_amountbase", index);
        BigDecimal oldEntryPriceTaxTotalLocal = (BigDecimal) m.getValue("e_pricetaxtotalbase", index);
        BigDecimal oldEntryUnInvoicedAmt = (BigDecimal) m.getValue("e_uninvoicedamt", index);
        BigDecimal oldEntryAdjustlocalamt = (BigDecimal) m.getValue("e_adjustlocalamt", index);

        //获取原数据,本币合计要用
        BigDecimal exchangeRate = (BigDecimal) m.getValue("exchangerate");
        String quotation = (String) m.getValue("quotation");
        // As in planpricetaxChanged, a zero rate with quotation "1" falls back to multiplication
        // to avoid dividing by zero.
        if ("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }
        // Base-currency precision defaults to 2 when no base currency is set.
        int localCurrencyPrecision = 2;
        DynamicObject baseCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
        if (!ObjectUtils.isEmpty(baseCurrency)) {
            localCurrencyPrecision = baseCurrency.getInt("amtprecision");
        }
        FxCalculator fxCalculator;
        String billTypeNo = ((DynamicObject) m.getValue("billtypeid")).getString("number");
        String srcBillType = (String) m.getValue("sourcebilltype");
        // A borrow bill with a source builds the calculator with only the last of the four field
        // flags set, whichever field was edited. Other bills flag the field actually edited.
        if ("ApFin_borr_BT_S".equals(billTypeNo) && EmptyUtils.isNotEmpty(srcBillType)) {
            fxCalculator = new FxCalculator(e_tax, e_amount, e_priceTaxTotal, e_adjustamount,
                    (boolean) m.getValue("isfx"),
                    (boolean) m.getValue("isfxpricetaxtotal"),
                    false, false, false, true);
        } else {
            fxCalculator = new FxCalculator(e_tax, e_amount, e_priceTaxTotal, e_adjustamount,
                    (boolean) m.getValue("isfx"),
                    (boolean) m.getValue("isfxpricetaxtotal"),
                    "e_tax".equals(key), "e_amount".equals(key), "e_pricetaxtotal".equals(key), "e_adjustamount".equals(key));
        }
        FXPriceLocalCalculator calculator = new FXPriceLocalCalculator(fxCalculator, exchangeRate,
                localCurrencyPrecision, quotation);
        calculator.calculate();
        // A result outside the adjustment tolerance is refused, except for a borrow bill with a
        // source. The postback is cancelled when there is an event, the field is refreshed, and
        // the error shows a 1-based row number. Example: index 2 is reported as row 3.
        if (!checkAmountRange(calculator, index) && !("ApFin_borr_BT_S".equals(billTypeNo) && EmptyUtils.isNotEmpty(srcBillType))) {
            if (EmptyUtils.isNotEmpty(e)) {
                e.setCancel(true);
            }
            this.getView().updateView(key, index);
            this.getView()
                    .showErrorNotification(String.format(ResManager.loadKDString(
                            "第%s行，调整金额超出微调容差范围，请重新修改",
                            "FinApBillEdit_23",
                            "fi-ar-formplugin"), index + 1));
            return;
        }
        // Tax and local tax are written between beginInit and endInit and then refreshed by hand.
        m.beginInit();
        m.setValue("e_tax", calculator.getTax(), index);
        m.setValue("e_taxlocalamt", calculator.getTaxLocal(), index);

        m.endInit();
        this.getView().updateView("e_tax", index);
        this.getView().updateView("e_taxlocalamt", index);

        // The local adjustment is written before the row amounts. The header adjustment below
        // reads it through the calculator.
        m.setValue("e_adjustlocalamt", calculator.getAdjustamtlocal(), index);//本币调整总额
        assigendEntryAmount(m, index, calculator.getAmount(), calculator.getAmountLocal(), calculator.getPricetaxtotal(),
                calculator.getPriceTaxTotalLocal());

        // New row values are read back from the model after writing, so the header differences use
        // exactly what was stored.
        BigDecimal newEntryTax = (BigDecimal) m.getValue("e_tax", index);
        BigDecimal newEntryTaxLoc = (BigDecimal) m.getValue("e_taxlocalamt", index);
        BigDecimal newEntryAmount = (BigDecimal) m.getValue("e_amount", index);

        // 重算合计
        BigDecimal totalTax = ((BigDecimal) m.getValue("tax")).subtract(oldEntryTax).add(newEntryTax);
        m.setValue("tax", totalTax);
        BigDecimal taxLocAmt = ((BigDecimal) m.getValue("taxlocamt")).subtract(oldEntryTaxLocal).add(newEntryTaxLoc);
        m.setValue("taxlocamt", taxLocAmt);
        BigDecimal totalAmount = ((BigDecimal) m.getValue("amount")).subtract(oldEntryAmount).add(newEntryAmount);
        m.setValue("amount", totalAmount);
        m.setValue("unverifyamount", totalAmount);

        m.setValue("amountbase", ((BigDecimal) m.getValue("amountbase")).subtract(oldEntryAmountLocal).add(calculator.getAmountLocal()));
        BigDecimal priceTaxTotal = ((BigDecimal) m.getValue("pricetaxtotal")).subtract(oldEntryPriceTaxTotal).add(calculator.getPricetaxtotal());
        m.setValue("unsettleamount", priceTaxTotal);

        // A bill sourced from invoices keeps its header uninvoiced amount, and assigendEntryAmount
        // has zeroed the row's.
        if (!"ap_invoice".equals(m.getValue("sourcebilltype"))) {//来源为发票时不重算未开票金额
            BigDecimal uninvoicedamt = ((BigDecimal) m.getValue("uninvoicedamt")).subtract(oldEntryUnInvoicedAmt).add(
                    (BigDecimal) m.getValue("e_uninvoicedamt", index));
            m.setValue("uninvoicedamt", uninvoicedamt);
        }
        BigDecimal priceTaxTotalLocal = ((BigDecimal) m.getValue("pricetaxtotalbase")).subtract(oldEntryPriceTaxTotalLocal).add(
                calculator.getPriceTaxTotalLocal());
        m.setValue("pricetaxtotalbase", priceTaxTotalLocal);

        m.setValue("unsettleamountbase", priceTaxTotalLocal);
        // 含税
        m.setValue("pricetaxtotal", priceTaxTotal);

        // The header adjustment amounts move by the row's old and new adjustments in both
        // currencies.
        m.setValue("adjustamount", ((BigDecimal) m.getValue("adjustamount")).subtract(oldEntryAdjustAmount).add(calculator.getAdjustamt()));
        m.setValue("adjustlocalamt", ((BigDecimal) m.getValue("adjustlocalamt")).subtract(oldEntryAdjustlocalamt).add(calculator.getAdjustamtlocal()));
    }

    /**
     * 校验金额调整范围，参数：金额调整容差； 如果当前金额调整范围 >
     * 金额调整容差，不允许调整，如果当前金额调整< 金额调整容差，允许调整
     *
     * @param fxCalculator
     * @param index
     * @return
     */
    private boolean checkAmountRange(FXPriceLocalCalculator fxCalculator, int index) {
        // The tolerance check applies only when organisation parameter ap_022 is on. Otherwise any
        // foreign-exchange adjustment is accepted.
        boolean result = true;
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        boolean isCheck = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "ap_022");
        if (!isCheck) {
            return result;
        }
        // The tolerance comes from ap022_condition, and a null tolerance counts as 0, so any
        // difference is refused.
        BigDecimal fxRange = (BigDecimal) kd.fi.arapcommon.helper.SystemParameterHelper.getAPAppParameter(org.getLong("id"), "ap022_condition");

        if (fxRange == null) {
            fxRange = BigDecimal.ZERO;
        }
        // The reference is a normal row calculation from the row's current model values. Tax,
        // amount and tax-inclusive total must each differ from it by no more than the tolerance.
        // Example: tolerance 0.05, adjusted tax 13.10 and computed tax 13.00 differ by 0.10, so
        // the result is false.
        PriceLocalCalculator priceCalculator = buildCalculator(this.getModel(), index);
        BigDecimal fxTax = fxCalculator.getTax();
        BigDecimal tax = priceCalculator.getTax();
        BigDecimal taxRange = fxTax.subtract(tax).abs();
        BigDecimal fxAmount = fxCalculator.getAmount();
        BigDecimal amount = priceCalculator.getAmount();
        BigDecimal amtRange = fxAmount.subtract(amount).abs();
        BigDecimal fxPriceTaxTotal = fxCalculator.getPricetaxtotal();
        BigDecimal priceTaxTotal = priceCalculator.getPricetaxtotal();
        BigDecimal priceTaxTotalRange = fxPriceTaxTotal.subtract(priceTaxTotal).abs();
        if (fxRange.compareTo(taxRange) < 0 || fxRange.compareTo(amtRange) < 0 || fxRange.compareTo(priceTaxTotalRange) < 0) {
            result = false;
        }
        return result;
    }

    /**
     * 根据含税和价税合计录入方式构建行计算器
     *
     * @return kd.fi.arapcommon.business.price.PriceLocalCalculator
     */
    protected PriceLocalCalculator buildCalculator(IDataModel m, int index) {
        // Two header flags choose the calculator. Included tax without total entry prices from the
        // tax-inclusive unit price. Neither flag prices from the unit price. Total entry without
        // included tax starts from the row amount. Both flags start from the row's tax-inclusive
        // total.
        boolean includeTax = (Boolean) m.getValue("isincludetax");
        boolean isPriceTotal = (Boolean) m.getValue("ispricetotal");

        BigDecimal qty = (BigDecimal) m.getValue("quantity", index);
        BigDecimal taxRate = (BigDecimal) m.getValue("taxrate", index);

        String discountMode = (String) m.getValue("discountmode", index);
        BigDecimal discountRate = (BigDecimal) m.getValue("discountrate", index);

        BigDecimal exchangeRate = (BigDecimal) m.getValue("exchangerate");
        String quotation = (String) m.getValue("quotation");
        // Same zero-rate fallback: quotation "1" with a zero rate is treated as "0".
        if ("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }

        BigDecimal discountAmt = (BigDecimal) m.getValue("discountamount", index);
        boolean existProperty = EntityMetadataUtils.isExistProperty(m.getDataEntity(), "adjustamount");
        BigDecimal adjustamount = BigDecimal.ZERO;

        // The row adjustment is fed in only when the data entity has an adjustamount property.
        // Otherwise it is 0.
        if (existProperty) {
            adjustamount = (BigDecimal) m.getValue("e_adjustamount", index);
        }

        // Amount precision defaults to 2 when no currency is set.
        int precision = 2;
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        if (!ObjectUtils.isEmpty(currency)) {
            precision = currency.getInt("amtprecision");
        }

        // Local precision is taken separately, so local amounts can round differently from bill
        // amounts.
        int localPrecision = FinApBillFormHelper.getLocalPrecision(this.getModel());
        IPriceCalculate priceCalculator = null;
        if (includeTax && !isPriceTotal) {
            BigDecimal taxUnitPrice = (BigDecimal) m.getValue("pricetax", index);
            priceCalculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate,
                    precision, adjustamount, discountAmt);

        } else if (!includeTax && !isPriceTotal) {
            BigDecimal unitPrice = (BigDecimal) m.getValue("price", index);
            priceCalculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision, adjustamount,
                    discountAmt);

        } else if (!includeTax && isPriceTotal) {
            BigDecimal amount = (BigDecimal) m.getValue("e_amount", index);
            priceCalculator = new PriceTotalCalculator(qty, amount, taxRate, discountMode, discountRate, precision, adjustamount,
                    discountAmt);

        } else if (includeTax && isPriceTotal) {
            BigDecimal priceTaxTotal = (BigDecimal) m.getValue("e_pricetaxtotal", index);
            priceCalculator = new PriceTaxTotalCalculator(qty, priceTaxTotal, taxRate, discountMode, discountRate, precision,
                    adjustamount, discountAmt);
        }

        // The chosen price calculator is wrapped by PriceLocalCalculator, which also derives
        // base-currency amounts from the rate and quotation. The results are computed here, before
        // the calculator is returned.
        PriceLocalCalculator localCalculator = new PriceLocalCalculator(priceCalculator, exchangeRate,
                localPrecision, quotation);
        localCalculator.calculate();
        return localCalculator;
    }

    protected void setRowValue(IDataModel m, PriceLocalCalculator calculator, int index) {
        // Price, tax-inclusive price, tax and discount amount are written between beginInit and
        // endInit and then refreshed by hand. propertyChanged recalculates the row when price or
        // discount amount change, so this keeps the written results from starting a new
        // recalculation.
        m.beginInit();
        m.setValue("price", calculator.getUnitprice(), index);
        m.setValue("pricetax", calculator.getTaxunitprice(), index);
        m.setValue("e_tax", calculator.getTax(), index);
        m.setValue("discountamount", calculator.getDiscountamount(), index);

        m.endInit();
        this.getView().updateView("price", index);
        this.getView().updateView("pricetax", index);
        this.getView().updateView("e_tax", index);
        this.getView().updateView("discountamount", index);

        // The effective unit prices and the local tax and discount amounts are written with plain
        // setValue calls.
        m.setValue("actprice", calculator.getActunitprice(), index);
        m.setValue("actpricetax", calculator.getActtaxunitprice(), index);

        m.setValue("e_taxlocalamt", calculator.getTaxlocal(), index);
        m.setValue("discountlocalamt", calculator.getDiscountamountlocal(), index);

        // The local adjustment is written only when the entity has the adjustamount property,
        // matching the check in buildCalculator.
        boolean existProperty = EntityMetadataUtils.isExistProperty(m.getDataEntity(), "adjustamount");
        if (existProperty) {
            m.setValue("e_adjustlocalamt", calculator.getAdjustamtlocal(), index);
        }

        assigendEntryAmount(m, index, calculator.getAmount(), calculator.getAmountlocal(), calculator.getPricetaxtotal(),
                calculator.getPricetaxtotallocal());
    }

    /**
     * Writes a row's amount family from one pair of results. The amount and tax-inclusive total
     * are written between beginInit and endInit, because changes to them start the amount branches
     * of propertyChanged.
     */
    protected void assigendEntryAmount(IDataModel m, int index, BigDecimal amount, BigDecimal amountlocal, BigDecimal pricetaxtotal,
                                       BigDecimal pricetaxtotallocal) {
        m.beginInit();
        m.setValue("e_amount", amount, index);
        m.setValue("e_pricetaxtotal", pricetaxtotal, index);
        m.endInit();
        this.getView().updateView("e_amount", index);
        this.getView().updateView("e_pricetaxtotal", index);

        // Unverified, unlocked and unsettled amounts are all reset to the full new amounts.
        m.setValue("e_unverifyamount", amount, index);
        m.setValue("e_amountbase", amountlocal, index);

        m.setValue("unlockamt", pricetaxtotal, index);
        m.setValue("unsettleamt", pricetaxtotal, index);

        // An invoice-sourced row counts as fully invoiced. Any other row's uninvoiced amount is
        // its total minus what is already invoiced. Example: 1130 minus 500 gives 630.
        if ("ap_invoice".equals(m.getValue("sourcebilltype"))) {
            m.setValue("e_invoicedamt", pricetaxtotal, index);
            m.setValue("e_uninvoicedamt", BigDecimal.ZERO, index);

        } else {
            BigDecimal uninvoicedamt = pricetaxtotal.subtract((BigDecimal) m.getValue("e_invoicedamt", index));
            m.setValue("e_uninvoicedamt", uninvoicedamt, index);

        }

        m.setValue("e_pricetaxtotalbase", pricetaxtotallocal, index);
        m.setValue("unsettleamtbase", pricetaxtotallocal, index);

    }

    /**
     * 含税总计改变,计算质保金
     *
     * @param amount
     */
    private void priceTaxTotalChanged(BigDecimal amount) {
        // The premium is recalculated from the new total only when ispremium is false.
        boolean ispremium = (boolean) this.getModel().getValue("ispremium");
        if (!ispremium) {
            this.getPremiumEditController().amountChanged(amount);
        }

    }

    /**
     * 质保金比例改变
     *
     * @param premiumRate
     */
    private void premiumRateChanged(Object premiumRate) {
        this.getPremiumEditController().premiumRateChanged((BigDecimal) premiumRate);

    }

    /**
     * 质保金金额改变
     *
     * @param premiumAmount
     */
    private void premiumAmountChanged(Object premiumAmount) {

        this.getPremiumEditController().premiumAmountChanged((BigDecimal) premiumAmount);

    }

    private PremiumEditController getPremiumEditController() {
        // Lazily created on first use and then reused, so all premium changes go through one
        // controller bound to this model.
        if (premiumEditController == null) {
            this.premiumEditController = new PremiumEditController(this.getModel());
        }

        return premiumEditController;
    }

    /**
     * <p>
     * 根据单位转换率计算基本数量
     * </p>
     *
     * @param rowIndex
     */
    private void calculateBaseQty(int rowIndex) {

        // Needs both a unit and a material on the row. Otherwise the base quantity is left as it
        // is.
        IDataModel model = this.getModel();
        DynamicObject measureUnit = (DynamicObject) model.getValue("measureunit", rowIndex);
        if (measureUnit == null) {
            return;
        }
        DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
        if (material == null) {
            return;
        }
        // 基本单位为空时取物料的基本单位
        DynamicObject baseUnit = (DynamicObject) model.getValue("e_baseunit", rowIndex);
        // A row without a base unit takes the material's, and stores it on the row. Without
        // either, no rate can be found and the method returns.
        if (baseUnit == null) {
            baseUnit = material.getDynamicObject("baseunit");
            if (baseUnit != null) {
                model.setValue("e_baseunit", baseUnit.getPkValue(), rowIndex);
            }
        }
        if (baseUnit == null) {
            return;
        }

        long baseUnitID = (Long) baseUnit.getPkValue();
        long measureUnitID = (Long) measureUnit.getPkValue();

        long materialID = (Long) material.getPkValue();
        // 不同物料获取的单位转换率可能不同
        BigDecimal convertRate = UnitConvertHelper.getUnitRateConv(materialID, measureUnitID, baseUnitID);

        BigDecimal quantity = (BigDecimal) model.getValue("quantity", rowIndex);

        // 单位转换率不为空时
        if (convertRate != null) {
            // 行单位转换率
            model.setValue("e_unitconvertrate", convertRate, rowIndex);
            if (quantity != null) {
                // 行基本数量
                model.setValue("e_baseunitqty", convertRate.multiply(quantity), rowIndex);
            }
        }
    }

    /**
     * <p>
     * 更新数量精度
     * </p>
     *
     * @param rowIndex
     */
    private void calculateQty(int rowIndex) {

        // Rounds the row quantity to the unit's precision. Rounding mode 4 is BigDecimal's
        // ROUND_HALF_UP. Example: precision 0 turns 2.5 into 3.
        IDataModel model = this.getModel();
        // 计量单位信息
        DynamicObject measureUnit = (DynamicObject) model.getValue("measureunit", rowIndex);
        if (measureUnit == null) {
            return;
        }

        BigDecimal quantity = (BigDecimal) model.getValue("quantity", rowIndex);

        if (quantity != null) {
            // 更新数量精度
            model.setValue("quantity", quantity.setScale(measureUnit.getInt("precision"), BigDecimal.ROUND_HALF_UP), rowIndex);
        }
    }

    /**
     * 物料版本过滤
     */
    private void filterMaterialVersion() {
        // The version lookup is limited to versions of the current detail row's material. A row
        // without a material opens the lookup unfiltered.
        BasedataEdit materialVersionF7 = this.getControl("e_materialversion");
        materialVersionF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {

            int currentRow = this.getModel().getEntryCurrentRowIndex("detailentry");
            DynamicObject material = (DynamicObject) this.getModel().getValue("material", currentRow);

            if (!ObjectUtils.isEmpty(material)) {
                long materialId = material.getLong("id");
                QFilter filter = new QFilter("material", "=", materialId);
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                listFilterParameter.setFilter(filter);
            }

        });
    }
    /**
     * 配置代码过滤，按当前行物料过滤
     */
    private void filterConfiguredCode() {
        // The configured-code lookup is limited to codes of the current row's material, matched on
        // material.id. With no material it stays unfiltered.
        BasedataEdit configuredCodeF7 = this.getControl("configuredcode");
        configuredCodeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            int currentRow = this.getModel().getEntryCurrentRowIndex("detailentry");
            DynamicObject material = (DynamicObject) this.getModel().getValue("material", currentRow);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if (EmptyUtils.isNotEmpty(material)) {
                long materialId = material.getLong("id");
                QFilter filter = new QFilter("material.id", "=", materialId);
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                listFilterParameter.setFilter(filter);
            }
        });
    }

    @Override
    public void afterCopyData(EventObject e) {
        // The base plugin copies first. isCopyData then tells calculateAllRow to rebuild the plan
        // with the copy helper.
        super.afterCopyData(e);
        this.isCopyData = true;
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org != null) {
            // The initialisation record is reloaded for the copied bill's organisation, and its
            // standard currency becomes the base currency.
            this.init = new InitHelper(org.getLong("id"), "ap_init");
            getModel().setValue("basecurrency", this.init.getStandardCurrency().getPkValue());

        }
        // Remaining amounts are reset and plan dates recomputed before the split scheme is
        // rematched against the copied values.
        create4Copy();

        // 复制时重新匹配拆分方案
        matchSplitSchemeAndSplitPlan();

        // 业务日期早于当前期间日期时取当前期间日期
        Date currentDate = ObjectUtils.isEmpty(this.init.getCurrentDate())?
                this.init.getStartDate() : this.init.getCurrentDate(); // 当前日期为空时取启用日期
        // A copied business date earlier than the current period date is raised to it. Example: a
        // current date in March and a copied January date give the March date.
        Date bizDate = (Date)this.getModel().getValue("bizdate");
        this.getModel().setValue("bizdate", currentDate.after(bizDate) ? currentDate : bizDate);

        // Invoice rows are not copied. The accounting date is recomputed from the final business
        // date.
        this.getModel().deleteEntryData("inventry");
        BookDateHelper.setBookDate(this.getModel(), false);
    }

    private void create4Copy() {

        // Resets a copied bill's remaining amounts to the full totals and recomputes the plan
        // rows.
        BigDecimal exchangerate = (BigDecimal) getModel().getValue("exchangerate");

        IBillModel model = (IBillModel) this.getModel();
        // 表头含税总计
        BigDecimal headTotalPriceTax = (BigDecimal) model.getValue("pricetaxtotal");
        BigDecimal headTotalPrice = (BigDecimal) model.getValue("amount");
        // 含税总计本位币
        BigDecimal pricetaxtotalbase = (BigDecimal) model.getValue("pricetaxtotalbase");
        // 本位币
        DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
        int basePrecision = baseCurrency.getInt("amtprecision");
        String quotation = (String) model.getValue("quotation");

        // A zero rate forces multiplication here for any quotation, so base amounts come out as 0
        // instead of dividing by zero.
        if (exchangerate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }

        // Header unsettled, unverified and uninvoiced amounts start again from the full copied
        // totals.
        model.setValue("unsettleamount", headTotalPriceTax);
        model.setValue("unsettleamountbase", pricetaxtotalbase);
        model.setValue("unverifyamount", headTotalPrice);
        model.setValue("uninvoicedamt", headTotalPriceTax);

        // 到期日设为当天
        model.setValue("duedate", new Date());
        int count = model.getEntryRowCount("detailentry");
        for (int i = 0; i < count; i++) {
            BigDecimal entryTotalPriceTax = (BigDecimal) model.getValue("e_pricetaxtotal", i);
            // 分录本位币
            BigDecimal priceTaxTotalBase;
            // The row's base amount is derived from its tax-inclusive total at base precision.
            // Example: quotation "1", rate 0.5 and 100 give 200.00. It feeds unsettleamtbase only.
            if ("1".equals(quotation)) {
                // 间接标价法，除以
                priceTaxTotalBase = entryTotalPriceTax.divide(exchangerate, basePrecision, RoundingMode.HALF_UP);
            } else {
                priceTaxTotalBase = entryTotalPriceTax.multiply(exchangerate).setScale(basePrecision, RoundingMode.HALF_UP);
            }
            BigDecimal entryamount = (BigDecimal) model.getValue("e_amount", i);
            BigDecimal quantity = (BigDecimal) model.getValue("quantity", i);

            // 数量为0且非赠品时数量置为1
            if ((BigDecimal.ZERO.compareTo(quantity) == 0 || ObjectUtils.isEmpty(quantity)) && !(boolean) model.getValue("ispresent")) {
                // A zero or empty quantity becomes 1 unless ispresent is true. The unverified
                // quantity then takes the same value.
                quantity = BigDecimal.ONE;
                model.setValue("quantity", quantity, i);
            }

            // 待校验数量=数量
            model.setValue("unverifyquantity", quantity, i);
            model.setValue("unlockamt", entryTotalPriceTax, i);
            model.setValue("unlockamt", entryTotalPriceTax, i);
            model.setValue("unsettleamt", entryTotalPriceTax, i);
            model.setValue("e_uninvoicedamt", entryTotalPriceTax, i);

            model.setValue("unsettleamtbase", priceTaxTotalBase, i);
            model.setValue("e_unverifyamount", entryamount, i);
        }

        // Plan rows get their base and remaining amounts from their planned amounts, and a due
        // date of today, before calculatePlanDuedate recomputes the dates.
        int plancount = model.getEntryRowCount("planentity");
        for (int i = 0; i < plancount; i++) {
            BigDecimal entryTotalPriceTax = (BigDecimal) model.getValue("planpricetax", i);
            if ("1".equals(quotation)) {
                // 间接标价法，除以
                model.setValue("unplansettlelocamt", entryTotalPriceTax.divide(exchangerate, basePrecision, RoundingMode.HALF_UP), i);
            } else {
                model.setValue("unplansettlelocamt", entryTotalPriceTax.multiply(exchangerate).setScale(basePrecision, RoundingMode.HALF_UP), i);
            }
            model.setValue("unplansettleamt", entryTotalPriceTax, i);
            model.setValue("unplanlockamt", entryTotalPriceTax, i);
            model.setValue("planduedate", new Date(), i);
        }

        // 重算付款计划到期日
        calculatePlanDuedate();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The base plugin handles the click first, then these toolbar keys are matched.
        super.itemClick(evt);

        String key = evt.getItemKey();
        if ("viewsettle".equals(key)) {// 查看结算记录
            ViewsettleHelper.itemClick(evt, this.getModel(), this.getView(), false);
        } else if ("viewver".equals(key)) {// 查看核销记录
            ViewverHelper.itemClick(evt, this.getModel(), this.getView(), false);
        } else if ("editsettingsinbulk".equals(key)) {// 批量单据设置
            EditInBulkService editInBulkService = new EditInBulkService(this.getView(), this.getPluginName());
            editInBulkService.showEditSettingsInBulk();
        } else if ("editinbulk".equals(key)) {// 批量单据编辑
            // Bulk editing opens only when prices include tax. Otherwise the click does nothing.
            boolean includeTax = (Boolean) this.getModel().getValue("isincludetax");
            if (includeTax) {
                EditInBulkService editInBulkService = new EditInBulkService(this.getView(), this.getPluginName());
                editInBulkService.showEditInBulk();
            }
        } else if ("tblwriteoff".equals(key)) {// 冲销

            // 校验是否可冲销
            long id = getModel().getDataEntity().getLong("id");//应付单ID
            // WriteoffVerify must pass before anything is asked or done. A failure shows its
            // message and stops.
            CheckResult result = WriteoffVerify.check(new Object[]{id});

            if (!result.isIspass()) {
                this.getView().showErrorNotification(result.getMessage());
                return;
            }
            DynamicObject finApBill = this.getModel().getDataEntity();
            Object finPk = finApBill.getPkValue();
            // 存在结算记录时进行冲销确认
            Map<String, Set<String>> settleBillNumberMap = WriteOffHelper.getSettleBillNumberMap(new Object[]{finPk});
            if (settleBillNumberMap.size() > 0) {
                String title = ResManager.loadKDString("单据编号%s与以下单据进行过结算，冲销会释放双方的可结算额度，且重新入账系统不会对其自动结算",
                        "FinApBillEdit_34", "fi-ap-formplugin", finApBill.getString("billno"));
                String title1 = ResManager.loadKDString("请务必关注被释放的单据，并及时对重新入账的应付单进行结算，避免重复支付。", "FinApBillEdit_35", "fi-ap-formplugin");
                List<String> msgs = WriteOffHelper.getOperationConfirmMessage(settleBillNumberMap, false);
                OperationConfirmHelper operationConfirmHelper = new OperationConfirmHelper(this.getView(), this);
                operationConfirmHelper.openOperationConfirm(title, title1, msgs, false);
            } else {
                /*
                 * 转付业务产生的应付单，进行冲销操作时，给与提示
                 */
                if (finApBill.getBoolean("istanspay")) {
                    // A transfer-pay bill, or one whose premium was pushed out, asks for
                    // confirmation under the callback id writeoff. confirmCallBack runs the
                    // write-off only on Yes.
                    this.getView().showConfirm(
                            ResManager.loadKDString("转付业务的财务应付单，冲销操作不可逆，是否继续？", "FinApBillEdit_30", "fi-ap-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("writeoff"));
                } else if (FinapPremHelper.isPushPremiumBill(new Object[]{finPk})) {
                    this.getView().showConfirm(
                            ResManager.loadKDString("财务应付单已转出质保金，冲销操作会同时冲销质保金，是否继续？", "FinApBillEdit_12",
                                    "fi-ap-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("writeoff"));
                } else {
                    // With no settlement records and no special case, the write-off runs at once.
                    this.getView().invokeOperation("writeoff");
                }
            }
        } else if ("handsettle".equals(key)) {
            // 手工结算
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // 参数
            boolean submitSettle = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "ap_016");

            // 校验单据状态
            String billStatus = (String) this.getModel().getValue("billstatus");
            // With ap_016 on, submitted (B) and audited (C) bills may be settled by hand. With it
            // off, only audited bills may.
            if (submitSettle) {
                if (!"B".equals(billStatus) && !"C".equals(billStatus)) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("只有已提交或已审核态的单据允许进行手工结算。", "FinApBillList_48", "fi-ap-formplugin"));
                    return;
                }

            } else {
                if (!"C".equals(billStatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有已审核态的单据允许进行手工结算。", "FinApBillList_49", "fi-ap-formplugin"));
                    return;
                }
            }

            //校验是否可结算
            BigDecimal unlockamtTotal = BigDecimal.ZERO;
            // Unlocked amounts are summed over all detail rows. A fully settled bill, or a zero
            // sum, cannot be settled by hand.
            DynamicObjectCollection detailEntries = this.getModel().getEntryEntity("detailentry");
            for (DynamicObject detailEntry : detailEntries) {
                unlockamtTotal = unlockamtTotal.add(detailEntry.getBigDecimal("unlockamt"));
            }
            if ("settled".equals(this.getModel().getValue("settlestatus")) || unlockamtTotal.compareTo(BigDecimal.ZERO) == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("未锁定金额不全部为0并且未完全结算的数据才允许手工结算！",
                        "FinApBillList_43", "fi-ap-formplugin"),
                        18000);
                return;
            }

            List<String> selectPks = new ArrayList<>(64);
            // Only this bill's id is passed. The user also needs the manual-settlement permission
            // in this organisation.
            selectPks.add(this.getModel().getValue("id").toString());
            // 权限校验
            if (!BaseDataHelper.checkCurrentUserPermission(org.getLong("id"), "ap", "ap_handsettle",
                    "47150e89000000ac")) {
                String message = ResManager.loadKDString("您没有%s应付手工结算的查看权限！", "FinApBillList_1", "fi-ap-formplugin",
                        org.getLocaleString("name").getLocaleValue());
                this.getView().showErrorNotification(message);
                return;
            }
            FormShowParameter formShowParameter = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>();
            formShowParameter.setFormId("ap_handsettle");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            // 设置界面标题
            formShowParameter.setCaption(ResManager.loadKDString("手工结算", "ApManualSettlePlugin_1", "fi-ap-formplugin"));
            customParams.put("finapbills", selectPks);
            customParams.put("submitsettle", submitSettle);
            customParams.put("billstatus", billStatus);
            formShowParameter.setCustomParams(customParams);
            this.getView().showForm(formShowParameter);
        } else if ("bar_invoiceview".equals(key)) {// 查看发票
            // Opens the invoice view for this bill's id.
            ShowInvoiceCloudPageUtil.finApInvoiceView(this, this.getModel().getDataEntity().getLong("id"));
        }
        // 总额调整
        if ("buckle".equals(key) || "rebate".equals(key) || "adjustinv".equals(key) || "overdue".equals(key)) {
            // Whole-bill adjustments need the credit and debit adjustment permission in the bill's
            // organisation.
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (!BaseDataHelper.checkCurrentUserPermission(org.getLong("id"), "ap", "ap_finapbill",
                    "0A3J+YT5CUD4")) {
                String message = String.format(ResManager.loadKDString("无“财务应付单”的“借贷项调整”权限，请联系管理员。", "FinApBillEdit_27", "fi-ap-formplugin"));
                this.getView().showErrorNotification(message);
                return;
            }
            // 农产品和非农产品同时存在时不允许总额调整
            DynamicObjectCollection detailentry = this.getModel().getEntryEntity("detailentry");

            // Reads detail row 0, so at least one detail row is expected. When that row has no
            // material, the mixed-product check is skipped entirely.
            Object firstMaterial = detailentry.get(0).get("material");
            if (firstMaterial != null) {
                // Collecting the farm-product flags into a set gives two elements exactly when
                // both kinds are present, and such a bill is refused.
                Set<Boolean> farmproductsSet = detailentry.stream().map(v -> v.getBoolean("material.farmproducts")).collect(Collectors.toSet());
                if (farmproductsSet.size() > 1) {
                    String message = String.format(ResManager.loadKDString("农产品和非农产品同时存在时，不允许总额调整。", "FinApBillEdit_28", "fi-ap-formplugin"));
                    this.getView().showErrorNotification(message);
                    return;
                }

            }
            // 打开总额调整界面
            adiustShowForm(key);
        }
        // 明细调整
        if ("buckleentry".equals(key) || "rebateentry".equals(key) || "adjustinventry".equals(key)
                || "overdueentry".equals(key)) {
            // Per-row adjustments drop the "entry" suffix to form the adjustment type. Example:
            // rebateentry becomes rebate. They then run billmodify, which beforeDoOperation checks
            // first.
            OperateOption option = OperateOption.create();
            option.setVariableValue("adjusttype", key.replace("entry", ""));

            this.getView().invokeOperation("billmodify", option);
        }
        // 整单折扣
        if ("totaldiscount".equals(key)) {
            // The whole-bill discount dialog returns its amount through closedCallBack under
            // ap_totaldiscount.
            discountShowForm();
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The base plugin handles the callback first, then the action id set when each dialog was
        // opened picks the branch.
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        switch (actionId) {
            case "editinbulk":
                // The bulk editor returns the edited rows and a map back to the source rows.
                // ApEditInBulkService writes them back. The page-cache flag marks that bulk
                // editing took place, and the allocation detail is recomputed.
                Map<String, Object> returnMap = (Map<String, Object>) returnData;
                if (ObjectUtils.isEmpty(returnMap)) {
                    return;
                }
                DynamicObjectCollection returnEntrys = (DynamicObjectCollection) returnMap.get("entrys");
                Map<String, List<Integer>> srcEntryRowMap = (Map<String, List<Integer>>) returnMap.get("srcEntryRowMap");

                ApEditInBulkService editInBulkService = new ApEditInBulkService(this.getView(), this.getPluginName());
                editInBulkService.returnParent(returnEntrys, srcEntryRowMap);
                getPageCache().put("iseditinbulk", "true");
                this.calculateAllocationDetail();
                this.getView().updateView();
                break;
            // 往来账号F7关闭
            case "assaccount":
                // The chosen bank account is applied to payee account and bank.
                this.closeassaccountF7(returnData);
                break;
            case "coreBill":
                // 关闭核心单据F7
                ArApCorebillHelper.closeCoreBillF7(this.getModel(), "detailentry", returnData);
                this.getView().updateView("detailentry");
                break;
            case "refresh":
                // The transfer-pay and premium-transfer dialogs close with this id, so the bill
                // reloads afterwards.
                this.getView().invokeOperation("refresh");
                break;
            case "ap_totaladjust":
                // 总额调整返回后执行单据修改
                Map<String, Map<String, Object>> resultMap = (Map<String, Map<String, Object>>) returnData;
                OperateOption option = OperateOption.create();
                // The adjustment dialog's total, tax and type are passed to billmodify as strings.
                // Extension fields are copied too, skipping null values. A null result runs
                // nothing.
                if (resultMap != null) {
                    Map<String, Object> adjustMap = resultMap.get("resultMap");
                    option.setVariableValue("adjusttotalamt", adjustMap.get("adjusttotalamt").toString());
                    option.setVariableValue("adjusttotaltaxamt", adjustMap.get("adjusttotaltaxamt").toString());
                    option.setVariableValue("adjusttype", adjustMap.get("adjusttype").toString());

                    // 扩展字段
                    Map<String, Object> extFieldsMap = resultMap.get("extFiledsMap");

                    if (extFieldsMap != null && extFieldsMap.size() > 0) {
                        for (Map.Entry<String, Object> entry : extFieldsMap.entrySet()) {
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
                break;
            case "ap_totaldiscount":
                // 整单折扣分摊到分录
                Map<String, Object> discountMap = (Map<String, Object>) returnData;
                // A non-empty discount result is spread over the detail rows by
                // setEntryDiscountAmt.
                if (EmptyUtils.isNotEmpty(discountMap)) {
                    setEntryDiscountAmt(discountMap);
                }
                break;
            // 冲销确认
            case "operationConfirm":
                // A non-null result means the user confirmed. The same transfer-pay and premium
                // checks as in itemClick then decide between a second confirmation and an
                // immediate write-off.
                if (e.getReturnData() != null) {
                    DynamicObject finApBill = this.getModel().getDataEntity();
                    Object finPk = finApBill.getPkValue();
                    if (finApBill.getBoolean("istanspay")) {
                        this.getView().showConfirm(
                                ResManager.loadKDString("转付业务的财务应付单，冲销操作不可逆，是否继续？", "FinApBillEdit_30", "fi-ap-formplugin"),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("writeoff"));
                    } else if (FinapPremHelper.isPushPremiumBill(new Object[]{finPk})) {
                        this.getView().showConfirm(
                                ResManager.loadKDString("财务应付单已转出质保金，冲销操作会同时冲销质保金，是否继续？", "FinApBillEdit_12",
                                        "fi-ap-formplugin"),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("writeoff"));
                    } else {
                        this.getView().invokeOperation("writeoff");
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Spreads a whole-bill discount over the detail rows in proportion to each row's tax-inclusive
     * total. Gift rows, zero-total rows and a zero header total receive nothing. Every row is
     * switched to TOTAL mode with a zero rate.
     */
    private void setEntryDiscountAmt(Map<String, Object> discountMap) {
        DynamicObject finBill = this.getModel().getDataEntity();
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("detailentry");
        // Per-row shares are rounded to the bill currency's amount precision.
        Integer scale = finBill.getInt("currency.amtprecision");
        if (entrys != null && entrys.size() > 0) {
            BigDecimal discountAmt = new BigDecimal(discountMap.get("discountamount").toString());
            BigDecimal totalAmt = finBill.getBigDecimal("pricetaxtotal");
            BigDecimal discountTotalAmt = BigDecimal.ZERO;
            // Tracks the last row that received a share, since rounding leftovers go there. It
            // stays 0 when no row qualifies.
            int notPresentLastRow = 0;
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                boolean isPresent = entry.getBoolean("ispresent");
                BigDecimal e_pricetaxtotal = entry.getBigDecimal("e_pricetaxtotal");
                this.getModel().beginInit();
                this.getModel().setValue("discountrate", BigDecimal.ZERO, i);
                this.getModel().setValue("discountmode", "TOTAL", i);
                if (!isPresent && e_pricetaxtotal.compareTo(BigDecimal.ZERO) != 0 && totalAmt.compareTo(BigDecimal.ZERO) != 0) {
                    notPresentLastRow = i;
                    // 按含税金额占比分摊折扣额
                    BigDecimal proportion = e_pricetaxtotal.divide(totalAmt, 10, RoundingMode.HALF_UP);
                    BigDecimal entryDiscountAmt = discountAmt.multiply(proportion).setScale(scale.intValue(),
                            RoundingMode.HALF_UP);
                    this.getModel().setValue("discountamount", entryDiscountAmt, i);
                    discountTotalAmt = discountTotalAmt.add(entryDiscountAmt);
                    this.getModel().endInit();
                }
            }
            // The rounding leftover goes to the last qualifying row. Example: 10 minus 9.99 leaves
            // 0.01, so that row gets 3.34 and the shares add up to exactly 10.
            BigDecimal balanceAmt = discountAmt.subtract(discountTotalAmt);
            if (balanceAmt.compareTo(BigDecimal.ZERO) != 0 && totalAmt.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal notPresentLastRowAmt = (BigDecimal) this.getModel().getValue("discountamount",
                        notPresentLastRow);
                this.getModel().beginInit();
                this.getModel().setValue("discountamount", notPresentLastRowAmt.add(balanceAmt), notPresentLastRow);
                this.getModel().endInit();
            }
            // Rows are repriced with their new discount amounts, then the plan is re-split and the
            // allocation recomputed from the new totals.
            this.calculateAllRow(this.getModel());
            PlanSplitAndFiller.splitAndFill(this.getView());
            this.calculateAllocationDetail();
        }
        this.getView().updateView("fs_amountinfo");
        this.getView().updateView("detailentry");
        this.getView().updateView("planentity");
        this.getView().updateView("allocationentry");

    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // Runs before a typed value reaches the model, so cancelling here keeps the old value.
        super.beforeFieldPostBack(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        int rowIndex = e.getRowIndex();
        // Only row-level postbacks continue. A row index of -1 returns at once.
        if (rowIndex == -1) {
            return;
        }
        IDataModel m = this.getModel();
        // The model still holds the value from before this edit.
        Object oldValue = m.getValue(key, rowIndex);
        boolean isFXPriceTotal = (boolean) m.getValue("isfxpricetaxtotal");
        boolean isFX = (boolean) m.getValue("isfx");
        switch (key) {

            case "discountrate":
                if (value != null) {
                    // The rate is checked before commit. verifDiscount cancels negative values and
                    // out-of-range percentages.
                    this.verifDiscount(new BigDecimal(value.toString()), rowIndex, e);
                }
                break;
            case "currency":
            case "exratetable":
            case "exratedate":
                this.verifHeadNull(value, key, e);
                break;
            case "e_pricetaxtotal":
            case "e_amount":
            case "e_tax":
            case "e_adjustamount":
                // In either foreign-exchange mode, the row is recalculated before the value
                // commits, so a tolerance failure can cancel the postback.
                if (isFXPriceTotal || isFX) {
                    ifFxCalculate(m, rowIndex, key, (BigDecimal) oldValue, e);
                }
                break;
            default:
                break;
        }

    }

    private void verifHeadNull(Object value, String key, BeforeFieldPostBackEvent e) {
        // A null header value is refused, and the field is refreshed to show the kept value.
        if (value == null) {
            e.setCancel(true);
            this.getView().updateView(key);
        }
    }

    /**
     * 计算付款计划到期日
     */
    private void calculatePlanDuedate() {
        // 按到期日排序后回写付款计划到期日
        List<PlanRow> planRows = FinApBillFormHelper.calculatePlanRow(this.getModel());
        // The recomputed plan rows are written back only when the plan has rows.
        int planEntrySize = this.getModel().getEntryRowCount("planentity");
        if (planEntrySize == 0) {
            return;
        }
        if (planEntrySize > 1) {
            // Rows are ordered by due date, earliest first. Any row with a null date makes the
            // comparator return -1.
            planRows.sort((PlanRow o1, PlanRow o2) -> {
                if (o1.getDueDate() == null || o2.getDueDate() == null) {
                    return -1;
                }
                return o1.getDueDate().compareTo(o2.getDueDate());
            });
        }
        // When the recomputed row count matches the plan, each row gets its date and the header
        // due date takes the latest one. On a mismatch, only plan row 0 takes the header due date.
        if (planRows.size() == planEntrySize) {
            // 有几行就写几行
            for (int i = 0; i < planEntrySize; i++) {
                PlanRow planRow = planRows.get(i);
                this.getModel().setValue("planduedate", planRow.getDueDate(), i);
            }
            // 表头到期日
            this.getModel().setValue("duedate", planRows.get(planRows.size() - 1).getDueDate());
        } else {
            this.getModel().setValue("planduedate", this.getModel().getValue("duedate"), 0);
        }

    }

    private void verifDiscount(BigDecimal value, int rowIndex, BeforeFieldPostBackEvent e) {
        // Negative values are refused for any discount mode.
        if (value.compareTo(BigDecimal.ZERO) < 0) {
            this.getView().showMessage(
                    ResManager.loadKDString("录入的数字不能为负数", "FinApBillEdit_4", "fi-ap-formplugin"));
            e.setCancel(true);
            this.getView().updateView("discountrate", rowIndex);
            return;
        } else if (DiscountModeEnum.PERCENT.getValue().equals(this.getModel().getValue("discountmode"))) {
            // In percent mode a rate of exactly 100 is refused when ispricetotal is true, because
            // the message states the unit price cannot be worked back from it. Rates above 100 are
            // refused in percent mode whatever the entry mode.
            if(value.compareTo(new BigDecimal(100)) == 0 && (boolean) this.getModel().getValue("ispricetotal")){
                this.getView().showMessage(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算单价，请修改",
                        "FinApBillEdit_25",
                        "fi-ap-formplugin"));
                e.setCancel(true);
                this.getView().updateView("discountrate", rowIndex);
                return;
            }
            if (value.compareTo(new BigDecimal(100)) > 0) {
                this.getView()
                        .showMessage(
                                ResManager.loadKDString("录入的数字不能超过100", "FinApBillEdit_5", "fi-ap-formplugin"));
                e.setCancel(true);
                this.getView().updateView("discountrate", rowIndex);
                return;

            }
        }
    }

    /**
     * 根据往来户查询关联的银行账号和开户银行信息
     */
    private void closeassaccountF7(Object returnData) {

        // Applies the first selected account to payee account and bank. Customers and suppliers
        // look up their bank entry whose key matches the selection. Users read their payee record.
        // Any other type reads a bank account record.
        String asstactType = this.getModel().getValue("asstacttype").toString();
        ListSelectedRowCollection returnColl = (ListSelectedRowCollection) returnData;
        if (!ObjectUtils.isEmpty(returnColl)) {
            ListSelectedRow rowInfo = returnColl.get(0);
            Object entryKey = rowInfo.getEntryPrimaryKeyValue();
            Object pk = rowInfo.getPrimaryKeyValue();
            if (asstactType.equals("bd_customer") || asstactType.equals("bd_supplier")) {
                DynamicObject asstactInfo = BusinessDataServiceHelper.loadSingleFromCache(pk, asstactType,
                        "bankaccount,accountname,bank,name,entry_bank");
                DynamicObjectCollection bankEntry = asstactInfo.getDynamicObjectCollection("entry_bank");
                for (DynamicObject row : bankEntry) {
                    // Only the bank entry whose primary key matches the selected entry key is
                    // applied. When none matches, nothing changes.
                    if (row.getPkValue().equals(entryKey)) {
                        this.getModel().setValue("payeebanknum", row.getString("bankaccount"));
                        this.getModel().setValue("bebank", row.getLong("bank.id") );
                        return;
                    }
                }
            } else if (asstactType.equals("bos_user")) { // 员工
                DynamicObject payeerInfo = BusinessDataServiceHelper.loadSingleFromCache(pk, "er_payeer",
                        "id,payerbank,payeraccount");
                if (!ObjectUtils.isEmpty(payeerInfo)) {
                    this.getModel().setValue("payeebanknum", payeerInfo.getString("payeraccount"));
                    this.getModel().setValue("bebank", payeerInfo.getDynamicObject("payerbank").getPkValue());
                }
            } else { // 银行账号
                DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(pk, "bd_accountbanks",
                        "id,bankaccountnumber,bank.id,bank.bebank");
                if (!ObjectUtils.isEmpty(account)) {
                    this.getModel().setValue("payeebanknum", account.getString("bankaccountnumber"));
                    this.getModel().setValue("bebank", account.getDynamicObject("bank.bebank").getPkValue());
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base plugin checks the operation first, then the bill-specific rules below run.
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        // Before a push, the custom control service receives this bill's id.
        if (op instanceof Push || op instanceof PushAndSave) {
            Long pkValue = this.getModel().getDataEntity().getLong("id");
            Set<Long> billIds = new HashSet<Long>(1);
            billIds.add(pkValue);
            ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0018", null, billIds);
        }

        String key = op.getOperateKey();
        // 单据修改校验
        if (Objects.equals("billmodify", key)) {
            // billmodify is cancelled when BillmodifyVerify rejects the bill, and its message is
            // shown.
            Long billId = this.getModel().getDataEntity().getLong("id");
            CheckResult result = BillmodifyVerify.check(billId);
            if (!result.isIspass()) {
                args.setCancel(true);
                this.getView().showErrorNotification(result.getMessage());
            }
        } else if (op instanceof Save || op instanceof Submit || op instanceof SubmitAndNew) {
            // 保存、提交前校验付款计划金额
            checkAmount(args);
        }

        // 单据体复制一行前执行
        if ("copyentryrow".equals(key)) {
            // Row copy needs exactly one selected row. Otherwise it is cancelled with a tip.
            EntryGrid grid = this.getControl("detailentry");
            int length = grid.getSelectRows().length;
            // 只允许单行复制
            if (length != 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择单行分录复制。", "EntryCopyMsg_0", "fi-ap-formplugin"));
                args.setCancel(true);
                return;
            }
            /**
             * 复制分录行标识
             */
            this.isCopyEntryRow = true;
        }
        if ("splitrow".equals(key)) {
            this.isCopyEntryRow = true;
        }
        if ("writeoff".equals(key)) {

        }
    }

    private void checkAmount(BeforeDoOperationEventArgs args) {
        // 未结算时，付款计划的合计值必须与含税总计相等
        String settlestatus = (String) this.getModel().getValue("settlestatus");// 结算状态
        // The check applies only while the bill is unsettled.
        if (!"unsettle".equals(settlestatus)) {
            return;
        }
        BigDecimal headPricetax = (BigDecimal) this.getModel().getValue("pricetaxtotal");
        BigDecimal planPricetax = BigDecimal.ZERO;
        int count = this.getModel().getEntryRowCount("planentity");
        Object source = args.getSource();
        String operationName = ResManager.loadKDString("提交", "FinApBillEdit_6", "fi-ap-formplugin");
        // The operation name in the message is save for Save and submit for the other two
        // operations.
        if (source instanceof Save) {
            operationName = ResManager.loadKDString("保存", "FinApBillEdit_7", "fi-ap-formplugin");
        }
        for (int i = 0; i < count; i++) {
            planPricetax = planPricetax.add((BigDecimal) this.getModel().getValue("planpricetax", i));
        }
        // The planned amounts must add up exactly to the tax-inclusive total. compareTo ignores
        // scale, so 100.0 matches 100.00, but 99.99 against 100.00 cancels the operation.
        if (headPricetax.compareTo(planPricetax) != 0) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("付款计划应付金额合计与整单应付金额一致才能%s，请修改后重试", "FinApBillEdit_8",
                            "fi-ap-formplugin", operationName));
            args.setCancel(true);
            return;
        }
    }

    public void reCalcPlanAmt() {

        // Runs only in status A. It aligns the plan's base and remaining amounts with the header
        // totals.
        String billstatus = (String) this.getModel().getValue("billstatus");
        if (!"A".equals(billstatus)) {
            return;
        }
        // 付款计划行数
        int planentityRowCount = this.getModel().getEntryRowCount("planentity");
        BigDecimal headPricetax = (BigDecimal) this.getModel().getValue("pricetaxtotal");
        BigDecimal headPricetaxloc = (BigDecimal) this.getModel().getValue("pricetaxtotalbase");
        BigDecimal planPricetax = BigDecimal.ZERO;
        BigDecimal planPricetaxloc = BigDecimal.ZERO;
        // A single plan row takes the header totals directly.
        if (planentityRowCount == 1) {
            // 付款计划只有一行,计划付款金额本位币=含税总计本位币
            this.getModel().setValue("planpricetaxloc", headPricetaxloc, 0);
            // 未结算本位币=含税总计本位币、未结算金额=含税总计、未锁定金额=含税总计
            this.getModel().setValue("unplansettlelocamt", headPricetaxloc, 0);
            this.getModel().setValue("unplansettleamt", headPricetax, 0);
            this.getModel().setValue("unplanlockamt", headPricetax, 0);
        }

        // With several rows, the last row absorbs the difference. Example: header 1000 and earlier
        // rows 300 and 300 give the last row 400 for its base and remaining amounts. Its own
        // planned amount is not rewritten.
        if (planentityRowCount > 1) {
            // 计划分录有多行，汇总除最后一行外的金额，差额放到最后一行
            int endRowNumber = planentityRowCount - 1;
            for (int i = 0; i < endRowNumber; i++) {
                planPricetax = planPricetax.add((BigDecimal) this.getModel().getValue("planpricetax", i));
                planPricetaxloc = planPricetaxloc.add((BigDecimal) this.getModel().getValue("planpricetaxloc", i));
            }
            // 最后一行计划行金额=含税总计-【其他付款计划合计金额】
            BigDecimal endRowPlanPricetax = headPricetax.subtract(planPricetax);
            BigDecimal endRowPlanPricetaxloc = headPricetaxloc.subtract(planPricetaxloc);
            this.getModel().setValue("planpricetaxloc", endRowPlanPricetaxloc, endRowNumber);
            this.getModel().setValue("unplanlockamt", endRowPlanPricetax, endRowNumber);
            this.getModel().setValue("unplansettleamt", endRowPlanPricetax, endRowNumber);
            this.getModel().setValue("unplansettlelocamt", endRowPlanPricetaxloc, endRowNumber);
        }
    }

    /**
     * 操作后
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The base plugin runs first. Each branch below then reacts to one operation key.
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Status-changing operations rebuild the toolbar. The settlement banner is recomputed only
        // when the operation succeeded.
        if ("submit".equals(key) || "unsubmit".equals(key) || "save".equals(key) || "unaudit".equals(key)
                || "audit".equals(key)) {
            // 调整按钮
            fillToolBar();
            if (operationResult.isSuccess()) {
                paySettleWarn();
            }
        }

        if ("transpay".equals(key)) {
            // 转付款
            if (operationResult.isSuccess()) {
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("transferpaybill");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCustomParam("pkIds", operationResult.getSuccessPkIds());

                // 设置刷新返回标识
                CloseCallBack closeCallBack = new CloseCallBack(this, "refresh");
                fsp.setCloseCallBack(closeCallBack);

                this.getView().showForm(fsp);
            }
        }
        // 转出质保金
        if ("transferall".equals(key)) {
            if (operationResult.isSuccess()) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("ap_transferall");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("pkIds", operationResult.getSuccessPkIds());
                CloseCallBack closeCallBack = new CloseCallBack(this, "refresh");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            }
        }
        if ("unaudit".equals(key)) {
            // 反审核后刷新界面
            this.getView().invokeOperation("refresh");
        }
        // A successful audit shows its own message, chosen by the marker in the result message,
        // and suppresses the default one. The bill reloads whether or not the audit succeeded.
        if ("audit".equals(key)) {
            if (operationResult.isSuccess()) {
                // 审核成功
                if ("invoice_is_null".equals(operationResult.getMessage())) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("审核成功，并根据应付单是否可抵扣进项税更新了收票单进项税抵扣标识。",
                            "FinApBillEdit_17", "fi-ap-formplugin"));
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("审核成功。", "FinApBillEdit_18", "fi-ap-formplugin"));
                }
                // 不再显示默认的操作结果信息
                operationResult.setShowMessage(false);

            }
            // 审核后刷新界面
            this.getView().invokeOperation("refresh");
        }
        // The success message for assign is chosen by the marker finbill_status_C in the result
        // message.
        if ("assign".equals(key)) {// 指定
            if (operationResult.isSuccess()) {
                // 指定成功
                if ("finbill_status_C".equals(operationResult.getMessage())) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("指定成功，并根据应付单是否可抵扣进项税更新了收票单进项税抵扣标识。",
                            "FinApBillEdit_19", "fi-ap-formplugin"));
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("指定成功，并根据指定的收票单是否可抵扣进项税更新了应付单进项税抵扣标识",
                            "FinApBillEdit_20", "fi-ap-formplugin"));
                }
                // 不再显示默认的操作结果信息
                operationResult.setShowMessage(false);
            }
        }
        if ("antiassign".equals(key) || "assign".equals(key)) {// 反指定
            this.getView().invokeOperation("refresh");
        }
        if ("unsubmit".equals(key)) {
            this.getView().invokeOperation("refresh");
        }

        // After save or submit the allocation entry is refreshed, and a successful operation
        // reloads the bill.
        if (Arrays.asList("save", "submit").contains(key)) {
            //刷新分摊分录
            this.getView().updateView("allocationentry");
            if (operationResult.isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
        }

        /*
         * 保存、提交后校验重复单据
         */
        this.getView().setVisible(false, "sameinfoflex");
        // The duplicate banner is hidden for every operation, and shown again only after save or
        // submit finds matches.
        if ("submit".equals(key) || "save".equals(key)) {
            Map<String, List<String>> sameBillInfo = (Map<String, List<String>>) ExecCtrlHelper
                    .execCustomizeCtrlService("SZJK-PRE-0023", new HashMap<>(2), this.getModel().getDataEntity(true));
            sameBillWarn(sameBillInfo);
        }

        //  根据配置，隐藏低代码平台的按钮
        OperationUtils.setButtonUnvisibleByAppId(getModel().getDataEntityType().getName(), getView());
    }

    /**
     * All status-driven buttons are hidden first, then shown again by status. Without
     * initialisation, onlyExit keeps them hidden.
     */
    private void fillToolBar() {
        // 先隐藏受单据状态控制的按钮
        this.getView().setVisible(false,
                new String[]{"bar_new", "bar_save", "bar_submit", "bar_unsubmit", "bar_del", "bar_audit", "bar_unaudit",
                        "bar_track", "bar_generatevoucher", "bar_assign", "bar_antiassign", "bar_adjust", "bar_collect"});
        if (onlyExit) {
            return;
        }
        // 新增、跟踪、归集
        this.getView().setVisible(true, new String[]{"bar_new", "bar_track", "bar_collect"});
        // Audit is enabled here and disabled again for audited bills below.
        this.getView().setEnable(true, new String[]{"bar_audit"});
        // 获取单据状态
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        // Saved bills may be saved, submitted or deleted. The settle button stays hidden.
        if (billStatus.equals(BillStatusEnum.SAVE.getValue())) {
            this.getView().setVisible(true, new String[]{"bar_save", "bar_submit", "bar_del", "bar_submitandnew"});
            // 暂存态隐藏结算按钮
            this.getView().setVisible(false, new String[]{"bar_settle"});
            this.getView().setEnable(true, new String[]{"bar_submit"});
        } else if (billStatus.equals(BillStatusEnum.SUBMIT.getValue())) {
            this.getView().setVisible(true,
                    new String[]{"bar_submit", "bar_unsubmit", "bar_assign", "bar_audit", "bar_antiassign"});
            // Submitted bills keep submit visible but disabled. Opening-balance bills cannot be
            // audited.
            this.getView().setEnable(false, new String[]{"bar_submit"});
            // 期初单据不允许审核
            if ((boolean) this.getModel().getValue("isperiod")) {
                this.getView().setVisible(false, new String[]{"bar_audit"});
            }

            // 启用提交即可结算参数时，已提交单据显示结算按钮，隐藏下游操作按钮
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // With ap_016 on, a submitted bill may be settled, and downstream actions such as push
            // and write-off stay hidden until audit.
            boolean submitsettle = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "ap_016");
            if (submitsettle) {
                this.getView().setVisible(true, new String[]{"bar_settle"});
                this.getView().setVisible(false, new String[]{"payapply", "push", "tblwriteoff", "liquidate", "transferpay", "transferall"});
            }

            // 隐藏计算税额按钮
            this.getView().setVisible(false, new String[]{"calculatetaxcbtn"});
        } else if (billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
            this.getView().setVisible(true, new String[]{"bar_assign", "bar_antiassign", "bar_adjust", "bar_generatevoucher",
                    "bar_audit", "bar_track", "bar_unaudit", "bar_settle", "payapply", "push", "tblwriteoff", "liquidate", "transferpay", "transferall"});
            // Audited bills show the downstream actions. Audit stays visible but disabled, and
            // opening-balance bills cannot create new bills.
            this.getView().setEnable(false, new String[]{"bar_audit"});
            // 期初单据不允许新增
            if ((boolean) this.getModel().getValue("isperiod")) {
                this.getView().setVisible(false, new String[]{"bar_new"});
            }

            // 隐藏计算税额按钮
            this.getView().setVisible(false, new String[]{"calculatetaxcbtn"});
        }
        // 冲销生成的单据隐藏提交和反审核
        if ((boolean) this.getModel().getValue("iswrittenoff")) {
            // Bills created by a write-off cannot be submitted, unaudited or submitted-and-new.
            this.getView().setVisible(false, new String[]{"bar_submit", "bar_unaudit", "bar_submitandnew"});
        }
        if ((boolean) this.getModel().getValue("isperiod")) {
            // Opening-balance bills never offer assign, whatever their status.
            this.getView().setVisible(false, new String[]{"bar_assign"});
        }

    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        // Import setup is delegated to the shared import helper, created on first use.
        getImportHelper().initImportData(e);
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        // The import helper checks and prepares the incoming data before it is written.
        getImportHelper().beforeImportData(e);
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        // The import helper finishes the bill after its data has been imported.
        getImportHelper().afterImportData(e);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // The base plugin handles the answer first. The callback id then picks the action, and
        // isOK is true only for Yes.
        super.confirmCallBack(e);
        // 二次确定回调
        IFormView view = this.getView();
        // 回调ID
        String callBackID = e.getCallBackId();
        // 是否确认
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        // 确认后的回调处理
        if (Objects.equals(callBackID, "writeoff") && isOK) {
            // The write-off runs only when the user answered Yes.
            view.invokeOperation("writeoff");
        } else if ("biztype".equals(callBackID)) {
            if (isOK) {//点击确定
                /*
                    往来户为供应商且与业务类型的VMI设置不匹配时，清空往来户
                 */
                String type = (String) this.getModel().getValue("asstacttype");
                // On confirm, a supplier whose VMI setting does not fit the new business type is
                // cleared. The detail rows are then replaced by one blank row and the totals are
                // rebuilt.
                if ("bd_supplier".equals(type)) {
                    DynamicObject supplier = (DynamicObject) this.getModel().getValue("asstact");
                    DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
                    if (!isVmiMatch(bizType, supplier)) {
                        getModel().setValue("asstact", null);
                    }
                }
                // 清空
                clearEntry();
                this.calculateAllRow(this.getModel());
            } else {//点击取消
                //恢复到切换之前的值
                String biztypeId = this.getPageCache().get("OLDBIZTYPEID");
                // On cancel, the stored id is written back between beginInit and endInit and
                // refreshed. A stored "0" is written back as id 0.
                if (StringUtils.isNotEmpty(biztypeId)) {
                    this.getModel().beginInit();
                    this.getModel().setValue("biztype", Long.parseLong(biztypeId));
                    this.getModel().endInit();
                    this.getView().updateView("biztype");
                }
            }
            // The stored id is removed after either answer, so it cannot leak into a later switch.
            this.getPageCache().remove("OLDBIZTYPEID");
        }
    }

    /**
     * Removes allocation sub-rows and detail rows, then adds one empty detail row, so the bill
     * always keeps at least one detail row.
     */
    private void clearEntry() {
        // 分摊明细
        this.getModel().deleteEntryData("subentryentity");
        // 分录
        this.getModel().deleteEntryData("detailentry");

        // 添加新行
        this.getModel().createNewEntryRow("detailentry");
    }

    /**
     * 可结算付款单提醒
     *
     */
    protected void paySettleWarn() {
        //默认隐藏，符合条件时才显示
        this.getView().setVisible(false, "settleinfoflex");

        // Shows the settlement banner only when payment bills exist that could settle against this
        // one. The status gate matches manual settlement: B or C with ap_016 on, only C with it
        // off.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        boolean submitSettle = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "ap_016");
        String billStatus = (String) this.getModel().getValue("billstatus");
        if (submitSettle && !"B".equals(billStatus)
                && !"C".equals(billStatus)) {
            return;
        } else if (!submitSettle && !"C".equals(billStatus)) {
            return;
        }

        BigDecimal unLockAmt = BigDecimal.ZERO;
        DynamicObjectCollection detailEntries = this.getModel().getEntryEntity("detailentry");
        for (DynamicObject detailEntry : detailEntries) {
            unLockAmt = unLockAmt.add(detailEntry.getBigDecimal("unlockamt"));
        }
        // A zero unlocked total means nothing is left to settle, so the banner stays hidden.
        if (unLockAmt.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        Object asstacttype = this.getModel().getValue("asstacttype");
        DynamicObject asstact = (DynamicObject) this.getModel().getValue("asstact");
        // All base-data ids sharing the trading party's master id are matched, so every version of
        // the same party counts.
        List<Long> baseDataIds = BaseDataHelper.getBaseDataIds(asstact.getDataEntityType().getName(),
                asstact.getLong("masterid"));
        // Payment bills must be settled by this organisation in status D, F or I, of a
        // partial-payment type, paid to this party in this currency, and have unsettled and
        // unlocked amounts.
        QFilter payFilter = new QFilter("entry.settleorg", "=", org.getPkValue());
        payFilter.and("billstatus", "in", new String[]{"D", "F", "I"}).and("paymenttype.ispartpayment", "=", true)
                .and("itempayeetype", "=", asstacttype).and("itempayee", "in", baseDataIds)
                .and("currency", "=", currency.getPkValue()).and("entry.e_unsettledamt", "<>", 0)
                .and("entry.e_unlockamt", "<>", 0);
        DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "id,settleorg,e_payableamt,e_unsettledamt",
                new QFilter[]{payFilter});
        // Paid bills of this organisation must be in status C, partial-payment, to this party in
        // this currency, with an unsettled amount.
        QFilter paidFilter = new QFilter("org", "=", org.getPkValue());
        paidFilter.and("billstatus", "=", "C").and("billstatus", "=", "C")
                .and("paymenttype.ispartpayment", "=", true).and("payeetype", "=", asstacttype)
                .and("payee", "in", baseDataIds).and("currency", "=", currency.getPkValue())
                .and("entry.e_unsettledamt", "<>", 0);
        DynamicObject[] paidBills = BusinessDataServiceHelper.load("ap_paidbill", "id,e_actamt,e_unsettledamt",
                new QFilter[]{paidFilter});
        if (ObjectUtils.isEmpty(payBills) && ObjectUtils.isEmpty(paidBills)) {
            return;
        }

        // 存在能够与本单结算的付款单
        this.getView().setVisible(true, "settleinfoflex");
        // The count covers both kinds of bill.
        int count = payBills.length + paidBills.length;
        BigDecimal payableAmt = BigDecimal.ZERO;
        BigDecimal unsettleAmt = BigDecimal.ZERO;
        for (DynamicObject payBill : payBills) {
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                DynamicObject settleOrg = entry.getDynamicObject("settleorg");
                // For payment bills, the unsettled amount is summed only over entries settled by
                // this organisation, while the payable amount counts every entry.
                if (settleOrg != null && org.getLong("id") == settleOrg.getLong("id")) {
                    unsettleAmt = unsettleAmt.add(entry.getBigDecimal("e_unsettledamt"));
                }
                payableAmt = payableAmt.add(entry.getBigDecimal("e_payableamt"));
            }
        }
        for (DynamicObject paidBill : paidBills) {
            DynamicObjectCollection entries = paidBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                payableAmt = payableAmt.add(entry.getBigDecimal("e_actamt"));
                unsettleAmt = unsettleAmt.add(entry.getBigDecimal("e_unsettledamt"));
            }
        }
        // Both sums are rounded half-up to the bill currency's amount precision before display.
        payableAmt = payableAmt.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
        unsettleAmt = unsettleAmt.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);

        String msg = String.format(ResManager.loadKDString(
                "已为您筛选出能够与本单结算的付款单%1$s笔，应付金额共计：%2$s，可结算金额：%3$s。", "FinApBillEdit_13",
                "fi-ap-formplugin"),
                count, payableAmt, unsettleAmt);
        Label label = this.getView().getControl("settleinfo_labelap");
        label.setText(msg);

    }

    private FinApBillImportHelper getImportHelper() {
        // Created on first use with this page's model and page cache. All three import events
        // share it.
        if (importHelper == null) {
            importHelper = new FinApBillImportHelper(this.getModel(), this.getPageCache());
        }
        return importHelper;
    }

    /**
     * 打开总额调整界面
     */
    public void adiustShowForm(String key) {
        // Opens the whole-bill adjustment dialog with the currency, the adjustment key and this
        // bill's id. Its result reaches closedCallBack under ap_totaladjust, which runs
        // billmodify.
        FormShowParameter formShowParameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        formShowParameter.setFormId("ap_totaladjust");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        customParams.put("currency", currency.getPkValue());
        customParams.put("adjusttype", key);
        customParams.put("pkValue", this.getModel().getValue("id"));
        formShowParameter.setCustomParams(customParams);
        // 设置刷新返回标识
        CloseCallBack closeCallBack = new CloseCallBack(this, "ap_totaladjust");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 打开整单折扣界面
     */
    private void discountShowForm() {
        // Opens the discount dialog with the bill currency. Its result is spread over the rows in
        // closedCallBack under ap_totaldiscount.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ap_totaldiscount");
        Map<String, Object> customParams = new HashMap<>(8);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        customParams.put("currency", currency.getPkValue());
        formShowParameter.setCustomParams(customParams);
        // 设置刷新返回标识
        CloseCallBack closeCallBack = new CloseCallBack(this, "ap_totaldiscount");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 显示重复付款风险提醒
     */
    private void sameBillWarn(Map<String, List<String>> sameBillInfo) {
        // Only the first list of bill numbers in the result is shown. A null or empty result
        // leaves the banner as it is.
        if (sameBillInfo != null && !sameBillInfo.isEmpty()) {
            this.getView().setVisible(true, "sameinfoflex");
            List<List<String>> sameBillNos = new ArrayList<>(sameBillInfo.values());
            Label label = this.getView().getControl("sameinfo_labelap");
            String message = ResManager.loadKDString("重复付款风险提醒：", "FinApBillEdit_31", "fi-ap-formplugin");
            label.setText(message.concat(ExecCtrlHelper.getSameBillMessage(sameBillNos.get(0), false)));
        }
    }
}
