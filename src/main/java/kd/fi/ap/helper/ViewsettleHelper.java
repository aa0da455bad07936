package kd.fi.ap.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/** Shows the settle records (ap_settlerecord) of the selected payable bills, or of the bill shown. */
public class ViewsettleHelper {

    public static void itemClick(ItemClickEvent evt, IDataModel model, IFormView view, boolean isList) {
        Object[] pks = billIds(model, view, isList);
        showList(view, "ap_settlerecord", new QFilter("detail.billentity", "=", "ap_finapbill").and(new QFilter("detail.billid", "in", pks)));
    }

    /** The selected bills of a list, or the bill shown. */
    static Object[] billIds(IDataModel model, IFormView view, boolean isList) {
        return isList ? ((BillList) view.getControl("billlistap")).getSelectedRows().getPrimaryKeyValues()
                : new Object[]{model.getDataEntity().getPkValue()};
    }

    static void showList(IFormView view, String entity, QFilter filter) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entity);
        parameter.getListFilterParameter().setFilter(filter);
        view.showForm(parameter);
    }
}
