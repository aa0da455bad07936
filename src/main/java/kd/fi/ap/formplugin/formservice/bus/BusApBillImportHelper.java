/*
 * Fills defaults and recalculates amounts on a payable bill while it is imported, driven by the
 * form's import events. beforeImportData patches the raw source map, and afterImportData then
 * works on the model in a fixed order: org initial values, import source tag, exchange rate,
 * default settlement type, then per-row material data and price calculation summed into header
 * totals. Last comes the expense allocation rows. Per-org InitHelper objects and per material/unit
 * conversion rates are kept in instance maps, so they are reused by later bills handled through
 * the same helper instance.
 */
package kd.fi.ap.formplugin.formservice.bus;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.enums.DiscountModeEnum;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.QuotationHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.MaterialRow;

/**
 * 功能描述： 导入辅助类
 * 
 * 
 */
public class BusApBillImportHelper {

    /**
     * Bill model that every step reads and writes; getLocalPrecision reads this field directly,
     * while the other methods get the model as a parameter.
     */
    private IDataModel model;

    /**
     * Page cache handed to BusApBillFormHelper.createByInit and given the "isWebApi" entry at
     * import start.
     */
    private IPageCache pageCache;

    /**
     * InitHelper per org id, built once with "ap_init" on first use for that org and reused for
     * every later bill of the same org.
     */
    private Map<Long, InitHelper> initMap = new HashMap<>(1);

    // 物料+计量单位+基本单位->换算率
    private Map<String, BigDecimal> convertRateMap = new HashMap<>(8);

    /**
     * InitHelper of the org of the bill being processed, replaced on each setValue call.
     */
    private InitHelper init;

    private static Log logger = LogFactory.getLog(BusApBillImportHelper.class);

    // 插件辅助类 汇率报价
    private QuotationHelper quotationHelper;
    
    /**
     * Only stores the collaborators; nothing is loaded until an import event arrives.
     */
    public BusApBillImportHelper(IDataModel model, IPageCache pageCache) {
        this.model = model;
        this.pageCache = pageCache;
    }
	
	public void initImportData(InitImportDataEventArgs e) {
        // Puts the string "true" under "isWebApi" whatever the event carries.
        pageCache.put("isWebApi", "true");
	}
    /**
     *
     * 自定义导入赋值字段表
     * @param e
     */
	public void afterImportData(ImportDataEventArgs e) {
	    Map<String, Object> sourceData = e.getSourceData();
	    // Requests whose client URL contains "appendentryrows" leave the bill untouched, the same
	    // check beforeImportData makes.
	    String url = RequestContext.get().getClientUrl();
        if (!ObjectUtils.isEmpty(url) && url.contains("appendentryrows")) {// 明细追加标记
            return;
        }
        Map<String, Object> opMap = e.getOption();
        // A null "importtype" option later counts as a web API import in setCalculatorAmt and
        // skips the allocation step.
        String type = (String)opMap.get("importtype");
        setValue(model, type, sourceData);
    }

    /**
     * Order matters: initial values come first, then currency and exchange rate, then amounts,
     * because the calculators read "exchangerate" and "quotation" set here. A bill with no org
     * gets none of these steps.
     */
    private void setValue(IDataModel model, String type, Map<String, Object> sourceData) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (ObjectUtils.isEmpty(org)) {
            return;
        }
        Long orgPk = org.getLong("id");
        // Reuses the cached InitHelper for this org, creating and caching one only when absent.
        init = initMap.get(orgPk);
        if (init == null) {
            init = new InitHelper(orgPk, "ap_init");
            initMap.put(orgPk, init);
        }
        // 赋初始值
        BusApBillFormHelper.createByInit(model, pageCache, init);
        // 导入的单据打上标签
        if (BillSrcTypeEnum.MANUAL.getValue().equals(model.getValue("billsrctype"))) {
            // Only bills still marked as manual are relabelled as imported; any other source type
            // is kept.
            model.setValue("billsrctype", BillSrcTypeEnum.IMPORT.getValue());
        }
        // 汇率设置
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
        BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate");
        // When the bill currency equals the base currency, quotation is forced to "0" and the rate
        // to 1; otherwise QuotationHelper works out the rate from the imported values.
        if (!ObjectUtils.isEmpty(currency) && !ObjectUtils.isEmpty(baseCurrency)
            && currency.getPkValue().equals(baseCurrency.getPkValue())) {
            model.setValue("quotation", "0");
            model.setValue("exchangerate", BigDecimal.ONE);
        } else {
            getQuotationHelper().getExchangeRate4Import(model);// 手动录入导入value回写
        }

