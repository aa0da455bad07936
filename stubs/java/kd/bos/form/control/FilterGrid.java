// Stand-in for the form platform: a filter grid holding a filter condition; a value set is shown.
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.mvc.form.FormView;

public class FilterGrid extends Control {
    private final FilterGridState state = new FilterGridState();

    public void SetValue(FilterCondition condition) {
        state.setFilterCondition(condition);
        if (getView() instanceof FormView) {
            ((FormView) getView()).getHost().show("filter " + getKey() + ": " + condition);
        }
    }

    public FilterGridState getFilterGridState() {
        return state;
    }
}
