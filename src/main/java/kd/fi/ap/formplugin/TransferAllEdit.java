/*
 * Drives the form that transfers whole payable bills to new payees. The source bills are in
 * entryentity and the target payees are in tagentry. A controller bean fills the model when the
 * form is created, and again when the amount check fails. The header counterparty type is pushed
 * onto every target row and sets the field captions. Picking a counterparty or a bank account
 * fills each row's account and bank. Bank account choices return through closedCallBack under the
 * action id "assaccount". The transferall operation is checked against the source bills' unlocked
 * amounts, and the form closes after it succeeds. The transferall_import operation opens a modal
 * import form, and the rows it returns replace tagentry.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.operate.AbstractOperate;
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
 * 转付款单 按整单转付
 */
public class TransferAllEdit extends AbstractBillPlugIn {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the click so that click() can open the receiving account picker for the
        // current target row.
        this.addClickListeners(new String[]{"t_payeebanknum"});
        filterAsstact();
    }
    /**
     * 过滤对象:过滤供应商
     */
    private void filterAsstact() {
        ItemClassEdit asstactF7 = this.getControl("t_asstact");
        // Before the counterparty picker opens, this reads the type of the first selected tagentry
        // row. Only for suppliers does it filter the list, using ilike with "%2%". That keeps
        // suppliers whose bizfunction value contains the character 2 anywhere.
        asstactF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            EntryGrid tagentry = this.getControl("tagentry");
            int[] selectRows = tagentry.getSelectRows();
            String asstactType = this.getModel().getValue("t_asstacttype", selectRows[0]).toString(); //选中分录的往来类型
            if ("bd_supplier".equals(asstactType)) {
                //供应商过滤业务角色
                QFilter filter = new QFilter("bizfunction", "ilike", "%2%");
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(filter);
            }
        });

    }

    /**
     * A fresh lookup through BeanFactory on each call. Its fillModelBySameKey both fills a new
     * form and resets the model when the transferall amount check fails.
     */
    protected TransferPayEditController getFormController() {
        return BeanFactory.getBean(TransferPayEditController.class);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getFormController().fillModelBySameKey(this.getModel(),this.getView());
        //设置往来单位标题
        setAsstactCaption();
    }

    //设置往来单位字段的标题
    private void setAsstactCaption() {
        // A supplier type gets the "settlement supplier" caption. Any other type, null included,
        // gets the generic counterparty caption. The same caption is set on both the entry field
        // t_asstact and the field asstact.
        String asstactType = (String)this.getModel().getValue("head_asstacttype");
        String supplierCaption = ResManager.loadKDString("结算供应商", "TransferAllEdit_4",  "fi-ap-formplugin");
        String asstactCaption = ResManager.loadKDString("往来户",  "TransferAllEdit_5",  "fi-ap-formplugin");
        ItemClassEdit asstact = this.getControl("t_asstact");
        ItemClassEdit outAsstact = this.getControl("asstact");
        if ("bd_supplier".equals(asstactType)) {
            asstact.setCaption(new LocaleString(supplierCaption));
            outAsstact.setCaption(new LocaleString(supplierCaption));
        }else {
            asstact.setCaption(new LocaleString(asstactCaption));
            outAsstact.setCaption(new LocaleString(asstactCaption));
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change in the set is read. Every branch below acts on that single old and
        // new value.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        switch (key) {
            // Clears the counterparty, bank account and bank on every target row before writing
            // the new type. This way no row keeps a counterparty of the previous type next to the
            // new one.
            case "head_asstacttype": //当转入方信息单据头字段——往来类型改变时，联动改变分录的往来类型字段；
                DynamicObjectCollection tagentry = this.getModel().getEntryEntity("tagentry");
                for (int i = 0; i < tagentry.size(); i++) {
                    this.getModel().setValue("t_asstact", null, i);
                    this.getModel().setValue("t_payeebanknum", null, i);
                    this.getModel().setValue("t_bebank", null, i);
                }
                for (int i = 0; i < tagentry.size(); i++) {
                    this.getModel().setValue("t_asstacttype", newValue, i);

                }
                setAsstactCaption();
                break;
            // Clearing the counterparty clears its account and bank. Choosing one fills them from
            // the "account" and "bebank" entries of the map that AsstactHelper builds for it.
            case "t_asstact":
                if (newValue == null) {
                    this.getModel().setValue("t_payeebanknum", null);
                    this.getModel().setValue("t_bebank", null);
                } else {
                    Map<Object, Object> map = AsstactHelper.getaccbebankMap((DynamicObject) newValue);
                    this.getModel().setValue("t_payeebanknum", map.get("account"));
                    this.getModel().setValue("t_bebank", map.get("bebank"));
                }

                break;
            case "exratetable":
            case "exratedate":
                // A cleared exchange rate table or date is not accepted. The old value is put back
                // and the handler returns.
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), key, oldValue);
                    return;
                }
                break;
            case "head_exchangerate":        //结算汇率
                // An empty settlement rate only raises an error notification. The value itself is
                // left as it is.
                if (EmptyUtils.isEmpty(newValue)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该结算币别汇率为空！","TransferAllEdit_2","fi-ap-formplugin"));
                }
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        // The key is lower-cased before it is compared with the listener key registered above.
        String key = source.getKey().toLowerCase();
        if ("t_payeebanknum".equals(key)) {
            assacctShowF7();
        }
    }
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        // New target rows inherit the header counterparty type. Rows added to other entries are
        // left untouched.
        if("tagentry".equals(entryProp.getName())){
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity row : rowDataEntities) {
                // 默认往来类型
                this.getModel().setValue("t_asstacttype", this.getModel().getValue("head_asstacttype"), row.getRowIndex());
            }
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        // transferamount must equal the sum of unlockamt over every detailentry row of the source
        // bills. For example, unlocked amounts of 100 and 50 give 150. A transferamount of 150
        // passes, but 140 cancels the operation. compareTo ignores scale, so 150.00 and 150 count
        // as equal.
        if ("transferall".equals(key)) {
            //可转付金额与未锁定金额汇总比对
            DynamicObject transferInfo = this.getModel().getDataEntity();
            BigDecimal fromAmt = transferInfo.getBigDecimal("transferamount");
            DynamicObjectCollection transferFromInfos = this.getModel().getEntryEntity("entryentity");
            // The id of each entryentity row is used as the id of an ap_finapbill. Only id and
            // unlockamt are loaded for those bills.
            List<Long> transferFromIds = transferFromInfos.stream().map(info -> info.getLong("id")).collect(Collectors.toList());
            DynamicObject[] srcFinBills = BusinessDataServiceHelper.load("ap_finapbill", "id,unlockamt", new QFilter[]{new QFilter("id", "in", transferFromIds)});
            BigDecimal sumUnLockAmt = BigDecimal.ZERO;
            for (DynamicObject srcFinBill : srcFinBills) {
                DynamicObjectCollection entrys = srcFinBill.getDynamicObjectCollection("detailentry");
                for (DynamicObject entry : entrys) {
                    BigDecimal unLockAmt = entry.getBigDecimal("unlockamt");
                    sumUnLockAmt = sumUnLockAmt.add(unLockAmt);
                }
            }

            if (sumUnLockAmt.compareTo(fromAmt)!=0){
                this.getView().showTipNotification(ResManager.loadKDString("转出方信息.可转付金额与单据未锁定金额汇总不相等，请重新录入。",  "TransferAllEdit_3",  "fi-ap-formplugin"));
                // The model is refilled through the controller before the operation is cancelled.
                this.getFormController().fillModelBySameKey(this.getModel(),this.getView());
                args.setCancel(true);
            }

            //财务控制策略规则校验
            Set<Long> transferFromIdSet = transferFromIds.stream().collect(Collectors.toSet());
            // The control strategy check gets the set of source ids as its only argument. It runs
            // after the amount check whether or not that check cancelled.
            ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0018",null, new Object[]{transferFromIdSet});
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // A dialog closed without returning data is ignored for both action ids.
        if (EmptyUtils.isEmpty(closedCallBackEvent.getReturnData())){
            return;
        }
        if ("transferall_import".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            //整单转付数据导入单据体填充
            fillTagEntryByImport(returnData);
        }else if("assaccount".equals(actionId)){
            closeassaccountF7(closedCallBackEvent.getReturnData());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        if ("transferall".equals(e.getOperateKey())&&e.getOperationResult().isSuccess()){
            // 1. 提示转付成功
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("财务应付单转付成功!",  "TransferAllEdit_1",  "fi-ap-formplugin"));
            //2.转付成功后关闭该界面
            this.getView().close();
        }
        // Runs after every transferall_import operation, not only successful ones. The header
        // counterparty type is passed to the import form. The callback id routes the returned rows
        // to fillTagEntryByImport.
        if ("transferall_import".equals(e.getOperateKey())) {

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ap_transferall_import");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 传递参数
            showParameter.setCustomParam("asstacttype",this.getModel().getValue("head_asstacttype"));
            showParameter.setCloseCallBack(new CloseCallBack(this, "transferall_import"));
            this.getView().showForm(showParameter);
        }
    }
    private void assacctShowF7() {
        // The picker works on the current tagentry row's counterparty, passed along with this
        // plugin's name.
        int index = this.getModel().getEntryCurrentRowIndex("tagentry");
        DynamicObject asstact = (DynamicObject)this.getModel().getValue("t_asstact", index);
        AsstactHelper.assacctShowF7(asstact, this.getView(),this.getPluginName());
    }
    //选择收款资料设置收款银行账号
    private void closeassaccountF7(Object returnData) {
        String asstactType = this.getModel().getValue("t_asstacttype").toString();// 往来类型
        ListSelectedRowCollection returnColl = (ListSelectedRowCollection)returnData;
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("tagentry"); //当前分录行
        // Only the first returned row is used. bos_user reads payeraccount and payerbank from
        // er_payeer. Other types that are neither customer nor supplier read bankaccountnumber and
        // bank.bebank from bd_accountbanks. Customers and suppliers are handled in the else
        // branch.
        if (!ObjectUtils.isEmpty(returnColl)) {
            ListSelectedRow rowInfo = returnColl.get(0);
            Object entryKey = rowInfo.getEntryPrimaryKeyValue();
            Object pk = rowInfo.getPrimaryKeyValue();
            if (!asstactType.equals("bd_customer") && !asstactType.equals("bd_supplier")) {

                if (asstactType.equals("bos_user")) {
                    DynamicObject payeerInfo = BusinessDataServiceHelper.loadSingleFromCache(pk, "er_payeer", "id,payerbank,payeraccount");
                    if (!ObjectUtils.isEmpty(payeerInfo)){
                        this.getModel().setValue("t_payeebanknum", payeerInfo.getString("payeraccount"), currentRowIndex);
                        this.getModel().setValue("t_bebank", payeerInfo.getDynamicObject("payerbank").getPkValue(), currentRowIndex);
                    }

                } else {
                    DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(pk, "bd_accountbanks", "id,bankaccountnumber,bank.id,bank.bebank");
                    if (!ObjectUtils.isEmpty(account)) {
                        this.getModel().setValue("t_payeebanknum", account.getString("bankaccountnumber"), currentRowIndex);
                        this.getModel().setValue("t_bebank", account.getDynamicObject("bank.bebank").getPkValue(), currentRowIndex);
                    }

                }
            } else {
                // Loads the customer or supplier and scans its entry_bank rows for the one whose
                // key matches the selected entry key. That row's account and bank id are copied
                // in. If no row matches, nothing is set.
                DynamicObject asstactInfo = BusinessDataServiceHelper.loadSingleFromCache(pk, asstactType, "bankaccount,accountname,bank,name,entry_bank");
                DynamicObjectCollection bankEntry = asstactInfo.getDynamicObjectCollection("entry_bank");
                Iterator<DynamicObject> iterator = bankEntry.iterator();

                while(iterator.hasNext()) {
                    DynamicObject row = iterator.next();
                    if (row.getPkValue().equals(entryKey)) {
                        this.getModel().setValue("t_payeebanknum", row.getString("bankaccount"), currentRowIndex);
                        this.getModel().setValue("t_bebank", row.getLong("bank.id"), currentRowIndex);
                        return;
                    }
                }
            }
        }

    }


    //整单转付数据导入单据体填充
    private void fillTagEntryByImport(Map<String, Object> returnData) {
        List<Map<String, Object>> importDatas = (List<Map<String, Object>>) returnData.get("rowDatas");
        //先删除之前分录数据
        this.getModel().deleteEntryData("tagentry");
        for (Map<String, Object> newRow: importDatas){
            int rowIndex = getModel().createNewEntryRow("tagentry");
            // Makes the new row current. The index-less reads of transamount and transtax further
            // down rely on this.
            this.getModel().setEntryCurrentRowIndex("tagentry", rowIndex);

            // Each field is written only when the imported value is non-empty. Base data fields
            // are matched by their number through setItemValueByNumber.
            if(!EmptyUtils.isEmpty(newRow.get("asstactype"))){
                //  往来户类型
                this.getModel().setItemValueByNumber("t_asstacttype",newRow.get("asstactype").toString(),rowIndex);
            }
            if(!EmptyUtils.isEmpty(newRow.get("asstact.number"))){
                // 往来户
                this.getModel().setItemValueByNumber("t_asstact",newRow.get("asstact.number").toString(),rowIndex);
            }
            if(!EmptyUtils.isEmpty(newRow.get("payeebanknum"))){
                // 收款银行帐号
                this.getModel().setValue("t_payeebanknum",newRow.get("payeebanknum").toString(),rowIndex);
            }
            if(!EmptyUtils.isEmpty(newRow.get("bebank.number"))){
                // 收款银行
                this.getModel().setItemValueByNumber("t_bebank",newRow.get("bebank.number").toString(),rowIndex);
            }
            if(!EmptyUtils.isEmpty(newRow.get("payproperty.number"))){
                // 资金性质
                this.getModel().setItemValueByNumber("t_payproperty",newRow.get("payproperty.number").toString(),rowIndex);
            }
            // Amount and tax default to zero, so the total below never adds a null. For example,
            // an amount of 1000 with no tax gives transamount 1000, transtax 0 and a total of
            // 1000.
            this.getModel().setValue("transamount", BigDecimal.ZERO,rowIndex);
            if(!EmptyUtils.isEmpty(newRow.get("amount"))){
                // 可转付金额
                this.getModel().setValue("transamount", newRow.get("amount"),rowIndex);
            }
            this.getModel().setValue("transtax", BigDecimal.ZERO,rowIndex);
            if(!EmptyUtils.isEmpty(newRow.get("tax"))){
                // 可转付税额
                this.getModel().setValue("transtax", newRow.get("tax"),rowIndex);
            }
            // 可转价税合计
            BigDecimal transpricetaxtotal = ((BigDecimal)this.getModel().getValue("transamount")).add((BigDecimal)this.getModel().getValue("transtax"));
            this.getModel().setValue("transpricetaxtotal", transpricetaxtotal,rowIndex);
            if(!EmptyUtils.isEmpty(newRow.get("remark"))){
                // 转付备注
                this.getModel().setValue("remark", newRow.get("remark").toString(),rowIndex);
            }
        }
    }
}
