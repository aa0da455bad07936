package kd.fi.ap.business.fin;

import kd.bos.form.IFormView;
import kd.fi.arapcommon.service.EditInBulkService;

/** Bulk editing on the business payable bill (ap_busbill): its detail rows are in "entry". */
public class BusApEditInBulkService extends EditInBulkService {

    public BusApEditInBulkService(IFormView view, String pluginName) {
        super(view, pluginName);
    }
}
