// Stand-in for the form platform: flat queries over the in-memory store. A select list of
// (dotted) paths, with "as" aliases, gives one row per data entity, or one per row of the entry
// the select list names.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        String[] fields = selectFields.split(",");
        DynamicObjectType rowType = new DynamicObjectType(entity);
        rowType.setOpen(true);
        String[][] columns = new String[fields.length][];
        for (int i = 0; i < fields.length; i++) {
            String[] parts = fields[i].trim().split("(?i)\\s+as\\s+");
            columns[i] = new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()};
            rowType.addProperty(new DynamicProperty(columns[i][1], "object", null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        List<DynamicObject> sources = flatten(entity, columns);
        for (DynamicObject src : sources) {
            if (!QFilter.testAll(src, filters)) {
                continue;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String[] c : columns) {
                List<Object> values = new ArrayList<>();
                QFilter.collect(src, c[0].split("\\."), 0, values);
                row.set(c[1], values.isEmpty() ? null : values.get(0));
            }
            result.add(row);
        }
        // Sorting here happens only when the order text is exactly one column name or alias, and
        // then always ascending by each value's string form, so 10 sorts before 9 and null sorts
        // as the text "null"; an order such as "number desc" or a list of fields leaves the rows
        // unsorted, where the platform sorts by every listed field in the direction given and
        // compares numbers as numbers.
        if (orderBy != null && !orderBy.isBlank() && rowType.getProperty(orderBy.trim()) != null) {
            result.sort((a, b) -> String.valueOf(a.get(orderBy.trim())).compareTo(String.valueOf(b.get(orderBy.trim()))));
        }
        return result;
    }

    /** The entity's data entities, one per row of the first entry a column names. */
    static List<DynamicObject> flatten(String entity, String[][] columns) {
        String entry = null;
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        for (String[] c : columns) {
            String head = c[0].split("\\.")[0];
            if (type.getProperty(head) instanceof EntryProp) {
                entry = head;
                break;
            }
        }
        List<DynamicObject> all = DataStore.get().objects(entity);
        if (entry == null) {
            return all;
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject obj : all) {
            DynamicObjectCollection coll = obj.getDynamicObjectCollection(entry);
            for (DynamicObject r : new ArrayList<>(coll)) {
                DynamicObject one = DataStore.get().find(entity, obj.getPkValue());
                DynamicObjectCollection single = one.getDynamicObjectCollection(entry);
                single.clear();
                single.add(r);
                rows.add(one);
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        for (DynamicObject obj : DataStore.get().objects(entity)) {
            if (QFilter.testAll(obj, filters)) {
                return true;
            }
        }
        return false;
    }

    public static boolean exists(String entity, Object pk) {
        return DataStore.get().find(entity, pk) != null;
    }

    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<kd.bos.algo.Row> rows = new ArrayList<>();
        for (DynamicObject obj : query(entity, selectFields, filters, orderBy)) {
            java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();
            for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
                values.put(p.getName(), obj.get(p.getName()));
            }
            rows.add(new kd.bos.algo.Row(values));
        }
        return new kd.bos.algo.DataSet(rows);
    }
}
