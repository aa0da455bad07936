/*
 * Keeps a form's purchase organization, purchaser and purchase department fields consistent, and
 * limits which purchasers can be picked. When the form is created, the organization is copied into
 * the purchase organization only if it is flagged as a purchasing organization. Changing the
 * purchase organization clears the purchaser and department. Changing the purchaser fills the
 * department from the purchaser's group. Opening the purchaser picker requires a purchase
 * organization and restricts the list to enabled groups of type CGZ loaded from cache.
 */
package kd.fi.ap.formplugin.formservice;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 采购组织，采购部门，采购员插件
 *
 */
public class PurLayoutPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The purchaser picker filter is attached once here, so it applies to every later opening
        // of that picker.
        addPurchaserListener();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object org = getModel().getValue("org");
        //如果组织为采购组织，需要赋值到采购组织
        if(!ObjectUtils.isEmpty(org)&&((DynamicObject) org).getBoolean("fispurchase")){
            getModel().setValue("purorg",org);
        }else{
            getModel().setValue("purorg",null);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is read; purchaserChanged receives it as the new
        // purchaser object, or null when the purchaser was cleared.
        Object newVal = changeData[0].getNewValue();

        if ("purorg".equals(key)) {
            purOrgChanged();
        }else if ("purchaser".equals(key)) {
            purchaserChanged(newVal);
        }
    }


    //采购员修改后，根据采购员带出部门
    private void purchaserChanged(Object newVal) {
        // A null purchaser gives a null id, so clearing the purchaser also clears purdept.
        Long operatorGroupId = newVal == null ? null : ((DynamicObject) newVal).getLong("operatorgrpid");
        getModel().setValue("purdept", operatorGroupId);
    }

    //采购组织修改后，清空采购员和采购部门
    private void purOrgChanged() {
        getModel().setValue("purchaser",null);
        getModel().setValue("purdept",null);
    }


    // 采购员F7过滤


    private void addPurchaserListener() {
        BasedataEdit purchaserF7 = this.getControl("purchaser");
        purchaserF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            QFilter filter = new QFilter("opergrptype", "=", "CGZ");
            // The value is cast before the emptiness check but dereferenced only in the else
            // branch, so an empty purorg never reaches getLong.
            DynamicObject purorg = (DynamicObject) this.getModel().getValue("purorg");
            if (ObjectUtils.isEmpty(this.getModel().getValue("purorg"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择采购组织！", "PurLayoutPlugin_0", "fi-ap-formplugin"));
                // Cancelling stops the picker from opening until a purchase organization is
                // chosen.
                beforeF7SelectEvent.setCancel(true);
            } else {
                //采购组织下所有采购组
                long purOrgId = purorg.getLong("id");
                //启用的采购组，控制策略不为7或由当前采购组织创建
                Map<Object, DynamicObject> operatorGroupMap =
                        BusinessDataServiceHelper.loadFromCache(
                                "bd_operatorgroup",
                                "number",
                                new QFilter[]{
                                        new QFilter("enable", "=", '1'),
                                        new QFilter("operatorgrouptype", "=", "CGZ"),
                                        new QFilter("ctrlstrategy", "!=", "7").or(new QFilter("createorg", "=", purOrgId))});

                // Only the number of each cached group is kept, because the purchaser list is
                // matched on opergrpnumber.
                List<String> groupNos = new ArrayList<>(operatorGroupMap.size());
                for (Map.Entry<Object, DynamicObject> entry : operatorGroupMap.entrySet()) {
                    DynamicObject operatorGroup = entry.getValue();
                    String number = operatorGroup.getString("number");
                    groupNos.add(number);
                }
                if (!groupNos.isEmpty()) {
                    // The result of and is reassigned, so the final filter requires both type CGZ
                    // and membership in the loaded group numbers.
                    filter = filter.and(new QFilter("opergrpnumber", "in", groupNos));
                    showParameter.getListFilterParameter().setFilter(filter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("未查询到符合条件的采购组！", "PurLayoutPlugin_1", "fi-ap-formplugin"));
                    // With no matching group, an IN filter would be built on an empty list, so the
                    // picker is cancelled with a tip instead.
                    beforeF7SelectEvent.setCancel(true);
                }
            }
        });
    }


}
