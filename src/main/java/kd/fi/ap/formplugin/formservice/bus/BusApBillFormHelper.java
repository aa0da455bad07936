package kd.fi.ap.formplugin.formservice.bus;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.fi.ap.formplugin.formservice.fin.FinApBillFormHelper;
import kd.fi.arapcommon.helper.InitHelper;

/** Form helpers of the business payable bill (ap_busbill), which has no payment plan. */
public class BusApBillFormHelper {

    /** Header defaults of a new or imported bill from the org's AP init row (see FinApBillFormHelper.createHeadByInit). */
    public static void createByInit(IDataModel model, IPageCache pageCache, InitHelper init) {
        FinApBillFormHelper.createHeadByInit(model, pageCache, init);
    }
}
