package kd.fi.arapcommon.service.writeoff;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** What writing off (reversing) bills touches: write-off bills, flags and the settlements made. */
public class WriteOffHelper {

    /** Whether a selected bill is a write-off bill itself (iswrittenoff). */
    public static boolean containWriteOff(ListSelectedRowCollection selectedRows, String entity) {
        return containProperty(selectedRows, entity, "iswrittenoff");
    }

    /** Whether a selected bill has the boolean field set. */
    public static boolean containProperty(ListSelectedRowCollection selectedRows, String entity, String property) {
        QFilter filter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues()).and(new QFilter(property, "=", Boolean.TRUE));
        return QueryServiceHelper.exists(entity, new QFilter[]{filter});
    }

    /** Per payable bill number, the numbers of the bills it was settled with (ap_settlerecord). */
    public static Map<String, Set<String>> getSettleBillNumberMap(Object[] pks) {
        Map<String, Set<String>> map = new LinkedHashMap<>();
        QFilter filter = new QFilter("detail.billentity", "=", "ap_finapbill").and(new QFilter("detail.billid", "in", pks));
        for (DynamicObject record : BusinessDataServiceHelper.load("ap_settlerecord", "detail.billentity,detail.billid,detail.billno", new QFilter[]{filter})) {
            List<String> own = new ArrayList<>();
            List<String> others = new ArrayList<>();
            for (DynamicObject row : record.getDynamicObjectCollection("detail")) {
                boolean isOwn = "ap_finapbill".equals(row.getString("billentity")) && contains(pks, row.get("billid"));
                (isOwn ? own : others).add(row.getString("billno"));
            }
            for (String billno : own) {
                map.computeIfAbsent(billno, k -> new LinkedHashSet<>()).addAll(others);
            }
        }
        return map;
    }

    /** One line per bill: its number and those it was settled with. */
    public static List<String> getOperationConfirmMessage(Map<String, Set<String>> settleBillNumberMap, boolean isAr) {
        List<String> msgs = new ArrayList<>();
        settleBillNumberMap.forEach((billno, others) -> msgs.add(billno + "：" + String.join("、", others)));
        return msgs;
    }

    private static boolean contains(Object[] pks, Object id) {
        for (Object pk : pks) {
            if (String.valueOf(pk).equals(String.valueOf(id))) {
                return true;
            }
        }
        return false;
    }
}
