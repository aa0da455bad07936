// Stand-in for the form platform: a label; a new text is shown as it is set.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class Label extends Control {
    public void setText(String text) {
        if (getView() instanceof FormView) {
            ((FormView) getView()).getHost().show("label " + getKey() + ": " + text);
        }
    }
}
