package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;

/**
 * Bulk editing of a bill's detail rows. showEditSettingsInBulk opens the settings dialog,
 * showEditInBulk opens the editor on the selected rows (all rows when none is selected) with the
 * close callback "editinbulk" to the calling plug-in, and returnParent writes the edited rows
 * back. The editor returns "entrys", the edited rows, and "srcEntryRowMap", which maps the index
 * of each edited row (as a string) to the bill rows it stands for.
 */
public class EditInBulkService {

    public static final String EDIT_FORM = "arap_editinbulk";
    public static final String SETTINGS_FORM = "arap_editsettingsinbulk";
    public static final String ACTION_ID = "editinbulk";

    protected final IFormView view;
    protected final String pluginName;

    public EditInBulkService(IFormView view, String pluginName) {
        this.view = view;
        this.pluginName = pluginName;
    }

    /** Opens the dialog that sets which detail fields the bill's bulk editor offers. */
    public void showEditSettingsInBulk() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(SETTINGS_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entity", view.getEntityId());
        parameter.setCustomParam("entryKey", getEntryKey());
        view.showForm(parameter);
    }

    /** Opens the bulk editor on the selected detail rows, or on all of them when none is selected. */
    public void showEditInBulk() {
        String entryKey = getEntryKey();
        List<Integer> rows = new ArrayList<>();
        EntryGrid grid = view.getControl(entryKey);
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length > 0) {
            for (int row : selectRows) {
                rows.add(row);
            }
        } else {
            int count = view.getModel().getEntryRowCount(entryKey);
            for (int i = 0; i < count; i++) {
                rows.add(i);
            }
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(EDIT_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entity", view.getEntityId());
        parameter.setCustomParam("entryKey", entryKey);
        parameter.setCustomParam("rows", rows);
        parameter.setCloseCallBack(new CloseCallBack(pluginName, ACTION_ID));
        view.showForm(parameter);
    }

    /**
     * Writes the edited rows back to their bill rows. Only values that differ from the bill row as
     * it was before the write-back are set, through the model, so the page reacts to each change
     * as to a person's input (recalculating the row). Fields the bill's entry lacks, the row id
     * and seq are skipped.
     */
    public void returnParent(DynamicObjectCollection entrys, Map<String, List<Integer>> srcEntryRowMap) {
        IDataModel model = view.getModel();
        String entryKey = getEntryKey();
        DynamicObjectCollection billRows = model.getEntryEntity(entryKey);
        for (int i = 0; i < entrys.size(); i++) {
            List<Integer> srcRows = srcEntryRowMap.get(String.valueOf(i));
            if (srcRows == null) {
                continue;
            }
            DynamicObject edited = entrys.get(i);
            for (Integer row : srcRows) {
                DynamicObject billRow = billRows.get(row);
                Map<String, Object> before = new HashMap<>();
                List<String> names = new ArrayList<>();
                for (DynamicProperty property : edited.getDataEntityType().getProperties()) {
                    String name = property.getName();
                    if ("id".equals(name) || "seq".equals(name) || property.isEntry()
                            || billRow.getDataEntityType().getProperty(name) == null) {
                        continue;
                    }
                    names.add(name);
                    before.put(name, billRow.get(name));
                }
                for (String name : names) {
                    Object value = edited.get(name);
                    if (!same(before.get(name), value)) {
                        model.setValue(name, value, row);
                    }
                }
            }
        }
    }

    /** The detail entry: "entry" on business bills (entity ids ending in _busbill), else "detailentry". */
    protected String getEntryKey() {
        return view.getEntityId().endsWith("_busbill") ? "entry" : "detailentry";
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        return Objects.equals(a, b);
    }
}
