/*
 * Fills in and recalculates a payable bill's fields while it is imported from Excel, working on
 * the one data model given to the constructor. The import events arrive in order: initImportData
 * marks the page cache, beforeImportData validates the row and sets header defaults, and
 * afterImportData applies the organization's init settings, sets the exchange rate, recomputes
 * every detail row and the header totals, then the expense allocation and the payment plan. Each
 * detail row goes through a price calculator chosen by the tax and total flags, then a
 * local-currency calculator, and the results are written back and summed. Per-organization init
 * helpers, unit conversion rates and system parameter values are cached in fields, so they are
 * reused by every bill this instance handles.
 */
package kd.fi.ap.formplugin.formservice.fin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.enums.DiscountModeEnum;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.arapcommon.business.price.AbstractPriceCalculator;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.ImportValidateHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.QuotationHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.MaterialRow;

/**
 * @desc: 应付单Excel导入助手
 */
public class FinApBillImportHelper {
    private static Log logger = LogFactory.getLog(FinApBillImportHelper.class);
    private IDataModel model;
    private IPageCache pageCache;
    /**
     * InitHelper of the organization of the bill being processed; setValue replaces it on each
     * call from initMap, so it only reflects the latest bill.
     */
    private InitHelper init;
    //组织InitMap<org,InitHelper>
    private Map<Long, InitHelper> initMap = new HashMap<>(8);
    /**
     * Created on first use by getQuotationHelper and then kept for the life of this helper.
     */
    private QuotationHelper quotationHelper;
    // 缓存，减少计算转换率
    private Map<String, BigDecimal> convertRateMap = new HashMap<>(8);

    /**
     * Both arguments are stored as is; every other method reads and writes this same model, so one
     * helper serves one form.
     */
    public FinApBillImportHelper(IDataModel model, IPageCache pageCache) {
        this.model = model;
        this.pageCache = pageCache;
    }

    /**
     * Only writes the page-cache flag; nothing is read from the event argument.
     */
    public void initImportData(InitImportDataEventArgs e) {
        //设置导入标识
        pageCache.put("isWebApi", "true");
    }

