// Stand-in for the form platform: a DataSet being grouped by key columns, with summed columns.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final List<Row> rows;
    private final String[] keys;
    private final List<String> sums = new ArrayList<>();

    GroupbyDataSet(List<Row> rows, String[] keys) {
        this.rows = rows;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String column) {
        sums.add(column);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Row row : rows) {
            List<Object> key = new ArrayList<>();
            for (String k : keys) {
                key.add(row.get(k));
            }
            Map<String, Object> group = groups.get(key);
            if (group == null) {
                group = new LinkedHashMap<>();
                for (String k : keys) {
                    group.put(k, row.get(k));
                }
                for (String s : sums) {
                    group.put(s, BigDecimal.ZERO);
                }
                groups.put(key, group);
            }
            for (String s : sums) {
                BigDecimal v = row.getBigDecimal(s);
                group.put(s, ((BigDecimal) group.get(s)).add(v == null ? BigDecimal.ZERO : v));
            }
        }
        List<Row> result = new ArrayList<>();
        for (Map<String, Object> g : groups.values()) {
            result.add(new Row(g));
        }
        return new DataSet(result);
    }
}
