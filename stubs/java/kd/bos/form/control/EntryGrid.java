// Stand-in for the form platform: the grid of an entry: its selected rows and its field columns
// (the entry's fields in the form metadata); binding its rows calls its bind-data listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    /** A click on the hyperlink of a field in a row of the grid. */
    public void hyperLinkClick(String fieldName, int row) {
        for (HyperLinkClickListener listener : hyperClickListeners) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    /** Binds the entry's rows to the grid, as the platform does when the form is shown or the grid updated. */
    public void bindData() {
        List<RowDataEntity> rows = new ArrayList<>();
        DynamicObjectCollection entry = getView().getModel().getEntryEntity(getKey());
        for (int i = 0; i < entry.size(); i++) {
            rows.add(new RowDataEntity(i, entry.get(i)));
        }
        for (EntryGridBindDataListener listener : dataBindListeners) {
            listener.entryGridBindData(new EntryGridBindDataEvent(this, rows));
        }
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int row) {
        selectRows = new int[]{row};
    }

    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        for (String key : ((FormView) getView()).getMeta().getJSONObject("fields").getJSONObject(getKey()).keySet()) {
            FieldEdit edit = new FieldEdit();
            edit.setKey(key);
            edit.setView(getView());
            edits.add(edit);
        }
        return edits;
    }
}
