/*
 * Fills a transfer-pay form from the payable bills (ap_finapbill) whose ids arrive in the form's
 * custom parameter pkIds. There are two fill paths. fillModelBySameKey collapses each bill into
 * one row with its summed unlocked amount and writes entryentity plus the header transferamount.
 * fillModel writes one entry row per bill detail that has a positive unlocked amount and splits
 * that amount into net, tax and local-currency parts. Both paths set the organization, exchange
 * rate date and table, the transfer date limits and the currencies, using the first source bill
 * and the ap_init settings as fallback. When the currencies differ, both call getExchangeRate,
 * which reads those header fields back from the model, so they must be set before it runs.
 */
package kd.fi.ap.formplugin.formservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.consts.Constants;
import kd.fi.arapcommon.dev.beanfactory.Scope;
import kd.fi.arapcommon.dev.beanfactory.Service;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.EmptyUtils;

@KSObject
@Service(scope = Scope.Prototype)
public class TransferPayEditController {

    /**
     * 查询应付单和转入信息相关字段
     */
    private DataSet queryFinBills(List<Object> pkIds) {
        // These header columns are also the grouping keys in queryFinBills, so adding a column
        // here also splits groups on it.
        String selectorHead = "id,billno,bizdate,org,asstacttype,asstact,payproperty,exratedate,exratetable,currency,basecurrency,exchangerate,amount,tax,pricetaxtotal";

        QFilter qFilter = new QFilter("id", "in", pkIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet("TransferPayQueryfin", "ap_finapbill",
            selectorHead + ",detailentry.unlockamt", new QFilter[]{qFilter}, "id");
        // 重新分组则可以去掉下层分录
        dataSet = dataSet.groupBy(selectorHead.split(",")).sum("detailentry.unlockamt").finish();
        return dataSet;
    }

    /**
     * 赋值界面公共部分
     */
    private void fillModelCommon(IDataModel model, IFormView view, List<Row> srcBills) {
        // Callers pass a non-empty list, and the first bill alone supplies org, asstacttype,
        // currency and base currency; the other bills are consulted only for the date and table
        // checks.
        Row srcBill = srcBills.get(0);
        Long orgId = srcBill.getLong("org");
        InitHelper init = new InitHelper(orgId, "ap_init");
        model.setValue("org", orgId);
        model.setValue("head_asstacttype", srcBill.getString("asstacttype"));

        // The loop stops as soon as a second distinct date appears, so a set size of 1 means every
        // bill shares the same exratedate.
        Set<Date> dates = new HashSet<>(2);
        for (Row fin : srcBills) {
            dates.add(fin.getDate("exratedate"));
            if (dates.size() > 1)
                break;
        }
        // 汇率日期相同设置为源汇率日期
        if (dates.size() == 1)
            model.setValue("exratedate", srcBill.getDate("exratedate"));
        else
            model.setValue("exratedate", new Date());

        Set<Long> exratetableIds = new HashSet<>(2);
        for (Row fin : srcBills) {
            Long exratetableId = fin.getLong("exratetable");
            exratetableIds.add(exratetableId);
            if (exratetableIds.size() > 1)
                break;
        }
        // 汇率表相同设置为源汇率表
        if (exratetableIds.size() == 1)
            model.setValue("exratetable", srcBill.get("exratetable"));
        else
            model.setValue("exratetable", init.getExrateTable());

        // The current period date from ap_init is used, falling back to the start date when it is
        // empty.
        Date currentDate = ObjectUtils.isEmpty(init.getCurrentDate()) ? init.getStartDate() : init.getCurrentDate();
        Date today = new Date();
        // Transfer and due dates move forward only when that date is later than today; otherwise
        // they keep their existing values.
        if (currentDate.after(today)) {
            model.setValue("transdate", currentDate);
            model.setValue("duedate", currentDate);
        }
        DateEdit transDate = view.getControl("transdate");
        // The transfer date picker cannot go earlier than the current period date.
        transDate.setMinDate(currentDate);

        long currencyId = srcBill.getLong("currency");
        long baseCurrencyId = srcBill.getLong("basecurrency");
        model.setValue("fincurrency", currencyId);
        model.setValue("basecurrency", baseCurrencyId);
        if (currencyId == baseCurrencyId) {
            view.setVisible(Boolean.FALSE, new String[]{"head_exchangerate", "translocalamount"});
            // When bill and base currency are the same, the rate is fixed at 1 with quotation "0",
            // which fillModel treats as multiply, so local amounts equal the original amounts.
            model.setValue("head_exchangerate", 1);
            model.setValue("quotation", "0");
        } else {
            // fincurrency, basecurrency, exratetable and exratedate were all set above, which
            // getExchangeRate needs.
            getExchangeRate(model, view);
        }

        int tagEntryRowCount = model.getEntryRowCount("tagentry");
        // The header account type is copied into tagentry only when exactly one row exists, and
        // only into row 0.
        if (tagEntryRowCount == 1) {
            model.setValue("t_asstacttype", model.getValue("head_asstacttype"), 0);
        }
    }

    /**
     * 相同核算维度下数据填充
     */
    public void fillModelBySameKey(IDataModel model, IFormView view) {
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        List<Object> pkIds = (List<Object>)customParams.get("pkIds");
        DataSet dataSet = queryFinBills(pkIds);
        if (dataSet.isEmpty())
            return;
        List<Row> srcBills = new ArrayList<>(16);
        // Rows are copied into a list because the DataSet is iterated once, while the bills are
        // traversed again by fillModelCommon and by the loop below.
        if (dataSet.hasNext()) {
            for (Row row : dataSet) {
                srcBills.add(row);
            }
        }
        fillModelCommon(model, view, srcBills);

        model.deleteEntryData("entryentity");
        // The entry gets one row per requested id, and rows are filled by position in the query
        // order, which is sorted by id.
        model.batchCreateNewEntryRow("entryentity", pkIds.size());

        EntryGrid entry = view.getControl("entryentity");
        int index = 0;
        // 可转入金额，需考虑币别，设置币别时，暂不考虑
        BigDecimal transferAmt = BigDecimal.ZERO;
        for (Row row : srcBills) {
            // Each grid field key is looked up as a column of the same name, except
            // cantransferamt, which takes the summed unlocked amount.
            for (FieldEdit fieldEdit : entry.getFieldEdits()) {
                String key = fieldEdit.getKey();
                Object value;
                if ("cantransferamt".equals(key)) {
                    value = row.get("detailentry.unlockamt");
                    transferAmt = transferAmt.add((BigDecimal)value);
                } else
                    value = row.get(key);
                // Empty values are skipped, so the row keeps whatever default that field already
                // had.
                if (!ObjectUtils.isEmpty(value))
                    model.setValue(key, value, index);
            }
            index++;
        }
        // The header total is the sum over all bills; bills with 100 and 50 unlocked give 150.
        model.setValue("transferamount", transferAmt);
    }

    @KSMethod
    public void fillModel(IDataModel model, IFormView view) {
        HashSet<Object> currencySet = new HashSet<>();
        HashSet<Object> billtypeSet = new HashSet<>();
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        List<Object> pkIds = (List<Object>)customParams.get("pkIds");

        // 查询应付单及其分录信息
        String selectors =
            "id,billno,org,asstact.name,asstacttype,currency,basecurrency,exratetable,exratedate,billtypeid,exchangerate,detailentry.spectype,detailentry.material,detailentry.e_assistantattr,detailentry.expenseitem,detailentry.quantity,detailentry.id,detailentry.unlockamt,bizdate,duedate,detailentry.measureunit,detailentry.taxrate,detailentry.taxrateid";
        QFilter qFilter = new QFilter("id", "in", pkIds);
        qFilter.and(new QFilter("detailentry.unlockamt", ">", Constants.ZERO));
        // The query returns one row per bill and detail pair, ordered by billno, so a bill with
        // three details appears three times.
        DynamicObjectCollection finBills = QueryServiceHelper.query("ap_finapbill", selectors, new QFilter[] {qFilter},
            "billno");
        if (finBills.isEmpty())
            return;
        DynamicObject billObj = finBills.get(0);
        model.setValue("org", billObj.getLong("org"));

        // The org was set from a Long id, and it is read back as a base data object to take its
        // primary key for InitHelper.
        InitHelper init = new InitHelper((Long)((DynamicObject)model.getValue("org")).getPkValue(), "ap_init");

        Set<Date> dates = new HashSet<>(2);
        for (DynamicObject fin : finBills) {
            dates.add(fin.getDate("exratedate"));
            if (dates.size() > 1)
                break;
        }
        // 汇率日期相同设置为源汇率日期
        if (dates.size() == 1)
            model.setValue("exratedate", billObj.getDate("exratedate"));
        else
            model.setValue("exratedate", new Date());

        Set<Long> exratetableIds = new HashSet<>(2);
        for (DynamicObject fin : finBills) {
            Long exratetableId = fin.getLong("exratetable");
            exratetableIds.add(exratetableId);
            if (exratetableIds.size() > 1)
                break;
        }
        // 汇率表相同设置为源汇率表
        if (exratetableIds.size() == 1)
            model.setValue("exratetable", billObj.get("exratetable"));
        else
            model.setValue("exratetable", init.getExrateTable());

        Long currencyId = billObj.getLong("currency");
        model.setValue("fincurrency", currencyId);
        Long basecurrencyId = billObj.getLong("basecurrency");
        model.setValue("basecurrency", basecurrencyId);
        if (billObj.getLong("currency") == billObj.getLong("basecurrency")) {
            view.setVisible(Boolean.FALSE, new String[] {"head_exchangerate", "translocalamount"});
            model.setValue("head_exchangerate", 1);
            model.setValue("quotation", "0");
        } else {
            // For foreign currency, the rate and local amount are shown and the rate made
            // editable, since the fetched rate may be absent or need changing.
            view.setVisible(Boolean.TRUE, new String[] {"head_exchangerate", "translocalamount"});
            view.setEnable(Boolean.TRUE, new String[] {"head_exchangerate"});
            getExchangeRate(model, view);
        }

        Date currentDate = init.getCurrentDate();
        if (ObjectUtils.isEmpty(currentDate)) {
            currentDate = init.getStartDate();
        }
        Date today = new Date();
        if (currentDate.after(today)) {
            // 转账日期和到期日
            model.setValue("transdate", currentDate);
            model.setValue("duedate", currentDate);
            // exratedate also moves to the current period date here, so a foreign-currency
            // rate is fetched again for that date.
            model.setValue("exratedate", currentDate);
            if (billObj.getLong("currency") != billObj.getLong("basecurrency")) {
                getExchangeRate(model, view);
            }
        }
        DateEdit transDate = view.getControl("transdate");
        transDate.setMinDate(currentDate);

        // 需要根据分录信息不同赋值
        for (DynamicObject finBill : finBills) {
            // Each detail is written to the row before the one just created. The trailing row left
            // after the loop is removed at the end.
            int entryIndex = model.createNewEntryRow("entry") - 1;
            model.setValue("asstactname", finBill.getString("asstact.name"), entryIndex);
            model.setValue("billnumber", finBill.getString("billno"), entryIndex);
            model.setValue("bizdate", finBill.getDate("bizdate"), entryIndex);
            model.setValue("transqty", finBill.getBigDecimal("detailentry.quantity"), entryIndex);
            currencySet.add(finBill.getLong("currency"));
            billtypeSet.add(finBill.get("billtypeid"));
            model.setValue("entrycurrency", finBill.getLong("currency"), entryIndex);
            DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(
                finBill.getLong("currency"), "bd_currency", "id,amtprecision,priceprecision");
            // Amounts round to 2 places unless the currency is found in cache, in which case its
            // amtprecision is used.
            int precision = 2;
            if (currency != null) {
                precision = currency.getInt("amtprecision");
            }
            model.setValue("exchangerate", finBill.getBigDecimal("exchangerate"), entryIndex);
            model.setValue("material", finBill.getLong("detailentry.material"), entryIndex);
            model.setValue("expenseitem", finBill.getLong("detailentry.expenseitem"), entryIndex);
            model.setValue("spectype", finBill.getString("detailentry.spectype"), entryIndex);
            model.setValue("e_assistantattr", finBill.get("detailentry.e_assistantattr"), entryIndex);

            BigDecimal unlockamt = finBill.getBigDecimal("detailentry.unlockamt");
            //税率
            BigDecimal taxrate = finBill.getBigDecimal("detailentry.taxrate").divide(BigDecimal.valueOf(100), RoundingMode.HALF_UP);
            // The net amount is derived from the tax-inclusive unlocked amount: 113.00 at 13%
            // gives 113 / 1.13 = 100.00.
            BigDecimal amount = unlockamt.divide(BigDecimal.ONE.add(taxrate), precision, RoundingMode.HALF_UP);
            model.setValue("unsettleamt", unlockamt, entryIndex);
            model.setValue("transamount", amount, entryIndex);
            // Tax is computed to 10 places and then rounded to currency precision: 113 × 0.13 /
            // 1.13 = 13.00. The unlocked amount itself becomes the tax-inclusive total.
            model.setValue("transtax", unlockamt.multiply(taxrate)
                    .divide(BigDecimal.ONE.add(taxrate), 10,RoundingMode.HALF_UP)
                            .setScale(precision, RoundingMode.HALF_UP)
                    , entryIndex);
            model.setValue("transpricetaxtotal", unlockamt, entryIndex);


            // The header rate fetched by getExchangeRate is applied to every row. With an empty
            // rate, the local amount stays zero.
            BigDecimal exchangeRate = (BigDecimal)model.getValue("head_exchangerate");
            String quotation = (String)model.getValue("quotation");
            BigDecimal translocalamount = BigDecimal.ZERO;
            if (!EmptyUtils.isEmpty(exchangeRate)) {
                // Quotation "1" divides and any other value multiplies: 113.00 at rate 7 gives
                // 16.14 when divided and 791.00 when multiplied.
                if ("1".equals(quotation)) {
                    translocalamount = unlockamt.divide(exchangeRate, precision, RoundingMode.HALF_UP);
                } else {
                    translocalamount = unlockamt.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
                }
            }
            model.setValue("translocalamount", translocalamount, entryIndex);
            model.setValue("measureunit", finBill.getLong("detailentry.measureunit"), entryIndex);
            model.setValue("taxrateid", finBill.getLong("detailentry.taxrateid"), entryIndex);
            model.setValue("finbillid", finBill.get("id"), entryIndex);
            model.setValue("finentryid", finBill.get("detailentry.id"), entryIndex);
        }
        int count = model.getEntryRowCount("entry");
        model.deleteEntryRow("entry", count - 1);
        // 设置跨币别
        if (currencySet.size() < 2) {
            model.setValue("isdfcurrency", Boolean.FALSE);
            model.setValue("fincurrency", billObj.getLong("currency"));
        } else {
            model.setValue("isdfcurrency", Boolean.TRUE);
        }
        // 设置跨业务大类标志
        if (billtypeSet.size() > 1) {
            // Mixed bill types set the same isdfcurrency flag as mixed currencies, so either
            // condition marks the transfer.
            model.setValue("isdfcurrency", Boolean.TRUE);
        }
        model.setValue("asstacttype", billObj.get("asstacttype"));
    }

    // 获取汇率
    public void getExchangeRate(IDataModel model, IFormView view) {
        // All three fields are cast and dereferenced without null checks, so fincurrency,
        // basecurrency and exratetable must already hold base data objects.
        DynamicObject srcCurrency = (DynamicObject)model.getValue("fincurrency");
        DynamicObject destCurrency = (DynamicObject)model.getValue("basecurrency");
        DynamicObject exrateTable = (DynamicObject)model.getValue("exratetable");
        long srcCurrencyId = srcCurrency.getLong("id");
        long destCurrencyId = destCurrency.getLong("id");
        long exrateTableId = exrateTable.getLong("id");
        Date exrateDate = (Date)model.getValue("exratedate");

        Map<String, Object> exrateMap =
            BaseDataHelper.getExchangeRateMap(exrateTableId, srcCurrencyId, destCurrencyId, exrateDate);
        if (exrateMap != null) {
            boolean quoteType = (Boolean)exrateMap.get("quoteType");
            // A true quoteType maps to "1", which fillModel treats as dividing by the rate.
            String quotation = quoteType ? "1" : "0";
            model.setValue("quotation", quotation);
            Object exchangeRate = exrateMap.get("exchangeRate");
            // An empty rate shows an error and returns, leaving head_exchangerate unchanged, while
            // quotation has already been updated. A null map changes nothing at all.
            if (EmptyUtils.isEmpty(exchangeRate)) {
                view.showErrorNotification(ResManager.loadKDString("该结算币别汇率为空！", "TransferEditController_0", "fi-ar-formplugin"));
                return;
            }
            model.setValue("head_exchangerate", (BigDecimal)exchangeRate);
        }
    }

}
