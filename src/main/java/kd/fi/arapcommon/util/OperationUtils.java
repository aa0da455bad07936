package kd.fi.arapcommon.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Hides the buttons of a form that the configuration (entity arap_hidebutton: formid, appid and
 * the comma-separated button keys) lists for the app the form was opened in.
 */
public class OperationUtils {

    public static void setListButtonUnvisibleByAppId(String formId, IFormView view) {
        setButtonUnvisibleByAppId(formId, view);
    }

    public static void setButtonUnvisibleByAppId(String formId, IFormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        String appId = parameter.getAppId();
        if (EmptyUtils.isEmpty(appId)) {
            return;
        }
        QFilter filter = new QFilter("formid", "=", formId).and(new QFilter("appid", "=", appId));
        for (DynamicObject config : QueryServiceHelper.query("arap_hidebutton", "buttons", new QFilter[]{filter})) {
            String buttons = config.getString("buttons");
            if (EmptyUtils.isNotEmpty(buttons)) {
                view.setVisible(Boolean.FALSE, buttons.trim().split("\\s*,\\s*"));
            }
        }
    }
}
