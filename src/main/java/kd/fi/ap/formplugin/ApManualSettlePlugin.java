/*
 * Drives the accounts-payable manual settlement form. When the form is opened with a JSON list of
 * payable bill ids in the "finapbills" parameter, afterBindData loads those bills and fills the
 * main filter grid with one row per bill number. It also builds the counterpart filter through a
 * provider, narrows the settlement relation list to four payable options, caches the
 * submit-and-settle flag and fires the query button; without that parameter it applies default
 * filters. propertyChanged reloads the settle parameter when org changes, clears both entries when
 * the relation changes in passed-bills mode, and relabels the two business-date fields from the
 * metadata of the bill types the chosen relation pairs. The base class uses getOrgIdList,
 * getService and getSettleRecordEntity to get its orgs, settle service and record entity.
 */
package kd.fi.ap.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.helper.OrgHelper;
import kd.fi.ap.mservice.SettleServiceFactory;
import kd.fi.arapcommon.form.ManualSettleBasePlugin;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.manualsettle.ManualProviderParam;
import kd.fi.arapcommon.service.manualsettle.ManualSettleServletBillProviderFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * ap手工结算插件
 */
public class ApManualSettlePlugin extends ManualSettleBasePlugin {
    /**
     * Only getOrgIdList writes to this logger, to record how many orgs each filtering step keeps.
     */
    private static Log logger = LogFactory.getLog(ApManualSettlePlugin.class);
    /**
     * Filled in afterBindData from the passed ids; propertyChanged treats a non-empty list as the
     * sign that upstream bills were passed in.
     */
    private List<Long> billIds = new LinkedList<>();

    @Override
    public void afterBindData(EventObject e) {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam("finapbills");
        if (!ObjectUtils.isEmpty(customParam)) {
            // Parses the parameter as a JSON array of strings and skips blank entries, so
            // ["1001","","1002"] gives ids 1001 and 1002; a non-numeric entry makes Long.valueOf
            // throw.
            List<String> strArray = JSON.parseArray(customParam.toString(), String.class);
            for (String str : strArray) {
                if (StringUtils.isNotBlank(str)) {
                    billIds.add(Long.valueOf(str));
                }
            }
            // Loads only the listed fields; ids with no matching bill are simply absent from the
            // result.
            DynamicObject[] finapbills = BusinessDataServiceHelper.load("ap_finapbill", "id,billno,org,asstacttype,asstact,currency,billstatus,settlestatus", new QFilter[]{new QFilter("id", "in", billIds)});
            // If none of the ids match a bill, nothing below runs: no filters are set and the
            // dates are not locked.
            if (!ObjectUtils.isEmpty(finapbills) && finapbills.length > 0) {

                // setFilterValue reads org, asstactvalue and settlerelation from the model as they
                // stand now, so those values must already be bound.
                setFilterValue(finapbills);
                setSettlerelationView();

                // 锁定业务日期与单据日期，不允许修改
                this.lockSettleDate();

                //根据传递的参数，设置提交并结算选项
                boolean submitSettle = formShowParameter.getCustomParam("submitsettle");

                // 如果上游单据状态为已提交，则结算关系不可修改
                String billStatus = formShowParameter.getCustomParam("billstatus");
                // Only the status code "B" passed by the caller disables the relation field; any
                // other value leaves it editable.
                if ("B".equals(billStatus)) {
                    // 设为不可编辑
                    this.getView().setEnable(Boolean.FALSE, "settlerelation");
                }
                // Stored in the page cache as the text "true" or "false".
                getPageCache().put("submitsettle", String.valueOf(submitSettle));
                //根据传递的主单，默认查询
                Button btnQuery = this.getControl("btnquery");
                // Registering this plugin as a listener before click() makes the query run at once
                // with the prefilled filters.
                btnQuery.addClickListener(this);
                btnQuery.click();
            }
        } else {
            this.setDefaultFilterValue();
            // 锁定业务日期与单据日期，不允许修改
            this.lockSettleDate();
        }
        // Runs in both branches and gives captions for the default pairing of payable bill with
        // payment bill, matching the "appaysettle" case below.
        this.setBizDateName("ap_finapbill", "cas_paybill");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // super runs first so the new data, including org, exists before the settle parameter is
        // read.
        super.afterCreateNewData(e);
        initSettleParam();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("org".equals(name)) {
            this.initSettleParam();
        }
        //传入上游单据时，结算关系改变后清空分录
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam("finapbills");
        // Applies only when bills were passed in and at least one id was parsed.
        if (!ObjectUtils.isEmpty(customParam) && !ObjectUtils.isEmpty(billIds) && billIds.size() > 0) {
            if ("settlerelation".equals(name)) {
                // Entries queried under the old relation no longer fit the new one, so both are
                // cleared, the entry counts are cached again and the view is refreshed.
                this.getModel().deleteEntryData("mainbill");
                this.getModel().deleteEntryData("asstbill");
                this.cacheEntityNum();
                this.getView().updateView();
            }
        }

        if ("settlerelation".equals(name)) {
            String key = this.getModel().getValue("settlerelation").toString();
            // Maps each relation to its main and counterpart bill types; for example "aprecsettle"
            // uses cas_recbill as main and cas_paybill as counterpart, and unknown keys leave the
            // captions unchanged.
            switch (key) {
                case "appaysettle":
                    setBizDateName("ap_finapbill", "cas_paybill");
                    break;
                case "aparsettle":
                    setBizDateName("ap_finapbill", "ar_finarbill");
                    break;
                case "payrecsettle":
                    setBizDateName("cas_paybill", "cas_recbill");
                    break;
                case "aprecsettle":
                    setBizDateName("cas_recbill", "cas_paybill");
                    break;
                case "apself":
                    setBizDateName("ap_finapbill", "ap_finapbill");
                    break;
                case "payself":
                    setBizDateName("cas_paybill", "cas_paybill");
                    break;
                default:
                    break;
            }

        }
    }


