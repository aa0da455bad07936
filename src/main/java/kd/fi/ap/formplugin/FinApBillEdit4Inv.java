/*
 * Links invoices to a payable bill on its edit form: toolbar buttons open an invoice picker
 * (assign), open an invoice collection page (collect) or remove one row of the invoice entry
 * "inventry". Data returned from those pages arrives in closedCallBack. Picker results go to
 * InvoiceAssignHelper. Collection results are imported, filtered by checkInvoice and written into
 * new entry rows by buildInvEntry, and on a submitted bill the new rows are then passed to
 * "assignsave". Hyperlinks on entry rows open either the linked invoice bill or the invoice cloud
 * view filtered by serial number.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceAssignHelper;
import kd.fi.ap.piaozone.InvoiceCollectHelper;
import kd.fi.ap.piaozone.ShowInvoiceCloudPageUtil;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.JsonUtils;

/**
 * 应付单编辑FormPlugin[发票关联]
 */
public class FinApBillEdit4Inv extends AbstractBillPlugIn implements HyperLinkClickListener {
	/**
	 * Opens the invoice picker for a bill; the list plugin uses its own instance in the same way.
	 */
	private FinApBill4InvCommon common = new FinApBill4InvCommon();
	/**
	 * Prefix of action ids returned by the collection page; closedCallBack matches it with
	 * startsWith and takes the bill pk from the text after the first underscore, so
	 * "selectInvoice_123" gives pk 123.
	 */
	private static final String INVOICE_PAGE_SELECT_INVOICE = "selectInvoice";// 查询返回结果

