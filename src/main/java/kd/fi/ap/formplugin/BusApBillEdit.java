/*
 * Drives the edit page of a payable business bill. Each edit to a header or entry field is handled
 * in propertyChanged, which recomputes row prices, tax and local-currency amounts through a
 * two-level price calculator. It keeps the header totals and the open (unwritten-off and
 * uninvoiced) amounts in step, either by re-summing every row or by replacing one row's old
 * contribution with its new one. Other handlers narrow F7 lookups, fill defaults on new or copied
 * bills from the organisation's init data, and show toolbar buttons by bill status. The rest
 * starts write-off with a chosen date, returns bulk edits and spreads a whole-bill discount over
 * the rows. The fields init, onlyExit and isCopyEntryRow and several page-cache keys carry state
 * between these event handlers.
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
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.fin.BusApEditInBulkService;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.ap.enums.DiscountModeEnum;
import kd.fi.ap.formplugin.formservice.bus.BusApBillFormHelper;
import kd.fi.ap.formplugin.formservice.bus.BusApBillImportHelper;
import kd.fi.ap.formplugin.formservice.bus.BusApBillRevaluationHelper;
import kd.fi.ap.helper.FinApBillHelper;
import kd.fi.ap.helper.OrgHelper;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.form.ArApBaseAllocationPlugin;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.ArApCorebillHelper;
import kd.fi.arapcommon.helper.ArApSettleTypeHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.LineTypeHelper;
import kd.fi.arapcommon.helper.MTOHelper;
import kd.fi.arapcommon.helper.MaterialFilterHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.service.EditInBulkService;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.OperationUtils;

/**
 * Implementing EntryGridBindDataListener matters only because initialize registers this plugin
 * with the entry grid; entryGridBindData then runs each time grid rows are bound.
 */
public class BusApBillEdit extends ArApBaseAllocationPlugin implements EntryGridBindDataListener {

	/**
	 * Initialisation data for the bill's organisation under "ap_init". createNewModel, create4Copy
	 * and afterBindData (only when still null) build it, and setBizDateRange, checkInit and afterCopyData
	 * read its current and start dates.
	 */
	private InitHelper init;

	/**
	 * Once true, fillToolBar stops after hiding submit-and-new and never shows the status-based
	 * buttons. It is set when the organisation has no init start date or the page was opened by
	 * hyperlink.
	 */
	private boolean onlyExit = false;

	/**
	 * Set in beforeDoOperation when a single row is copied. calculateRow then treats the row's old
	 * values as zero, and afterAddRow recalculates the copied row and skips the supplier defaults.
	 */
	private boolean isCopyEntryRow = false;

	/**
	 * Created on first use by getImportHelper, so every import event shares one helper bound to
	 * this model and page cache.
	 */
	private BusApBillImportHelper importHelper;

	@Override
	public void registerListener(EventObject e) {
		// Every F7 filter and click hook below is attached here, before the user can open any
		// lookup, so each later F7 open runs the lambdas registered now.
		super.registerListener(e);
		// 物料过滤
		filterMaterial();
		// 物料版本过滤
		filterMaterialVersion();
		// 计量单位
		filterMeasureUnit();
		// 配置信息
		configuredCodeFilter();

		// 税率过滤
		taxratefilter();

		// A click on the core bill number cell goes to click(), which opens the core bill picker
		// instead of letting the user type the number.
		addClickListeners("e_corebillno");
		// Items on this toolbar reach itemClick, which switches on the lowercased item key.
		this.addItemClickListeners("advcontoolbarap");

		// 增加往来户的过滤
		asstactFilter();
	}

