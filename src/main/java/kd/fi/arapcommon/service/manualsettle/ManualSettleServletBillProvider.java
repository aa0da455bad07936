package kd.fi.arapcommon.service.manualsettle;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;

/**
 * Counterpart bills of a manual settlement: those of the main bill's org, trading partner (the
 * chosen one, if any) and currency.
 */
public class ManualSettleServletBillProvider {
    /** Compare type "equals" and logic "and" of a filter row. */
    public static final String EQUALS = "67";
    private static final String AND = "0";

    private final ManualProviderParam param;

    public ManualSettleServletBillProvider(ManualProviderParam param) {
        this.param = param;
    }

    /** The counterpart filter for the main bill (its org, asstact and currency are read). */
    public FilterCondition getServletFilter(DynamicObject mainBill) {
        List<SimpleFilterRow> rows = new ArrayList<>();
        Object org = param.getOrgPk() != null ? param.getOrgPk() : mainBill.getDynamicObject("org").getPkValue();
        rows.add(row("org", org));
        DynamicObject asstact = param.getAsstact() != null ? param.getAsstact() : mainBill.getDynamicObject("asstact");
        if (asstact != null) {
            rows.add(row("asstact", asstact.getPkValue()));
        }
        if (mainBill.getDynamicObject("currency") != null) {
            rows.add(row("currency", mainBill.getDynamicObject("currency").getPkValue()));
        }
        FilterCondition condition = new FilterCondition();
        condition.setFilterRow(rows);
        return condition;
    }

    private static SimpleFilterRow row(String field, Object value) {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(field);
        row.setCompareType(EQUALS);
        row.setLogic(AND);
        FilterValue filterValue = new FilterValue();
        filterValue.setValue(String.valueOf(value));
        List<FilterValue> values = new ArrayList<>();
        values.add(filterValue);
        row.setValue(values);
        return row;
    }
}