	/**
	 * 事件注册
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this listener, clicks on i_billno and i_invoiceno in the invoice entry would
		// never reach hyperLinkClick.
		EntryGrid entryGrid = this.getControl("inventry");
		entryGrid.addHyperClickListener(this);

		// Routes the buttons of this toolbar to itemClick.
		addItemClickListeners("advcontoolbarap4");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// The key is lowercased before it is compared with the lowercase button keys below.
		String key = evt.getItemKey().toLowerCase();
		if ("bar_assign".equals(key)) {// 指定发票
			DynamicObject finbill = this.getModel().getDataEntity(false);
			// Only the current bill's id is cached, but as a JSON set, the same shape the list
			// plugin caches for its selected rows.
			Set<Long> finPks = new HashSet<Long>(2);
			finPks.add(finbill.getLong("id"));
			this.getPageCache().put("finPks", JsonUtils.objToJson(finPks));
			common.showInvoiceF7(this, finbill);
		} else if ("bar_collect".equals(key)) {// 发票采集
			Object org = this.getModel().getValue("org");
			Object asstact = this.getModel().getValue("asstact");
			// The collection page needs both a settlement organization and a counterparty; org is
			// checked first, so an empty org hides the counterparty message. Only org is passed to
			// the page.
			if (EmptyUtils.isEmpty(org)) {
				this.getView().showTipNotification(ResManager
						.loadKDString("结算组织不能为空，请修改。", "FinApBillEdit4Inv_1", "fi-ap-formplugin"));
			} else if (EmptyUtils.isEmpty(asstact)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("往来户不能为空，请修改。", "FinApBillEdit4Inv_2", "fi-ap-formplugin"));
			} else {
				InvoiceCollectHelper.showSelectInvoice(this, (DynamicObject) org);
			}
		} else if ("i_deleteentry".equals(key)) {// 删除发票
			deleteInvEntry();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		// The picker's action id "invoiceF7" does not start with the collection prefix, so at most
		// one of the two branches runs.
		if ("invoiceF7".equalsIgnoreCase(actionId)) {// 发票F7
			InvoiceAssignHelper assignHelper = new InvoiceAssignHelper();
			assignHelper.closedCallBack(this, actionId, e.getReturnData());
		}
		if (actionId.startsWith(INVOICE_PAGE_SELECT_INVOICE)) {// 执行"查询"之后的返回结果
			// An empty return value means the collection page was closed without a selection, so
			// nothing is imported.
			if (!ObjectUtils.isEmpty(returnData)) {
				// The pk is parsed from the action id instead of being read from the model, so the
				// action id must keep the form prefix_pk.
				String[] parts = actionId.split("_");
				Long pk = Long.valueOf(parts[1]);
				Map<String, Object> resultMap = InvoiceCollectHelper.importInvoice(this, (Map<String, Object>) returnData, pk);
				List<DynamicObject> downloadInvs = (List<DynamicObject>) resultMap.get("downloadInvs");
				if (EmptyUtils.isNotEmpty(downloadInvs)) {
					// buildInvEntry can drop rejected invoices from this list, so the row count is
					// checked again before the automatic assignment.
					buildInvEntry(downloadInvs);
					// 下载之后自动指定
					if (BillStatusEnum.SUBMIT.getValue().equals(this.getModel().getValue("billstatus"))
							&& this.getModel().getEntryEntity("inventry").size() > 0) {
						// Only a bill in submitted status that ends up with at least one invoice
						// row is assigned at once; if assignsave fails, refresh is invoked on the
						// view.
						OperationResult result = this.getView().invokeOperation("assignsave");
						if (!result.isSuccess()) {
							this.getView().invokeOperation("refresh");
						}
					}
				} else {
					this.getView().showErrorNotification(ResManager.loadKDString("发票已存在，不允许采集", "FinApBillEdit4Inv_6", "fi-ap-formplugin"));
				}
			}
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {
		String key = e.getFieldName();
		if ("i_billno".equals(key)) {// 指定的发票编号
			BillShowParameter param = new BillShowParameter();
			// The row's invid is the pk of the ap_invoice bill, which opens read-only in a new
			// main tab.
			param.setPkId(this.getModel().getValue("invid", e.getRowIndex()));
			param.setStatus(OperationStatus.VIEW);
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			param.setFormId("ap_invoice");
			this.getView().showForm(param);
		}
		else if ("i_invoiceno".equals(key)) {
			int rowIndex = e.getRowIndex();
			// Opens the invoice cloud view for the serial number stored on the clicked row.
			viewInvoiceByInvoiceNo(rowIndex);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		OperationResult operationResult = e.getOperationResult();
		// A null or failed result skips all of the view updates below.
		if (operationResult == null) {
			return;
		}
		if (!operationResult.isSuccess()) {
			return;
		}
		switch (key) {
		case "submit":
			// After submit, the uninvoiced amount and the detail entry are redrawn; save redraws
			// only the invoice entry.
			this.getView().updateView("uninvoicedamt");
			this.getView().updateView("detailentry");
			break;
		case "save":
			this.getView().updateView("inventry");
			break;
		case "toviewinvoice":
			viewInvoice();// 查看采集发票
			break;
		default:
			break;
		}
	}

	/**
	 * 删除发票线体
	 */
	private void deleteInvEntry() {
		EntryGrid entryGrid = this.getControl("inventry");
		int[] selectRows = entryGrid.getSelectRows();
		// Exactly one selected row is required; zero rows or several rows only show a tip.
		if (selectRows.length != 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择一行进行操作。", "FinApBillEdit4Inv_3", "fi-ap-formplugin"));
			return;
		}
		Long invPk = (Long) this.getModel().getValue("invid", selectRows[0]);
		String billno = (String) this.getModel().getValue("i_billno", selectRows[0]);
		String srctype = (String) this.getModel().getValue("i_srctype",selectRows[0]);
		String invoicecode = (String) this.getModel().getValue("i_invoicecode", selectRows[0]);
		String invoiceno = (String) this.getModel().getValue("i_invoiceno", selectRows[0]);
		// Only rows whose source is invoice collection or assigned invoice may be removed; any
		// other source is reported with its invoice number and code.
		if(!InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(srctype) 
				&& !InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(srctype)){
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("发票号码%1$s，发票代码%2$s：行来源等于发票采集或应付指定发票时才可删除", "FinApBillEdit4Inv_4", "fi-ap-formplugin"),
					invoiceno,invoicecode));
			return;
		}
		// A non-empty i_billno means the row refers to a stored invoice bill, so removal runs the
		// deleteinventry operation with that invoice's pk as the invPk variable and then
		// refreshes. Rows built by buildInvEntry have an empty i_billno and are only removed from
		// the model.
		if (EmptyUtils.isNotEmpty(billno)) {
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("invPk", String.valueOf(invPk));
			OperationResult result = this.getView().invokeOperation("deleteinventry", operateOption);
			if (!result.isSuccess()) {
				try {
					OperationHelper.assertResult(result);
				} catch (KDBizException e) {
				}
				// On a failed operation the method returns without refreshing the view.
				return;
			}
			this.getView().invokeOperation("refresh");	
		} else {
			this.getModel().deleteEntryRow("inventry", selectRows[0]);
		}
	}

	private void buildInvEntry(List<DynamicObject> downloadInvs) {
		// checkInvoice reports and removes rejected invoices in place; if none are left, no rows
		// are created.
		checkInvoice(downloadInvs);
		if (downloadInvs.size() == 0) return;
		// All fields are set between beginInit and endInit. On a bill in submitted status the grid
		// is not redrawn here, because closedCallBack goes on to run assignsave.
		this.getModel().beginInit();
		// One row is created per invoice; i walks the returned row indexes in the same order as
		// the list.
		int[] entryRows = this.getModel().batchCreateNewEntryRow("inventry", downloadInvs.size());
		int i = 0;
		for (DynamicObject downloadInv : downloadInvs) {
			this.getModel().setValue("invid", downloadInv.getLong("id"), entryRows[i]);
			this.getModel().setValue("i_usedamt", BigDecimal.ZERO, entryRows[i]);
			// An empty i_billno marks the row as not yet linked to an invoice bill, which
			// deleteInvEntry uses to remove it locally.
			this.getModel().setValue("i_billno", "", entryRows[i]);
			this.getModel().setValue("i_invoicetype", downloadInv.getString("invoicetype"), entryRows[i]);
			this.getModel().setValue("i_invoicecode", downloadInv.getString("invoicecode"), entryRows[i]);
			this.getModel().setValue("i_invoiceno", downloadInv.getString("invoiceno"), entryRows[i]);
			this.getModel().setValue("i_invoicedate", downloadInv.getDate("issuedate"), entryRows[i]);
			this.getModel().setValue("i_pricetaxtotal", downloadInv.getBigDecimal("pricetaxtotal"), entryRows[i]);
			// The tax rate is computed by InvoiceCollectHelper from the downloaded invoice rather
			// than copied from a field.
			this.getModel().setValue("i_taxrate", InvoiceCollectHelper.calculateTaxRate(downloadInv), entryRows[i]);
			this.getModel().setValue("i_tax", downloadInv.getBigDecimal("tax"), entryRows[i]);
			this.getModel().setValue("i_amount", downloadInv.getBigDecimal("amount"), entryRows[i]);
			this.getModel().setValue("i_asstactname", downloadInv.getString("asstactname"), entryRows[i]);
			this.getModel().setValue("i_buyername", downloadInv.getString("buyername"), entryRows[i]);
			this.getModel().setValue("i_istaxdeduction", downloadInv.getBoolean("istaxdeduction"), entryRows[i]);
			this.getModel().setValue("i_remark", downloadInv.getString("remark"), entryRows[i]);
			// Setting the source to invoice collection is what lets deleteInvEntry accept these
			// rows later.
			this.getModel().setValue("i_srctype", InvoiceSrcTypeEnum.INVOICECOLLECT.getValue(), entryRows[i]);
			this.getModel().setValue("i_issupplement", "0", entryRows[i]);
			this.getModel().setValue("i_serialno", downloadInv.getString("serialno"), entryRows[i]);
			i++;
		}
		this.getModel().endInit();
		if (!BillStatusEnum.SUBMIT.getValue().equals(this.getModel().getValue("billstatus")))
			this.getView().updateView("inventry");
	}
	
	/**
	 * Runs three checks and gathers every failure message into one error notification. Each
	 * failure also records the serial number, and at the end every invoice with a recorded serial
	 * number is removed from the caller's list. An invoice that fails several checks gets one
	 * message per check.
	 */
	private void checkInvoice(List<DynamicObject> downloadInvs){
		List<String> serialnoList = new ArrayList<>(2);
		DynamicObjectCollection inventry = this.getModel().getEntryEntity("inventry");
		StringBuilder builder = new StringBuilder();
		// Duplicates are detected only by serial number against rows already in the entry.
		if (inventry.size() > 0) {
			// 发票已存在，不允许采集
			Set<String> serialnoSet = inventry.stream().map(invEntry -> invEntry.getString("i_serialno"))
					.collect(Collectors.toSet());
			for (DynamicObject inv : downloadInvs) {
				if (serialnoSet.contains(inv.getString("serialno"))) {
					builder.append(String.format(ResManager.loadKDString("发票号码%1$s,发票代码%2$s：发票已存在，不允许采集。", "FinApBillEdit4Inv_7", "fi-ap-formplugin"),
							inv.getString("invoiceno"), inv.getString("invoicecode")));
					builder.append('\n');
					serialnoList.add(inv.getString("serialno"));
				}
			}
		}
		// The direction check runs when the bill is written off or when it is not in audited
		// status.
		if((boolean)this.getModel().getValue("iswrittenoff") || !BillStatusEnum.AUDIT.getValue().equals(this.getModel().getValue("billstatus"))) {
			// 应付金额与发票金额方向检查，同号方向才可以
			BigDecimal priceTaxTotal = (BigDecimal) this.getModel().getValue("pricetaxtotal");
			for (DynamicObject inv : downloadInvs) {
				BigDecimal invPriceTaxtotal = inv.getBigDecimal("pricetaxtotal");
				// Opposite signs give a negative product and are rejected, for example 100 × -50 =
				// -5000; a zero amount on either side passes.
				if (BigDecimal.ZERO.compareTo(priceTaxTotal.multiply(invPriceTaxtotal)) > 0) {
					builder.append(String.format(ResManager.loadKDString("发票号码%1$s,发票代码%2$s：发票金额方向与应付金额方向不一致，不允许导入。", "FinApBillEdit4Inv_8", "fi-ap-opplugin"), inv.getString("invoiceno"), inv.getString("invoicecode")));
					builder.append('\n');
					serialnoList.add(inv.getString("serialno"));
				}
			}
		}
	
		// 已作废，不允许导入
		for (DynamicObject inv : downloadInvs) {
			String invoiceStatus = inv.getString("invoicestatus");
			// Matches on the status value "2" only.
			if ("2".equals(invoiceStatus)) {
				builder.append(String.format(ResManager.loadKDString("发票号码%1$s,发票代码%2$s：已作废不允许导入。", "FinApBillEdit4Inv_9", "fi-ap-opplugin"), inv.getString("invoiceno"),
						inv.getString("invoicecode")));
				builder.append('\n');
				serialnoList.add(inv.getString("serialno"));
			}
		}		
		if (builder.length() > 0) {
			this.getView().showErrorNotification(String.valueOf(builder));
		}
		// Removal is by serial number, so every downloaded invoice sharing a rejected serial
		// number is dropped.
		downloadInvs.removeIf(inv -> {
			return serialnoList.contains(inv.getString("serialno"));
		});
	}

	/**
	 * Gathers serial numbers from the invoice entry rows and from the ap_invoice bills that are
	 * near upstream of this bill through BOTP links, then opens the invoice cloud view for the
	 * settlement organization.
	 */
	private void viewInvoice() {
		Set<String> serialNoSet = new HashSet<>(2);
		// 收集采集发票
		DynamicObjectCollection inventries = this.getModel().getEntryEntity("inventry");
		if (!inventries.isEmpty()) {
			serialNoSet.addAll(inventries.stream().map(invEntry -> invEntry.getString("i_serialno")).collect(Collectors.toSet()));
		}
		List<Long> invoiceBillIds = BOTPHelper.loadNearUpBillIds("ap_finapbill", "ap_invoice",(Long) this.getModel().getValue("id"));
		if (invoiceBillIds != null && !invoiceBillIds.isEmpty()) {
			// Only the serialno field is loaded for the linked invoice bills.
			DynamicObject[] invoiceBills = BusinessDataServiceHelper.load("ap_invoice", "serialno", new QFilter[]{new QFilter("id", "in", invoiceBillIds)});
			serialNoSet.addAll(Arrays.stream(invoiceBills).map(invoiceBill -> invoiceBill.getString("serialno")).collect(Collectors.toSet()));
		}
		// An empty set shows a tip, but the cloud view is still opened afterwards.
		if (serialNoSet.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("未找到关联发票。", "FinApBillEdit4Inv_5", "fi-ap-formplugin"));
		}
		// 结算组织
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		ShowInvoiceCloudPageUtil
			.viewInvoiceLst_pc(this, this.getModel().getDataEntity(), serialNoSet, org.getLong("id"));
	}
	
	/**
	 * If the row has no serial number, an empty set is passed to the cloud view.
	 */
	private void viewInvoiceByInvoiceNo(int rowIndex) {
		Set<String> serialNoSet = new HashSet<>(2);
		Object serialNo = this.getModel().getValue("i_serialno", rowIndex);
		if (EmptyUtils.isNotEmpty(serialNo)) {
			serialNoSet.add((String) serialNo);
		}
		// 结算组织
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		ShowInvoiceCloudPageUtil
				.viewInvoiceLst_pc(this, this.getModel().getDataEntity(), serialNoSet, org.getLong("id"));
	}

}
