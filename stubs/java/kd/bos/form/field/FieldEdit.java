// Stand-in for the form platform: a field control; a new caption is shown as it is set.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class FieldEdit extends Control {
    private LocaleString caption;

    public void setCaption(LocaleString caption) {
        this.caption = caption;
        if (getView() instanceof FormView) {
            ((FormView) getView()).getHost().show("caption " + getKey() + ": " + caption);
        }
    }

    public LocaleString getCaption() {
        return caption;
    }

    /** The property of the field the control shows. */
    public IDataEntityProperty getProperty() {
        return ((kd.bos.mvc.form.FormDataModel) getView().getModel()).propertyOf(getKey());
    }
}
