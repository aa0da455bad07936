package kd.fi.arapcommon.form;

import kd.bos.form.IFormView;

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
}
