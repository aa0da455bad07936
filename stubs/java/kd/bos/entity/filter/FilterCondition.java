// Stand-in for the form platform: the rows of a filter grid.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    /** As a filter grid shows it: "billno 67 AP-1 or billno 67 AP-2". */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (SimpleFilterRow row : filterRow) {
            if (text.length() > 0) {
                text.append("1".equals(row.getLogic()) ? " or " : " and ");
            }
            text.append(row.getFieldName()).append(' ').append(row.getCompareType());
            for (FilterValue value : row.getValue()) {
                text.append(' ').append(value.getValue());
            }
        }
        return filterRow.isEmpty() ? "(no rows)" : text.toString();
    }
}
