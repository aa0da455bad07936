package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Links between bills made by pushing one bill from another (the bill's sourcebilltype and sourcebillid). */
public class BOTPHelper {

    /** The ids of the bills of sourceEntity that the bill was pushed from directly. */
    public static List<Long> loadNearUpBillIds(String entity, String sourceEntity, Long billId) {
        List<Long> ids = new ArrayList<>();
        QFilter filter = new QFilter("id", "=", billId).and(new QFilter("sourcebilltype", "=", sourceEntity));
        for (DynamicObject bill : QueryServiceHelper.query(entity, "sourcebillid", new QFilter[]{filter})) {
            ids.add(bill.getLong("sourcebillid"));
        }
        return ids;
    }
}