    /**
     * Validation runs first, so it still applies to append-entry requests that skip the defaults
     * below.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        ImportValidateHelper.validate(e, model);
        Map<String, Object> sourceData = e.getSourceData();
        //追加分录，不需要设置默认值
        String url = RequestContext.get().getClientUrl();
        // A client URL containing appendentryrows means rows are being appended to an existing
        // bill, so its header values are left untouched.
        if (!ObjectUtils.isEmpty(url) && url.contains("appendentryrows")) return;

        // Each default is applied only when that column is empty in the source row; the due date
        // falls back to the current time when no payment condition is given.
        if (EmptyUtils.isEmpty(sourceData.get("paycond")))
            model.setValue("duedate", new Date());
        if (EmptyUtils.isEmpty(sourceData.get("purmode")))
            //采购方式默认赊购
            model.setValue("purmode", "CREDIT");
        if (EmptyUtils.isEmpty(sourceData.get("exratedate")))
            model.setValue("exratedate", new Date());
    }

    /**
     * Runs after the framework has put the imported values into the model; setValue recomputes
     * rows and totals before the payment plan is handled, because the plan reads the recalculated
     * amounts.
     */
    public void afterImportData(ImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();
        Object importedExchangeRate = sourceData.get("exchangerate");

        String url = RequestContext.get().getClientUrl();
        if (!ObjectUtils.isEmpty(url) && url.contains("appendentryrows")) return;

        Map<String, Object> opMap = e.getOption();
        // The import type comes from the import options; only the value override forces the
        // payment plan to be rebuilt from scratch.
        String type = (String) opMap.get("importtype");
        setValue((IBillModel) model, type, importedExchangeRate);
        if ("override".equals(type)) {
            // 覆盖导入时重新计算付款计划
            FinApBillFormHelper.calculatePlan(model);
        } else {
            //计划分录为空时，计算付款计划
            DynamicObjectCollection planEntry = model.getEntryEntity("planentity");
            // A plan whose rows all have a zero or empty amount counts as empty; if so, the plan
            // is built only for a bill that is not yet saved, otherwise the imported plan rows are
            // kept and only their local amounts are derived.
            if (isPlanEntryEmpty(planEntry)) {

                // 数据库中不存在该单据时才计算
                if (!QueryServiceHelper.exists("ap_finapbill", ((IBillModel) model).getPKValue())) {
                    FinApBillFormHelper.calculatePlan(model);
                }
            } else {
                BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate");
                String quotation = (String) model.getValue("quotation");
                // With quotation 1 the foreign amount is divided by the rate, so a zero rate would
                // make divide throw; switching to 0 turns it into a multiply that yields zero.
                if ("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                    quotation = "0";
                }
                int localPrecision = FinApBillFormHelper.getLocalPrecision(model);

                int size = planEntry.size();
                for (int i = 0; i < size; i++) {
                    BigDecimal planAmount = (BigDecimal) model.getValue("planpricetax", i);

                    BigDecimal planLocalAmount = BigDecimal.ZERO;
                    // Example with local precision 2: planpricetax 100 and rate 7 give 14.29 under
                    // quotation 1 (100 / 7, half up) and 700.00 under quotation 0.
                    if ("1".equals(quotation)) {
                        planLocalAmount = planAmount.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
                    } else {
                        planLocalAmount = planAmount.multiply(exchangeRate)
                                .setScale(localPrecision, RoundingMode.HALF_UP);
                    }
                    // The local plan amount also becomes the unsettled local amount, while the
                    // foreign plan amount fills both the unsettled and the unlocked foreign
                    // amounts.
                    model.setValue("planpricetaxloc", planLocalAmount, i);
                    model.setValue("unplansettlelocamt", planLocalAmount, i);
                    model.setValue("unplansettleamt", planAmount, i);
                    model.setValue("unplanlockamt", planAmount, i);
                }
            }
        }

    }

