// Stand-in for the form platform: a combo field control; new options are shown as they are set.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.mvc.form.FormView;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = items;
        if (getView() instanceof FormView) {
            StringBuilder text = new StringBuilder();
            for (ComboItem item : items) {
                text.append(text.length() == 0 ? "" : ", ").append(item.getValue()).append(' ').append(item.getCaption());
            }
            ((FormView) getView()).getHost().show("options " + getKey() + ": " + text);
        }
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
