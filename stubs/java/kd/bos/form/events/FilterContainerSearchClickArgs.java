// Stand-in for the form platform: a search on the list's filter panel. The filter values hold
// "customfilter" and "schemefilter", each a list of {FieldName: [field], Value: [values]}. The
// event and its arguments are one object here.
package kd.bos.form.events;

import java.util.Map;

public class FilterContainerSearchClickArgs {
    private final Map<String, Object> filterValues;

    public FilterContainerSearchClickArgs(Map<String, Object> filterValues) {
        this.filterValues = filterValues;
    }

    public FilterContainerSearchClickArgs getSearchClickEvent() {
        return this;
    }

    public Map<String, Object> getFilterValues() {
        return filterValues;
    }
}
