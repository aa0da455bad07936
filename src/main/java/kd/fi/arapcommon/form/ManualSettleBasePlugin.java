package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.manualsettle.ManualSettleServletBillProvider;

/**
 * Base of the manual settlement forms: main bills in the entry "mainbill", counterpart bills in
 * "asstbill". A new form takes the org of the payable bills it is opened with ("finapbills"), else
 * the login's org, when it is one of getOrgIdList (else the first of them), and the relation
 * "appaysettle". The query button (btnquery) fills both entries from the bill
 * types of getService, narrowed by the filter grids (mainfiltergrid, asstfiltergrid), the org and the
 * trading partner (asstactvalue): bills not fully settled with something left to settle, audited,
 * and on the main side also submitted when the page cache's "submitsettle" is "true". The settle
 * button (btnsettle) runs verify(), settles each row's settle amount through the service, writes a
 * record of getSettleRecordEntity() and queries again.
 */
public abstract class ManualSettleBasePlugin extends AbstractFormPlugin implements ClickListener {
    private static final List<String> MAIN_GRID_FIELDS = Arrays.asList("e_billid", "e_billno", "bizdate", "e_unsettleamt", "e_settleamt");

    /** The counterpart bill provider a subclass builds for the bills it was opened with. */
    protected ManualSettleServletBillProvider asstProvider;

    /** The orgs the user may settle for. */
    protected abstract List<Long> getOrgIdList();

    /** The settle service of the chosen relation. */
    protected abstract IManualSettleService getService();

