/*
 * List plugin for payable invoices that serves both the general list and an "other invoice" list.
 * The two are told apart by the form's custom parameter invoiceType being "OTHER". That flag,
 * together with the ignoreInvoiceType config read by isAllType, decides which filter fields, combo
 * items, list columns, new buttons and invoicetype query conditions appear. The push button
 * tblpushap is shown or hidden from the organization parameter ap_001, both at filter init and on
 * each search. Toolbar items start document matching in the invoice_match form or clear
 * ConfigCache, and a successful toviewinvoice opens the cloud invoice view for one selected row.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematch.helper.MutexLockHelper;
import kd.fi.ap.enums.InvMatchType;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.ap.piaozone.ShowInvoiceCloudPageUtil;
import kd.fi.ap.vo.InvoiceMatchParam;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.OperationUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;

public class InvoiceList extends ApCoreBillList {

	/**
	 * Key of the custom parameter read by isOtrInvoice and passed on to opened bills in
	 * beforeShowBill.
	 */
	private static final String invoiceType = "invoiceType";

	// 超链接打开时过滤的发票类型
	private List<Object> invoiceTypes = new ArrayList<>(8);

	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		super.listRowDoubleClick(evt);
		// Cancelling the event stops the default double-click handling on a list row.
		evt.setCancel(true);
	}

	/**
	 * 过滤面板初始化：确定默认组织并控制发票推送按钮可见性，其他发票列表移除业务类型和发票类型过滤项
	 * @param args
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		String defaultOrgId = null;

        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		Iterator<FilterColumn> commonIterator = commonFilterColumns.iterator();
		while (commonIterator.hasNext()) {
			CommonFilterColumn filterColumn = (CommonFilterColumn)commonIterator.next();
			String fieldName = filterColumn.getFieldName();
			List<ComboItem> items = filterColumn.getComboItems();
			// The default org is the login org when it is among the combo items, otherwise the
			// first item; e.g. login org 100 with items [200, 100] gives 100, and with [200, 300]
			// gives 200.
			if (fieldName.startsWith("org") && items != null && items.size() > 0) {
				String loginOrg = String.valueOf(RequestContext.get().getOrgId());
				for(int i = 0; i<items.size(); i++) {
					ComboItem item = items.get(i);
					if(item.getValue().equals(loginOrg)) {
						defaultOrgId = loginOrg;
						break;
					}
				}
				if(defaultOrgId == null)
					defaultOrgId = items.get(0).getValue();
			}
			// Only biztype and invoicetype columns that have items reach the removal, and only in
			// the other-invoice list; all other common columns are kept.
			if (!"biztype".equals(fieldName) && !"invoicetype".equals(fieldName)) {
				continue;
			}
			if (items == null || items.size() <= 0) {
				continue;
			}
			if (!isOtrInvoice()) {
				continue;
			}
			commonIterator.remove();
		}
		List<FilterColumn> schemeFilterColumns = args.getFilterContainerInitEvent().getSchemeFilterColumns();
		Iterator<FilterColumn> schemeIterator = schemeFilterColumns.iterator();
		while (schemeIterator.hasNext()) {
			SchemeFilterColumn filterColumn = (SchemeFilterColumn)schemeIterator.next();
			String fieldName = filterColumn.getFieldName();
			List<ComboItem> items = filterColumn.getComboItems();
			if (!"biztype".equals(fieldName) && !"invoicetype".equals(fieldName)) {
				continue;
			}
			if (items == null || items.size() <= 0) {
				continue;
			}
			// In the other-invoice list these scheme fields are dropped entirely; otherwise,
			// unless all types are allowed, a field with exactly three items loses its "OTHER"
			// entry.
			if (isOtrInvoice()) {
				schemeIterator.remove();
				continue;
			}
			if (!isAllType() && items.size() == 3) {
				Iterator<ComboItem> typeIterator = items.iterator();
				while (typeIterator.hasNext()) {
					ComboItem next = typeIterator.next();
					if ("OTHER".equals(next.getValue())) {
						typeIterator.remove();
					}
				}
			}
		}
		// If no org column had items, defaultOrgId stays null and the button's visibility is left
		// unchanged.
		if(StringUtils.isNotEmpty(defaultOrgId)) {
			boolean invoiceRecognitionVisible = getInvoiceRecognition(Long.parseLong(defaultOrgId), "ap_001");
			getView().setVisible(invoiceRecognitionVisible, "tblpushap");
		}
	}

	/**
	 * 根据组织参数判断是否显示发票推送按钮，参数值为0时显示
	 * @param orgId
	 * @param key
	 * @return
	 */
	private boolean getInvoiceRecognition(long orgId, String  key ){
		// Returns true only when the parameter value is 0; any other value hides the push button.
		int paramValue = SystemParameterHelper.getParameterNull(orgId, key);
		if(paramValue==0)
			return true;
		else
			return false;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		OperationResult operationResult = args.getOperationResult();

		// On success the returned message text picks a success or a tip notification and the
		// default message is suppressed; the list is refreshed whether or not the sync succeeded.
		if("synchrocloud".equals(key)) { // 同步全票池操作
			if(operationResult.isSuccess()){
                if("updateCloud_is_success".equals(operationResult.getMessage())){
                    getView().showSuccessNotification(ResManager.loadKDString("同步全票池成功。","InvoiceList_13",
                            "fi-ap-formplugin"));
                }else{
					getView().showTipNotification(ResManager.loadKDString("同步状态为无需同步或已同步，以及非发票采集或下载发票生成的收票单无需同步全票池。","InvoiceList_12",
							"fi-ap-formplugin"));
                }
				operationResult.setShowMessage(false);
			}
			getView().invokeOperation("refresh");

		} else if (operationResult != null && operationResult.isSuccess() && "toviewinvoice".equals(key)) {
			viewInvoice();
		}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		List<Map<String, List<Object>>> customfilter = (List<Map<String, List<Object>>>)args.getSearchClickEvent().getFilterValues().get("customfilter");
		Object isHyper = getView().getFormShowParameter().getCustomParam("isopenbyhyperlink");
		if (customfilter != null) {
            for (Map<String, List<Object>> filteritem : customfilter) {
                String fieldName = filteritem.get("FieldName").get(0).toString();
                List<Object> values = filteritem.get("Value");
                // Custom-filter values are org ids, and the button stays visible only if every
                // non-empty id has ap_001 equal to 0; e.g. orgs [1 (0), 2 (1)] set it visible,
                // then hidden, then stop the loop.
                if (fieldName.startsWith("org") && values != null && !values.isEmpty()) {
					for (Object orgId : values) {
						if(!"".equals(orgId)) {
							boolean invoiceRecognitionVisible = getInvoiceRecognition(Long.parseLong(orgId.toString()), "ap_001");
							if(invoiceRecognitionVisible)
								getView().setVisible(true, "tblpushap");
							else{
								getView().setVisible(false, "tblpushap");
								break;
							}
						}
					}
                }
                // When the list was opened by hyperlink, the chosen invoice types are kept in
                // invoiceTypes so setFilter can add them as an "in" condition.
                if (isHyper != null && (Boolean) isHyper && "invoicetype".equals(fieldName)) {
                    invoiceTypes = values;
                }
            }
        }

		List<Map<String, List<Object>>> schemefilter = (List<Map<String, List<Object>>>)args.getSearchClickEvent().getFilterValues().get("schemefilter");
		if (schemefilter != null) {
            for (Map<String, List<Object>> filteritem : schemefilter) {
                String fieldName = filteritem.get("FieldName").get(0).toString();
                List<Object> values = filteritem.get("Value");
                // Scheme values are org names, resolved to ids through bos_org; the button is
                // hidden while each org's boolean ap_001 is true, and the first org with false
                // shows it and stops the loop.
                if (fieldName.startsWith("org") && values != null && !values.isEmpty()) {
                    DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org", "id",
							new QFilter[] {new QFilter("name","in",values)});
                    for(DynamicObject orgInfo:orgCol){
                    	Long orgId = orgInfo.getLong("id");
                    	Boolean invoiceRecognitionParam = SystemParameterHelper.getParameterBoolean(orgId, "ap_001");
                    	if (invoiceRecognitionParam){
                    		getView().setVisible(false, "tblpushap");
                    	}else{
                    		getView().setVisible(true, "tblpushap");
                    		break;
                    	}
                    }
                }
                if (isHyper != null && (Boolean) isHyper && "invoicetype".equals(fieldName)) {
                    invoiceTypes = values;
                }
            }
        }
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();

		// 若是列表操作回调刷新列表显示
		if ("listoperation".equals(actionId)) {
			getView().invokeOperation("refresh");
		}
	}

	// 根据是否为其他发票列表显示对应的新建按钮
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Exactly one new button is visible: tblnew in the general list, tblnew4otr in the
		// other-invoice list.
		getView().setVisible(!isOtrInvoice(), "tblnew");
		getView().setVisible(isOtrInvoice(), "tblnew4otr");
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qFilters = e.getQFilters();
		// No type restriction applies when the form is botp_trackerlist; otherwise the
		// other-invoice list shows only OTHER, and the general list excludes OTHER unless
		// isAllType is true.
		if (!"botp_trackerlist".equals(this.getView().getFormShowParameter().getFormId())) {
			if (isOtrInvoice()) {
				qFilters.add(new QFilter("invoicetype", "=", "OTHER"));
			} else if (!isAllType()) {
				qFilters.add(new QFilter("invoicetype", "!=", "OTHER"));
			}
		}

		// 若本页面是通过超链接打开则添加发票类型过滤条件
		Object isHyper = getView().getFormShowParameter().getCustomParam("isopenbyhyperlink");
		// invoiceTypes is assigned only in filterContainerSearchClick, so until such a search sets
		// it this adds no condition.
		if (isHyper != null && (Boolean) isHyper && EmptyUtils.isNotEmpty(invoiceTypes)) {
			qFilters.add(new QFilter("invoicetype", "in", invoiceTypes));
		}
	}

	/*
	* 是否为其他发票列表
	 */
	private boolean isOtrInvoice() {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		if (customParams == null) {
			return false;
		}
		Object target = customParams.get(invoiceType);
		if (target == null) {
			return false;
		}
		// A missing parameter map, a missing key or any other value all mean the general list.
		return "OTHER".equals(target);
	}

	private boolean isAllType() {
		String ignore = StdConfig.get("ignoreInvoiceType");
		// This is a substring test, so a config value such as "ar,ap" counts and all invoice types
		// are shown.
		if (StringUtils.isNotEmpty(ignore) && ignore.contains("ap")) {
			return true;
		}
		return false;
	}


	// 如果是其他发票的新建和单据列表上双击查看详情
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		BillShowParameter parameter = e.getParameter();
		// Every opened bill is granted permission; in the other-invoice list the caption changes
		// and invoiceType OTHER is passed on to the bill form.
		parameter.setHasRight(true);
		if (isOtrInvoice()) {
			e.getParameter().setCaption(ResManager.loadKDString("其他发票",
					"InvoiceList_0", "fi-ap-formplugin"));
			parameter.getCustomParams().put(invoiceType, "OTHER");
		}

	}

	// 其他发票列表隐藏采购组织、金额、税额、往来户、购买方列
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		if (!isOtrInvoice()) {
			return;
		}
		List<IListColumn> columns = args.getListColumns();
		Iterator<IListColumn> iterator = columns.iterator();
		while (iterator.hasNext()) {
			IListColumn iListColumn = iterator.next();
			String key = iListColumn.getListFieldKey();
			// Only in the other-invoice list are these five columns removed before the list is
			// built.
			if ("purorg.name".equals(key) || "amount".equals(key) || "tax".equals(key)
					|| "asstactname".equals(key) || "buyer.name".equals(key)) {
				iterator.remove();
			}
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent e) {
		super.itemClick(e);
		String key = e.getItemKey();
		switch (key) {
            case "tblclose":
                ConfigCache.clear();
                break;
		}
		
		// The three match buttons share one handler; the key later selects the match type and view
		// mode.
		if(Arrays.asList("tblbillmatch", "tblentrymatch", "tblmatchrecord").contains(key)) {
			invoiceMatch(key);
		}
	}

	private void invoiceMatch(String key) {
		ListSelectedRowCollection rows = this.getSelectedRows();
		// Matching needs exactly one selected row; zero or several rows only show a tip.
		if(rows.size() != 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择单行数据操作！", "InvoiceList_2",
					"fi-ap-formplugin"));
			return;
		}

		Object invoicePk = rows.get(0).getPrimaryKeyValue();
		DynamicObject invoice = BusinessDataServiceHelper.loadSingle("ap_invoice",
				"id,billstatus,unmatchamt,pricetaxtotal,biztype,entry.e_unmatchqty,entry.e_unmatchamt",
				new QFilter[]{new QFilter("id", "=", invoicePk)});

		// A missing match record blocks viewing records but does not block a new match.
		DynamicObject record = BusinessDataServiceHelper.loadSingle("invoice_match_record",
				"id,invoicebill,invmatch,chooserule,matchtype,matchrec",
				new QFilter[]{new QFilter("invoicebill", "=", invoicePk)});

		String billStatus = invoice.getString("billstatus");

		// Viewing the record skips the status and remaining checks; a new match needs a status
		// other than A and, when a record exists, at least one entry with something left to match.
		if("tblmatchrecord".equals(key)) {
			if (record == null) {
				this.getView().showTipNotification(ResManager.loadKDString("无匹配记录", "InvoiceList_3",
						"fi-ap-formplugin"));
				return;
			}
		} else if ("A".equals(billStatus)) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"只有已提交或已审批的收票单才允许进行单据匹配", "InvoiceList_4",
					"fi-ap-formplugin"));
			return;
		}
		else {
			if (record != null) {
				String matchType = record.getString("matchtype");

				// The record's match type picks the column: "AMT" counts entries with e_unmatchamt
				// above zero, and any other type uses e_unmatchqty; e.g. QTY with quantities [0,
				// 2] counts 1, so the match goes ahead.
				long count = invoice.getDynamicObjectCollection("entry").stream()
						.filter(e -> e.getBigDecimal(matchType.equals("AMT")? "e_unmatchamt" : "e_unmatchqty")
								.compareTo(BigDecimal.ZERO) > 0)
						.count();

				if (count == 0L) {
					this.getView().showTipNotification(ResManager.loadKDString(
							"只有未完全匹配的收票单才允许进行单据匹配", "InvoiceList_5",
							"fi-ap-formplugin"));
					return;
				}
			}
		}

		// The invoice is locked under "invoicematch" before the match form opens; the cast
		// requires the primary key to be a Long.
		MutexLockHelper.requireMutex("ap_invoice", Collections.singleton((Long) invoicePk), "invoicematch");

		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("invoice_match");
		fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// Only tblbillmatch gives BILL; tblentrymatch and tblmatchrecord both give ENTRY, and view
		// mode is on only for tblmatchrecord.
		InvoiceMatchParam param = InvoiceMatchParam.New()
				.setBizType(invoice.getString("biztype"))
				.setInvoicePk(Long.parseLong(invoicePk.toString()))
				.setMatchType(key.equals("tblbillmatch") ? InvMatchType.BILL.name() : InvMatchType.ENTRY.name());
		param.setViewMode(key.equals("tblmatchrecord"));

		fsp.setCustomParam("param", param);

		this.getView().showForm(fsp);
	}

	/**
	 * PC端查看发票云发票
	 */
	private void viewInvoice(){
		Object invoiceId = requireJustOneRow().getPrimaryKeyValue();
		DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoiceId, "ap_invoice", "serialno,org,billno");
		String serialno = invoice.getString("serialno");
		// serialno holds comma-separated serial numbers, e.g. "A1,B2" becomes [A1, B2], which goes
		// with the org id to the cloud invoice view.
		String[] serialnoArr= org.apache.commons.lang3.StringUtils.split(serialno, ",");
		DynamicObject org = invoice.getDynamicObject("org");


		ShowInvoiceCloudPageUtil.viewInvoiceLst_pc(this, invoice, Arrays.asList(serialnoArr),org.getLong("id"));

	}

	private ListSelectedRow requireJustOneRow() {
		// The selection is read from the billlistap control; none or more than one row throws,
		// aborting the view with a prompt.
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (selectedRows.size() == 0) {
			throw new KDBizException(ResManager.loadKDString("请选择要执行的数据！", "InvoiceList_10",
					"fi-ap-formplugin"));
		} else if (selectedRows.size() != 1) {
			throw new KDBizException(ResManager.loadKDString("请选择一条单据查看！", "InvoiceList_11",
					"fi-ap-formplugin"));
		} else {
			return selectedRows.get(0);
		}
	}

	// 按应用隐藏列表按钮
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		OperationUtils.setListButtonUnvisibleByAppId("ap_invoice",getView());
	}
}
