package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The bank accounts of a business party (asstact): its default account, and the picker of its
 * accounts.
 */
public class AsstactHelper {
    /**
     * The party's default bank account: "account" (the account number) and "bebank" (the bank id).
     * Suppliers and customers keep them in their entry_bank rows (the default row, else the first);
     * other parties give an empty map.
     */
    public static Map<Object, Object> getaccbebankMap(DynamicObject asstact) {
        Map<Object, Object> map = new HashMap<>(2);
        String type = asstact.getDataEntityType().getName();
        if (!"bd_supplier".equals(type) && !"bd_customer".equals(type)) {
            return map;
        }
        DynamicObject party = BusinessDataServiceHelper.loadSingleFromCache(asstact.getPkValue(), type, "entry_bank");
        if (party == null) {
            return map;
        }
        DynamicObject account = null;
        for (DynamicObject bank : party.getDynamicObjectCollection("entry_bank")) {
            if (account == null || bank.getBoolean("isdefault_bank")) {
                account = bank;
            }
            if (bank.getBoolean("isdefault_bank")) {
                break;
            }
        }
        if (account != null) {
            map.put("account", account.getString("bankaccount"));
            map.put("bebank", account.getDynamicObject("bank") == null ? null : account.getDynamicObject("bank").getPkValue());
        }
        return map;
    }

    /**
     * Opens the picker of the party's bank accounts; the picked row comes back to the plug-in under
     * the action id "assaccount". Suppliers and customers list their bank rows, users their payee
     * records (er_payeer), other parties the bank accounts (bd_accountbanks).
     */
    public static void assacctShowF7(DynamicObject asstact, IFormView view, String pluginName) {
        if (asstact == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择往来户。", "AsstactHelper_0", "fi-arapcommon"));
            return;
        }
        String type = asstact.getDataEntityType().getName();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if ("bd_supplier".equals(type) || "bd_customer".equals(type)) {
            parameter.setBillFormId(type);
            parameter.getListFilterParameter().setFilter(new QFilter("id", "=", asstact.getPkValue()));
        } else if ("bos_user".equals(type)) {
            parameter.setBillFormId("er_payeer");
            parameter.getListFilterParameter().setFilter(new QFilter("payer", "=", asstact.getPkValue()));
        } else {
            parameter.setBillFormId("bd_accountbanks");
        }
        parameter.setCloseCallBack(new CloseCallBack(pluginName, "assaccount"));
        view.showForm(parameter);
    }
}
