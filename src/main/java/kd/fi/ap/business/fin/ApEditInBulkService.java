package kd.fi.ap.business.fin;

import kd.bos.form.IFormView;
import kd.fi.arapcommon.service.EditInBulkService;

/** Bulk editing on the payable bill (ap_finapbill): its detail rows are in "detailentry". */
public class ApEditInBulkService extends EditInBulkService {

    public ApEditInBulkService(IFormView view, String pluginName) {
        super(view, pluginName);
    }
}
