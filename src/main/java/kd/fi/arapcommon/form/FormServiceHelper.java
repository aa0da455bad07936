package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Form helpers shared by the AR/AP edit pages.
 */
public class FormServiceHelper {
    /** Puts the field's old value back without raising its change event again. */
    public static void recoverOldValue(IFormView view, String key, Object oldValue) {
        view.getModel().beginInit();
        view.getModel().setValue(key, oldValue);
        view.getModel().endInit();
        view.updateView(key);
    }

    /** Puts the entry field's old value back on the row without raising its change event again. */
    public static void recoverOldValue(IFormView view, String key, Object oldValue, int row) {
        view.getModel().beginInit();
        view.getModel().setValue(key, oldValue, row);
        view.getModel().endInit();
        view.updateView(key, row);
    }

    /**
     * Limits the measure unit lookup of an entry to the units of the current row's material: its
     * base unit and the units of its conversions (bd_measureunitconv). A row without material
     * offers every unit.
     */
    public static void addMeasureUnitFilter(IDataModel model, String materialKey, String entryKey, BasedataEdit measureUnitEdit) {
        measureUnitEdit.addBeforeF7SelectListener(evt -> {
            int row = model.getEntryCurrentRowIndex(entryKey);
            DynamicObject material = (DynamicObject) model.getValue(materialKey, row);
            if (material == null) {
                return;
            }
            Set<Object> unitIds = new HashSet<>(4);
            DynamicObject baseUnit = QueryServiceHelper.queryOne("bd_material", "baseunit",
                    new QFilter[]{new QFilter("id", "=", material.getPkValue())});
            if (baseUnit != null && baseUnit.get("baseunit") != null) {
                unitIds.add(baseUnit.get("baseunit"));
            }
            for (DynamicObject conv : QueryServiceHelper.query("bd_measureunitconv", "srcunit,desunit",
                    new QFilter[]{new QFilter("material", "=", material.getPkValue())})) {
                unitIds.add(conv.get("srcunit"));
                unitIds.add(conv.get("desunit"));
            }
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters()
                    .add(new QFilter("id", "in", unitIds));
        });
    }

    /**
     * After the bill's payment property changed: an amount-based property (isbasedonamt) takes a
     * quantity of 1 or -1 only, so every row's quantity becomes 1, or -1 where it was negative.
     */
    public static void paypropertyChanged(IDataModel model, String entryKey, String quantityKey) {
        DynamicObject payproperty = (DynamicObject) model.getValue("payproperty");
        if (payproperty == null || !payproperty.getBoolean("isbasedonamt")) {
            return;
        }
        int rowCount = model.getEntryRowCount(entryKey);
        for (int i = 0; i < rowCount; i++) {
            BigDecimal quantity = (BigDecimal) model.getValue(quantityKey, i);
            BigDecimal newQuantity = quantity != null && quantity.signum() < 0 ? BigDecimal.ONE.negate() : BigDecimal.ONE;
            if (quantity == null || quantity.compareTo(newQuantity) != 0) {
                model.setValue(quantityKey, newQuantity, i);
            }
        }
    }
}
