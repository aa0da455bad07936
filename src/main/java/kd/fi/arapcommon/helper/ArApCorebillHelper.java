package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * The core bill of a bill row: the business bill (e.g. a purchase order) the row belongs to,
 * picked from a list of the row's core bill type.
 */
public class ArApCorebillHelper {

    /**
     * Opens the list of the core bill type to pick one bill row; the pick comes back to the
     * plug-in's closedCallBack under "coreBill". Without a core bill type a tip is shown instead.
     */
    public static void showCoreBillF7(String coreBillType, IFormView view, String pluginName) {
        if (EmptyUtils.isEmpty(coreBillType)) {
            view.showTipNotification(ResManager.loadKDString("请先选择核心单据类型。", "ArApCorebillHelper_0", "fi-arapcommon"));
            return;
        }
        ListShowParameter parameter = ShowFormHelper.createShowListForm(coreBillType, false, 2);
        parameter.setCloseCallBack(new CloseCallBack(pluginName, "coreBill"));
        view.showForm(parameter);
    }

    /**
     * Writes the picked core bill into the entry's current row: its bill number into corebillno
     * and the picked entry row's seq into corebillentryseq (e_corebillno and e_corebillentryseq on
     * an entry whose fields carry the e_ prefix). Nothing picked leaves the row as it is.
     */
    public static void closeCoreBillF7(IDataModel model, String entryKey, Object returnData) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
        if (rows == null || rows.isEmpty()) {
            return;
        }
        int row = model.getEntryCurrentRowIndex(entryKey);
        String prefix = model.getEntryEntity(entryKey).getDynamicObjectType().getProperty("e_corebillno") != null ? "e_" : "";
        String coreBillType = (String) model.getValue(prefix + "corebilltype", row);
        ListSelectedRow selected = rows.get(0);
        DynamicObject coreBill = BusinessDataServiceHelper.loadSingle(selected.getPrimaryKeyValue(), coreBillType);
        model.setValue(prefix + "corebillno", coreBill.getString("billno"), row);
        model.setValue(prefix + "corebillentryseq", entrySeq(coreBill, selected.getEntryPrimaryKeyValue()), row);
    }

    /** The seq (1-based position) of the core bill's entry row with that id, or null when not found. */
    private static Integer entrySeq(DynamicObject coreBill, Object entryPk) {
        if (entryPk == null) {
            return null;
        }
        for (DynamicProperty property : coreBill.getDataEntityType().getProperties()) {
            if (!(property instanceof EntryProp)) {
                continue;
            }
            DynamicObjectCollection entries = coreBill.getDynamicObjectCollection(property.getName());
            for (int i = 0; i < entries.size(); i++) {
                if (String.valueOf(entries.get(i).getPkValue()).equals(String.valueOf(entryPk))) {
                    return i + 1;
                }
            }
        }
        return null;
    }
}
