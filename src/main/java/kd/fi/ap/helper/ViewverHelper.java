package kd.fi.ap.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;

/** Shows the verification records (ap_verifyrecord) of the selected payable bills, or of the bill shown. */
public class ViewverHelper {

    public static void itemClick(ItemClickEvent evt, IDataModel model, IFormView view, boolean isList) {
        Object[] pks = ViewsettleHelper.billIds(model, view, isList);
        ViewsettleHelper.showList(view, "ap_verifyrecord", new QFilter("billtype", "=", "ap_finapbill").and(new QFilter("billid", "in", pks)));
    }
}
