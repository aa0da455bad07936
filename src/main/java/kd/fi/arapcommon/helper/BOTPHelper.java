package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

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

    /**
     * The bills the bill of entity was pushed from, by source entity: its sourcebilltype with the
     * sourcebillid; empty for a bill entered by hand.
     */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long billId) {
        Map<String, HashSet<Long>> sourceBills = new HashMap<>(2);
        for (DynamicObject bill : QueryServiceHelper.query(entity, "sourcebilltype,sourcebillid",
                new QFilter[]{new QFilter("id", "=", billId)})) {
            String sourceEntity = bill.getString("sourcebilltype");
            if (sourceEntity == null || sourceEntity.isEmpty() || bill.get("sourcebillid") == null) {
                continue;
            }
            sourceBills.computeIfAbsent(sourceEntity, k -> new HashSet<>(2)).add(bill.getLong("sourcebillid"));
        }
        return sourceBills;
    }
}
