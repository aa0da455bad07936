package kd.fi.arapcommon.helper;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Asks the user to confirm an operation on the confirmation page (arap_operationconfirm): a title,
 * a second line and the message lines. Its close comes back to the plug-in as "operationConfirm",
 * with data when the user confirmed.
 */
public class OperationConfirmHelper {

    private final IFormView view;
    private final AbstractFormPlugin plugin;

    public OperationConfirmHelper(IFormView view, AbstractFormPlugin plugin) {
        this.view = view;
        this.plugin = plugin;
    }

    public void openOperationConfirm(String title, String title1, java.util.List<String> msgs, boolean isAr) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("arap_operationconfirm");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("title1", title1);
        parameter.setCustomParam("msgs", msgs);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "operationConfirm"));
        view.showForm(parameter);
    }
}
