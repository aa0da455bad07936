package kd.fi.arapcommon.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * The accounting date (bookdate) of an AR/AP bill.
 */
public class BookDateHelper {

    /**
     * Sets bookdate from the business date: the business date itself, or the org's current period
     * date (its init row's currentdate, else its startdate, in ar_init or ap_init) when the
     * business date lies before it, since a closed period takes no more bookings.
     */
    public static void setBookDate(IDataModel model, boolean isAr) {
        Date bizDate = (Date) model.getValue("bizdate");
        DynamicObject org = (DynamicObject) model.getValue("org");
        Date bookDate = bizDate;
        if (bizDate != null && org != null) {
            InitHelper init = new InitHelper(org.getLong("id"), isAr ? "ar_init" : "ap_init");
            Date periodDate = init.getCurrentDate() == null ? init.getStartDate() : init.getCurrentDate();
            if (periodDate != null && periodDate.after(bizDate)) {
                bookDate = periodDate;
            }
        }
        model.setValue("bookdate", bookDate);
    }
}