    /** The entity the settle records are written to. */
    protected abstract String getSettleRecordEntity();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnquery", "btnsettle");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        List<Long> orgIds = getOrgIdList();
        Long loginOrg = RequestContext.get().getOrgId();
        Long org = orgIds.contains(loginOrg) ? loginOrg : (orgIds.isEmpty() ? null : orgIds.get(0));
        Object bills = this.getView().getFormShowParameter().getCustomParam("finapbills");
        DynamicObject bill = bills == null ? null : QueryServiceHelper.queryOne("ap_finapbill", "org",
                new QFilter[]{new QFilter("id", "in", com.alibaba.fastjson.JSON.parseArray(bills.toString(), Long.class))});
        if (bill != null && orgIds.contains(bill.getLong("org"))) {
            org = bill.getLong("org");
        }
        this.getModel().beginInit();
        if (org != null) {
            this.getModel().setValue("org", org);
        }
        this.getModel().setValue("settlerelation", "appaysettle");
        this.getModel().endInit();
    }

    @Override
    public void click(EventObject e) {
        String key = ((Control) e.getSource()).getKey();
        if ("btnquery".equals(key)) {
            query();
        } else if ("btnsettle".equals(key)) {
            settle();
        }
    }

    /** Without bills to start from, both filter grids hold no rows: every open bill of the org. */
    protected void setDefaultFilterValue() {
        FilterGrid mainFilterGrid = this.getControl("mainfiltergrid");
        mainFilterGrid.SetValue(new FilterCondition());
        FilterGrid asstFilterGrid = this.getControl("asstfiltergrid");
        asstFilterGrid.SetValue(new FilterCondition());
    }

    /** The business dates of the bills are shown as they are: not editable. */
    protected void lockSettleDate() {
        this.getView().setEnable(Boolean.FALSE, "bizdate", "asst_bizdate");
    }

    /** Caches the row counts of both entries (mainbillnum, asstbillnum). */
    protected void cacheEntityNum() {
        this.getPageCache().put("mainbillnum", String.valueOf(this.getModel().getEntryRowCount("mainbill")));
        this.getPageCache().put("asstbillnum", String.valueOf(this.getModel().getEntryRowCount("asstbill")));
    }

    protected List<String> getMainGridFields() {
        return MAIN_GRID_FIELDS;
    }

    /** The org's settle model (settleparam). */
    protected Integer getSettleEntryParam() {
        return (Integer) this.getModel().getValue("settleparam");
    }

    protected void query() {
        IManualSettleService service = getService();
        FilterGrid mainFilterGrid = this.getControl("mainfiltergrid");
        FilterGrid asstFilterGrid = this.getControl("asstfiltergrid");
        List<String> mainStatus = "true".equals(this.getPageCache().get("submitsettle")) ? Arrays.asList("B", "C") : Arrays.asList("C");
        fillEntry("mainbill", "e_", "bizdate", service, service.getMainEntity(), mainFilterGrid.getFilterGridState().getFilterCondition(), mainStatus);
        fillEntry("asstbill", "asst_", "asst_bizdate", service, service.getAsstEntity(), asstFilterGrid.getFilterGridState().getFilterCondition(), Arrays.asList("C"));
        cacheEntityNum();
        this.getView().updateView();
    }

    private void fillEntry(String entry, String prefix, String dateField, IManualSettleService service, String entity,
                           FilterCondition condition, List<String> status) {
        String amountField = service.getUnsettleField(entity);
        List<QFilter> filters = new ArrayList<>();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        filters.add(org != null ? new QFilter("org", "=", org.getPkValue()) : new QFilter("org", "in", getOrgIdList()));
        DynamicObject asstact = (DynamicObject) this.getModel().getValue("asstactvalue");
        if (asstact != null) {
            filters.add(new QFilter("asstact", "=", asstact.getPkValue()));
        }
        filters.add(new QFilter("billstatus", "in", status));
        filters.add(new QFilter("settlestatus", "!=", "settled"));
        filters.add(new QFilter(amountField, "!=", BigDecimal.ZERO));
        QFilter gridFilter = toQFilter(condition);
        if (gridFilter != null) {
            filters.add(gridFilter);
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id,billno,bizdate," + amountField, filters.toArray(new QFilter[0]));
        this.getModel().deleteEntryData(entry);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(entry);
        for (DynamicObject bill : bills) {
            DynamicObject row = rows.addNew();
            row.set("seq", rows.size());
            row.set(prefix + "billid", bill.getLong("id"));
            row.set(prefix + "billno", bill.getString("billno"));
            row.set(dateField, bill.getDate("bizdate"));
            row.set(prefix + "unsettleamt", bill.getBigDecimal(amountField));
            row.set(prefix + "settleamt", bill.getBigDecimal(amountField));
        }
    }

    /** A filter grid's rows as a filter: compare type "67" is equals; logic "1" joins a row by or, else by and. */
    private static QFilter toQFilter(FilterCondition condition) {
        QFilter filter = null;
        if (condition == null) {
            return null;
        }
        for (SimpleFilterRow row : condition.getFilterRow()) {
            if (!ManualSettleServletBillProvider.EQUALS.equals(row.getCompareType())) {
                throw new IllegalArgumentException("Unsupported compare type " + row.getCompareType());
            }
            QFilter rowFilter = new QFilter(row.getFieldName(), "=", row.getValue().get(0).getValue());
            if (filter == null) {
                filter = rowFilter;
            } else if ("1".equals(row.getLogic())) {
                filter.or(rowFilter);
            } else {
                filter.and(rowFilter);
            }
        }
        return filter;
    }

    /**
     * Refuses when an entry is empty or nothing is to be settled, when a row's settle amount is beyond
     * what is left to settle (or of the other sign), or when both sides' totals differ (as amounts,
     * so a red bill may settle a blue one).
     */
    protected boolean verify() {
        String mainNum = this.getPageCache().get("mainbillnum");
        String asstNum = this.getPageCache().get("asstbillnum");
        if (mainNum == null || "0".equals(mainNum) || asstNum == null || "0".equals(asstNum)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先查询本方和对方单据。", "ManualSettleBasePlugin_0", "fi-arapcommon"));
            return false;
        }
        BigDecimal mainTotal = total("mainbill", "e_");
        BigDecimal asstTotal = total("asstbill", "asst_");
        if (mainTotal == null || asstTotal == null) {
            this.getView().showTipNotification(ResManager.loadKDString("结算金额不能超过未结算金额。", "ManualSettleBasePlugin_1", "fi-arapcommon"));
            return false;
        }
        if (mainTotal.signum() == 0 || mainTotal.abs().compareTo(asstTotal.abs()) != 0) {
            this.getView().showTipNotification(ResManager.loadKDString("本方与对方的结算金额合计须相等且不为0。", "ManualSettleBasePlugin_2", "fi-arapcommon"));
            return false;
        }
        return true;
    }

    /** The settle amounts' total, or null when one is beyond its unsettled amount. */
    private BigDecimal total(String entry, String prefix) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : this.getModel().getEntryEntity(entry)) {
            BigDecimal settle = row.getBigDecimal(prefix + "settleamt");
            BigDecimal unsettle = row.getBigDecimal(prefix + "unsettleamt");
            if (settle.signum() * unsettle.signum() < 0 || settle.abs().compareTo(unsettle.abs()) > 0) {
                return null;
            }
            total = total.add(settle);
        }
        return total;
    }

    protected void settle() {
        if (!verify()) {
            return;
        }
        IManualSettleService service = getService();
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(getSettleRecordEntity()));
        record.set("org", this.getModel().getValue("org"));
        record.set("settlerelation", this.getModel().getValue("settlerelation"));
        record.set("settledate", new Date());
        record.set("mainentity", service.getMainEntity());
        record.set("asstentity", service.getAsstEntity());
        record.set("settleamt", total("mainbill", "e_"));
        Map<Long, BigDecimal> mainAmounts = amounts("mainbill", "e_", service.getMainEntity(), record);
        Map<Long, BigDecimal> asstAmounts = amounts("asstbill", "asst_", service.getAsstEntity(), record);
        service.settle(mainAmounts, asstAmounts);
        SaveServiceHelper.save(new DynamicObject[]{record});
        this.getView().showSuccessNotification(ResManager.loadKDString("结算成功。", "ManualSettleBasePlugin_3", "fi-arapcommon"));
        query();
    }

    /** The rows' settle amounts by bill id (rows of 0 left out), each also a detail row of the record. */
    private Map<Long, BigDecimal> amounts(String entry, String prefix, String entity, DynamicObject record) {
        Map<Long, BigDecimal> amounts = new LinkedHashMap<>();
        for (DynamicObject row : this.getModel().getEntryEntity(entry)) {
            BigDecimal settle = row.getBigDecimal(prefix + "settleamt");
            if (settle.signum() != 0) {
                amounts.put(row.getLong(prefix + "billid"), settle);
                DynamicObject detail = record.getDynamicObjectCollection("detail").addNew();
                detail.set("billentity", entity);
                detail.set("billid", row.getLong(prefix + "billid"));
                detail.set("billno", row.getString(prefix + "billno"));
                detail.set("amount", settle);
            }
        }
        return amounts;
    }
}
