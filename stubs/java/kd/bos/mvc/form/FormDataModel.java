// Stand-in for the form platform: the data model of a shown form. setValue fires propertyChanged
// on the view's plug-ins, except between beginInit and endInit; so do entry rows added or deleted.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.DataStore;

public class FormDataModel implements IBillModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private int initDepth;
    private boolean dataChanged;
    private boolean fromImport;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormDataModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * includeEntry is ignored in this stub: the bill is always returned as held, whereas the
     * platform loads the entry rows when asked to include them.
     */
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public Object getPKValue() {
        return dataEntity.getPkValue();
    }

    /** Whether the bill is being imported (the host's import command). */
    public boolean isFromImport() {
        return fromImport;
    }

    public void setFromImport(boolean fromImport) {
        this.fromImport = fromImport;
    }

    /** The entry holding the field, or null for a header field. */
    public EntryProp entryOf(String name) {
        if (type.getProperty(name) != null) {
            return null;
        }
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(name) != null) {
                return (EntryProp) p;
            }
        }
        throw new IllegalArgumentException("The form " + type.getName() + " has no field " + name);
    }

    public DynamicProperty propertyOf(String name) {
        EntryProp entry = entryOf(name);
        return entry == null ? type.getProperty(name) : entry.getDynamicCollectionItemPropertyType().getProperty(name);
    }

    private DynamicObject holder(String name, int row) {
        EntryProp entry = row >= 0 && declaringEntry(name) != null ? declaringEntry(name) : entryOf(name);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entry.getName());
        int index = row < 0 ? getEntryCurrentRowIndex(entry.getName()) : row;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    public Object getValue(String name) {
        return getValue(name, -1);
    }

    public Object getValue(String name, int row) {
        DynamicObject holder = holder(name, row);
        return holder == null ? null : holder.get(name);
    }

    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    public void setValue(String name, Object value, int row) {
        DynamicObject holder = holder(name, row);
        if (holder == null) {
            return;
        }
        DynamicProperty property = propertyOf(name);
        if (property.isBasedata() && value != null && !(value instanceof DynamicObject)) {
            value = reference(property, value);
        }
        Object old = holder.get(name);
        holder.set(name, value);
        if (same(old, holder.get(name))) {
            return; // an unchanged value fires no change
        }
        dataChanged = true;
        if (initDepth == 0) {
            int index = entryOf(name) == null ? 0 : dataEntity.getDynamicObjectCollection(entryOf(name).getName()).indexOf(holder);
            carry(name, (DynamicObject) (property.isBasedata() ? holder.get(name) : null), index);
            view.firePropertyChanged(new PropertyChangedArgs(property, new ChangeData[]{new ChangeData(index, holder, old, holder.get(name))}));
        }
    }

    /** A basedata field carries its property into each field bound to it ("bindings" in the metadata: field -> basedata.property). */
    private void carry(String name, DynamicObject ref, int row) {
        com.alibaba.fastjson.JSONObject bindings = view.getMeta() == null ? null : view.getMeta().getJSONObject("bindings");
        if (bindings != null) {
            for (String field : bindings.keySet()) {
                if (bindings.getString(field).startsWith(name + ".")) {
                    setValue(field, ref == null ? propertyOf(field).defaultValue(null) : ref.get(bindings.getString(field).substring(name.length() + 1)), row);
                }
            }
        }
    }

    /** Whether two values of a field are the same: basedata by id, numbers by value. */
    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return java.util.Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof java.math.BigDecimal && b instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) a).compareTo((java.math.BigDecimal) b) == 0;
        }
        return java.util.Objects.equals(a, b);
    }

    private DynamicObject reference(DynamicProperty property, Object id) {
        if ("".equals(id.toString()) || "0".equals(id.toString())) {
            return null;
        }
        DynamicObject ref = DataStore.get().find(property.getBaseEntityId(), id);
        if (ref == null) {
            throw new IllegalArgumentException("No " + property.getBaseEntityId() + " with id " + id);
        }
        return ref;
    }

    public DynamicObjectCollection getEntryEntity(String entry) {
        return dataEntity.getDynamicObjectCollection(entry);
    }

    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject row = rows.addNew();
        if (row.getDataEntityType().getProperty("seq") != null) {
            row.set("seq", rows.size());
        }
        currentRows.put(entry, rows.size() - 1);
        fireAfterAddRow(entry, rows.size() - 1, 1);
        return rows.size() - 1;
    }

    /** Deletes the row; beforeDeleteRow may cancel it, afterDeleteRow follows. */
    public void deleteEntryRow(String entry, int row) {
        EntryProp entryProp = (EntryProp) type.getProperty(entry);
        int[] rows = new int[]{row};
        if (initDepth == 0) {
            kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs before = new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(entryProp, rows);
            view.fireBeforeDeleteRow(before);
            if (before.isCancel()) {
                return;
            }
        }
        getEntryEntity(entry).remove(row);
        if (initDepth == 0) {
            view.fireAfterDeleteRow(new kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs(entryProp, rows));
        }
    }

    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
    }

    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, getEntryRowCount(entry) > 0 ? 0 : -1);
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    /** Ends the request: the platform's model lives for one request, so its init state ends with it. */
    public void endRequest() {
        initDepth = 0;
    }

    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    /** Adds a copy of the entry's row below its last row, as the platform's copyentryrow does. */
    public void copyEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject copy = FormView.copyOf(rows.get(row));
        copy.setParent(dataEntity);
        rows.add(copy);
        if (copy.getDataEntityType().getProperty("seq") != null) {
            copy.set("seq", rows.size());
        }
        currentRows.put(entry, rows.size() - 1);
        fireAfterAddRow(entry, rows.size() - 1, 1);
    }

    public int[] batchCreateNewEntryRow(String entry, int count) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            if (row.getDataEntityType().getProperty("seq") != null) {
                row.set("seq", rows.size());
            }
            indexes[i] = rows.size() - 1;
        }
        fireAfterAddRow(entry, rows.size() - count, count);
        return indexes;
    }

    /** Sets a basedata field to the row of its entity with that number; any other field takes the number as its value. */
    public void setItemValueByNumber(String name, String number, int row) {
        DynamicProperty property = propertyOf(name);
        if (!property.isBasedata()) {
            setValue(name, number, row);
            return;
        }
        for (DynamicObject obj : DataStore.get().objects(property.getBaseEntityId())) {
            if (number.equals(obj.getString("number"))) {
                setValue(name, obj, row);
                return;
            }
        }
    }

    private void fireAfterAddRow(String entry, int first, int count) {
        if (initDepth > 0) {
            return;
        }
        kd.bos.entity.datamodel.RowDataEntity[] added = new kd.bos.entity.datamodel.RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            added[i] = new kd.bos.entity.datamodel.RowDataEntity(first + i, getEntryEntity(entry).get(first + i));
        }
        view.fireAfterAddRow(new kd.bos.entity.datamodel.events.AfterAddRowEventArgs((EntryProp) type.getProperty(entry), added));
    }

    /** The entry whose metadata names the field itself (e.g. its row key "id"), or null. */
    private EntryProp declaringEntry(String name) {
        com.alibaba.fastjson.JSONObject fields = view.getMeta() == null ? null : view.getMeta().getJSONObject("fields");
        if (fields != null && type.getProperty(name) != null) {
            for (String key : fields.keySet()) {
                if (fields.get(key) instanceof com.alibaba.fastjson.JSONObject && fields.getJSONObject(key).containsKey(name)) {
                    return (EntryProp) type.getProperty(key);
                }
            }
        }
        return null;
    }
}
