// Stand-in for the form platform: a shown list of an entity's stored rows that pass the
// filters its plug-ins set; it prints them when opened and refreshed.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/**
 * Lists an entity's stored rows that pass the parameter, default and plug-in filters, sorted by
 * the plug-ins' order, and prints them through the host with their entry rows in a lookup. Opening
 * fires the plug-in events in a fixed order, and selections, links and operations act only on
 * these in-memory rows. The platform's list instead loads its rows through a database query and
 * renders them to the client.
 */
public class ListView extends FormView implements IListView {
    private final List<QFilter> filters = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private List<IListColumn> columns;

    public ListView(Host host, FormShowParameter showParameter, FormView parent) {
        super(host, showParameter, parent, "list");
        addParameterFilters();
    }

    private void addParameterFilters() {
        if (showParameter instanceof ListShowParameter) {
            ListShowParameter listParameter = (ListShowParameter) showParameter;
            filters.addAll(listParameter.getListFilterParameter().getQFilters());
            if (listParameter.getListFilterParameter().getFilter() != null) {
                filters.add(listParameter.getListFilterParameter().getFilter());
            }
        }
    }

    public String getEntityTypeId() {
        return getEntityId();
    }

    /** The entity listed: the bill form of a lookup list, else the form itself. */
    @Override
    public String getEntityId() {
        String billFormId = showParameter instanceof ListShowParameter ? ((ListShowParameter) showParameter).getBillFormId() : null;
        return billFormId != null ? billFormId : getFormId();
    }