    /**
     * Does nothing without an organization, since the init settings, precisions and parameters
     * used later all depend on it.
     */
    private void setValue(IBillModel model, String type, Object exchangeRate) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (ObjectUtils.isEmpty(org)) {
            return;
        }
        //根据组织，获取对应的initHelper
        Long orgPk = (Long) org.getPkValue();
        // InitHelper is built once per organization id against ap_init and reused for later bills
        // of the same organization.
        init = initMap.get(orgPk);
        if (ObjectUtils.isEmpty(init)) {
            init = new InitHelper(orgPk, "ap_init");
            initMap.put(orgPk, init);
        }
        if (ObjectUtils.isEmpty(init.getInitId())) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织：%s，没有进行初始化设置！", "FinApBillEdit_16", "fi-ap-formplugin"), org.getString("name")));
        }
        // Init defaults are applied before the source type changes from manual to import and
        // before the rate and amounts are worked out.
        FinApBillFormHelper.createByInit(model, pageCache, init);
        if (BillSrcTypeEnum.MANUAL.getValue().equals(model.getValue("billsrctype"))) {
            model.setValue("billsrctype", BillSrcTypeEnum.IMPORT.getValue());
        }

        // 如果单据币和本位币相等，则自动填写汇率=1
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
        // Same currency means no conversion: rate 1 with quotation 0, so local amounts equal
        // foreign amounts.
        if (!ObjectUtils.isEmpty(currency) && !ObjectUtils.isEmpty(baseCurrency)
                && currency.getPkValue().equals(baseCurrency.getPkValue())) {
            model.setValue("exchangerate", BigDecimal.ONE);
            model.setValue("quotation", "0");
        } else {
            // 通过汇率表自动带出汇率
            getQuotationHelper().getExchangeRate4Import(model);
        }


        // Order matters: setCalculatorAmt reads the exchange rate and quotation set above, and
        // calAllocation reads the header amount that setCalculatorAmt sums, so these calls cannot
        // be swapped.
        model.setValue("billstatus", "A");
        //导入时设置单据状态为暂存
        setCalculatorAmt(model, type);
        //费用分摊页签分摊总金额计算
        calAllocation(model, type);

    }

    /**
     * Recomputes the expense allocation rows only when allocation is switched on, using the header
     * amount excluding tax and base-currency precision for both allocated and local amounts.
     */
    private void calAllocation(IBillModel model, String type) {
        //费用分摊
        boolean isExpenseAlloc = (Boolean) model.getValue("isexpensealloc");
        if (!isExpenseAlloc) {
            return;
        }
        int count = model.getEntryEntity("allocationentry").size();
        BigDecimal amount = (BigDecimal) model.getValue("amount");
        // A zero header amount removes every allocation row, which also keeps the percentage
        // branch below from dividing by zero.
        if (BigDecimal.ZERO.compareTo(amount) == 0) {
            DynamicObjectCollection allocationEntry = model.getEntryEntity("allocationentry");
            allocationEntry.clear();
            return;
        }
        //本位币精度
        DynamicObject basecurrency = (DynamicObject) model.getValue("basecurrency");
        int localprecision = basecurrency.getInt("amtprecision");
        BigDecimal exchangerate = (BigDecimal) model.getValue("exchangerate");
        //按照金额(包含金额)百分比
        boolean isAllocateByPer = (Boolean) model.getValue("allocatebyper");
        String quotation = (String) model.getValue("quotation");
        // Same zero-rate fallback as for the payment plan, so the indirect-quotation division
        // cannot divide by zero.
        if ("1".equals(quotation) && exchangerate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }
        if (isAllocateByPer) {
            for (int i = 0; i < count; i++) {
                BigDecimal allocationPer = (BigDecimal) model.getValue("a_allocationper", i);
                // Example with precision 2: amount 1000 and 25 percent give 250.00; the local
                // amount is 1000 × 25 × 7 / 100 = 1750.00 at rate 7 under quotation 0, and 1000 ×
                // 25 / (7 × 100) = 35.71 under quotation 1.
                model.setValue("a_allocationamt", amount.multiply(allocationPer).divide(BigDecimal.valueOf(100), localprecision, RoundingMode.HALF_UP), i);
                if ("0".equals(quotation)) {
                    model.setValue("a_localamt", amount.multiply(allocationPer).multiply(exchangerate).divide(BigDecimal.valueOf(100), localprecision, RoundingMode.HALF_UP), i);
                } else {
                    model.setValue("a_localamt", amount.multiply(allocationPer).divide(exchangerate.multiply(BigDecimal.valueOf(100)), localprecision, RoundingMode.HALF_UP), i);
                }

            }
        } else {
            //按照分摊金额计算百分比
            for (int i = 0; i < count; i++) {
                BigDecimal allocationAmt = (BigDecimal) model.getValue("a_allocationamt", i);
                // Percentage is the allocated amount over the header amount: 250 of 1000 gives
                // 25.00, rounded to the base-currency precision.
                model.setValue("a_allocationper", allocationAmt.multiply(BigDecimal.valueOf(100)).divide(amount, localprecision, RoundingMode.HALF_UP), i);
                if ("0".equals(quotation)) {
                    model.setValue("a_localamt", allocationAmt.multiply(exchangerate).setScale(localprecision, RoundingMode.HALF_UP), i);
                } else {
                    model.setValue("a_localamt", allocationAmt.divide(exchangerate, localprecision, RoundingMode.HALF_UP), i);
                }
            }
        }
    }

    /**
     * Normalises each detail row, recalculates its prices and amounts, then replaces the header
     * totals with the sums of the recalculated rows.
     */
    private void setCalculatorAmt(IBillModel m, String type) {
        int count = m.getEntryEntity("detailentry").size();
        BigDecimal priceTaxTotal = BigDecimal.ZERO;
        BigDecimal priceTaxTotalBase = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal localamt = BigDecimal.ZERO;
        BigDecimal unverifyamount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxlocamt = BigDecimal.ZERO;
        BigDecimal unsettleamount = BigDecimal.ZERO;
        BigDecimal unsettlelocalamt = BigDecimal.ZERO;
        BigDecimal uninvoicedamt = BigDecimal.ZERO;
        BigDecimal adjustamt = BigDecimal.ZERO;
        BigDecimal adjustamtlocal = BigDecimal.ZERO;
        // These two flags decide which price calculator calculatorEntryAmt builds for every row.
        boolean includeTax = (Boolean) m.getValue("isincludetax");
        boolean isPriceTotal = (Boolean) m.getValue("ispricetotal");
        DynamicObject currency = (DynamicObject) m.getValue("currency");
        // Foreign amounts round to the bill currency precision and local amounts to the base
        // currency precision.
        int precision = currency.getInt("amtprecision");
        DynamicObject basecurrency = (DynamicObject) m.getValue("basecurrency");

        int localprecision = basecurrency.getInt("amtprecision");

        BigDecimal rate = (BigDecimal) m.getValue("exchangerate");
        String quotation = (String) m.getValue("quotation");
        if ("1".equals(quotation) && rate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }
        // Lives for one call only and is keyed by material id and measure unit id, so rows
        // repeating a pair share one MaterialRow and one conversion-rate lookup.
        Map<String, MaterialRow> rowMap = new HashMap<>();
        for (int i = 0; i < count; i++) {
            DynamicObject material = (DynamicObject) m.getValue("material", i);
            if (!ObjectUtils.isEmpty(material)) {
                //按物料基本单位自动填充基本单位和计量单位
                DynamicObject baseunit = material.getDynamicObject("baseunit");
                // The base unit always follows the material, while the measure unit is filled only
                // when the row left it blank.
                if (!ObjectUtils.isEmpty(baseunit)) {
                    Object baseunitPk = baseunit.getPkValue();
                    m.setValue("e_baseunit", baseunitPk, i);
                    if (ObjectUtils.isEmpty(m.getValue("measureunit", i))) {
                        m.setValue("measureunit", baseunitPk, i);
                    }
                }

                // 按物料和计量单位缓存物料行信息
                DynamicObject measureUnit = (DynamicObject) m.getValue("measureunit", i);
                long materialID = (long) material.getPkValue();
                long measureUnitID = (long) measureUnit.getPkValue();
                String key = materialID + "-" + measureUnitID;
                MaterialRow row = null;
                if (!rowMap.containsKey(key)) {
                    row = buildMaterialRow(material, baseunit, measureUnitID);
                    rowMap.put(key, row);
                } else {
                    row = rowMap.get(key);
                }
                setMaterialRow(m, row, i);
                // 基本单位数量
                BigDecimal quantity = (BigDecimal) m.getValue("quantity", i);
                // Base quantity is the imported quantity times the cached coefficient, e.g.
                // coefficient 12 and quantity 3 give 36.
                m.setValue("e_baseunitqty", row.getUnitCoefficient().multiply(quantity), i);
            }
            // 是否赠品
            if ((boolean) m.getValue("ispresent", i)) {
                m.setValue("price", BigDecimal.ZERO, i);
                m.setValue("pricetax", BigDecimal.ZERO, i);
            }
            // 如果折扣方式 为空或者按照 "整单"，则默认折扣率 为0
            if (DiscountModeEnum.NULL.getValue().equals(m.getValue("discountmode", i))
                    || DiscountModeEnum.TOTAL.getValue().equals(m.getValue("discountmode", i))) {
                m.setValue("discountrate", BigDecimal.ZERO, i);
            }
            //税率为空时，按税率编码自动填充税率值
            DynamicObject taxrateid = (DynamicObject) m.getValue("taxrateid", i);
            // taxrateid may have just been filled by setMaterialRow from the material default,
            // which is why this check comes after it in the same pass.
            if (!ObjectUtils.isEmpty(taxrateid) && EmptyUtils.isEmpty(m.getValue("taxrate", i))) {
                m.setValue("taxrate", taxrateid.getBigDecimal("taxrate"), i);
            }
            // The deductible rate is read once the row's tax rate is filled.
            if (!ObjectUtils.isEmpty(material)) {
                BigDecimal decRate = (BigDecimal) m.getValue("deductiblerate", i);
                boolean isFarm = (boolean) m.getValue("e_farmproducts", i);
                boolean farmProducts = material.getBoolean("farmproducts");
                // Deductible rate cases: an unflagged row with a zero rate takes the material's
                // rate if the material is a farm product, else the row tax rate, and copies the
                // material's flag; an unflagged row with a rate only copies the flag; a flagged
                // row with a zero rate gets the rate the same way; a flagged row with a rate stays
                // as it is.
                if (!isFarm && decRate.compareTo(BigDecimal.ZERO) == 0) {
                    BigDecimal deRate = farmProducts ? material.getBigDecimal("deductiblerate") : (BigDecimal) m.getValue("taxrate", i);
                    m.setValue("deductiblerate", deRate, i);
                    m.setValue("e_farmproducts", farmProducts, i);
                } else if (!isFarm && decRate.compareTo(BigDecimal.ZERO) != 0) {
                    m.setValue("e_farmproducts", farmProducts, i);
                } else if (isFarm && decRate.compareTo(BigDecimal.ZERO) == 0) {
                    BigDecimal deRate = farmProducts ? material.getBigDecimal("deductiblerate") : (BigDecimal) m.getValue("taxrate", i);
                    m.setValue("deductiblerate", deRate, i);
                }
            }

            // Every row is recalculated, including rows without a material; its results are then
            // read back from the model and added to the running totals.
            calculatorEntryAmt(m, includeTax, isPriceTotal, rate, precision, localprecision, i, quotation);
            priceTaxTotal = priceTaxTotal.add((BigDecimal) m.getValue("e_pricetaxtotal", i));
            priceTaxTotalBase = priceTaxTotalBase.add((BigDecimal) m.getValue("e_pricetaxtotalbase", i));
            amount = amount.add((BigDecimal) m.getValue("e_amount", i));
            localamt = localamt.add((BigDecimal) m.getValue("e_amountbase", i));
            unverifyamount = unverifyamount.add((BigDecimal) m.getValue("e_unverifyamount", i));
            tax = tax.add((BigDecimal) m.getValue("e_tax", i));
            taxlocamt = taxlocamt.add((BigDecimal) m.getValue("e_taxlocalamt", i));
            unsettleamount = unsettleamount.add((BigDecimal) m.getValue("unsettleamt", i));
            unsettlelocalamt = unsettlelocalamt.add((BigDecimal) m.getValue("unsettleamtbase", i));
            uninvoicedamt = uninvoicedamt.add((BigDecimal) m.getValue("e_uninvoicedamt", i));
            adjustamt = adjustamt.add((BigDecimal) m.getValue("e_adjustamount", i));
            adjustamtlocal = adjustamtlocal.add((BigDecimal) m.getValue("e_adjustlocalamt", i));
        }

        // Header totals are written once after the loop; an empty detail entry leaves them all
        // zero.
        m.setValue("unsettleamount", unsettleamount);
        m.setValue("unsettleamountbase", unsettlelocalamt);
        m.setValue("pricetaxtotal", priceTaxTotal);
        m.setValue("pricetaxtotalbase", priceTaxTotalBase);

        m.setValue("amount", amount);
        m.setValue("amountbase", localamt);
        m.setValue("unverifyamount", unverifyamount);

        m.setValue("tax", tax);
        m.setValue("taxlocamt", taxlocamt);

        m.setValue("uninvoicedamt", uninvoicedamt);
        m.setValue("adjustamount", adjustamt);
        m.setValue("adjustlocalamt", adjustamtlocal);

    }

    /**
     * The four if branches cover every combination of the two flags, so a calculator is always
     * built: the row input it starts from is the tax-inclusive unit price, the unit price, the
     * amount or the price-tax total, depending on the flags.
     */
    protected void calculatorEntryAmt(IDataModel m, boolean includeTax, boolean isPriceTotal, BigDecimal rate, int precision, int localprecision, int index, String quotation) {

        BigDecimal qty = (BigDecimal) m.getValue("quantity", index);
        BigDecimal taxRate = (BigDecimal) m.getValue("taxrate", index);
        String discountMode = (String) m.getValue("discountmode", index);

        //折扣率
        BigDecimal discountRate = (BigDecimal) m.getValue("discountrate", index);
        // 折扣额
        BigDecimal discountAmt = (BigDecimal) m.getValue("discountamount", index);
        BigDecimal adjustamount = (BigDecimal) m.getValue("e_adjustamount", index);

        IPriceCalculate priceCalculator = null;
        if (includeTax && !isPriceTotal) {
            //含税单价
            BigDecimal taxUnitPrice = (BigDecimal) m.getValue("pricetax", index);
            priceCalculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision, adjustamount, discountAmt);
        } else if (!includeTax && !isPriceTotal) {
            //无税单价
            BigDecimal unitPrice = (BigDecimal) m.getValue("price", index);
            priceCalculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision, adjustamount, discountAmt);
        } else if (!includeTax && isPriceTotal) {
            //无税总价
            BigDecimal amount = (BigDecimal) m.getValue("e_amount", index);
            priceCalculator = new PriceTotalCalculator(qty, amount, taxRate, discountMode, discountRate, precision, adjustamount, discountAmt);
        } else if (includeTax && isPriceTotal) {
            //含税总价
            BigDecimal priceTaxTotal = (BigDecimal) m.getValue("e_pricetaxtotal", index);
            priceCalculator = new PriceTaxTotalCalculator(qty, priceTaxTotal, taxRate, discountMode, discountRate, precision, adjustamount, discountAmt);
        }
        boolean isCalculate = true;
        if (priceCalculator != null) {
            //按导入数据计算，用预估金额覆盖实际单价金额
            priceCalculator.calculate();
            // Runs between the foreign calculation and the local one, so any imported tax and
            // amount it keeps flow into the local amounts.
            checkAmountRange(m, (AbstractPriceCalculator) priceCalculator, index);
            isCalculate = false;
        }
        // The local calculator takes the foreign calculator, the rate, the base precision and the
        // quotation; isCalculate is false whenever the foreign calculator has already run.
        PriceLocalCalculator localCalculator = new PriceLocalCalculator(priceCalculator, rate, localprecision, isCalculate, quotation);
        localCalculator.calculate();

        resetEntryProp(m, localCalculator, index);
    }

    /**
     * Without a base unit on the material, the measure unit stands in as base unit, so the
     * conversion is from a unit to itself; a null conversion rate becomes 1.
     */
    private MaterialRow buildMaterialRow(DynamicObject material, DynamicObject baseunit, long measureUnitPk) {
        MaterialRow row = new MaterialRow();
        row.setMaterialPk((long) material.getPkValue());
        row.setSpecType(material.getString("modelnum"));
        row.setBaseUnitPk(baseunit != null ? (long) baseunit.getPkValue() : measureUnitPk);
        row.setMeasureUnitPk(measureUnitPk);
        // 设置换算率
        BigDecimal convertRate = getConvertRate(row.getMaterialPk(), row.getMeasureUnitPk(), row.getBaseUnitPk());
        row.setUnitCoefficient(convertRate != null ? convertRate : BigDecimal.ONE);
        // 设置物料默认税率
        DynamicObject taxrate = material.getDynamicObject("taxrate");
        if (!ObjectUtils.isEmpty(taxrate)) {
            row.setTaxRatePk((long) taxrate.getPkValue());
        }
        return row;
    }

    /**
     * Writes the calculator results back to the row and derives the open amounts from them:
     * unverified equals the amount excluding tax, unlocked and unsettled equal the price-tax
     * total.
     */
    private void resetEntryProp(IDataModel m, PriceLocalCalculator localCalculator, int index) {
        m.setValue("pricetax", localCalculator.getTaxunitprice(), index);
        m.setValue("actprice", localCalculator.getActunitprice(), index);
        m.setValue("actpricetax", localCalculator.getActtaxunitprice(), index);
        BigDecimal amount = localCalculator.getAmount();
        m.setValue("e_amount", amount, index);
        m.setValue("e_amountbase", localCalculator.getAmountlocal(), index);

        m.setValue("e_tax", localCalculator.getTax(), index);
        m.setValue("e_taxlocalamt", localCalculator.getTaxlocal(), index);
        m.setValue("discountamount", localCalculator.getDiscountamount(), index);
        BigDecimal priceTaxTotal = localCalculator.getPricetaxtotal();
        m.setValue("e_pricetaxtotal", priceTaxTotal, index);
        BigDecimal priceTaxTotalBase = localCalculator.getPricetaxtotallocal();
        m.setValue("e_pricetaxtotalbase", priceTaxTotalBase, index);

        m.setValue("e_unverifyamount", amount, index);
        // 未提单=合计金额
        m.setValue("unlockamt", priceTaxTotal, index);
        m.setValue("unsettleamt", priceTaxTotal, index);
        // Uninvoiced is the price-tax total minus what is already invoiced, e.g. 113 − 13 = 100.
        BigDecimal uninvoicedamt = priceTaxTotal.subtract((BigDecimal) m.getValue("e_invoicedamt", index));
        m.setValue("e_uninvoicedamt", uninvoicedamt, index);

        m.setValue("unsettleamtbase", priceTaxTotalBase, index);
        // 单价
        m.setValue("price", localCalculator.getUnitprice(), index);

        m.setValue("discountlocalamt", localCalculator.getDiscountamountlocal(), index);
        // The unverified quantity starts as the full imported quantity.
        m.setValue("unverifyquantity", m.getValue("quantity", index), index);

        m.setValue("e_adjustamount", localCalculator.getAdjustamt(), index);
        m.setValue("e_adjustlocalamt", localCalculator.getAdjustamtlocal(), index);

    }

    /**
     * Copies the cached material data onto the row, overwriting spec type, base unit, measure unit
     * and conversion rate; the material's default tax rate is used only when the row has no tax
     * rate code.
     */
    private void setMaterialRow(IBillModel m, MaterialRow row, int iRow) {
        m.setValue("spectype", row.getSpecType(), iRow);
        m.setValue("e_baseunit", row.getBaseUnitPk(), iRow);
        m.setValue("measureunit", row.getMeasureUnitPk(), iRow);
        m.setValue("e_unitconvertrate", row.getUnitCoefficient(), iRow);
        // 税率，按物料默认税率
        if (EmptyUtils.isNotEmpty(row.getTaxRatePk()) && EmptyUtils.isEmpty(m.getValue("taxrateid", iRow))) {
            m.setValue("taxrateid", row.getTaxRatePk(), iRow);
        }

    }

    /**
     * Description 判断计划分录是否为空-计划分录无有意义数据为空
     * @return boolean
     */
    private boolean isPlanEntryEmpty(DynamicObjectCollection planEntry) {
        if (planEntry != null && !planEntry.isEmpty()) {
            for (DynamicObject planRow : planEntry) {
                BigDecimal planAmt = planRow.getBigDecimal("planpricetax");
                if (planAmt != null && planAmt.compareTo(BigDecimal.ZERO) != 0) {
                    return false; // 计划分录有有意义数据
                }
            }
        }
        return true;
    }

    private QuotationHelper getQuotationHelper() {
        if (this.quotationHelper == null) {
            this.quotationHelper = new QuotationHelper();
        }
        return this.quotationHelper;
    }

    /**
     * Called with the measure unit as source and the base unit as target; the lookup goes to
     * UnitConvertHelper only on a cache miss.
     */
    private BigDecimal getConvertRate(Long materialId, Long srcUnitId, Long desUnitId) {
        String key = materialId + "_" + srcUnitId + "_" + desUnitId;
        BigDecimal value = convertRateMap.get(key);
        if (value != null) {
            return value;
        }

        BigDecimal unitRateConv = UnitConvertHelper.getUnitRateConv(materialId, srcUnitId, desUnitId);
        convertRateMap.put(key, unitRateConv);

        return unitRateConv;
    }


    // 是否开启 金额误差控制缓存
    private Map<Long, Boolean> isFxCheckMap = new HashMap<>(8);
    // 误差金额范围缓存
    private Map<Long, BigDecimal> fxRangeMap = new HashMap<>(8);

    /**
     * 用预估金额覆盖实际单价金额
     */
    private void checkAmountRange(IDataModel m, AbstractPriceCalculator priceCalculator, int index) {
        boolean isfx = (boolean)m.getValue("isfx");
        boolean isfxpricetaxtotal = (boolean)m.getValue("isfxpricetaxtotal");
        if (!(isfx || isfxpricetaxtotal)) {
            return;
        }
        BigDecimal tax = (BigDecimal)m.getValue("e_tax", index);
        BigDecimal amount = (BigDecimal)m.getValue("e_amount", index);
        BigDecimal pricetaxtotal = (BigDecimal)m.getValue("e_pricetaxtotal", index);

        // 先获取参数之后，放缓存中
        DynamicObject org = (DynamicObject)m.getValue("org");
        // Parameter ap_022 is read once per organization and decides whether the difference to the
        // calculated values must stay within a tolerance.
        Boolean isCheck = isFxCheckMap.get(org.getLong("id"));
        if (isCheck == null) {
            isCheck = SystemParameterHelper.getParameterBoolean(org.getLong("id"),"ap_022");
            isFxCheckMap.put(org.getLong("id"), isCheck);
        }

        BigDecimal fxRange = null;
        if (isCheck) {
            fxRange = fxRangeMap.get(org.getLong("id"));
            if (fxRange == null) {
                // The tolerance comes from ap022_condition; a missing value becomes zero, so only
                // an exact match to the calculated values would be kept.
                fxRange = (BigDecimal)kd.fi.arapcommon.helper.SystemParameterHelper.getAPAppParameter(org.getLong("id"), "ap022_condition");
            }
            if (fxRange == null) {
                fxRange = BigDecimal.ZERO;
            }
            fxRangeMap.put(org.getLong("id"), fxRange);
        }

        // Needs the imported tax plus amount to equal the calculated total; e.g. total 113 with
        // imported tax 13.01 and amount 99.99 against calculated 13.00 and 100.00 differs by 0.01
        // each, so the values are kept at tolerance 0.05 and left out at tolerance 0. When the sum
        // does not match, the price-tax total branch can still apply.
        if (isfx && tax.add(amount).compareTo(priceCalculator.getPricetaxtotal()) == 0) {
            if (isCheck) {
                BigDecimal taxRange = tax.subtract(priceCalculator.getTax()).abs();
                BigDecimal amountRange = amount.subtract(priceCalculator.getAmount()).abs();
                if (taxRange.compareTo(fxRange) > 0 || amountRange.compareTo(fxRange) > 0) {
                    return;
                }
            }
            priceCalculator.setTax(tax);
            priceCalculator.setAmount(amount);

        } else if (isfxpricetaxtotal) { // 价税合计为0时不覆盖

            // A zero imported price-tax total leaves the calculated values untouched.
            if (BigDecimal.ZERO.compareTo(pricetaxtotal)==0){
                return;
            }
            if (isCheck) {
                BigDecimal priceTaxTotalRange = pricetaxtotal.subtract(priceCalculator.getPricetaxtotal()).abs();
                BigDecimal taxRange = tax.subtract(priceCalculator.getTax()).abs();
                if (taxRange.compareTo(fxRange) > 0 || priceTaxTotalRange.compareTo(fxRange) > 0) {
                    return;
                }
            }

            priceCalculator.setTax(tax);
            priceCalculator.setPricetaxtotal(pricetaxtotal);
            // Amount is taken as total minus tax so the three stay consistent, e.g. total 113.02
            // and tax 13 give 100.02.
            priceCalculator.setAmount(pricetaxtotal.subtract(tax));
        }
    }
}
