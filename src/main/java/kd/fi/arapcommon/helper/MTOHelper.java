package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Make-to-order data of materials: how a material is traced (trace way numbers, e.g. "GZ001" for
 * tracing by track number).
 */
public class MTOHelper {

    /**
     * The trace way numbers of each material master id, from the materials' plan info
     * (bd_materialplaninfo: masterid, createorg, traceway) of the org. A material without plan
     * info is missing from the map.
     */
    public static Map<Long, List<String>> getMaterialToTraceWayMap(Set<Long> materialMasterIds, DynamicObject org) {
        Map<Long, List<String>> map = new HashMap<>(materialMasterIds.size());
        if (materialMasterIds.isEmpty()) {
            return map;
        }
        QFilter filter = new QFilter("masterid", "in", materialMasterIds);
        if (org != null) {
            filter.and(new QFilter("createorg", "=", org.getPkValue()));
        }
        for (DynamicObject info : QueryServiceHelper.query("bd_materialplaninfo", "masterid,traceway.number as traceway",
                new QFilter[]{filter})) {
            String traceWay = info.getString("traceway");
            if (traceWay == null) {
                continue;
            }
            map.computeIfAbsent(info.getLong("masterid"), k -> new ArrayList<>(2)).add(traceWay);
        }
        return map;
    }
}