    /**
     * When both sides are the same bill type, one metadata lookup sets both captions.
     */
    protected void setBizDateName(String mainFormId, String astFormId) {
        if (mainFormId.equals(astFormId)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(mainFormId);
            this.setCaption(entityType, true, true);
        } else {
            //获取本方单据的业务日期名称
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(mainFormId);
            this.setCaption(entityType, true, false);
            //获取往来方单据的业务日期名称
            MainEntityType asstEntityType = EntityMetadataCache.getDataEntityType(astFormId);
            this.setCaption(asstEntityType, false, true);
        }
    }

    /**
     * Finds the filter field named exactly "bizdate" in the entity and copies its localized
     * caption to the main and/or counterpart date control; if the entity has no such field, both
     * captions stay as they are.
     */
    protected void setCaption(MainEntityType entityType, boolean isMain, boolean isAsst) {
        List<FilterField> filterFields = EntityTypeUtil.getInstance().getFilterFields(entityType);
        for (FilterField field : filterFields) {
            if (!"bizdate".equals(field.getFullFieldName())) {
                continue;
            }
            //设置字段描述
            String bizDateCaption = field.getCaption().getLocaleValue();
            DateEdit mainEdit = this.getControl("bizdate");
            if (isMain) {
                mainEdit.setCaption(new LocaleString(bizDateCaption));
            }
            DateEdit asstEdit = this.getControl("asst_bizdate");
            if (isAsst) {
                asstEdit.setCaption(new LocaleString(bizDateCaption));
            }
            break;
        }
    }

    @Override
    protected List<Long> getOrgIdList() {
        // Two steps: bank orgs the current user may use for this form, then only those of them
        // whose AP initialization is finished.
        List<Long> orgIds = new ArrayList<>();
        Long userId = RequestContext.get().getCurrUserId();
        // 取有权限的银行组织
        DynamicObjectCollection orgList = OrgHelper.getAuthorizedBankOrg(userId, this.getView().getEntityId(), "47150e89000000ac",
                "fisaccounting");
        for (DynamicObject org : orgList) {
            orgIds.add(org.getLong("id"));
        }
        logger.info("手工结算有权限的组织：" + orgIds.size() + "个");
        // With no authorized orgs the query is skipped and an empty list is returned.
        if (orgIds.size() > 0) {
            // 取已经财务初始化的组织
            DynamicObjectCollection apInitColl = QueryServiceHelper.query("ap_init", "id,org",
                    new QFilter[] {new QFilter("isfinishinit", "=", Boolean.TRUE), new QFilter("org", "in", orgIds)});
            logger.info("QueryServiceHelper.query查出已经初始化的组织：" + apInitColl.size() + "个");
            // 重新组装
            orgIds.clear();
            for (DynamicObject apInit : apInitColl) {
                logger.info("query符合条件的组织：" + apInit.getLong("org"));
                orgIds.add(apInit.getLong("org"));
            }
        }
        return orgIds;
    }