	/**
	 * 增加往来户的过滤
	 */
	private void asstactFilter(){
		ItemClassEdit asstactF7 = this.getControl("asstact");
		// The counterparty lookup is narrowed only when the counterparty type is bd_supplier; for
		// other types the list opens unfiltered.
		asstactF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			// 取往来户类型
			String asstactType = this.getModel().getValue("asstacttype").toString();
			if ("bd_supplier".equals(asstactType)){
				// Case-insensitive LIKE on bizfunction, keeping suppliers whose bizfunction text
				// contains "2". setFilter below replaces the list's filter rather than adding to
				// it.
				QFilter filter = new QFilter("bizfunction","ilike","%2%");
				ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
				// 设置基础资料界面的过滤条件
				showParameter.getListFilterParameter().setFilter(filter);
			}
		});
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		// Only the first entry of the change set is read. When one event carries several rows, the
		// value and row index come from the first row only.
		Object newValue = changeData[0].getNewValue();
		Object oldValue = changeData[0].getOldValue();
		int currentindex = changeData[0].getRowIndex();
		IDataModel dataModel = this.getModel();
		switch (key) {
			// 组织
			case "org":
				// An organisation cannot be cleared: the old value is written back at once, so the
				// header always keeps an organisation through editing.
				if (newValue == null) {
					FormServiceHelper.recoverOldValue(this.getView(), "org", oldValue);
				}
				break;
			// 单据类型
			case "billtype":
				if (newValue == null) {
					FormServiceHelper.recoverOldValue(this.getView(), "billtype", oldValue);
					return;
				}
				break;
			//币别
			case "currency":
				if (newValue == null) {
					FormServiceHelper.recoverOldValue(this.getView(), "currency", oldValue);
					return;
				}
				// With no previous currency there are no amounts rounded to an old precision, so
				// nothing is recalculated.
				if (ObjectUtils.isEmpty(oldValue)) {
					return;
				}
				int oldPrecision = ((DynamicObject) oldValue).getInt("amtprecision");
				int newPrecision = ((DynamicObject) newValue).getInt("amtprecision");
				// Rows are recomputed only when the amount precision differs. For example, going
				// from precision 2 to 0 re-rounds every row amount and the header totals.
				if (oldPrecision != newPrecision) {
					calculateAllRow(dataModel);
				}
				break;
			// 汇率表、汇率日期
			case "exratetable":
			case "exratedate":
				if (newValue == null) {
					FormServiceHelper.recoverOldValue(this.getView(), key, oldValue);
					return;
				}
				if (oldValue == null) {
					return;
				}
				break;
			//业务日期
			case "bizdate":
				// The book date is derived from the new business date first; bizDateChanged then
				// pulls the due date forward if it is now earlier.
				BookDateHelper.setBookDate(this.getModel(),false);
				bizDateChanged();
				break;
			// 结算币别汇率
			case "exchangerate":
				// An empty rate stops here with an error and leaves row amounts as they were. Any
				// other rate recomputes every row, because every local-currency amount depends on
				// it.
				if (EmptyUtils.isEmpty(newValue)){
					this.getView().showErrorNotification(ResManager.loadKDString("该结算币别汇率为空！",
							"BusApBillEdit_0", "fi-ar-formplugin"));
					return;
				}
				calculateAllRow(dataModel);
				break;

			// 基本单位数量
			case "e_measureunit":
				// A unit change first recomputes the base quantity with the new conversion rate,
				// then calculateQty rounds the quantity to the new unit's precision.
				calculateBaseQty(currentindex);
				calculateQty(currentindex);
				break;

			// 数量
			case "e_quantity":
				// For an amount-based pay property only a quantity of 1 or -1 is accepted. For
				// example, 2 is reverted with a tip, while -1 passes through to recalculation.
				DynamicObject payproperty = (DynamicObject) dataModel.getValue("payproperty");
				if (payproperty != null && payproperty.getBoolean("isbasedonamt")
						&& ((BigDecimal) newValue).abs().compareTo(BigDecimal.ONE) != 0) {
					FormServiceHelper.recoverOldValue(this.getView(), "e_quantity", oldValue, currentindex);
					this.getView().showTipNotification(ResManager.loadKDString("金额基准业务，数量应为1或-1！",
							"BusApBillEdit_5", "fi-ap-formplugin"));
					break;
				}
				// A zero quantity is also reverted. After either revert the switch breaks, so no
				// row recalculation runs for the rejected value.
				if (((BigDecimal) newValue).compareTo(BigDecimal.ZERO) == 0) {
					FormServiceHelper.recoverOldValue(this.getView(), "e_quantity", oldValue, currentindex);
					break;
				}
				// A new quantity resets the row's unwritten-off and uninvoiced quantities to the
				// full quantity, and then the base quantity is derived from it.
				dataModel.setValue("e_unwoffqty", newValue, currentindex);
				dataModel.setValue("e_uninvoicedqty", newValue, currentindex);
				calculateBaseQty(currentindex);
			// An accepted quantity change has no break and falls into these cases, so it
			// recalculates the row just like a price, rate or total edit does.
			case "e_amount":
			case "e_unitprice":
			case "e_taxunitprice":
			case "e_discountrate":
			case "e_pricetaxtotal":
			case "e_taxrate":
				// The old value is passed so that, for amount and price-tax-total edits, the
				// header subtracts the value the row had before the edit; the model already holds
				// the new one.
				calculateRow(dataModel, currentindex, key, oldValue);
				break;

			// 折扣额
			case "e_discountamount":
				// A discount amount only matters in TOTAL mode. In any other mode the switch
				// stops; in TOTAL mode it falls into the discount-mode case.
				if (!"TOTAL".equals(dataModel.getValue("e_discountmode"))) {
					break;
				}
			case "e_discountmode":
				// Whatever the mode, the discount rate is reset to zero. Switching to TOTAL also
				// clears the discount amount, so the row starts with no discount until one is
				// entered.
				dataModel.setValue("e_discountrate", BigDecimal.ZERO, currentindex);
				if ("TOTAL".equals(newValue)) {
					dataModel.setValue("e_discountamount", BigDecimal.ZERO, currentindex);
				}
				this.calculateRow(dataModel, currentindex, key, oldValue);
				break;
			// 物料
			case "e_material":
				// Values tied to the old material are cleared before materialChanged refills the
				// row from the new material.
				dataModel.setValue("deductiblerate", null, currentindex);
				dataModel.setValue("e_materialversion", null, currentindex);
				dataModel.setValue("configuredcode", null, currentindex);
				dataModel.setValue("tracknumber", null, currentindex);
				materialChanged(newValue, currentindex);
				break;
			// 往来户
			case "asstact":
				// 带出付款条件
				asstactChanged(newValue);
				// The counterparty is re-read from the model after asstactChanged, which has
				// already refreshed the payment condition.
				String asstactType = (String) dataModel.getValue("asstacttype");
				// 往来户
				DynamicObject asstact = (DynamicObject) dataModel.getValue("asstact");
				// A cleared counterparty clears the linked supplier fields and returns before the
				// settlement-type default.
				if (ObjectUtils.isEmpty(asstact)) {
					clearAssLinkSupplier();
					return;
				}
				if ("bd_supplier".equals(asstactType)) {
					// 刷新明细行的开票供应商和送货供应商
					FinApBillHelper
							.setSuppliersToViewCash(this.getModel(), getPageCache());
					DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
					if (entrys != null && entrys.size() > 0) {
						for (int i = 0; i < entrys.size(); i++) {
							this.getModel().setValue("e_invoicesupplierid", this.getPageCache().get("invoiceSupplierId"), i);
							this.getModel().setValue("e_deliversupplierid", this.getPageCache().get("deliverSupplierId"), i);
						}
					}
				}
				//由往来户带出默认的结算方式
				long asstactSettleTypeId = ArApSettleTypeHelper.getAsstactSettleType(asstactType,asstact.getLong("id"));
				if (asstactSettleTypeId == 0L) {
					return;
				} else {
					dataModel.setValue("settlementtype",asstactSettleTypeId);
				}
				break;
			//应付属性
			case "payproperty":
				// Delegated to the shared helper with the entry key and the quantity field, which
				// pay property rules act on.
				FormServiceHelper
						.paypropertyChanged(dataModel, "entry", "e_quantity");
				break;
			// 核心单据类型
			case "e_corebilltype":
				// The core bill number and entry sequence belong to the previous core bill type,
				// so both are cleared on that row.
				dataModel.setValue("e_corebillno", null, currentindex);
				dataModel.setValue("e_corebillentryseq", null, currentindex);
				break;
			// 单据头业务类型
			case "biztype":
				// 新值与旧值相同，不做处理
				if (Objects.equals(newValue, oldValue)) {
					break;
				}
				// 旧值
				DynamicObject oldBizType = (DynamicObject) oldValue;
				// The warning text depends on the counterparty type. Only for a supplier whose VMI
				// setting does not suit the new business type does it warn that the counterparty
				// will also be cleared.
				String type = (String) dataModel.getValue("asstacttype");
				String message = ResManager.loadKDString("业务类型切换，将清除当前单据明细行信息，是否确认切换？",
						"BusApBillEdit_6", "fi-ap-formplugin");
				if ("bd_supplier".equals(type)) {
					DynamicObject supplier = (DynamicObject) dataModel.getValue("asstact");
					// 新业务类型与供应商的vmi设置是否匹配
					if (!isVmiMatch((DynamicObject) newValue, supplier)) {
						message = ResManager.loadKDString("业务类型切换，将清除当前单据往来户信息及明细行信息，是否确认切换？",
								"BusApBillEdit_8", "fi-ap-formplugin");
					}
				}
				// The old business type id is kept under OLDBIZTYPEID so a Cancel in
				// confirmCallBack can restore it. It is "0" when there was no old value.
				this.getPageCache().put("OLDBIZTYPEID",String.valueOf(oldValue == null ? 0L : oldBizType.getPkValue()));
				// 切换确认提示
				this.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key, this));
				break;
			// 计划付款日期
			case "duedate":
				// The due date caps the plan due date picker. An emptied due date is replaced by
				// the business date, which enters this case again and sets the cap from that date.
				setPlanDuedateRange();
				//计划付款日期为空时默认与单据日期相同
				if (newValue == null) {
					this.getModel().setValue("duedate", getModel().getValue("bizdate"));
				}
				break;
			// After a tax rate change, the deductible input rate follows the row's tax rate unless
			// the row's material is a farm product. A farm product keeps the rate taken from the
			// material.
			case "taxrateid":
				DynamicObject material = (DynamicObject) this.getModel().getValue("e_material", currentindex);
				BigDecimal e_taxrate = (BigDecimal) this.getModel().getValue("e_taxrate", currentindex);
				if (EmptyUtils.isNotEmpty(material)) {
					boolean isFarm = material.getBoolean("farmproducts");
					if (!isFarm) {
						this.getModel().setValue("deductiblerate", e_taxrate, currentindex);
					}
				} else {
					// 物料为空时 可抵扣进项税率 = 税率
					this.getModel().setValue("deductiblerate", e_taxrate, currentindex);
				}
				break;
			// This only acts when the flag is switched on and the row has a material. Unchecking
			// it leaves deductiblerate as it is.
			case "e_farmproducts":
				// 是否农产品标识
				boolean farmProducts = (Boolean) this.getModel().getValue("e_farmproducts", currentindex);
				DynamicObject e_material = (DynamicObject) this.getModel().getValue("e_material", currentindex);
				// With the flag on, a farm-product material supplies its own deductible rate;
				// otherwise the row's tax rate is copied.
				if (farmProducts && EmptyUtils.isNotEmpty(e_material)) {
					boolean isFarm = e_material.getBoolean("farmproducts");
					if (isFarm) {
						// 字段赋值的时候 使用物料上面的可抵扣进项税率
						BigDecimal deRate = e_material.getBigDecimal("deductiblerate");
						this.getModel().setValue("deductiblerate", deRate, currentindex);
					} else {
						BigDecimal taxrate = (BigDecimal) this.getModel().getValue("e_taxrate", currentindex);
						this.getModel().setValue("deductiblerate", taxrate, currentindex);
					}
				}
				break;
			// A change of counterparty type relabels the counterparty field and clears the linked
			// supplier fields.
			case "asstacttype":
				// 设置往来户的caption
				setAsstactCaption();
				clearAssLinkSupplier();
				break;
			default:
				break;
		}
	}

	/**
	 * 清除往来户关联供应商数据
	 */
	private void clearAssLinkSupplier(){
		// Clears the header receiving supplier and, on every entry row, the invoice and delivery
		// suppliers that were derived from the old counterparty.
		this.getModel().setValue("receivingsupplierid", null);
		DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
		if (entrys != null && entrys.size() > 0) {
			for (int i = 0; i < entrys.size(); i++) {
				this.getModel().setValue("e_invoicesupplierid", null, i);
				this.getModel().setValue("e_deliversupplierid", null, i);
			}
		}
	}

	/**
	 * 业务类型与供应商的vmi设置是否匹配
	 *
	 * @param bizType
	 * @param asstact
	 * @return
	 */
	private boolean isVmiMatch(DynamicObject bizType, DynamicObject asstact) {
		// Returns true when either the business type or the counterparty is empty, since there is
		// then nothing to check. It returns false only when the supplier record (read from the
		// cache by id) has enablevmi off and the business type domain is "6".
		boolean isMatch = true;
		if (ObjectUtils.isEmpty(bizType) || ObjectUtils.isEmpty(asstact)) {
			return isMatch;
		}
		String domain = bizType.getString("domain");
		DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "enablevmi",
				new QFilter[] { new QFilter("id", "=", asstact.getLong("id")) });
		boolean enableVmi = supplier.getBoolean("enablevmi");
		// 采购域并且供应商没有勾选vmi
		if (!enableVmi && "6".equals(domain)) {
			isMatch = false;
		}
		return isMatch;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Only the "biztype" callback is handled here; other callback ids are left to the
		// superclass.
		super.confirmCallBack(messageBoxClosedEvent);
		// 业务类型 切换确认框
		if ("biztype".equals(messageBoxClosedEvent.getCallBackId())) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				// On Yes, a supplier counterparty whose VMI setting does not suit the new business
				// type is cleared first. The rows are then wiped and the header totals re-summed.
				String type = (String) this.getModel().getValue("asstacttype");
				if ("bd_supplier".equals(type)) {
					// 往来户
					DynamicObject supplier = (DynamicObject) this.getModel().getValue("asstact");
					// 业务类型
					DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
					// 判断业务类型和供应商的vmi设置是否匹配
					if (!isVmiMatch(bizType, supplier)) {
						this.getModel().setValue("asstact", null);
					}
				}
				clearEntry();
				// After clearEntry only one blank row remains, so this re-sum brings every header
				// total to that row's calculated values.
				calculateAllRow(this.getModel());
			}
			// 取消
			else if (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
				String biztypeId = this.getPageCache().get("OLDBIZTYPEID");
				if (StringUtils.isNotEmpty(biztypeId)) {
					// The old business type is written back in init mode so propertyChanged does
					// not fire again and raise the same confirmation. updateView is needed because
					// init mode does not refresh the field on screen.
					this.getModel().beginInit();
					//点击取消时，回写旧值
					this.getModel().setValue("biztype", Long.parseLong(biztypeId));
					this.getModel().endInit();
					this.getView().updateView("biztype");
				}
			}
			// The cached old id is removed on every close of this box, whichever button was
			// pressed.
			this.getPageCache().remove("OLDBIZTYPEID");
		}
	}

	/**
	 * 业务类型切换，清空明细数据
	 */
	private void clearEntry() {
		// Sub-entries are deleted before their parent entries. A single new blank row is then
		// created so the grid is never left empty.
		this.getModel().deleteEntryData("subentryentity");
		this.getModel().deleteEntryData("entry");
		this.getModel().createNewEntryRow("entry");
	}

	/**
	 * 往来户改变时，自动带出付款条件
	 *
	 * @param newValue 往来户
	 */
	private void asstactChanged(Object newValue) {
		// Fills the payment condition from the supplier with the counterparty's id. Each missing
		// link clears paycond: no supplier row, a paycond id of 0, or no condition record.
		if (newValue == null) {
			// 清空付款条件
			this.getModel().setValue("paycond", null);
		} else {
			DynamicObject asstact = (DynamicObject) newValue;
			// 往来户供应商中取付款条件
			DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "paycond",
					new QFilter[] { new QFilter("id", "=", asstact.getPkValue()) });
			// 供应商为空
			if (supplier == null) {
				this.getModel().setValue("paycond", null);
				return;
			}
			long paycondId = supplier.getLong("paycond");
			// 付款条件字段值为空
			if (paycondId == 0L) {
				this.getModel().setValue("paycond", null);
				return;
			}
			// 从付款条件中取是否启用
			DynamicObject paycondition = QueryServiceHelper.queryOne("bd_paycondition", "paybill,enable",
					new QFilter[] { new QFilter("id", "=", paycondId) });
			// 付款条件为空
			if (paycondition == null) {
				this.getModel().setValue("paycond", null);
				return;
			}
			// The condition is used only when its paybill flag is true and enable equals "1"; any
			// other combination clears paycond.
			if (paycondition.getBoolean("paybill") && StringUtils.equals("1", (String) paycondition.get("enable"))) {
				this.getModel().setValue("paycond", paycondId);
			}else{
				this.getModel().setValue("paycond", null);
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// A bulk-edit service is built on every click, though only the two bulk-edit keys use it.
		EditInBulkService editInBulkService = new EditInBulkService(this.getView(), this.getPluginName());
		switch (key.toLowerCase(Locale.ENGLISH)) {
			// 批量编辑设置
			case "editsettingsinbulk":
				editInBulkService.showEditSettingsInBulk();
				break;
			// 批量编辑
			case "editinbulk":
				// Bulk edit opens only for tax-inclusive bills; for other bills the click does
				// nothing.
				boolean includeTax = (Boolean) this.getModel().getValue("isincludetax");
				if (includeTax) {
					editInBulkService.showEditInBulk();
				}
				break;
			//单据整单折扣支持录入折扣总额字段
			case "totaldiscount":
				discountShowForm();
				break;
			// 直接核销
			case "tblbatchwoff":
				woffBusBills();
				break;
			// 保存并核销
			case "bar_save4woff":
				// Save is invoked with isselfwoff set to "true" in the operation options. The page
				// is then refreshed right after the save call, whatever its result.
				OperateOption option = OperateOption.create();
				option.setVariableValue("isselfwoff", "true");
				this.getView().invokeOperation("save",option);
				this.getView().invokeOperation("refresh");
				break;
			default:
				break;
		}
	}

	/**
	 * 物料 字段改变时 数据处理
	 *
	 * @param newValue
	 * @param currentindex
	 */
	private void materialChanged(Object newValue, int currentindex) {
		// Fills the row from the chosen material: deductible rate, MTO field editing, units and
		// tax rate. An emptied material only locks the configuration and tracking fields.
		DynamicObject material = (DynamicObject) newValue;
		if (!ObjectUtils.isEmpty(material)) {
			boolean isFarm = material.getBoolean("farmproducts");
			// For a farm-product material the deductible rate comes from the material and the farm
			// flag is set on the row; otherwise the row's tax rate is copied.
			if (isFarm) {
				BigDecimal deRate = material.getBigDecimal("deductiblerate");
				this.getModel().setValue("deductiblerate", deRate, currentindex);
				this.getModel().setValue("e_farmproducts", isFarm, currentindex);
			} else {
				BigDecimal e_taxrate = (BigDecimal) this.getModel().getValue("e_taxrate", currentindex);
				this.getModel().setValue("deductiblerate", e_taxrate, currentindex);
			}
			// 配置信息、追踪号是否可编辑
			changeMtoEnable(material, currentindex);
			// Both the pricing unit and the base unit are set to the material's base unit, with
			// coefficient 1 and a base quantity equal to the quantity. For example, a quantity of
			// 5 gives a base quantity of 5.
			if (material.getDynamicObject("baseunit") != null) {
				//具体规格字段
				this.getModel().setValue("e_spectype", material.getString("modelnum"), currentindex);
				this.getModel().setValue("e_measureunit", material.getDynamicObject("baseunit").getPkValue(),
						currentindex);
				this.getModel().setValue("e_baseunit", material.getDynamicObject("baseunit").getPkValue(), currentindex);
				this.getModel().setValue("e_baseunitqty", this.getModel().getValue("e_quantity", currentindex),
						currentindex);
				this.getModel().setValue("e_unitcoefficient", BigDecimal.ONE, currentindex);
			}
			// Setting taxrateid enters the taxrateid case of propertyChanged, which refreshes the
			// deductible rate for this row.
			if (material.getDynamicObject("taxrate") != null) {
				Object taxrateId = material.getDynamicObject("taxrate").getPkValue();
				this.getModel().setValue("taxrateid", taxrateId, currentindex);
			}
		} else {
			this.getView().setEnable(Boolean.FALSE, currentindex, new String[]{"configuredcode"});
			this.getView().setEnable(Boolean.FALSE, currentindex, new String[]{"tracknumber"});
		}
	}

	/**
	 * 全行重算
	 */
	private void calculateAllRow(IDataModel dataModel) {
		// Rebuilds every header total from zero by running the calculator on each row and adding
		// up its results. This is used when a change touches all rows, such as the exchange rate,
		// currency precision, a business type reset or a discount allocation.
		BigDecimal tax = BigDecimal.ZERO;
		BigDecimal taxLocal = BigDecimal.ZERO;
		BigDecimal amount = BigDecimal.ZERO;
		BigDecimal localAmt = BigDecimal.ZERO;
		BigDecimal priceTaxTotal = BigDecimal.ZERO;
		BigDecimal priceTaxTotalLocal = BigDecimal.ZERO;

		// With no entry rows the loop does not run and every header total is set to zero.
		int entryRowCount = dataModel.getEntryRowCount("entry");
		for (int i = 0; i < entryRowCount; i++) {
			PriceLocalCalculator calculator = this.buildCalculator(dataModel, i);
			this.setRowValue(dataModel, calculator, i);
			// 叠加表头金额
			tax = tax.add(calculator.getTax());
			taxLocal = taxLocal.add(calculator.getTaxlocal());
			amount = amount.add(calculator.getAmount());
			localAmt = localAmt.add(calculator.getAmountlocal());
			priceTaxTotal = priceTaxTotal.add(calculator.getPricetaxtotal());
			priceTaxTotalLocal = priceTaxTotalLocal.add(calculator.getPricetaxtotallocal());
		}
		dataModel.setValue("tax", tax);
		dataModel.setValue("taxlocamt", taxLocal);
		dataModel.setValue("amount", amount);
		dataModel.setValue("localamt", localAmt);
		// The open write-off and uninvoiced header amounts are reset to the full price-tax totals,
		// so a recalculation discards any partly consumed open balance.
		dataModel.setValue("unwoffamt", priceTaxTotal);
		dataModel.setValue("uninvoicedamt", priceTaxTotal);
		dataModel.setValue("pricetaxtotalbase", priceTaxTotalLocal);
		dataModel.setValue("unwofflocamt", priceTaxTotalLocal);
		dataModel.setValue("uninvoicedlocamt", priceTaxTotalLocal);
		dataModel.setValue("unwoffnotaxamt", amount);
		dataModel.setValue("unwoffnotaxlocamt", localAmt);
		dataModel.setValue("unwofftax", tax);
		dataModel.setValue("unwofftaxlocal", taxLocal);
		dataModel.setValue("pricetaxtotal", priceTaxTotal);
	}

	/**
	 * 重新计算改变字段，单行
	 *
	 * @param dataModel
	 * @param index
	 */
	private void calculateRow(IDataModel dataModel, int index, String changeKey, Object oldValue) {
		// Updates the header incrementally: header = header − row's old value + row's new value.
		// The row's old values are read before setRowValue overwrites them. For example, header
		// amount 300 with this row at 100 becomes 350 when the row recalculates to 150.
		BigDecimal oldEntryTax = this.isCopyEntryRow ? BigDecimal.ZERO
				: (BigDecimal) dataModel.getValue("e_tax", index);
		BigDecimal oldEntryTaxLocal = this.isCopyEntryRow ? BigDecimal.ZERO
				: (BigDecimal) dataModel.getValue("e_taxlocalamt", index);
		BigDecimal oldEntryAmount = this.isCopyEntryRow ? BigDecimal.ZERO
				: (BigDecimal) dataModel.getValue("e_amount", index);
		BigDecimal oldEntryAmountLocal = this.isCopyEntryRow ? BigDecimal.ZERO
				: (BigDecimal) dataModel.getValue("e_localamt", index);
		BigDecimal oldEntryPriceTaxTotal = this.isCopyEntryRow ? BigDecimal.ZERO
				: (BigDecimal) dataModel.getValue("e_pricetaxtotal", index);
		BigDecimal oldEntryPriceTaxTotalLocal = this.isCopyEntryRow ? BigDecimal.ZERO
				: (BigDecimal) dataModel.getValue("e_pricetaxtotalbase", index);
		// For these two fields the model already holds the edited value, so the true old value
		// comes from the change event instead.
		if ("e_pricetaxtotal".equals(changeKey)) {
			oldEntryPriceTaxTotal = (BigDecimal) oldValue;
		}
		if ("e_amount".equals(changeKey)) {
			oldEntryAmount = (BigDecimal) oldValue;
		}

		PriceLocalCalculator calculator = this.buildCalculator(dataModel, index);
		this.setRowValue(dataModel, calculator, index);
		// 叠加表头金额
		BigDecimal tax = ((BigDecimal) dataModel.getValue("tax")).subtract(oldEntryTax).add(calculator.getTax());
		BigDecimal taxlocamt = ((BigDecimal) dataModel.getValue("taxlocamt")).subtract(oldEntryTaxLocal)
				.add(calculator.getTaxlocal());
		BigDecimal amount = ((BigDecimal) dataModel.getValue("amount")).subtract(oldEntryAmount)
				.add(calculator.getAmount());
		BigDecimal localamt = ((BigDecimal) dataModel.getValue("localamt")).subtract(oldEntryAmountLocal)
				.add(calculator.getAmountlocal());
		dataModel.setValue("tax", tax);
		dataModel.setValue("taxlocamt", taxlocamt);
		dataModel.setValue("amount", amount);
		dataModel.setValue("localamt", localamt);

		// The header price-tax total is read before it is overwritten at the end of this method.
		// The open amounts are derived from the same new total.
		BigDecimal priceTaxTotal = ((BigDecimal) dataModel.getValue("pricetaxtotal"))
				.subtract(oldEntryPriceTaxTotal).add(calculator.getPricetaxtotal());
		dataModel.setValue("unwoffamt", priceTaxTotal);
		dataModel.setValue("uninvoicedamt", priceTaxTotal);
		// 本位币金额也需要重新计算
		BigDecimal priceTaxTotalLocal = ((BigDecimal) dataModel.getValue("pricetaxtotalbase"))
				.subtract(oldEntryPriceTaxTotalLocal).add(calculator.getPricetaxtotallocal());
		dataModel.setValue("pricetaxtotalbase", priceTaxTotalLocal);
		dataModel.setValue("unwofflocamt", priceTaxTotalLocal);
		dataModel.setValue("uninvoicedlocamt", priceTaxTotalLocal);
		dataModel.setValue("pricetaxtotal", priceTaxTotal);

		dataModel.setValue("unwoffnotaxamt", amount);
		dataModel.setValue("unwoffnotaxlocamt", localamt);
		dataModel.setValue("unwofftax", tax);
		dataModel.setValue("unwofftaxlocal", taxlocamt);
	}

	/**
	 * 构建金额计算对象
	 *
	 * @param dataModel
	 * @return
	 */
	protected PriceLocalCalculator buildCalculator(IDataModel dataModel, int index) {
		// Picks the first-level calculator from two header flags: tax-inclusive unit price, unit
		// price, row amount or row price-tax total is the input the others are derived from. The
		// four branches cover every pair of the two flags, so one calculator is always set.
		boolean includeTax = (Boolean) dataModel.getValue("isincludetax");
		boolean isPriceTotal = (Boolean) dataModel.getValue("ispricetotal");

		// 基础字段
		BigDecimal qty = (BigDecimal) dataModel.getValue("e_quantity", index);
		BigDecimal taxRate = (BigDecimal) dataModel.getValue("e_taxrate", index);
		String discountMode = (String) dataModel.getValue("e_discountmode", index);
		BigDecimal discountRate = (BigDecimal) dataModel.getValue("e_discountrate", index);
		//整单折扣金额
		BigDecimal discountAmt = (BigDecimal)dataModel.getValue("e_discountamount", index);
		// 汇率
		BigDecimal exchangeRate = (BigDecimal) dataModel.getValue("exchangerate");
		// 本位币折算方式
		String quotation = (String) dataModel.getValue("quotation");
		// 如果没填汇率，默认是直接标价
		if ("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
			quotation = "0";
		}
		// 结算精度
		int precision = 2;
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		if (!ObjectUtils.isEmpty(currency)) {
			precision = currency.getInt("amtprecision");
		}
		int localPrecision = this.getLocalPrecision();
		// 第一级计算
		IPriceCalculate priceCalculator = null;
		if (includeTax && !isPriceTotal) {
			BigDecimal taxUnitPrice = (BigDecimal) dataModel.getValue("e_taxunitprice", index);
			priceCalculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate,
					precision, BigDecimal.ZERO,discountAmt);
		} else if (!includeTax && !isPriceTotal) {
			BigDecimal unitPrice = (BigDecimal) dataModel.getValue("e_unitprice", index);
			priceCalculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision,
					BigDecimal.ZERO,discountAmt);
		} else if (!includeTax && isPriceTotal) {
			BigDecimal amount = (BigDecimal) dataModel.getValue("e_amount", index);
			priceCalculator = new PriceTotalCalculator(qty, amount, taxRate, discountMode, discountRate, precision,
					BigDecimal.ZERO,discountAmt);
		} else if (includeTax && isPriceTotal) {
			BigDecimal priceTaxTotal = (BigDecimal) dataModel.getValue("e_pricetaxtotal", index);
			priceCalculator = new PriceTaxTotalCalculator(qty, priceTaxTotal, taxRate, discountMode, discountRate,
					precision, BigDecimal.ZERO,discountAmt);
		}
		// 第二级计算-本位币
		PriceLocalCalculator localCalculator = new PriceLocalCalculator(priceCalculator, exchangeRate, localPrecision,
				quotation);
		localCalculator.calculate();
		return localCalculator;
	}

	/**
	 * 将计算结果赋值到行
	 *
	 * @param dataModel
	 * @param calculator
	 * @param index
	 */
	protected void setRowValue(IDataModel dataModel, PriceLocalCalculator calculator, int index) {
		// Unit prices, tax and discount amount are written in init mode, so their own
		// propertyChanged cases do not fire and call calculateRow again. updateView then shows the
		// values, since init mode does not refresh the grid.
		dataModel.beginInit();
		dataModel.setValue("e_unitprice", calculator.getUnitprice(), index);
		dataModel.setValue("e_taxunitprice", calculator.getTaxunitprice(), index);
		dataModel.setValue("e_tax", calculator.getTax(), index);
		dataModel.setValue("e_discountamount", calculator.getDiscountamount(), index);
		dataModel.endInit();
		this.getView().updateView("e_unitprice", index);
		this.getView().updateView("e_taxunitprice", index);
		this.getView().updateView("e_tax", index);
		this.getView().updateView("e_discountamount", index);
		// These fields have no case in propertyChanged, so they are set normally.
		dataModel.setValue("e_actunitprice", calculator.getActunitprice(), index);
		dataModel.setValue("e_acttaxunitprice", calculator.getActtaxunitprice(), index);
		dataModel.setValue("e_discountlocalamt", calculator.getDiscountamountlocal(), index);
		dataModel.setValue("e_taxlocalamt", calculator.getTaxlocal(), index);
		dataModel.setValue("e_unwofftax", calculator.getTax(), index);
		dataModel.setValue("e_unwofftaxlocal", calculator.getTaxlocal(), index);
		assigendEntryAmount(dataModel, index, calculator.getAmount(), calculator.getAmountlocal(),
				calculator.getPricetaxtotal(), calculator.getPricetaxtotallocal());
	}

	/**
	 * e_amount and e_pricetaxtotal are written in init mode because both have cases in
	 * propertyChanged that would start a second row recalculation. The open and uninvoiced row
	 * amounts are reset to the new totals.
	 */
	protected void assigendEntryAmount(IDataModel dataModel, int index, BigDecimal amount, BigDecimal amountlocal,
									   BigDecimal pricetaxtotal, BigDecimal pricetaxtotallocal) {
		dataModel.beginInit();
		dataModel.setValue("e_amount", amount, index);
		dataModel.setValue("e_pricetaxtotal", pricetaxtotal, index);
		dataModel.endInit();
		this.getView().updateView("e_amount", index);
		this.getView().updateView("e_pricetaxtotal", index);
		dataModel.setValue("e_localamt", amountlocal, index);
		dataModel.setValue("e_unwoffamt", pricetaxtotal, index);
		dataModel.setValue("e_uninvoicedamt", pricetaxtotal, index);
		dataModel.setValue("e_pricetaxtotalbase", pricetaxtotallocal, index);
		dataModel.setValue("e_unwofflocamt", pricetaxtotallocal, index);
		dataModel.setValue("e_uninvoicedlocamt", pricetaxtotallocal, index);
		dataModel.setValue("e_unwoffnotaxamt", amount, index);
		dataModel.setValue("e_unwoffnotaxlocamt", amountlocal, index);
		dataModel.setValue("e_uninvnotaxamt", amount, index);
		dataModel.setValue("e_uninvnotaxlocalamt", amountlocal, index);
	}

	/**
	 * 根据物料的基本单位和计量单位换算系数计算基本单位数量。
	 *
	 * @param rowIndex 要计算的分录行索引
	 */
	private void calculateBaseQty(int rowIndex) {
		// Returns without change when the row has no pricing unit or no material. An empty base
		// unit is first filled from the material; if the material has none either, the method
		// stops.
		IDataModel model = this.getModel();
		DynamicObject measureUnit = (DynamicObject)model.getValue("e_measureunit", rowIndex);
		if(measureUnit == null) {
			return ;
		}
		DynamicObject material = (DynamicObject) model.getValue("e_material", rowIndex);
		if (material == null) {
			return;
		}
		DynamicObject baseUnit = (DynamicObject) model.getValue("e_baseunit", rowIndex);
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
		// Base quantity = conversion rate × quantity. For example, a rate of 12 and a quantity of
		// 3 give 36. A null rate leaves the coefficient and base quantity as they were.
		BigDecimal convertRate = UnitConvertHelper.getUnitRateConv(materialID, measureUnitID, baseUnitID);
		BigDecimal quantity = (BigDecimal) model.getValue("e_quantity", rowIndex);
		if (convertRate != null) {
			// 设置换算系数
			model.setValue("e_unitcoefficient", convertRate, rowIndex);
			// 计算基本数量
			if (quantity != null) {
				model.setValue("e_baseunitqty", convertRate.multiply(quantity), rowIndex);
			}
		}
	}

	/**
	 * Rounds the quantity half-up to the pricing unit's precision. For example, with precision 0 a
	 * quantity of 2.5 becomes 3. Writing the rounded value back enters the e_quantity case of
	 * propertyChanged.
	 */
	private void calculateQty(int rowIndex) {
		IDataModel model = this.getModel();
		DynamicObject measureUnit = (DynamicObject)model.getValue("e_measureunit", rowIndex);
		if(measureUnit == null) {
			return ;
		}
		BigDecimal quantity = (BigDecimal) model.getValue("e_quantity", rowIndex);
		if (quantity != null) {
			model.setValue("e_quantity",quantity.setScale(measureUnit.getInt("precision"), BigDecimal.ROUND_HALF_UP),rowIndex);
		}
	}

	/**
	 * 业务日期 字段改变时 计划付款日期改变
	 */
	private void bizDateChanged() {
		Date bizDate = (Date) this.getModel().getValue("bizdate");
		Date dueDate = (Date) this.getModel().getValue("duedate");
		// The due date is only pulled forward. If it is earlier than the new business date it
		// becomes that date; a later due date or an empty date is left alone.
		if (dueDate != null && bizDate != null && dueDate.compareTo(bizDate) < 0) {
			this.getModel().setValue("duedate", bizDate);
		}

	}

	/**
	 * 物料过滤，按单据类型过滤物料类型
	 */
	private void filterMaterial() {
		// The organisation is read when listeners are registered. If it is set and the line-type
		// parameter is true, no material filter listener is added at all.
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (!ObjectUtils.isEmpty(org) && LineTypeHelper.getParam(org.getLong("id"), false))
			return;
		BasedataEdit materialF7 = getControl("e_material");
		materialF7.addBeforeF7SelectListener(evt -> {
			// The filter is chosen by the bill type number when the lookup opens. An unlisted
			// number adds no filter, and the chosen filter is added to the list's existing
			// QFilters rather than replacing them.
			DynamicObject billtype = (DynamicObject) getModel().getValue("billtype");
			String number = billtype.getString("number");
			QFilter filter = null;
			if ("ap_busbill_stadpur_BT_S".equals(number)) {
				// 原料
				filter = new QFilter("materialtype", "=", "1");
			} else if ("ap_busbill_feepur_BT_S".equals(number)) {
				// 费用物料
				filter = new QFilter("materialtype", "=", "7");
			} else if ("ap_busbill_serpur_BT_S".equals(number)) {
				// 服务
				filter = new QFilter("materialtype", "=", "9");
			}else if("ap_busbill_asset_BT_S".equals(number)){
				//资产物料
				filter = new QFilter("materialtype", "=", "8");
			}else if ("ap_busbill_om_BT_S".equals(number)) {
				filter = new QFilter("materialtype", "in", MaterialFilterHelper.getMaterialTypes());
			}
			if (filter != null) {
				ListShowParameter parameter =
						(ListShowParameter) evt.getFormShowParameter();
				ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
				listFilterParameter.getQFilters().add(filter);
			}
		});
	}

	/**
	 * 物料版本过滤
	 */
	private void filterMaterialVersion() {
		BasedataEdit materialVersionF7 = this.getControl("e_materialversion");
		materialVersionF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			// The version lookup is tied to the material on the entry grid's current row. Without
			// a material it opens unfiltered; otherwise setFilter replaces the list filter.
			int currentRow = this.getModel().getEntryCurrentRowIndex("entry");
			DynamicObject material = (DynamicObject) this.getModel().getValue("e_material", currentRow);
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
	 * 配置信息过滤
	 */
	private void configuredCodeFilter() {
		BasedataEdit configuredCodeF7 = this.getControl("configuredcode");
		configuredCodeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			// Same pattern as the version filter, matching configurations on material.id of the
			// current row's material.
			int currentRow = this.getModel().getEntryCurrentRowIndex("entry");
			DynamicObject material = (DynamicObject) this.getModel().getValue("e_material", currentRow);
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			if (EmptyUtils.isNotEmpty(material)) {
				long materialId = material.getLong("id");
				QFilter filter = new QFilter("material.id", "=", materialId);
				ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
				listFilterParameter.setFilter(filter);
			}
		});
	}

	/**
	 * 计量单位过滤
	 */
	private void filterMeasureUnit() {
		BasedataEdit measureUnitEdit = this.getControl("e_measureunit");
		// The unit filter is delegated with the material and entry keys so the helper can read
		// each row's material.
		FormServiceHelper.addMeasureUnitFilter(this.getModel(), "e_material", "entry", measureUnitEdit);
	}

	/**
	 * 税率过滤
	 */
	private void taxratefilter() {
		// The business date passed is the one in the model when listeners are registered.
		Date bizdate = (Date) this.getModel().getValue("bizdate");
		BasedataEdit taxrateF7 = this.getControl("taxrateid");
		BaseDataHelper.taxratefilter(bizdate, taxrateF7);
	}

	private BusApBillImportHelper getImportHelper() {
		// Built lazily, after the model and page cache exist, and reused by the three import
		// events below, each of which calls the superclass first.
		if (importHelper == null) {
			importHelper = new BusApBillImportHelper(this.getModel(), this.getPageCache());
		}
		return importHelper;
	}

	@Override
	public void initImportData(InitImportDataEventArgs e) {
		super.initImportData(e);
		this.getImportHelper().initImportData(e);
	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		this.getImportHelper().beforeImportData(e);
	}

	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		this.getImportHelper().afterImportData(e);
	}

	protected void calculatorEntryAmt(IDataModel dataModel, boolean includeTax, BigDecimal rate, int precision,
			int localprecision, int index) {

	}

	/**
	 * 设置预设值
	 *
	 * @param e
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Sets the book date and copies isPeriod from the show parameters when it is given. A
		// nonzero default settlement type is applied.
		super.afterCreateNewData(e);
		BillShowParameter parameter = this.getView().getFormShowParameter();
		BookDateHelper.setBookDate(this.getModel(),false);
		if (parameter.getCustomParam("isPeriod") != null) {
			this.getModel().setValue("isperiod", parameter.getCustomParam("isPeriod"));
		}
		// 默认结算方式
		long settleTypeId = ArApSettleTypeHelper.getDefaultSettleType();
		if(settleTypeId != 0L){
			this.getModel().setValue("settlementtype",settleTypeId);
		}
		// Organisation and init defaults are skipped only when the page cache flag isWebApi is
		// exactly "true".
		if (!"true".equals(getPageCache().get("isWebApi"))) {
			this.createNewModel();
		}
	}

	private void createNewModel() {
		IBillModel model = (IBillModel) this.getModel();
		DynamicObject org = (DynamicObject) model.getValue("org");
		// With no organisation, the first authorised organisation flagged fisaccounting is used;
		// if none qualifies, an error is shown and no defaults follow.
		if (ObjectUtils.isEmpty(org)) {
			// 带出有权限且为会计核算组织的组织
			DynamicObjectCollection orgs = OrgHelper.getAuthorizedBankOrg("ap_busbill", "47150e89000000ac");
			for (DynamicObject bankOrg : orgs) {
				//过滤组织：查看该组织是否为会计核算组织
				boolean fisaccounting = bankOrg.getBoolean("fisaccounting");
				if (fisaccounting) {
					org = bankOrg;
					this.getModel().setValue("org", bankOrg.getLong("id"));
					break;
				}
			}
		}
		if (ObjectUtils.isEmpty(org)) {
			this.getView().showErrorNotification(ResManager.loadKDString(
					"没有有权限的结算组织。", "ApFinCoreBillEdit_3", "fi-ap-formplugin", new Object[] {}));
			return;
		}
		//带出付款组织
		long orgId = (Long) org.getPkValue();
		DynamicObject payorg = BusinessDataServiceHelper.loadSingleFromCache(orgId, org.getDynamicObjectType());
		// The pay organisation is filled with the same organisation only when that organisation is
		// flagged fisbankroll.
		if (payorg.getBoolean("fisbankroll")){
			this.getModel().setValue("payorg", payorg);
		}
		boolean isPeriod = (Boolean) model.getValue("isperiod");
		// 非账期单据，按初始化数据设置默认值
		if (!isPeriod) {
			init = new InitHelper(orgId, "ap_init");
			if (checkInit(org)) {
				// Defaults are filled from the init data, and the bill's source type is marked
				// manual.
				BusApBillFormHelper.createByInit(this.getModel(), getPageCache(), init);
				model.setValue("billsrctype", BillSrcTypeEnum.MANUAL.getValue());
			}
		}
	}

	private boolean checkInit(DynamicObject org) {
		// An organisation without an init start date cannot be used. The error names it, and
		// onlyExit makes fillToolBar hide the editing buttons.
		if (ObjectUtils.isEmpty(init.getStartDate())) {
			this.getView().showErrorNotification(ResManager.loadKDString("组织:%s没有进行初始化设置，请维护！",
					"BusApBillEdit_1", "fi-ap-formplugin", new Object[] { org.getLocaleString("name").getLocaleValue() }));
			onlyExit = true;
			return false;
		}
		return true;
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// 初始为计划付款日期设置时间范围
		setPlanDuedateRange();

		// 账期单据，不处理数据
		if ((boolean)getModel().getValue("isperiod")) {
			return;
		}
		IBillModel model = (IBillModel) this.getModel();
		DynamicObject org = (DynamicObject) model.getValue("org");
		// With no organisation, the toolbar is still set from the bill status, but the date limits
		// and caption are skipped.
		if (ObjectUtils.isEmpty(org)) {
			fillToolBar();
			return;
		}
		long orgId = (Long) org.getPkValue();
		// init is reused when createNewModel or create4Copy already built it; otherwise it is
		// built from the bound organisation.
		if (init == null) {
			init = new InitHelper(orgId, "ap_init");
		}
		this.setBizDateRange();
		this.fillToolBar();
		OperationUtils.setButtonUnvisibleByAppId(getModel().getDataEntityType().getName(), this.getView());
		// 设置往来户的caption
		setAsstactCaption();
	}

	/**
	 * 设置往来户的caption
	 */
	private void setAsstactCaption(){
		// The field label reads "settlement supplier" for supplier counterparties and the generic
		// counterparty label for any other type.
		String asstactType = (String) this.getModel().getValue("asstacttype");
		String supplierCaption = ResManager.loadKDString("结算供应商",
				"BusApBillEdit_9", "fi-ap-formplugin");
		String asstactCaption = ResManager.loadKDString("往来户",
				"BusApBillEdit_10", "fi-ap-formplugin");
		ItemClassEdit asstact = this.getControl("asstact");
		if ("bd_supplier".equals(asstactType)) {
			asstact.setCaption(new LocaleString(supplierCaption));
		} else {
			asstact.setCaption(new LocaleString(asstactCaption));
		}
	}

	// 初始化
	@Override
	public void initialize() {
		super.initialize();
		// The null check lets the page open even when the entry grid is missing from the form.
		EntryGrid entryGrid = this.getView().getControl("entry");
		if (entryGrid != null) {
			entryGrid.addDataBindListener(this);
		}
	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		List<RowDataEntity> entities = e.getRows();
		controlEnableForMTO(entities);

	}

	/**
	 * 单据行是否启用“配置信息、追踪号”
	 *
	 * @param entries
	 */
	private void controlEnableForMTO(List<RowDataEntity> entries) {
		// Sets per-row editing of the configuration and tracking fields for the bound rows. With a
		// source bill type, both fields are locked on every row.
		String sourceBillType = (String) this.getModel().getValue("sourcebilltype");
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		// All material master ids are gathered first so the trace-way lookup runs once for the
		// whole set, not once per row.
		Set<Long> materialIds = entries.stream().map(row -> row.getDataEntity().getLong("e_material.masterid")).collect(Collectors.toSet());
		// 有源单的单据：直接禁止配置信息和追踪号
		if (StringUtils.isNotEmpty(sourceBillType)) {
			for (int i = 0; i < entries.size(); i++) {
				this.getView().setEnable(Boolean.FALSE, i, new String[] {"configuredcode"});
				this.getView().setEnable(Boolean.FALSE, i, new String[] {"tracknumber"});
			}
		} else {
			// 按物料属性，单据行启用“配置信息、追踪号”
			Map<Long, List<String>> materialToTraceWayMap = MTOHelper.getMaterialToTraceWayMap(materialIds, org);
			for (int i = 0; i < entries.size(); i++) {
				DynamicObject entry = entries.get(i).getDataEntity();
				String configProperty = entry.getString("e_material.configproperties");
				// The configuration field opens only for materials whose configproperties is "2".
				// The tracking field opens only when the material's trace ways include "GZ001".
				if ("2".equals(configProperty)) {
					this.getView().setEnable(Boolean.TRUE, i, new String[] {"configuredcode"});
				} else {
					this.getView().setEnable(Boolean.FALSE, i, new String[] {"configuredcode"});
				}
				Long masterid = entry.getLong("e_material.masterid");
				List<String> tracewayNumbers = materialToTraceWayMap.get(masterid);
				if (EmptyUtils.isNotEmpty(tracewayNumbers) && tracewayNumbers.contains("GZ001")) {
					this.getView().setEnable(Boolean.TRUE, i, new String[] {"tracknumber"});
				} else {
					this.getView().setEnable(Boolean.FALSE, i, new String[] {"tracknumber"});
				}
			}
		}
	}

	/**
	 * 按物料设置行上配置信息、追踪号是否可编辑
	 *
	 * @param material 物料
	 * @param row 分录行索引
	 */
	public void changeMtoEnable(DynamicObject material, int row) {
		// Applies the same editing rule as controlEnableForMTO to one row, using a single-material
		// trace-way lookup.
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		String configproperties = material.getString("configproperties");
		Long masterid = material.getLong("masterid");
		Set<Long> masterids = new HashSet<>(1);
		masterids.add(masterid);
		Map<Long, List<String>> tracewayMap = MTOHelper.getMaterialToTraceWayMap(masterids, org);
		List<String> tracewayNumbers = tracewayMap.get(masterid);
		if ("2".equals(configproperties)) {
			this.getView().setEnable(Boolean.TRUE, row, new String[] {"configuredcode"});
		} else {
			this.getView().setEnable(Boolean.FALSE, row, new String[] {"configuredcode"});
		}
		if (EmptyUtils.isNotEmpty(tracewayNumbers) && tracewayNumbers.contains("GZ001")) {
			this.getView().setEnable(Boolean.TRUE, row, new String[] {"tracknumber"});
		} else {
			this.getView().setEnable(Boolean.FALSE, row, new String[] {"tracknumber"});
		}
	}

	/**
	 * 业务日期的范围设置
	 */
	private void setBizDateRange() {
		// The business date picker may not go earlier than the init current date, or the start
		// date when no current date is set.
		Date currentDate = init.getCurrentDate();
		if (ObjectUtils.isEmpty(currentDate)) {
			currentDate = init.getStartDate();
		}
		DateEdit bizDateEdit = this.getControl("bizdate");
		bizDateEdit.setMinDate(currentDate);
	}

	/**
	 * 设置计划付款日期界面的最大值
	 */
	private void setPlanDuedateRange() {
		// An empty due date leaves whatever cap the picker already had.
		DateEdit planDueDateEdit = this.getView().getControl("planduedate");
		Date maxDate = (Date) this.getModel().getValue("duedate");
		if (maxDate != null) {
			planDueDateEdit.setMaxDate(maxDate);
		}
	}

	/**
	 * 按单据状态控制提交、审核、下推等按钮的显示
	 */
	private void fillToolBar() {
		// Every managed button is hidden first, then only the buttons that suit the status are
		// shown. A status other than save, submit or audit leaves only the track button visible.
		getView().setVisible(Boolean.FALSE,
				new String[] {"bar_save", "bar_submit", "bar_unsubmit", "bar_del", "bar_audit", "bar_unaudit",
						"bar_track", "bar_generatevoucher", "bar_submitandnew", "bar_woff", "bar_push"});
		getView().setVisible(Boolean.TRUE, new String[] {"bar_track"});
		// 如果从超链接过来的，就只显示退出按钮
		if (isOpenByHyperlink()) {
			// Once set, onlyExit stays true for the page's lifetime, so later calls after
			// operations also keep the editing buttons hidden.
			onlyExit = true;
		}
		if (onlyExit) {
			getView().setVisible(Boolean.FALSE, new String[] {"bar_submitandnew"});
			return;
		}

		String billStatus = getModel().getDataEntity().getString("billstatus");
		if (billStatus.equals(BillStatusEnum.SAVE.getValue())) {
			// A saved self-write-off bill hides the new and submit-and-new buttons. Any other
			// saved bill enables submit and shows save, submit, delete and submit-and-new.
			if((Boolean)getModel().getValue("isselfwoff")){
				getView().setVisible(Boolean.FALSE, new String[] {"bar_new", "bar_submitandnew"});
			}else {
				getView().setEnable(Boolean.TRUE, new String[] {"bar_submit"});
				getView().setVisible(Boolean.TRUE,
						new String[] {"bar_save", "bar_submit", "bar_del", "bar_submitandnew"});
			}
		} else if (billStatus.equals(BillStatusEnum.SUBMIT.getValue())) {
			getView().setEnable(Boolean.TRUE, new String[] {"bar_audit"});
			getView().setEnable(Boolean.FALSE, new String[] {"bar_submit"});
			getView().setVisible(Boolean.TRUE, new String[] {"bar_submit", "bar_unsubmit", "bar_audit"});
			this.getView().setVisible(Boolean.FALSE, new String[] {"calculatetaxcbtn"});
		} else if (billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
			getView().setVisible(Boolean.TRUE, new String[] {"bar_generatevoucher"});
			getView().setEnable(Boolean.TRUE, new String[] {"bar_unaudit"});
			getView().setEnable(Boolean.FALSE, new String[] {"bar_audit"});
			getView().setVisible(Boolean.TRUE, new String[] {"bar_unaudit", "bar_audit"});
			getView().setVisible(Boolean.TRUE,
					new String[] {"bar_woff", "bar_push"});
			this.getView().setVisible(Boolean.FALSE, new String[] {"calculatetaxcbtn"});
		}
		// Adjustment bills never show unaudit, whatever their status.
		if ((Boolean) getModel().getValue("isadjust")) {
			getView().setVisible(Boolean.FALSE, new String[] {"bar_unaudit"});
		}
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		// 重新取一次初始化数据
		this.create4Copy();
		Date currentDate = ObjectUtils.isEmpty(init.getCurrentDate()) ? init.getStartDate() : init.getCurrentDate();
		Date bizDate = (Date) this.getModel().getValue("bizdate");
		// The business date becomes the later of the init date and the copied date. A copied date
		// older than the init date is moved up to it, and the book date is then derived.
		this.getModel().setValue("bizdate", currentDate.after(bizDate) ? currentDate : bizDate);
		// 设置记账日期
		BookDateHelper.setBookDate(this.getModel(),false);

	}

	private void create4Copy() {
		IBillModel model = (IBillModel) this.getModel();
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		// With an organisation, the base currency is reset to the init data's standard currency.
		if (org != null) {
			init = new InitHelper(org.getLong("id"), "ap_init");
			// 设置本位币
			this.getModel().setValue("basecurrency", init.getStandardCurrency().getPkValue());
		}
		// 单据总额未核销、未开票金额
		BigDecimal headTotalPriceTax = (BigDecimal) model.getValue("pricetaxtotal");
		BigDecimal headTotalPriceTaxLoc = (BigDecimal) model.getValue("pricetaxtotalbase");
		model.setValue("unwoffamt", headTotalPriceTax);
		model.setValue("unwofflocamt", headTotalPriceTaxLoc);
		model.setValue("uninvoicedamt", headTotalPriceTax);
		model.setValue("uninvoicedlocamt", headTotalPriceTaxLoc);
		// 行的未核销、未开票数量、金额
		int entryCount = this.getModel().getEntryRowCount("entry");
		for (int row = 0; row < entryCount; row++) {
			// 行未核销、未开票数量更新
			BigDecimal quantity = (BigDecimal) this.getModel().getValue("e_quantity", row);
			this.getModel().setValue("e_unwoffqty", quantity, row);
			this.getModel().setValue("e_uninvoicedqty", quantity, row);
			// 行未核销、未开票金额
			BigDecimal payAmt = (BigDecimal) this.getModel().getValue("e_pricetaxtotal", row);
			BigDecimal payLocalAmt = (BigDecimal) this.getModel().getValue("e_pricetaxtotalbase", row);
			this.getModel().setValue("e_unwoffamt", payAmt, row);
			this.getModel().setValue("e_uninvoicedamt", payAmt, row);
			this.getModel().setValue("e_unwofflocamt", payLocalAmt, row);
			this.getModel().setValue("e_uninvoicedlocamt", payLocalAmt, row);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String key = op.getOperateKey();

		// 行 -- 复制行
		if ("copyentryrow".equals(key)) {
			EntryGrid grid = this.getControl("entry");
			// Row copy needs exactly one selected row; zero or several cancels the operation.
			int length = grid.getSelectRows().length;
			if (length != 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择单行分录复制。",
						"EntryCopyMsg_0", "fi-ap-formplugin", new Object[] {}));
				args.setCancel(true);
				return;
			}
			// The flag is set before the row is added, so afterAddRow and calculateRow see the
			// copy.
			isCopyEntryRow = true;
		}
		else if("save".equals(key) || "submit".equals(key)){
			// For a revaluation bill, the source bill must not already be revalued when a new bill
			// is saved or submitted.
			Long revalSrcBusId = (Long) this.getModel().getValue("revaluasrcbusbillid");
			String busNo = (String) this.getModel().getValue("billno");
			String revalSrcBusNo = (String) this.getModel().getValue("revaluasrcbusbillno");
			// 校验，当前暂估应付单保存、提交时，重估原单不允许已重估
			if (revalSrcBusId != null && revalSrcBusId != 0) {
				// The check runs only when no ap_busbill with the current id is stored yet, that
				// is, for a bill being saved for the first time.
				boolean billExists = QueryServiceHelper.exists("ap_busbill", this.getModel().getValue("id"));
				if (!billExists) {
					DynamicObjectCollection hadRevalSrcBusbills =
							QueryServiceHelper.query("ap_busbill", "billno", new QFilter[] {
									new QFilter("id", "=", revalSrcBusId),
									new QFilter("hadrevaluation", "=",true)
							});
					if (hadRevalSrcBusbills.size() > 0) {
						// The message is formatted with this bill's number and the source bill's
						// number, and the operation is cancelled.
						this.getView().showTipNotification(String.format(ResManager.loadKDString(
								"单据编号%1$s：需重估的暂估应付单%2$s已重估，不允许再次重估。", "RevalSave_0",
								"fi-ap-formplugin", new Object[]{}), busNo, revalSrcBusNo));
						args.setCancel(true);
					}
				}
			}
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		EntryProp entryProp = e.getEntryProp();
		if (this.isCopyEntryRow && "entry".equals(entryProp.getName())) {
			// Only the first added row is handled. A copied row is recalculated with an empty
			// change key, so oldValue is ignored and its amounts are added to the header on top of
			// the existing totals.
			int rowIndex = e.getRowDataEntities()[0].getRowIndex();
			this.calculateRow(this.getModel(), rowIndex, "", BigDecimal.ZERO);
			BigDecimal qty = (BigDecimal) this.getModel().getValue("e_quantity", rowIndex);
			// The copied row's open quantities are reset to its full quantity, as in create4Copy.
			this.getModel().setValue("e_unwoffqty", qty, rowIndex);
			this.getModel().setValue("e_uninvoicedqty", qty, rowIndex);
		}
		if ("entry".equals(entryProp.getName())) {
			int rowIndex = e.getRowDataEntities()[0].getRowIndex();
			addRowChangeMtoEnable(rowIndex);
			// New rows, but not copies, receive the cached invoice and delivery suppliers. The
			// cache is refilled from the counterparty when either id is missing.
			if (!isCopyEntryRow) {
				String invoiceSupplierId = this.getPageCache().get("invoiceSupplierId");
				String deliverSupplierId = this.getPageCache().get("deliverSupplierId");
				if (StringUtils.isEmpty(invoiceSupplierId) || StringUtils.isEmpty(deliverSupplierId)) {
					FinApBillHelper.setSuppliersToViewCash(this.getModel(), getPageCache());
				}
				invoiceSupplierId = this.getPageCache().get("invoiceSupplierId");
				deliverSupplierId = this.getPageCache().get("deliverSupplierId");
				// An empty or "0" cached id leaves the row's supplier empty.
				if (StringUtils.isNotEmpty(invoiceSupplierId) && !"0".equals(invoiceSupplierId)){
					this.getModel().setValue("e_invoicesupplierid", Long.parseLong(invoiceSupplierId), rowIndex);
				}
				if (StringUtils.isNotEmpty(deliverSupplierId) && !"0".equals(deliverSupplierId)){
					this.getModel().setValue("e_deliversupplierid", Long.parseLong(deliverSupplierId), rowIndex);
				}

			}
			isCopyEntryRow = false;
		}
	}

	private void addRowChangeMtoEnable(int rowIndex) {
		// The material is read without a row index. For a copy with a material, the MTO rule is
		// applied to the new row; otherwise both fields are locked.
		DynamicObject material = (DynamicObject) this.getModel().getValue("e_material");
		if (isCopyEntryRow && EmptyUtils.isNotEmpty(material)) {
			changeMtoEnable(material, rowIndex);
		} else {
			// 新增行：禁止配置信息和追踪号
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"configuredcode"});
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"tracknumber"});
		}
	}

	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		// Runs before a client value reaches the model, so cancelling here keeps the model value
		// and no propertyChanged follows.
		super.beforeFieldPostBack(e);
		Control source = (Control) e.getSource();
		String key = source.getKey();
		Object value = e.getValue();
		int rowIndex = e.getRowIndex();
		switch (key){
			case "e_discountrate":
				// Only non-null discount rates are checked; a null rate passes through.
				if (null != value){
					verifDiscount(new BigDecimal(value.toString()), rowIndex, e);
				}
				break;
			case "currency":
			case "exratetable":
			case "exratedate":
				// Currency, rate table and rate date cannot be emptied. A null is cancelled and
				// updateView puts the model's value back on screen.
				verifHeadNull(value, key, e);
				break;
			default:
				break;
		}

	}

	private void verifHeadNull(Object value, String key, BeforeFieldPostBackEvent e) {
		if (value == null){
			e.setCancel(true);
			this.getView().updateView(key);
		}
	}

	private void verifDiscount(BigDecimal value, int rowIndex, BeforeFieldPostBackEvent e) {
		// Negative rates are rejected in every discount mode. The other checks apply only in
		// PERCENT mode.
		if(value.compareTo(BigDecimal.ZERO) < 0){
			this.getView().showMessage(ResManager.loadKDString("录入的数字不能为负数", "BusApBillEdit_3",
					"fi-ap-formplugin"));
			e.setCancel(true);
			this.getView().updateView("e_discountrate", rowIndex);
			return;
		}
		if (DiscountModeEnum.PERCENT.getValue().equals(this.getModel().getValue("e_discountmode"))){
			// In PERCENT mode a rate of exactly 100 is rejected only for price-total bills; the
			// message says the unit price cannot be back-calculated. Above 100 is always rejected,
			// so 100.5 fails while 100 passes on other bills.
			if(value.compareTo(new BigDecimal(100)) == 0 && (boolean)this.getModel().getValue("ispricetotal")){
				this.getView().showMessage(
						ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算单价，请修改", "BusApBillEdit_7",
								"fi-ap-formplugin"));
				e.setCancel(true);
				this.getView().updateView("e_discountrate", rowIndex);
				return;
			}
			if(value.compareTo(new BigDecimal(100)) > 0){
				this.getView().showMessage(ResManager.loadKDString("录入的数字不能超过100", "BusApBillEdit_4",
						"fi-ap-formplugin"));
				e.setCancel(true);
				this.getView().updateView("e_discountrate", rowIndex);
				return;
			}
		}
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		// 删除分录前重新汇总表头
		if (e.getEntryProp().getName().equals("entry")) {
			// The header is reduced before super runs, while the rows being deleted still hold
			// their values in the model.
			deleteEntry(e);
		}
		super.beforeDeleteRow(e);

	}

	/**
	 * 删除分录，则重新汇总值
	 *
	 * @param e
	 */
	private void deleteEntry(BeforeDeleteRowEventArgs e) {
		// 行上的金额等字段需要统计到头，分录删除前先记录值
		Map<String, String> matchKey = new HashMap<>();
		// Each row field is paired with the header field it adds into; 14 pairs are kept in step
		// on deletion.
		matchKey.put("e_amount", "amount");
		matchKey.put("e_localamt", "localamt");
		matchKey.put("e_pricetaxtotal", "pricetaxtotal");
		matchKey.put("e_pricetaxtotalbase", "pricetaxtotalbase");
		matchKey.put("e_uninvoicedamt", "uninvoicedamt");
		matchKey.put("e_uninvoicedlocamt", "uninvoicedlocamt");
		matchKey.put("e_tax", "tax");
		matchKey.put("e_taxlocalamt", "taxlocamt");
		matchKey.put("e_unwoffamt", "unwoffamt");
		matchKey.put("e_unwofflocamt", "unwofflocamt");
		matchKey.put("e_unwoffnotaxamt", "unwoffnotaxamt");
		matchKey.put("e_unwoffnotaxlocamt", "unwoffnotaxlocamt");
		matchKey.put("e_unwofftax", "unwofftax");
		matchKey.put("e_unwofftaxlocal", "unwofftaxlocal");
		// 删除前需从头中减去该行数据
		int length = e.getRowIndexs().length;
		// For each deleted row, each header field is lowered by that row's value. For example,
		// deleting two rows with e_tax 5 and 7 lowers the header tax by 12.
		for (int i = 0; i < length; i++) {
			for (Map.Entry<String, String> entry : matchKey.entrySet()) {
				BigDecimal oldValue = (BigDecimal) this.getModel().getValue(entry.getKey(), e.getRowIndexs()[i]);
				summaryToHeader(BigDecimal.ZERO, oldValue, entry.getValue());
			}
		}
	}

	/**
	 * 明细行字段汇总表头的一类字段
	 *
	 * @param newValue
	 * @param oldValue
	 * @param key
	 */
	private void summaryToHeader(BigDecimal newValue, BigDecimal oldValue, String key) {
		// Adds the difference (new − old) to the header field. A new value of zero therefore
		// removes the row's old contribution.
		BigDecimal difamount = newValue.subtract(oldValue);
		BigDecimal headAmount = (BigDecimal) this.getModel().getValue(key);
		this.getModel().setValue(key, headAmount.add(difamount));
	}

	//在操作执行后处理

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// After a successful revaluation, the revaluation helper runs its checks with this bill's
		// id and view.
		if ("reval".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			Long billId = (Long) this.getModel().getValue("id");
			IFormView parentView = this.getView();
			BusApBillRevaluationHelper.validator(billId, parentView);
		}
		if ("submit".equals(operateKey) || "unsubmit".equals(operateKey) || "save".equals(operateKey)
				|| "unaudit".equals(operateKey) || "audit".equals(operateKey)) {
			// Buttons are reset after every status-changing operation, whether it succeeded or
			// not.
			fillToolBar();
		}
		if (Arrays.asList(new String[] {"save", "submit"}).contains(operateKey)) {
			// 提交和保存刷新后分摊
			this.getView().updateView("allocationentry");
			if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
				this.getView().invokeOperation("refresh");
			}
		}
		//反审核后刷新
		if("unaudit".equals(operateKey)){
			// Unaudit refreshes the bill regardless of the operation's result.
			this.getView().invokeOperation("refresh");
		}
		//核销成功后调用下推核销操作
		if("woff".contains(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()){
			OperateOption option = OperateOption.create();
			option.setVariableValue("isselfwoff", "true");
			option.setVariableValue("woffmode", "part");
			this.getView().invokeOperation("pushwoff",option);
		}
		// 直接核销
		if("batchwoff".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()){
			this.getView().invokeOperation("refresh");
		}
		// App-specific button hiding runs last, so it overrides the visibility set by fillToolBar
		// above.
		OperationUtils.setButtonUnvisibleByAppId(getModel().getDataEntityType().getName(), this.getView());
	}

	/**
	 * 执行核销(单张)
	 */
	private void woffBusBills() {
		//获取当前单据的ID
		Date bookDate = (Date)this.getModel().getValue("bookdate");
		// Only the current bill is written off, and its id is also the key in every date map built
		// below.
		Long billId = (Long)this.getModel().getValue("id");
		List<Object> billIds = new ArrayList<>(2);
		billIds.add(billId);
		//获取当前组织和组织关账日期
		DynamicObject org = (DynamicObject)getModel().getValue("org");
		Long orgId = org.getLong("id");
		// The organisation's close date and init state decide which date the write-off uses for
		// both business and book date.
		DynamicObject closeAccount = BusinessDataServiceHelper.loadSingleFromCache("ap_closeaccount", "currentdate", new QFilter[]{new QFilter("org", "=", orgId)});
		Map<Long,Date> orgIdToCurDateMap = new HashMap<>(2);
		orgIdToCurDateMap.put(orgId,closeAccount.getDate("currentdate"));
		Date orgCurDate = closeAccount.getDate("currentdate");
		Date currentDate = new Date();
		List<Map<String,Object>> woffBillBizDates = new ArrayList<>(2);
		Map<String,Object> dateMap = new HashMap<>(2);
		DynamicObject apInit = BusinessDataServiceHelper.loadSingleFromCache("ap_init", "isfinishinit", new QFilter[]{new QFilter("org", "=", orgId)});
		boolean isfinishinit = apInit.getBoolean("isfinishinit");
		// 未完成初始化,取记账日期和系统日期较大
		if(!isfinishinit){
			if(bookDate.before(currentDate)){
				dateMap.put("id",billId);
				dateMap.put("bizdate",currentDate);
				dateMap.put("bookdate",currentDate);
				woffBillBizDates.add(dateMap);
				invokeWoff(billIds,woffBillBizDates);
			}else {
				dateMap.put("id",billId);
				dateMap.put("bizdate",bookDate);
				dateMap.put("bookdate",bookDate);
				woffBillBizDates.add(dateMap);
				invokeWoff(billIds, woffBillBizDates);
			}
			// 完成初始化 校验记账日期、系统日期和关账日期
		}else {
			// 记账日期不早于系统日期和关账日期
			if(!bookDate.before(currentDate) && !bookDate.before(orgCurDate)){
				dateMap.put("id",billId);
				dateMap.put("bizdate",bookDate);
				dateMap.put("bookdate",bookDate);
				woffBillBizDates.add(dateMap);
				invokeWoff(billIds, woffBillBizDates);
				// 关账日期不早于记账日期和系统日期
			}else if(!orgCurDate.before(bookDate) && !orgCurDate.before(currentDate)){
				dateMap.put("id",billId);
				dateMap.put("bizdate",orgCurDate);
				dateMap.put("bookdate",orgCurDate);
				woffBillBizDates.add(dateMap);
				invokeWoff(billIds, woffBillBizDates);
				// 系统日期不早于关账日期和记账日期
			} else if(!currentDate.before(orgCurDate) && !currentDate.before(bookDate)){
				// 关账日期不早于记账日期
				if(!orgCurDate.before(bookDate)){
					// 如果系统日期与关账日期同月，直接取系统日期
					if(DateUtils.isSameMonth(currentDate,orgCurDate)){
						dateMap.put("id",billId);
						dateMap.put("bizdate",currentDate);
						dateMap.put("bookdate",currentDate);
						woffBillBizDates.add(dateMap);
						invokeWoff(billIds, woffBillBizDates);
					}else{
						// 系统日期与关账日期不同月，只能用户手动选
						Map<Long,Date> needSelect = new HashMap<>(2);
						needSelect.put(billId,bookDate);
						Map<Long,Date> billOrgDate = new HashMap<>(2);
						billOrgDate.put(billId, orgCurDate);
						showWoffConfirm("needselect1",needSelect,billIds,billOrgDate,orgIdToCurDateMap);
					}
					// 关账日期早于记账日期
				}else{
					// 如果系统日期与关账日期同月，直接取系统日期
					if(DateUtils.isSameMonth(currentDate,orgCurDate)){
						dateMap.put("id",billId);
						dateMap.put("bizdate",currentDate);
						dateMap.put("bookdate",currentDate);
						woffBillBizDates.add(dateMap);
						invokeWoff(billIds, woffBillBizDates);
						// 如果系统日期与记账日期同月，直接取系统日期
					}else if(DateUtils.isSameMonth(currentDate,bookDate)){
						dateMap.put("id",billId);
						dateMap.put("bizdate",currentDate);
						dateMap.put("bookdate",currentDate);
						woffBillBizDates.add(dateMap);
						invokeWoff(billIds, woffBillBizDates);
					}else{
						Map<Long,Date> needSelect = new HashMap<>(2);
						needSelect.put(billId,bookDate);
						Map<Long,Date> billOrgDate = new HashMap<>(2);
						billOrgDate.put(billId, orgCurDate);
						// 系统日期与关账日期、记账日期都不同月，只能用户手动选
						showWoffConfirm("needselect2",needSelect,billIds,billOrgDate,orgIdToCurDateMap);
					}
				}
			}
		}
	}

	private void showWoffConfirm(String type,Map<Long, Date> bookDates, List<Object> ids, Map<Long, Date> billOrgDate, Map<Long, Date> orgIdToCurDateMap) {
		// Opens the date form as a modal window. The book dates go under needSettle1 or
		// needSettle2 according to the type, with the bill ids, close dates and entityflag "ap".
		// No close callback is set, so the result is not handled in this plugin.
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		if("needselect1".equals(type)){
			parameter.setCustomParam("needSettle1", bookDates);
		}else{
			parameter.setCustomParam("needSettle2", bookDates);
		}
		parameter.setCustomParam("billorgdate", billOrgDate);
		parameter.setCustomParam("ids", ids);
		parameter.setFormId("ap_offset_date");
		parameter.setCustomParam("orgcurdate", orgIdToCurDateMap);
		// 应付
		parameter.setCustomParam("entityflag", "ap");
		this.getView().showForm(parameter);
	}

	private void invokeWoff(List<Object> busIds,List<Map<String,Object>> woffBillBookDates) {
		// Ids and date maps are passed as JSON strings in the operation options of batchwoff. A
		// successful batchwoff then refreshes the page in afterDoOperation.
		String ids = SerializationUtils.toJsonString(busIds);
		String bizDate = SerializationUtils.toJsonString(woffBillBookDates);
		OperateOption option = OperateOption.create();
		option.setVariableValue("entity","ap_busbill");
		option.setVariableValue("ids", ids);
		option.setVariableValue("bizdate", bizDate);
		this.getView().invokeOperation("batchwoff", option);
	}

	/**
	 * click 监听事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		// The key is lowercased, so the case label must be lowercase. The picker opens for the
		// core bill type on the grid's current row.
		String key = source.getKey().toLowerCase();
		switch (key) {
			// 核心单据
			case "e_corebillno":
				int row = this.getModel().getEntryCurrentRowIndex("entry");
				String coreBillType = (String) this.getModel().getValue("e_corebilltype", row);
				ArApCorebillHelper.showCoreBillF7(coreBillType, getView(), this.getPluginName());
				break;
			default:
				break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		switch (actionId) {
			// 核心单据
			case "coreBill":
				// The picked core bill is written back into the entry rows, and the grid is
				// redrawn to show it.
				ArApCorebillHelper.closeCoreBillF7(this.getModel(), "entry", returnData);
				this.getView().updateView("entry");
				break;
			// 批量编辑
			case "editinbulk":
				Map<String, Object> returnMap = (Map<String, Object>) returnData;
				// A bulk-edit window closed without data returns here, and the bill is left
				// unchanged.
				if (ObjectUtils.isEmpty(returnMap)) {
					return;
				}
				DynamicObjectCollection returnEntrys = (DynamicObjectCollection) returnMap.get("entrys");
				Map<String, List<Integer>> srcEntryRowMap =
						(Map<String, List<Integer>>) returnMap.get("srcEntryRowMap");
				BusApEditInBulkService editInBulkService =
						new BusApEditInBulkService(this.getView(), this.getPluginName());
				// The edited rows are written back to their source rows through srcEntryRowMap.
				// The page cache then records iseditinbulk "true" and the whole view is redrawn.
				editInBulkService.returnParent(returnEntrys, srcEntryRowMap);
				getPageCache().put("iseditinbulk", "true");
				this.getView().updateView();
				break;
			case "ap_totaldiscount":
				Map<String, Object> discountMap = (Map<String, Object>)returnData;
				if (EmptyUtils.isNotEmpty(discountMap)) {
					// A non-empty result from the discount window is spread over the rows; an
					// empty one changes nothing.
					setEntryDiscountAmt(discountMap);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Spreads a whole-bill discount over the rows in proportion to each row's price-tax total
	 * against the header total. Every row is first switched to TOTAL mode with a zero rate.
	 */
	private void setEntryDiscountAmt(Map<String, Object> discountMap) {
		DynamicObject busBill = this.getModel().getDataEntity();
		DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
		Integer scale = busBill.getInt("currency.amtprecision");
		if (entrys != null && entrys.size() > 0) {
			//折扣金额
			BigDecimal discountAmt = new BigDecimal(discountMap.get("discountamount").toString());
			//含税总额
			BigDecimal totalAmt = busBill.getBigDecimal("pricetaxtotal");
			BigDecimal discountTotalAmt = BigDecimal.ZERO;
			int notPresentLastRow = 0;
			for (int i = 0; i < entrys.size(); i++) {
				DynamicObject entry = entrys.get(i);
				boolean isPresent = entry.getBoolean("e_ispresent");
				BigDecimal e_pricetaxtotal = entry.getBigDecimal("e_pricetaxtotal");
				this.getModel().beginInit();
				this.getModel().setValue("e_discountrate", BigDecimal.ZERO, i);
				this.getModel().setValue("e_discountmode", "TOTAL", i);
				// Only rows that are not free gifts and have a nonzero price-tax total share the
				// discount, and only when the header total is nonzero. The index of the last such
				// row is remembered for the rounding remainder.
				if (!isPresent && e_pricetaxtotal.compareTo(BigDecimal.ZERO) != 0
						&& totalAmt.compareTo(BigDecimal.ZERO) != 0) {
					notPresentLastRow = i;
					//根据单行含税总额占整单总额比，分摊折扣金额
					//行上折扣金额 = 整单折扣金额*本行含税合计/整单含税总额
					BigDecimal proportion = e_pricetaxtotal.divide(totalAmt,10, RoundingMode.HALF_UP);
					BigDecimal entryDiscountAmt = discountAmt.
							multiply(proportion).setScale(scale,RoundingMode.HALF_UP);
					this.getModel().setValue("e_discountamount", entryDiscountAmt, i);
					discountTotalAmt = discountTotalAmt.add(entryDiscountAmt);
					this.getModel().endInit();
				}
			}
			// The rounding remainder goes to the last sharing row. In the example, 10 − 9.99 =
			// 0.01 raises that row to 3.34, so the row discounts add up exactly to 10.
			BigDecimal balanceAmt = discountAmt.subtract(discountTotalAmt);
			//最后一行折扣金额调整尾差
			if (balanceAmt.compareTo(BigDecimal.ZERO) != 0 && totalAmt.compareTo(BigDecimal.ZERO) != 0) {
				BigDecimal notPresentLastRowAmt = (BigDecimal)this.getModel().getValue("e_discountamount",notPresentLastRow);
				this.getModel().beginInit();
				this.getModel().setValue("e_discountamount", notPresentLastRowAmt.add(balanceAmt), notPresentLastRow);
				this.getModel().endInit();
			}
			// With the new discount amounts in place, every row and header total is re-summed and
			// the allocation details recalculated. The amount, entry and allocation areas are then
			// redrawn.
			calculateAllRow(this.getModel());
			calculateAllocationDetail();
		}
		this.getView().updateView("fs_amtinfo");
		this.getView().updateView("entry");
		this.getView().updateView("allocationentry");
	}

	/**
	 * 获取本位币精度
	 */
	protected int getLocalPrecision() {
		// Returns the base currency's amount precision, or 2 when the bill has no base currency.
		int localPrecision = 2;
		DynamicObject baseCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
		if (!ObjectUtils.isEmpty(baseCurrency)) {
			localPrecision = baseCurrency.getInt("amtprecision");
		}
		return localPrecision;
	}

	/**
	 * 从超链接打开的
	 */
	private boolean isOpenByHyperlink() {
		// True for a Boolean true or the string "true" in isOpenByHyperLink. A missing parameter
		// or any other value type counts as false.
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		if (formShowParameter == null) {
			return false;
		}
		Object customParam = formShowParameter.getCustomParam("isOpenByHyperLink");
		if (customParam == null) {
			return false;
		}
		if (customParam instanceof Boolean) {
			return (Boolean) customParam;
		}
		if (customParam instanceof String) {
			return "true".equals(customParam);
		}
		return false;
	}

	/**
	 * 启动单据整单折扣
	 */
	private void discountShowForm() {
		// Opens the discount window as a modal, passing the currency id. The close callback id
		// "ap_totaldiscount" matches the closedCallBack branch that applies the result.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("ap_totaldiscount");
		Map<String, Object> customParams = new HashMap<>(8);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
		customParams.put("currency", currency.getPkValue());
		formShowParameter.setCustomParams(customParams);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "ap_totaldiscount"));
		this.getView().showForm(formShowParameter);
	}

}
