/*
 * Supports the form for transferring a payable: it checks each entry row's transfer quantity,
 * amount and tax against that row's unsettled balance and keeps the price-tax total and
 * local-currency amount in step with them. It also fills the payee account and bank from the
 * chosen settlement party or from a bank-account picker, and narrows the tax-rate and supplier
 * lookups. propertyChanged drives most of this, and setLocalAmt is shared by the amount edits and
 * by exchange-rate changes. On new data the controller from BeanFactory fills the model before
 * captions are set. The "transpay" operation is pre-checked against the set of source bill ids,
 * and when it succeeds the result is handed to the parent view and this form closes.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.formplugin.formservice.TransferPayEditController;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.AsstactHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 应付单转付
 *
 */
public class TransferPayEdit extends AbstractBillPlugIn {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// A click on the payee account opens the bank-account picker through click, and
		// closedCallBack receives the picked row under action id "assaccount".
		this.addClickListeners(new String[] { "payeebanknum" });

		this.filterTaxRate();//过滤税率
		this.filterAsstact();//过滤结算供应商
	}
	private void filterAsstact() {
		ItemClassEdit asstactF7 = this.getControl("asstact");
		// The filter is decided each time the picker opens, so the current asstacttype applies:
		// only the supplier type restricts the list to rows whose bizfunction contains "2", and
		// any other type opens unfiltered.
		asstactF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			String asstactType = getModel().getValue("asstacttype").toString();
			if("bd_supplier".equals(asstactType)){
				QFilter filter=new QFilter("bizfunction", "ilike","%2%");
				ListShowParameter showParameter=(ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(filter);

			}
		});

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// setAsstactCaption reads asstacttype from the model, so it runs after fillModel has
		// written the new bill's values.
		this.getFormController().fillModel(getModel(), getView());
		this.setAsstactCaption();
	}

	/**
	 * 根据业务往来类型设置业务往来栏目名
	 */
	private void setAsstactCaption(){
		String asstactType = (String) this.getModel().getValue("asstacttype");
		String supplierCaption = ResManager.loadKDString("结算供应商", "TransferPayEdit_7", "fi-ap-formplugin");
		String asstactCaption = ResManager.loadKDString("往来户", "TransferPayEdit_8", "fi-ap-formplugin");
		ItemClassEdit asstact = this.getControl("asstact");
		TextEdit asstactName = this.getControl("asstactname");
		// The supplier type gets the settlement-supplier caption on both the lookup and its name
		// field, and every other type gets the generic party caption.
		if("bd_supplier".equals(asstactType)){
			asstact.setCaption(new LocaleString(supplierCaption));
			asstactName.setCaption(new LocaleString(supplierCaption));
		}else{
			asstact.setCaption(new LocaleString(asstactCaption));
			asstactName.setCaption(new LocaleString(asstactCaption));
		}

	}
    /**
     * formController 控制器
     *
     * @return 转付单据控制器
     */
    protected TransferPayEditController getFormController(){
        // The controller is fetched from BeanFactory on every call rather than kept in a field,
        // and the method is protected so a subclass can return its own controller.
        return BeanFactory.getBean(TransferPayEditController.class);
    }

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		Object newValue = changeData[0].getNewValue();
		Object oldValue = changeData[0].getOldValue();

		int row = changeData[0].getRowIndex();
		// Values are read for the changed row before the key is known. transrecamount stays zero
		// when transamount is empty, and otherwise it is amount plus tax, for example 100 + 13 =
		// 113.
		BigDecimal maxamount = (BigDecimal) this.getModel().getValue("unsettleamt", row);//上游未锁定金额,即本分录应付余额。
		BigDecimal transamount = (BigDecimal) this.getModel().getValue("transamount", row);
		BigDecimal transtax=(BigDecimal) this.getModel().getValue("transtax", row);
		BigDecimal transrecamount=BigDecimal.ZERO;
		if(!ObjectUtils.isEmpty(transamount))
			transrecamount=transamount.add(transtax);//转付应付金额=转付金额+转付税额
		// This is a reference comparison, so it returns early only when both values are the same
		// object or both are null.
		if (newValue == oldValue) {
			return;
		}

		switch(key){
			case "transqty":
				// A quantity of zero or below is replaced by the old value, and that setValue runs
				// this handler again with the restored value.
				if (BigDecimal.ZERO.compareTo((BigDecimal)newValue)>=0) {//手工录入数据校验
					this.getModel().setValue("transqty", (BigDecimal)oldValue, row);
					this.getView().showTipNotification(ResManager.loadKDString("转付数量不能小于等于0！", "TransferPayEdit_5", "fi-ap-formplugin"));
				}
				break;
			case "transamount":
				// The amount is rejected when it is negative or when amount plus tax is not
				// positive. If it passes, control falls through to the transtax case so that the
				// balance check and recalculation also run after amount edits.
				if (BigDecimal.ZERO.compareTo(transamount)>0) {
					this.getModel().setValue("transamount", (BigDecimal)oldValue, row);
					this.getView().showTipNotification(ResManager.loadKDString("转付金额不能小于0！", "TransferPayEdit_2", "fi-ap-formplugin"));
					return;
				} else if (BigDecimal.ZERO.compareTo(transrecamount)>=0) {
					this.getModel().setValue("transamount", (BigDecimal)oldValue, row);
					this.getView().showTipNotification(ResManager.loadKDString("转付应付金额不能小于等于0！", "TransferPayEdit_3", "fi-ap-formplugin"));
					return;
				}
				//校验通过后继续执行转付税额的校验与计算
			case "transtax":
				// Example: unsettleamt 100, transamount 90 and transtax 20 give 110, which exceeds
				// the balance, so the changed field (amount or tax) gets its old value back. The
				// restore is done between beginInit and endInit so that writing it does not start
				// this handler again.
				if(maxamount.compareTo(transrecamount)<0){
					this.getModel().beginInit();
					this.getModel().setValue(key,(BigDecimal) oldValue,row);
					this.getModel().endInit();
					this.getView().showTipNotification(ResManager.loadKDString("转付金额不能大于上游未锁定金额，即本分录应付余额。", "TransferPayEdit_0", "fi-ap-formplugin"));
					return;
				}else if (BigDecimal.ZERO.compareTo(transtax)>0) {
					this.getModel().setValue("transtax", (BigDecimal)oldValue, row);
					this.getView().showTipNotification(ResManager.loadKDString("转付税额不能小于0！", "TransferPayEdit_4", "fi-ap-formplugin"));
					return;
				} else if (BigDecimal.ZERO.compareTo(transrecamount)>=0) {
					this.getModel().setValue("transtax", (BigDecimal)oldValue, row);
					this.getView().showTipNotification(ResManager.loadKDString("转付应付金额不能小于等于0！", "TransferPayEdit_3", "fi-ap-formplugin"));
					return;
				}else {
					// Only a value that passes every check updates the price-tax total and
					// recomputes the row's local amount from it.
					this.getModel().setValue("transpricetaxtotal",transrecamount,row);//赋值价税合计及本位币金额
					this.setLocalAmt(this.getModel(),"translocalamount",transrecamount,row);
				}
				break;
			case"exratetable":
			case"exratedate":
				if (newValue==null)//若是清空了字段值，则恢复原值
				{
					// Clearing either exchange-rate field is not allowed, so the old value is put
					// back.
					FormServiceHelper.recoverOldValue(this.getView(),key,oldValue);
					return;
				}
				break;
			case "head_exchangerate":
				// An empty rate only raises an error and leaves the existing local amounts as they
				// were. Any other rate recomputes translocalamount for every entry row from its
				// stored transpricetaxtotal.
				if(EmptyUtils.isEmpty(newValue)){//判空
					this.getView().showErrorNotification(ResManager.loadKDString("该结算币别汇率为空！", "TransferPayEdit_6", "fi-ap-formplugin"));
					return;
				}else{//更新本位币金额
					int entryCount = this.getModel().getEntryRowCount("entry");
					for (int i = 0; i < entryCount; i++) {
						BigDecimal transPriceTaxtotal =  (BigDecimal) this.getModel().getValue("transpricetaxtotal", i);
						this.setLocalAmt(this.getModel(), "translocalamount", transPriceTaxtotal, i);
					}
				}
				break;
			case "asstact":
				// Clearing the settlement party also clears the payee account and bank. A new
				// party takes the "account" and "bebank" entries of the map that AsstactHelper
				// builds for it.
				if(newValue==null){
					this.getModel().setValue("payeebanknum",null);
					this.getModel().setValue("bebank",null);
				}else{
					Map<Object,Object> map= AsstactHelper.getaccbebankMap((DynamicObject) newValue);
					this.getModel().setValue("payeebanknum",map.get("account"));
					this.getModel().setValue("bebank",map.get("bebank"));
				}
				break;
			case "payproperty":
				if(newValue==null){
					FormServiceHelper.recoverOldValue(this.getView(),key,oldValue);
					return;
				}else{//根据付款性质是否按金额控制转付数量
					DynamicObject payproperty = (DynamicObject)newValue;
					// The payment property is reloaded from cache with only isbasedonamt selected,
					// and the flag is read from that reloaded object.
					payproperty= BusinessDataServiceHelper.loadSingleFromCache(payproperty.getPkValue(), payproperty.getDynamicObjectType().getName(), "isbasedonamt");
					int entryRowCount = this.getModel().getEntryRowCount("entry");
					// Amount-based properties force transqty to 1 on every row and lock it. Each
					// of those setValue calls goes through the transqty check, which 1 passes.
					if(payproperty.getBoolean("isbasedonamt")){//按金额：数量固定为1且不可编辑
						for (int i = 0; i < entryRowCount; i++) {
							this.getModel().setValue("transqty",1,i);
							this.getView().setEnable(Boolean.FALSE,i,"transqty");
						}
					}else{//数量可编辑
						for (int i = 0; i < entryRowCount; i++) {
							this.getView().setEnable(Boolean.TRUE,i,"transqty");
						}
					}
				}
				break;
		}

	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control)evt.getSource();
		// The control key is lowercased before it is compared with "payeebanknum".
		String key = source.getKey().toLowerCase();
		if ("payeebanknum".equals(key))
		{
			this.assacctShowF7();
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // Only the bank-account picker's return is handled here; other action ids fall through to
        // the base class alone.
        if ("assaccount".equals(actionId))
        {
        	this.closeassaccountF7(returnData);
        	return;
        }
	}
	
	/**
	 * 业务往来银行账户f7
	 */
    private void assacctShowF7(){
    	DynamicObject asstact = (DynamicObject)getModel().getValue("asstact");
    	AsstactHelper.assacctShowF7(asstact,this.getView(),this.getPluginName());
    }
	
    /**
     * 关闭业务往来银行账户f7，设置银行账号和银行信息
     * @param returnData
     */
	private void closeassaccountF7(Object returnData) {

		// Only the first selected row is used. The row is resolved by party type: customers and
		// suppliers match the picked entry key in their entry_bank rows, users load an er_payeer
		// record, and any other type loads a bd_accountbanks record.
		String asstactType = this.getModel().getValue("asstacttype").toString();
		ListSelectedRowCollection returnColl = (ListSelectedRowCollection) returnData;
		if (!ObjectUtils.isEmpty(returnColl)) {
			ListSelectedRow rowInfo = returnColl.get(0);
			Object entryKey = rowInfo.getEntryPrimaryKeyValue();
			Object pk = rowInfo.getPrimaryKeyValue();
			if (asstactType.equals("bd_customer") || asstactType.equals("bd_supplier")) {
				DynamicObject asstactInfo = BusinessDataServiceHelper.loadSingleFromCache(pk, asstactType, "bankaccount,accountname,bank,name,entry_bank");
				DynamicObjectCollection bankEntry = asstactInfo.getDynamicObjectCollection("entry_bank");
				Iterator<DynamicObject> iterator = bankEntry.iterator();

				while (iterator.hasNext()) {
					DynamicObject row = iterator.next();
					// The first bank row whose key matches is used. If none matches, the payee
					// account and bank keep their current values.
					if (row.getPkValue().equals(entryKey)) {
						this.getModel().setValue("payeebanknum", row.getString("bankaccount"));
						this.getModel().setValue("bebank", row.getLong("bank.id"));
						return;
					}
				}
			}  else if (asstactType.equals("bos_user")) {
				DynamicObject payeerInfo = BusinessDataServiceHelper.loadSingleFromCache(pk, "er_payeer", "id,payerbank,payeraccount");
				if (!ObjectUtils.isEmpty(payeerInfo)) {
					this.getModel().setValue("payeebanknum", payeerInfo.getString("payeraccount"));
					this.getModel().setValue("bebank", payeerInfo.getDynamicObject("payerbank").getPkValue());
				}

			} else {
				DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(pk, "bd_accountbanks", "id,bankaccountnumber,bank.id,bank.bebank");
				if (!ObjectUtils.isEmpty(account)) {
					this.getModel().setValue("payeebanknum", account.getString("bankaccountnumber"));
					this.getModel().setValue("bebank", account.getDynamicObject("bank.bebank").getPkValue());
				}


			}

		}
	}

	/** 计算本位币金额 */
	public void setLocalAmt(IDataModel model, String localAmountKey, BigDecimal srcAmount,int row) {
        // A quotation of "0" multiplies by the header rate and any other quotation divides by it,
        // rounding half-up to the base currency's amtprecision. Example: 113 at rate 7.1 with
        // precision 2 gives 802.30 when multiplying, or 113 / 7.1 = 15.9154…, rounded to 15.92,
        // when dividing.
        BigDecimal exchangeRate = (BigDecimal) model.getValue("head_exchangerate");
        String quotation = (String) model.getValue("quotation");
        DynamicObject basecurrency =(DynamicObject) model.getValue("basecurrency");
        int localprecision=basecurrency.getInt("amtprecision");
        if ("0".equals(quotation)) {
            model.setValue(localAmountKey,srcAmount.multiply(exchangeRate).setScale(localprecision, RoundingMode.HALF_UP),row);
        } else {
            model.setValue(localAmountKey, srcAmount.divide(exchangeRate, localprecision, RoundingMode.HALF_UP),row);
        }
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate)args.getSource();
		String key = op.getOperateKey();
		if ("transpay".equals(key)) {
			// Before "transpay" runs, each entry row's finbillid is parsed as a long, and the
			// distinct ids are passed as one set to the customised execution-control service
			// identified by "SZJK-PRE-0018".
			DynamicObjectCollection transferFromInfos = this.getModel().getEntryEntity("entry");
			Set<Object> transferFromIds = transferFromInfos.stream().map(info -> Long.parseLong(info.getString("finbillid"))).collect(Collectors.toSet());
			ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0018", null, new Object[]{transferFromIds});

		}
	}
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// A successful transfer hands "transpay" back to the parent view, shows the success
		// message there, and then closes this form.
		if ("transpay".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
			this.getView().getParentView().returnDataToParent("transpay");
			this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("财务应付单转付成功!", "TransferPayEdit_1", "fi-ap-formplugin"));
			this.getView().close();//关闭当前页面
		}
	}

	/**
	 * 税率过滤
	 */
	private void filterTaxRate() {
		BasedataEdit taxRateF7 = this.getControl("taxrateid");
		// transdate is read each time the lookup opens, so the filter follows the current date.
		taxRateF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			Date bizDate = (Date) this.getModel().getValue("transdate");
			// Only tax rates active on or before the date whose expiry date is on or after it, or
			// unset, are offered.
			QFilter filter = new QFilter("activedate", "<=", bizDate);
			filter.and(new QFilter("expdate", ">=", bizDate).or("expdate", "is null",null));

			ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
			listFilterParameter.setFilter(filter);

		});
	}
}