    @Override
    protected String getSettleRecordEntity() {
        return "ap_settlerecord";
    }

    @Override
    protected IManualSettleService getService() {
        //获取结算关系
        String settleRelation = (String) this.getModel().getValue("settlerelation");
        //获取结算工厂
        return SettleServiceFactory.getManualService(settleRelation);
    }

    protected void initSettleParam() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // With no org selected, settleparam keeps its previous value.
        if (org != null) {
            int apSettleParam = ArApHelper.getApSettleParam(org.getPkValue());
            this.getModel().setValue("settleparam", apSettleParam);
        }
    }

    protected void setFilterValue(DynamicObject[] finapbills) {
        //主单设置
        FilterGrid mainFilterGrid = this.getControl("mainfiltergrid");
        FilterCondition mainFilter = new FilterCondition();
        // Builds one billno row for each loaded bill, using its bill number and the compare type
        // and logic codes as given.
        List<SimpleFilterRow> mainRows = new ArrayList<>(64);

        for (DynamicObject data : finapbills) {
            SimpleFilterRow billNoRow = new SimpleFilterRow();
            billNoRow.setCompareType("67");
            billNoRow.setFieldName("billno");
            billNoRow.setLogic("1");
            List<FilterValue> billNoValues = new ArrayList<>();
            FilterValue billNoValue = new FilterValue();
            billNoValue.setValue(data.getString("billno"));
            billNoValues.add(billNoValue);
            billNoRow.setValue(billNoValues);
            mainRows.add(billNoRow);
        }
        mainFilter.setFilterRow(mainRows);
        mainFilterGrid.SetValue(mainFilter);

        //往来主单设置
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject asstact = (DynamicObject) this.getModel().getValue("asstactvalue");
        String settleRelation = (String) this.getModel().getValue("settlerelation");
        //组装查询条件
        ManualProviderParam param = new ManualProviderParam();
        param.setOrgPk(org == null ? null : org.getPkValue());
        param.setSettleRelation(settleRelation);
        param.setFields(getMainGridFields());
        param.setSettleEntryParam(getSettleEntryParam());
        param.setAsstact(asstact);

        //往来列表设置
        FilterGrid asstFilterGrid = this.getControl("asstfiltergrid");
        // The counterpart filter is taken from the first loaded bill only, and a provider from the
        // same factory call is kept in asstProvider.
        FilterCondition asstFilter = ManualSettleServletBillProviderFactory.getAsstBillProvider(param).getServletFilter(finapbills[0]);
        asstProvider = ManualSettleServletBillProviderFactory.getAsstBillProvider(param);
        asstFilterGrid.SetValue(asstFilter);
    }

    @Override
    protected boolean verify() {
        // Adds no checks of its own beyond the base class.
        return super.verify();
    }

    protected void setSettlerelationView(){
        // Replaces the combo items with the four payable relations, so payrecsettle and payself
        // are not offered here, although propertyChanged still handles them.
        ComboEdit comboEdit = getView().getControl("settlerelation");
        List<ComboItem> newComboItem = new ArrayList<>();
        newComboItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("应付付款结算", "ApManualSettlePlugin_2", "fi-ap-formplugin")), "appaysettle"));
        newComboItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("应付冲应收", "ApManualSettlePlugin_3", "fi-ap-formplugin")), "aparsettle"));
        newComboItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("应付退款结算", "ApManualSettlePlugin_4", "fi-ap-formplugin")), "aprecsettle"));
        newComboItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("应付红蓝对冲", "ApManualSettlePlugin_5", "fi-ap-formplugin")), "apself"));
        comboEdit.setComboItems(newComboItem);
    }
}
