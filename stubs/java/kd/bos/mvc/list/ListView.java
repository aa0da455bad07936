// Stand-in for the form platform: a shown list of an entity's stored rows that pass the
// filters its plug-ins set; it prints them when opened and refreshed.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final List<QFilter> filters = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListView(Host host, FormShowParameter showParameter, FormView parent) {
        super(host, showParameter, parent, "list");
        if (showParameter instanceof ListShowParameter) {
            ListShowParameter listParameter = (ListShowParameter) showParameter;
            filters.addAll(listParameter.getListFilterParameter().getQFilters());
            if (listParameter.getListFilterParameter().getFilter() != null) {
                filters.add(listParameter.getListFilterParameter().getFilter());
            }
        }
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
        for (kd.bos.filter.FilterColumn column : filterContainerInitArgs.getCommonFilterColumns()) {
            if (column.getDefaultValue() != null) {
                host.show("filter " + column.getFieldName() + " = " + column.getDefaultValue());
            }
        }
        SetFilterEvent filterEvent = new SetFilterEvent();
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(filterEvent);
            }
        });
        filters.addAll(filterEvent.getCustomQFilters());
        filters.addAll(filterEvent.getQFilters());
        load();
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    private void load() {
        rows.clear();
        for (DynamicObject obj : DataStore.get().objects(getEntityId())) {
            if (QFilter.testAll(obj, filters.toArray(new QFilter[0]))) {
                rows.add(obj);
            }
        }
        printRows();
    }

    public void printRows() {
        host.show("list " + getEntityId() + ": " + rows.size() + " rows");
        JSONArray columns = meta == null ? null : meta.getJSONArray("columns");
        for (DynamicObject row : rows) {
            StringBuilder line = new StringBuilder("  ");
            if (columns == null) {
                for (DynamicProperty p : row.getDataEntityType().getProperties()) {
                    if (!p.isEntry()) {
                        line.append(p.getName()).append('=').append(Host.text(row.get(p.getName()))).append(' ');
                    }
                }
            } else {
                for (Object c : columns) {
                    line.append(c).append('=').append(Host.text(row.get(c.toString()))).append(' ');
                }
            }
            host.show(line.toString().stripTrailing());
            printEntryRows(row);
        }
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void select(Object... ids) {
        selectedRows.clear();
        for (Object id : ids) {
            selectedRows.add(selected(id));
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

    /** List operations run on the selected rows. */
    @Override
    protected void runOperation(String operateKey, OperationResult result) {
        if ("refresh".equals(operateKey)) {
            refresh();
            return;
        }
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
        host.show("operation " + operateKey + ": " + result.getSuccessPkIds());
    }

    /** A listed row by its id, or by the id of one of its entry rows (a lookup of entry rows). */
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
        return new ListSelectedRow(id);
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
                filterContainerInitArgs.getCommonFilterColumns().add(new kd.bos.filter.FilterColumn(field.toString()));
            }
        }
        return filterContainerInitArgs.getCommonFilterColumns();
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