    /** Opens the list as the platform does, then shows its rows. */
    public void open() {
        fire(p -> p.initialize());
        fire(p -> p.registerListener(new EventObject(this)));
        fire(p -> p.afterCreateNewData(new EventObject(this)));
        getFilterColumns();
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(filterContainerInitArgs);
            }
        });
        if (!filterContainerInitArgs.getCommonFilterColumns().isEmpty()) {
            host.show("filters: " + options(filterContainerInitArgs.getCommonFilterColumns()) + "; scheme: " + options(filterContainerInitArgs.getSchemeFilterColumns()));
        }
        for (kd.bos.filter.FilterColumn column : filterContainerInitArgs.getCommonFilterColumns()) {
            if (column.getDefaultValue() != null) {
                host.show("filter " + column.getFieldName() + " = " + column.getDefaultValue());
                DynamicProperty property = kd.bos.entity.EntityMetadataCache.getDataEntityType(getEntityId()).getProperty(column.getFieldName().split("\\.")[0]);
                if (property == null || !property.isDate()) { // a date's default is a range code, no value
                    filters.add(new QFilter(column.getFieldName(), "=", column.getDefaultValue()));
                }
            }
        }
        setFilter();
        JSONArray metaColumns = meta == null ? null : meta.getJSONArray("columns");
        if (metaColumns != null) {
            columns = new ArrayList<>();
            for (Object c : metaColumns) {
                columns.add(() -> c.toString());
            }
            BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(columns);
            fire(p -> ((AbstractListPlugin) p).beforeCreateListColumns(columnsArgs));
        }
        load();
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    private void setFilter() {
        SetFilterEvent filterEvent = new SetFilterEvent();
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(filterEvent);
            }
        });
        filters.addAll(filterEvent.getCustomQFilters());
        filters.addAll(filterEvent.getQFilters());
        orderBy = filterEvent.getOrderBy();
    }

    private String orderBy;

    /**
     * A search on the filter panel with field=value,value.. pairs: a field of "schemefilters"
     * goes to the scheme filter, any other to the common one. Rows are listed again through
     * setFilter, narrowed to the searched values.
     */
    public void search(String... fieldValues) {
        List<Object> custom = new ArrayList<>();
        List<Object> scheme = new ArrayList<>();
        filters.clear();
        addParameterFilters();
        for (String fieldValue : fieldValues) {
            String field = fieldValue.substring(0, fieldValue.indexOf('='));
            List<Object> values = new ArrayList<>(List.of(fieldValue.substring(field.length() + 1).split(",")));
            boolean isScheme = meta.getJSONArray("schemefilters") != null && meta.getJSONArray("schemefilters").contains(field);
            (isScheme ? scheme : custom).add(new java.util.HashMap<>(java.util.Map.of("FieldName", List.of(field), "Value", values)));
            filters.add(new QFilter(field, "in", values));
        }
        kd.bos.form.events.FilterContainerSearchClickArgs args = new kd.bos.form.events.FilterContainerSearchClickArgs(
                new java.util.HashMap<>(java.util.Map.of("customfilter", custom, "schemefilter", scheme)));
        fire(p -> ((AbstractListPlugin) p).filterContainerSearchClick(args));
        setFilter();
        load();
    }

    @SuppressWarnings("unchecked")
    private void load() {
        rows.clear();
        for (DynamicObject obj : DataStore.get().objects(getEntityId())) {
            if (QFilter.testAll(obj, filters.toArray(new QFilter[0]))) {
                rows.add(obj);
            }
        }
        if (orderBy != null) {
            String[] order = orderBy.split(" ");
            java.util.Comparator<DynamicObject> byField = java.util.Comparator.comparing(
                    row -> (Comparable<Object>) row.get(order[0]), java.util.Comparator.nullsFirst(java.util.Comparator.naturalOrder()));
            rows.sort(order.length > 1 && "desc".equals(order[1]) ? byField.reversed() : byField);
        }
        printRows();
    }

    public void printRows() {
        host.show("list " + getEntityId() + ": " + rows.size() + " rows");
        for (DynamicObject row : rows) {
            StringBuilder line = new StringBuilder("  ");
            if (columns == null) {
                for (DynamicProperty p : row.getDataEntityType().getProperties()) {
                    if (!p.isEntry()) {
                        line.append(p.getName()).append('=').append(Host.text(row.get(p.getName()))).append(' ');
                    }
                }
            } else {
                for (IListColumn c : columns) {
                    line.append(c.getListFieldKey()).append('=').append(Host.text(row.get(c.getListFieldKey()))).append(' ');
                }
            }
            host.show(line.toString().stripTrailing());
            printEntryRows(row);
        }
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** Selects the rows the list shows; a lookup opened single-select keeps only the last one picked. */
    public void select(Object... ids) {
        selectedRows.clear();
        for (Object id : ids) {
            if (showParameter instanceof ListShowParameter && !((ListShowParameter) showParameter).isMultiSelect()) {
                selectedRows.clear();
            }
            ListSelectedRow row = selected(id);
            if (row != null) {
                selectedRows.add(row);
            }
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void refresh() {
        load();
    }

    /** The orgs (main org field "org") of the selected rows, in selection order, each once. */
    public List<Long> getSelectedMainOrgIds() {
        List<Long> orgIds = new ArrayList<>();
        for (Object id : selectedRows.getPrimaryKeyValues()) {
            DynamicObject bill = DataStore.get().find(getEntityId(), id);
            DynamicObject org = bill == null ? null : bill.getDynamicObject("org");
            if (org != null && !orgIds.contains(((Number) org.getPkValue()).longValue())) {
                orgIds.add(((Number) org.getPkValue()).longValue());
            }
        }
        return orgIds;
    }

    /** An operation other than new and refresh needs selected rows: without, the platform says so and runs nothing. */
    @Override
    public OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option) {
        if (selectedRows.isEmpty() && !"new".equals(operateKey) && !"refresh".equals(operateKey)) {
            showTipNotification("请选择要执行的数据！");
            return null;
        }
        return super.invokeOperation(operateKey, option);
    }

    /** List operations run on the selected rows. */
    @Override
    protected void runOperation(String operateKey, OperationResult result) {
        if ("refresh".equals(operateKey)) {
            refresh();
            return;
        }
        if ("new".equals(operateKey) || "modify".equals(operateKey)) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(getEntityId());
            if ("modify".equals(operateKey)) {
                parameter.setPkId(selectedRows.get(0).getPrimaryKeyValue());
                parameter.setStatus(kd.bos.bill.OperationStatus.EDIT);
            }
            BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, parameter);
            fire(p -> ((AbstractListPlugin) p).beforeShowBill(event));
            host.openChild(this, parameter);
            return;
        }
        // Submit, audit and unaudit here only write B, C or A into billstatus and save the bill,
        // and delete only removes the stored row, with no validation; the platform runs each of
        // these through its operation service, with its validators and operation plug-ins.
        String status = "submit".equals(operateKey) ? "B" : "audit".equals(operateKey) ? "C" : "unaudit".equals(operateKey) ? "A" : null;
        for (Object id : selectedRows.getPrimaryKeyValues()) {
            if ("delete".equals(operateKey)) {
                DataStore.get().remove(getEntityId(), id);
            } else if (status != null) {
                DynamicObject bill = DataStore.get().find(getEntityId(), id);
                bill.set("billstatus", status);
                DataStore.get().save(bill);
            }
            result.getSuccessPkIds().add(id);
        }
        host.show("operation " + operateKey + ": " + result.getSuccessPkIds() + option);
    }

    /** A listed row by its id, or by the id of one of its entry rows (a lookup of entry rows); null when the list does not show it. */
    private ListSelectedRow selected(Object id) {
        for (DynamicObject row : rows) {
            if (String.valueOf(row.getPkValue()).equals(String.valueOf(id))) {
                return new ListSelectedRow(row.getPkValue());
            }
        }
        for (DynamicObject row : rows) {
            for (DynamicProperty p : row.getDataEntityType().getProperties()) {
                if (p.isEntry()) {
                    for (DynamicObject e : row.getDynamicObjectCollection(p.getName())) {
                        if (String.valueOf(e.getPkValue()).equals(String.valueOf(id))) {
                            return new ListSelectedRow(row.getPkValue(), e.getPkValue());
                        }
                    }
                }
            }
        }
        return null;
    }

    /** A lookup closed without data hands its selected rows to the parent. */
    @Override
    public void returnDataToParent(Object data) {
        super.returnDataToParent(data == null ? selectedRows : data);
    }

    /** A lookup shows the entry rows of each listed row too, so one of them can be picked by its id. */
    private void printEntryRows(DynamicObject row) {
        if (!(showParameter instanceof ListShowParameter) || !((ListShowParameter) showParameter).isLookUp()) {
            return;
        }
        for (DynamicProperty p : row.getDataEntityType().getProperties()) {
            if (p.isEntry()) {
                for (DynamicObject e : row.getDynamicObjectCollection(p.getName())) {
                    StringBuilder line = new StringBuilder("    " + p.getName() + ":");
                    for (DynamicProperty f : e.getDataEntityType().getProperties()) {
                        line.append(' ').append(f.getName()).append('=').append(Host.text(e.get(f.getName())));
                    }
                    host.show(line.toString());
                }
            }
        }
    }

    private final kd.bos.form.events.FilterContainerInitArgs filterContainerInitArgs = new kd.bos.form.events.FilterContainerInitArgs(new ArrayList<>());

    /** The filter panel's common fields ("filters" in the list's metadata). */
    public List<kd.bos.filter.FilterColumn> getFilterColumns() {
        if (filterContainerInitArgs.getCommonFilterColumns().isEmpty() && meta != null && meta.getJSONArray("filters") != null) {
            for (Object field : meta.getJSONArray("filters")) {
                filterContainerInitArgs.getCommonFilterColumns().add(withItems(new kd.bos.filter.CommonFilterColumn(field.toString())));
            }
            for (Object field : meta.getJSONArray("schemefilters") == null ? List.of() : meta.getJSONArray("schemefilters")) {
                filterContainerInitArgs.getSchemeFilterColumns().add(withItems(new kd.bos.filter.SchemeFilterColumn(field.toString())));
            }
        }
        return filterContainerInitArgs.getCommonFilterColumns();
    }

    private static String options(List<kd.bos.filter.FilterColumn> columns) {
        StringBuilder text = new StringBuilder();
        for (kd.bos.filter.FilterColumn column : columns) {
            List<String> values = new ArrayList<>();
            column.getComboItems().forEach(item -> values.add(item.getValue()));
            text.append(text.length() == 0 ? "" : " ").append(column.getFieldName()).append('(').append(String.join(",", values)).append(')');
        }
        return text.toString();
    }

    /** A filter field's options: the rows of its basedata entity (org.id), else the values the listed entity's rows hold. */
    private kd.bos.filter.FilterColumn withItems(kd.bos.filter.FilterColumn column) {
        String[] path = column.getFieldName().split("\\.");
        DynamicProperty property = kd.bos.entity.EntityMetadataCache.getDataEntityType(getEntityId()).getProperty(path[0]);
        java.util.Set<String> values = new java.util.LinkedHashSet<>();
        if (property != null && property.getBaseEntityId() != null) {
            for (DynamicObject base : DataStore.get().objects(property.getBaseEntityId())) {
                values.add(String.valueOf(path.length > 1 ? base.get(path[1]) : base.getPkValue()));
            }
        } else {
            for (DynamicObject row : DataStore.get().objects(getEntityId())) {
                if (row.get(path[0]) instanceof String) {
                    values.add(row.getString(path[0]));
                }
            }
        }
        for (String value : values) {
            column.getComboItems().add(new kd.bos.form.field.ComboItem(new kd.bos.dataentity.entity.LocaleString(value), value));
        }
        return column;
    }

    /** A click on the link of a field in the row-th shown row (counting entry rows when the field is an entry's). */
    public void link(String field, int row) {
        ListSelectedRow selected = null;
        int index = 0;
        for (DynamicObject bill : rows) {
            for (DynamicProperty p : bill.getDataEntityType().getProperties()) {
                if (p.isEntry() && bill.getDynamicObjectCollection(p.getName()).getDynamicObjectType().getProperty(field) != null) {
                    for (DynamicObject e : bill.getDynamicObjectCollection(p.getName())) {
                        if (index++ == row) {
                            selected = new ListSelectedRow(bill.getPkValue(), e.getPkValue());
                        }
                    }
                }
            }
            if (bill.getDataEntityType().getProperty(field) != null && index++ == row) {
                selected = new ListSelectedRow(bill.getPkValue());
            }
        }
        selectedRows.clear();
        selected.setRowKey(row);
        selectedRows.add(selected);
        kd.bos.form.events.HyperLinkClickArgs args = new kd.bos.form.events.HyperLinkClickArgs(new kd.bos.form.events.HyperLinkClickEvent(getControl("billlistap"), field, row));
        fire(p -> ((AbstractListPlugin) p).billListHyperLinkClick(args));
    }

    /** Opens the lookup of a filter field (a dotted path such as asstact.name) as the filter panel does. */
    public void pickFilter(String field) {
        kd.bos.form.field.events.BeforeFilterF7SelectEvent event = new kd.bos.form.field.events.BeforeFilterF7SelectEvent(field);
        fire(p -> ((AbstractListPlugin) p).filterContainerBeforeF7Select(event));
        kd.bos.dataentity.entity.DynamicObjectType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(getEntityId());
        DynamicProperty property = type.getProperty(field.split("\\.")[0]);
        for (DynamicProperty p : type.getProperties()) {
            if (property == null && p instanceof kd.bos.entity.property.EntryProp) {
                property = ((kd.bos.entity.property.EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(field.split("\\.")[0]);
            }
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(property.getBaseEntityId());
        parameter.setLookUp(true);
        parameter.getListFilterParameter().getQFilters().addAll(event.getQfilters());
        new ListView(host, parameter, this).open();
    }
}