        // 结算方式设置默认值
        if (model.getValue("settlementtype") == null) {
            // Only runs when no settlement type was imported; loads the enabled record flagged as
            // default, and leaves the field null when none exists.
            DynamicObject defaultSettlementType = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", "id", new QFilter[] {
                new QFilter("isdefault", "=", Boolean.TRUE), new QFilter("enable", "=", Boolean.TRUE) });
            if (ObjectUtils.isEmpty(defaultSettlementType)) {
                model.setValue("settlementtype", null);
            } else {
                model.setValue("settlementtype", defaultSettlementType);
            }
        }
        // 金额联动
        setCalculatorAmt(model, type, sourceData);
	}
    
    /**
     * Created lazily on the first foreign-currency bill and kept for the life of this helper.
     */
    private QuotationHelper getQuotationHelper() {
        if (quotationHelper == null) {
            quotationHelper = new QuotationHelper();
        }
        return quotationHelper;

    }

    /**
     * For each entry row it fills material data, prices the row with calculatorEntryAmt and adds
     * the row's results into twelve running totals written to the header. The bill must carry
     * currency, exchange rate and both tax flags, since they are unboxed or dereferenced without
     * checks.
     */
    private void setCalculatorAmt(IDataModel m, String type, Map<String, Object> sourceData) {
        int count = m.getEntryEntity("entry").size();

        BigDecimal priceTaxTotal = BigDecimal.ZERO;
        BigDecimal priceTaxTotalBase = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal localamt = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxlocamt = BigDecimal.ZERO;
        BigDecimal invoicedamt = BigDecimal.ZERO;
        BigDecimal invoicedlocamt = BigDecimal.ZERO;
        BigDecimal uninvoicedamt = BigDecimal.ZERO;
        BigDecimal uninvoicedlocamt = BigDecimal.ZERO;
        BigDecimal unwoffamt = BigDecimal.ZERO;
        BigDecimal unwofflocamt = BigDecimal.ZERO;
        boolean includeTax = (Boolean) m.getValue("isincludetax");
        boolean ispricetotal = (Boolean) m.getValue("ispricetotal");
        DynamicObject currency = (DynamicObject) m.getValue("currency");
        int precision = currency.getInt("amtprecision");
        int localprecision = getLocalPrecision();
        String quotation = (String) m.getValue("quotation");
        BigDecimal rate = (BigDecimal) m.getValue("exchangerate");
        // Quotation "1" together with a zero rate is switched to "0" before any row is priced, so
        // no row is computed with that pair.
        if ("1".equals(quotation) && rate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }

        // Keyed "materialId-measureUnitId", e.g. "1001-5", so rows repeating a material and unit
        // share one MaterialRow and its conversion rate within this bill.
        Map<String, MaterialRow> rowMap = new HashMap<>(8);
        for (int i = 0; i < count; i++) {
            DynamicObject material = (DynamicObject) m.getValue("e_material", i);
            if (!ObjectUtils.isEmpty(material)) {
                m.setValue("e_spectype", material.getString("modelnum"), i);
                DynamicObject baseunit = material.getDynamicObject("baseunit");
                if (baseunit != null) {
                    Object baseunitPk = baseunit.getPkValue();
                    m.setValue("e_baseunit", baseunitPk, i);
                    // An empty measure unit defaults to the material's base unit.
                    if (ObjectUtils.isEmpty(m.getValue("e_measureunit", i))) {
                        m.setValue("e_measureunit", baseunitPk, i);
                    }
                }
                // A measure unit is needed here, either imported or just copied from the base
                // unit.
                DynamicObject measureUnit = (DynamicObject) m.getValue("e_measureunit", i);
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
                this.setMaterialRow(m, row, i);
                BigDecimal quantity = (BigDecimal) m.getValue("e_quantity", i);
                // Base quantity is coefficient times quantity, e.g. 3 at coefficient 12 gives 36.
                m.setValue("e_baseunitqty", row.getUnitCoefficient().multiply(quantity), i);
                // 设置税率id
                if (ObjectUtils.isEmpty(m.getValue("taxrateid", i)) && material.getDynamicObject("taxrate") != null) {
                    Object taxrateId = material.getDynamicObject("taxrate").getPkValue();
                    m.setValue("taxrateid", taxrateId, i);
                }
            }
            // Gift rows get both unit prices zeroed before the calculator runs, so their amounts
            // derive from a zero price.
            if ((boolean) m.getValue("e_ispresent", i)) {
                m.setValue("e_unitprice", BigDecimal.ZERO, i);// 是否赠品不为空，含税单价、不含税单价设为0
                m.setValue("e_taxunitprice", BigDecimal.ZERO, i);
            }
            // A discount mode that is empty or by total price clears the discount rate.
            if (DiscountModeEnum.NULL.getValue().equals(m.getValue("e_discountmode", i))
                    || DiscountModeEnum.TOTAL.getValue().equals(m.getValue("e_discountmode", i))) {
                m.setValue("e_discountrate", BigDecimal.ZERO, i);// 优惠方式为空或按总价，统一优惠为0
            }

            DynamicObject taxrateid = (DynamicObject) m.getValue("taxrateid", i);
            // A row without a tax rate takes it from its taxrateid record.
            if (!ObjectUtils.isEmpty(taxrateid) && EmptyUtils.isEmpty(m.getValue("e_taxrate", i))) {
                m.setValue("e_taxrate", taxrateid.getBigDecimal("taxrate"), i);
            }
            // The deductible rate is read once the row's tax rate is filled.
            if (!ObjectUtils.isEmpty(material)) {
                BigDecimal decRate = (BigDecimal) m.getValue("deductiblerate", i);
                boolean isFarm = (Boolean) m.getValue("e_farmproducts", i);
                boolean farmProducts = material.getBoolean("farmproducts");
                // Four cases: farm flag off and zero deduction rate fills the rate and copies the
                // material's farm flag; flag off with a rate copies only the flag; flag on with
                // zero rate fills only the rate; flag on with a rate changes nothing. The filled
                // rate is the material's deductiblerate for farm products, otherwise the row's tax
                // rate.
                if (!isFarm && decRate.compareTo(BigDecimal.ZERO) == 0) {
					BigDecimal deRate = farmProducts ? material.getBigDecimal("deductiblerate")
							: (BigDecimal) m.getValue("e_taxrate", i);
					m.setValue("deductiblerate", deRate, i);
                    m.setValue("e_farmproducts", farmProducts, i);
                } else if (!isFarm && decRate.compareTo(BigDecimal.ZERO) != 0) {
                    m.setValue("e_farmproducts", farmProducts, i);
                } else if (isFarm && decRate.compareTo(BigDecimal.ZERO) == 0) {
					BigDecimal deRate = farmProducts ? material.getBigDecimal("deductiblerate")
							: (BigDecimal) m.getValue("e_taxrate", i);
					m.setValue("deductiblerate", deRate, i);
                }
            }
            // Rewrites the row's prices and amounts; the totals below read these recalculated
            // values, not the imported ones.
            calculatorEntryAmt(m, includeTax, ispricetotal, rate, precision, localprecision, i, quotation);

            priceTaxTotal = priceTaxTotal.add((BigDecimal) m.getValue("e_pricetaxtotal", i));
            priceTaxTotalBase = priceTaxTotalBase.add((BigDecimal) m.getValue("e_pricetaxtotalbase", i));
            amount = amount.add((BigDecimal) m.getValue("e_amount", i));
            localamt = localamt.add((BigDecimal) m.getValue("e_localamt", i));
            tax = tax.add((BigDecimal) m.getValue("e_tax", i));
            taxlocamt = taxlocamt.add((BigDecimal) m.getValue("e_taxlocalamt", i));
            invoicedamt = invoicedamt.add((BigDecimal) m.getValue("e_invoicedamt", i));
            invoicedlocamt = invoicedlocamt.add((BigDecimal) m.getValue("e_invoicedlocamt", i));
            uninvoicedamt = uninvoicedamt.add((BigDecimal) m.getValue("e_uninvoicedamt", i));
            uninvoicedlocamt = uninvoicedlocamt.add((BigDecimal) m.getValue("e_uninvoicedlocamt", i));
            unwoffamt = unwoffamt.add((BigDecimal) m.getValue("e_unwoffamt", i));
            unwofflocamt = unwofflocamt.add((BigDecimal) m.getValue("e_unwofflocamt", i));
        }
        m.setValue("pricetaxtotal", priceTaxTotal);
        m.setValue("pricetaxtotalbase", priceTaxTotalBase);
        m.setValue("amount", amount);
        m.setValue("localamt", localamt);
        m.setValue("tax", tax);
        m.setValue("taxlocamt", taxlocamt);
        m.setValue("invoicedamt", invoicedamt);
        m.setValue("invoicedlocamt", invoicedlocamt);
        m.setValue("uninvoicedamt", uninvoicedamt);
        m.setValue("uninvoicedlocamt", uninvoicedlocamt);
        m.setValue("unwoffamt", unwoffamt);
        m.setValue("unwofflocamt", unwofflocamt);
        // The unwritten-off header fields repeat the non-tax, local and tax totals just summed.
        m.setValue("unwoffnotaxamt", amount);
        m.setValue("unwoffnotaxlocamt", localamt);
        m.setValue("unwofftax", tax);
        m.setValue("unwofftaxlocal", taxlocamt);
        //费用分摊标准化
        boolean isWebAPI = type == null;
        if (!isWebAPI) {
            JSONArray allocationEntry = (JSONArray) sourceData.get("allocationentry");
            // Runs only with expense allocation on, allocation rows in the source and a nonzero
            // total amount, which serves as the divisor below.
            if ((boolean) m.getValue("isexpensealloc") && EmptyUtils.isNotEmpty(allocationEntry) && amount.compareTo(BigDecimal.ZERO) != 0) {// 有费用分摊才有效
                logger.info("暂估应付引入校验,费用分摊");
                for (int i = 0; i < allocationEntry.size(); i++) {
                    JSONObject row = (JSONObject)allocationEntry.get(i);
                    // Model allocation row i is read alongside source row i, so both lists are
                    // taken to be in the same order.
                    BigDecimal allocationper = (BigDecimal) m.getValue("a_allocationper", i);
                    BigDecimal allocationamt = (BigDecimal) m.getValue("a_allocationamt", i);
                    logger.info(String.format("暂估应付引入校验,费用分摊,比例%s,金额%s", allocationper, allocationamt));
                    // With no percentage in the source, the fraction is derived from the allocated
                    // amount. If the current percentage has decimals, the scale is its digits plus
                    // 2: "12.50" gives scale 4, so 250 / 1000 = 0.2500, the amount becomes
                    // 250.0000 and the stored percentage 25.0000.
                    if (row.get("a_allocationper") == null) {
                        // 算比例
                        String percentText = allocationper.toPlainString();
                        if (percentText.contains(".")) {
                            int fractionDigits = percentText.length() - percentText.indexOf('.') - 1;
                            allocationper = allocationamt.divide(amount, fractionDigits + 2, BigDecimal.ROUND_HALF_UP);
                        } else {
                            // Without a decimal point the quotient keeps allocationamt's own
                            // scale.
                            allocationper = allocationamt.divide(amount, BigDecimal.ROUND_HALF_UP);
                        }
                        // 重新算原币本位币
                        allocationamt = amount.multiply(allocationper);
                        BigDecimal alocalamt = localamt.multiply(allocationper);
                        allocationper = allocationper.multiply(new BigDecimal(100));
                        m.setValue("a_allocationper", allocationper, i);
                        m.setValue("a_allocationamt", allocationamt, i);
                        m.setValue("a_localamt", alocalamt, i);
                    } else {
                        // 重新算原币本位币
                        allocationamt = amount.multiply(allocationper.divide(new BigDecimal(100)));
                        BigDecimal alocalamt = localamt.multiply(allocationper.divide(new BigDecimal(100)));
                        m.setValue("a_allocationamt", allocationamt, i);
                        m.setValue("a_localamt", alocalamt, i);
                    }
                }
            }
        }
    }

    /**
     * Builds the cached unit data for one material/unit pair; with no base unit on the material
     * the measure unit stands in, and a missing conversion rate becomes 1.
     */
    private MaterialRow buildMaterialRow(DynamicObject material, DynamicObject baseunit, long measureUnitID) {
        MaterialRow row = new MaterialRow();
        row.setMaterialPk((long) material.getPkValue());
        row.setSpecType(material.getString("modelnum"));
        row.setBaseUnitPk(baseunit != null ? (long) baseunit.getPkValue() : measureUnitID);
        row.setMeasureUnitPk(measureUnitID);
        BigDecimal convertRate = getConvertRate(row.getMaterialPk(), row.getMeasureUnitPk(), row.getBaseUnitPk());
        row.setUnitCoefficient(convertRate != null ? convertRate : BigDecimal.ONE);
        DynamicObject taxrate = material.getDynamicObject("taxrate");
        if (!ObjectUtils.isEmpty(taxrate)) {
            row.setTaxRatePk((long) taxrate.getPkValue());
        }
        return row;
    }

    /**
     * The two flags pick the price the row is driven from: tax-inclusive unit price, unit price,
     * amount, or price-tax total. The four branches cover every combination, so a calculator is
     * always built. PriceLocalCalculator then adds the local-currency figures using the rate,
     * local precision and quotation.
     */
    protected void calculatorEntryAmt(IDataModel m, boolean includeTax, boolean isPriceTotal, BigDecimal rate,
        int precision, int localprecision, int index, String quotation) {
        BigDecimal qty = (BigDecimal) m.getValue("e_quantity", index);
        BigDecimal taxRate = (BigDecimal) m.getValue("e_taxrate", index);
        String discountMode = (String) m.getValue("e_discountmode", index);
        BigDecimal discountRate = (BigDecimal) m.getValue("e_discountrate", index);
        BigDecimal discountAmt = (BigDecimal) m.getValue("e_discountamount", index);
        IPriceCalculate priceCalculator = null;
        if (includeTax && !isPriceTotal) {
            BigDecimal taxUnitPrice = (BigDecimal) m.getValue("e_taxunitprice", index);
            priceCalculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision,
                BigDecimal.ZERO, discountAmt);
        } else if (!includeTax && !isPriceTotal) {
            BigDecimal unitPrice = (BigDecimal) m.getValue("e_unitprice", index);
            priceCalculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO,
                discountAmt);
        } else if (!includeTax && isPriceTotal) {
            BigDecimal amount = (BigDecimal) m.getValue("e_amount", index);
            priceCalculator = new PriceTotalCalculator(qty, amount, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO,
                discountAmt);
        } else if (includeTax && isPriceTotal) {
            BigDecimal priceTaxTotal = (BigDecimal) m.getValue("e_pricetaxtotal", index);
            priceCalculator = new PriceTaxTotalCalculator(qty, priceTaxTotal, taxRate, discountMode, discountRate, precision,
                BigDecimal.ZERO, discountAmt);
        }
        PriceLocalCalculator localCalculator = new PriceLocalCalculator(priceCalculator, rate, localprecision, quotation);
        localCalculator.calculate();
        resetEntryProp(m, localCalculator, index);
    }

    /**
     * Copies every calculator result back to the row. Uninvoiced and unwritten-off quantities and
     * amounts are set to the row's full quantity, price-tax total and non-tax amounts.
     */
    private void resetEntryProp(IDataModel m, PriceLocalCalculator localCalculator, int index) {
        // 单价设置
        m.setValue("e_unitprice", localCalculator.getUnitprice(), index);
        m.setValue("e_taxunitprice", localCalculator.getTaxunitprice(), index);
        m.setValue("e_actunitprice", localCalculator.getActunitprice(), index);
        m.setValue("e_acttaxunitprice", localCalculator.getActtaxunitprice(), index);

        // 金额设置
        BigDecimal amount = localCalculator.getAmount();
        m.setValue("e_amount", amount, index);
        m.setValue("e_localamt", localCalculator.getAmountlocal(), index);

        m.setValue("e_tax", localCalculator.getTax(), index);
        m.setValue("e_taxlocalamt", localCalculator.getTaxlocal(), index);

        m.setValue("e_discountamount", localCalculator.getDiscountamount(), index);
        m.setValue("e_discountlocalamt", localCalculator.getDiscountamountlocal(), index);

        // 价税合计设置
        BigDecimal priceTaxTotal = localCalculator.getPricetaxtotal();
        m.setValue("e_pricetaxtotal", priceTaxTotal, index);
        BigDecimal priceTaxTotalBase = localCalculator.getPricetaxtotallocal();
        m.setValue("e_pricetaxtotalbase", priceTaxTotalBase, index);
        // 未开票含税金额，未核销含税金额
        m.setValue("e_uninvoicedamt", priceTaxTotal, index);
        m.setValue("e_uninvoicedqty", m.getValue("e_quantity", index), index);
        m.setValue("e_uninvoicedlocamt", priceTaxTotalBase, index);

        m.setValue("e_unwoffqty", m.getValue("e_quantity", index), index);
        m.setValue("e_unwoffamt", priceTaxTotal, index);
        m.setValue("e_unwofflocamt", priceTaxTotalBase, index);

        // 未开票不含税金额，未核销不含税金额，未核销税额
        m.setValue("e_unwoffnotaxamt", amount, index);
        m.setValue("e_unwoffnotaxlocamt", localCalculator.getAmountlocal(), index);
        m.setValue("e_unwofftax", localCalculator.getTax(), index);
        m.setValue("e_unwofftaxlocal", localCalculator.getTaxlocal(), index);

        m.setValue("e_uninvnotaxamt", amount, index);
        m.setValue("e_uninvnotaxlocalamt", localCalculator.getAmountlocal(), index);
    }

    /**
     * Overwrites spec, base unit, measure unit and coefficient from the cached row, but sets the
     * tax rate id only when the row has none.
     */
    private void setMaterialRow(IDataModel m, MaterialRow row, int iRow) {
        m.setValue("e_spectype", row.getSpecType(), iRow);
        m.setValue("e_baseunit", row.getBaseUnitPk(), iRow);
        m.setValue("e_measureunit", row.getMeasureUnitPk(), iRow);
        m.setValue("e_unitcoefficient", row.getUnitCoefficient(), iRow);
        if (EmptyUtils.isNotEmpty(row.getTaxRatePk()) && EmptyUtils.isEmpty(m.getValue("taxrateid", iRow))) {
            m.setValue("taxrateid", row.getTaxRatePk(), iRow);
        }
    }

    /**
     * Uses the base currency's amount precision, falling back to 2 when the bill has no base
     * currency.
     */
    protected int getLocalPrecision() {
        int localPrecision = 2;
        DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
        if (!ObjectUtils.isEmpty(baseCurrency)) {
            localPrecision = baseCurrency.getInt("amtprecision");
        }
        return localPrecision;
    }
    
    /** 
     *提供对原始数据进行修改的机会
     * @param e
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        String url = RequestContext.get().getClientUrl();
        if (!ObjectUtils.isEmpty(url) && url.contains("appendentryrows")) {// 明细追加标记
            return;
        }
        // The raw source map is changed in place, so an empty "asstacttype" is imported as
        // "bd_supplier".
        Map<String, Object> sourceData = e.getSourceData();
        if (ObjectUtils.isEmpty(sourceData.get("asstacttype"))) {
            sourceData.put("asstacttype","bd_supplier");
        }
    }

    private BigDecimal getConvertRate(Long materialId, Long srcUnitId, Long desUnitId) {
        // Key "material_src_dest", e.g. "1001_5_7"; unlike the row key, it includes the target
        // unit.
        String key = materialId.longValue() + "_" + srcUnitId.longValue() + "_" + desUnitId.longValue();
        BigDecimal value = convertRateMap.get(key);
        // A null rate from UnitConvertHelper is stored too, but this null check means the next
        // call for that key queries again.
        if (value != null) {
            return value;
        }
        BigDecimal unitRateConv = UnitConvertHelper.getUnitRateConv(materialId, srcUnitId, desUnitId);
        convertRateMap.put(key, unitRateConv);
        return unitRateConv;
    }
}
