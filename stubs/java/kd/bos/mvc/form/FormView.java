// Stand-in for the form platform: a shown form. It creates the plug-ins its metadata registers,
// calls their events as the platform does, keeps control state and logs what it shows.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.DataStore;
import kd.bos.host.Host;

public class FormView implements IFormView {
    protected final Host host;
    protected final FormShowParameter showParameter;
    protected final JSONObject meta;
    protected final FormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final PageCache pageCache = new PageCache();
    private final FormView parent;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();

    public FormView(Host host, FormShowParameter showParameter, FormView parent, String pluginList) {
        this.host = host;
        this.showParameter = showParameter;
        this.parent = parent;
        this.meta = EntityMetadataCache.getFormMeta(showParameter.getFormId());
        this.model = new FormDataModel(this, EntityMetadataCache.getDataEntityType(showParameter.getFormId()));
        if (showParameter.getAppId() == null && meta != null) {
            showParameter.setAppId(meta.getString("app"));
        }
        if (meta != null && meta.getJSONArray(pluginList) != null) {
            for (Object className : meta.getJSONArray(pluginList)) {
                try {
                    AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className.toString()).getDeclaredConstructor().newInstance();
                    plugin.setView(this);
                    plugins.add(plugin);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create plug-in " + className, e);
                }
            }
        }
    }

    /** Opens the form as the platform does: a new bill, or the stored one with the given id. */
    public void open(Object pkId) {
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        if (pkId == null) {
            createNewData();
        } else {
            DynamicObject bill = DataStore.get().find(showParameter.getFormId(), pkId);
            if (bill == null) {
                throw new IllegalArgumentException("No " + showParameter.getFormId() + " with id " + pkId);
            }
            model.setDataEntity(bill);
            fire(p -> p.afterLoadData(new EventObject(model)));
        }
        model.setDataChanged(false);
        fire(p -> p.afterBindData(new EventObject(this)));
        bindEntryGrids();
    }

    private void createNewData() {
        model.beginInit();
        model.setDataEntity(new DynamicObject(model.getDataEntityType()));
        createDefaultRows();
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty property : model.getDataEntityType().getProperties()) {
            if (!"bos_billtype".equals(property.getBaseEntityId())) {
                continue;
            }
            for (JSONObject billType : DataStore.get().rows("bos_billtype")) {
                if (getFormId().equals(billType.getString("billformid")) && billType.getBooleanValue("isdefault")) {
                    model.setValue(property.getName(), billType.get("id")); // the form's default bill type
                }
            }
        }
        JSONObject defaults = meta == null ? null : meta.getJSONObject("defaults");
        if (defaults != null) {
            defaults.forEach((field, value) -> model.setValue(field, value));
        }
        if (meta != null && meta.getString("mainorg") != null && kd.bos.context.RequestContext.get().getOrgId() != 0L) {
            model.setValue(meta.getString("mainorg"), kd.bos.context.RequestContext.get().getOrgId()); // a new bill's main org is the login's
        }
        model.endInit();
        fire(p -> p.afterCreateNewData(new EventObject(model)));
    }

    /** The entry grids bind their rows (each grid control the plug-ins asked for). */
    private void bindEntryGrids(String... keys) {
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof kd.bos.form.control.EntryGrid && (keys.length == 0 || java.util.Arrays.asList(keys).contains(control.getKey()))) {
                ((kd.bos.form.control.EntryGrid) control).bindData();
            }
        }
    }

    /** Starts an import into this form: its plug-ins are set up once, then importBill runs per bill. */
    public void openForImport() {
        model.setFromImport(true);
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
    }

    /**
     * Imports one bill as the platform's import does: initImportData, a new bill, beforeImportData
     * with the source data, the values set and afterImportData (no change events; an entry's rows
     * replace its rows); then the bill is stored.
     */
    public Object importBill(Map<String, Object> sourceData, Map<String, Object> option) {
        fire(p -> p.initImportData(new kd.bos.entity.datamodel.events.InitImportDataEventArgs(this)));
        createNewData();
        fire(p -> p.beforeImportData(new kd.bos.entity.datamodel.events.BeforeImportDataEventArgs(this, sourceData, option)));
        model.beginInit();
        for (Map.Entry<String, Object> value : sourceData.entrySet()) {
            if (value.getValue() instanceof List) {
                model.deleteEntryData(value.getKey());
                for (Object row : (List<?>) value.getValue()) {
                    int index = model.createNewEntryRow(value.getKey());
                    for (Map.Entry<?, ?> field : ((Map<?, ?>) row).entrySet()) {
                        model.setValue(field.getKey().toString(), field.getValue(), index);
                    }
                }
            } else {
                model.setValue(value.getKey(), value.getValue());
            }
        }
        fire(p -> p.afterImportData(new kd.bos.entity.datamodel.events.ImportDataEventArgs(this, sourceData, option)));
        model.endInit(); // the bill is built without page events, the import's own steps included
        Object id = DataStore.get().save(model.getDataEntity());
        model.setDataChanged(false);
        return id;
    }

    /** A person's input: beforeFieldPostBack on the plug-ins (a cancel keeps the old value), then setValue. */
    public void postBack(String field, Object value, int row) {
        kd.bos.entity.property.EntryProp entry = model.entryOf(field);
        int index = row < 0 && entry != null ? model.getEntryCurrentRowIndex(entry.getName()) : row;
        if (entry != null && row >= 0) {
            model.setEntryCurrentRowIndex(entry.getName(), row); // the edited row becomes the entry's current row
        }
        kd.bos.form.events.BeforeFieldPostBackEvent e = new kd.bos.form.events.BeforeFieldPostBackEvent(getControl(field), value, index);
        fire(p -> p.beforeFieldPostBack(e));
        if (!e.isCancel()) {
            model.setValue(field, value, row);
        }
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    void firePropertyChanged(PropertyChangedArgs e) {
        fire(p -> p.propertyChanged(e));
    }

    public Host getHost() {
        return host;
    }

    public JSONObject getMeta() {
        return meta;
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) showParameter;
    }

    public String getEntityId() {
        return showParameter.getFormId();
    }

    public String getFormId() {
        return showParameter.getFormId();
    }

    public IFormView getParentView() {
        return parent;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            JSONObject types = meta == null ? null : meta.getJSONObject("controls");
            String className = types == null ? null : types.getString(k);
            Control control;
            try {
                control = className == null ? ("billlistap".equals(k) && this instanceof kd.bos.list.IListView ? new kd.bos.list.BillList() : new Control()) : (Control) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create control " + className, e);
            }
            control.setKey(k);
            control.setView(this);
            return control;
        });
    }

    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    /** Whether the control is shown (controls are shown until hidden). */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    public void updateView(String... keys) {
        bindEntryGrids(keys);
    }

    public void updateView() {
        bindEntryGrids();
    }

    /**
     * Does nothing in this stub; the platform refreshes that field in the given row on the client.
     */
    public void updateView(String key, int row) {
    }

    public void showTipNotification(String message) {
        host.show("tip: " + message);
    }

    /**
     * The duration is ignored in this stub; the platform keeps the tip shown for that many
     * milliseconds.
     */
    public void showTipNotification(String message, int milliseconds) {
        showTipNotification(message);
    }

    public void showErrorNotification(String message) {
        host.show("error: " + message);
    }

    public void showSuccessNotification(String message) {
        host.show("success: " + message);
    }

    public void showMessage(String message) {
        host.show("message: " + message);
    }

    /**
     * options is ignored in this stub; the platform uses it to choose the confirm box's buttons.
     */
    public void showConfirm(String message, kd.bos.form.MessageBoxOptions options, kd.bos.form.ConfirmCallBackListener listener) {
        host.confirm(this, message, listener);
    }

    public void showForm(FormShowParameter parameter) {
        host.openChild(this, parameter);
    }

    public void openUrl(String url) {
        host.show("open url " + url);
    }

    protected kd.bos.dataentity.OperateOption option;

    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, kd.bos.dataentity.OperateOption.create());
    }

    /** Runs the operation with its variables, which the log of a server-side operation shows. */
    public OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option) {
        this.option = option;
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(
                "push".equals(operateKey) ? new kd.bos.form.operate.botp.Push(operateKey, option)
                : "pushandsave".equals(operateKey) ? new kd.bos.entity.operate.PushAndSave(operateKey, option)
                : "save".equals(operateKey) ? new kd.bos.entity.operate.Save(operateKey, option)
                : "submit".equals(operateKey) ? new kd.bos.entity.operate.Submit(operateKey, option)
                : "submitandnew".equals(operateKey) ? new kd.bos.entity.operate.SubmitAndNew(operateKey, option)
                : new FormOperate(operateKey, option));
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeDoOperation(before);
            if (before.isCancel()) {
                host.show("operation " + operateKey + ": cancelled");
                return null;
            }
        }
        OperationResult result = new OperationResult();
        runOperation(operateKey, result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    /** Runs the operation on the store: save, submit, audit, unaudit, delete and refresh; others only log. */
    protected void runOperation(String operateKey, OperationResult result) {
        DynamicObject bill = model.getDataEntity();
        String status = null;
        switch (operateKey) {
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unaudit":
                status = "A";
                break;
            case "delete":
                DataStore.get().remove(getFormId(), bill.getPkValue());
                result.getSuccessPkIds().add(bill.getPkValue());
                host.show("operation delete: " + bill.getPkValue());
                return;
            case "refresh":
                if (DataStore.get().find(getFormId(), bill.getPkValue()) != null) {
                    model.setDataEntity(DataStore.get().find(getFormId(), bill.getPkValue()));
                }
                host.show("operation refresh");
                return;
            case "save":
                break;
            case "copyentryrow":
                for (Control control : new ArrayList<>(controls.values())) {
                    if (control instanceof kd.bos.form.control.EntryGrid grid && grid.getSelectRows().length == 1) {
                        host.show("operation copyentryrow: " + grid.getKey() + " row " + grid.getSelectRows()[0]);
                        model.copyEntryRow(grid.getKey(), grid.getSelectRows()[0]);
                    }
                }
                return;
            case "copy":
                model.setDataEntity(copyOf(bill));
                host.show("operation copy: " + bill.getPkValue());
                fire(p -> {
                    if (p instanceof kd.bos.bill.AbstractBillPlugIn) {
                        ((kd.bos.bill.AbstractBillPlugIn) p).afterCopyData(new EventObject(model));
                    }
                });
                model.setDataChanged(false);
                fire(p -> p.afterBindData(new EventObject(this)));
                return;
            default:
                host.show("operation " + operateKey + ": " + bill.getPkValue() + option);
                result.getSuccessPkIds().add(bill.getPkValue());
                return;
        }
        if (status != null && bill.getDataEntityType().getProperty("billstatus") != null) {
            bill.set("billstatus", status);
        }
        result.getSuccessPkIds().add(DataStore.get().save(bill));
        model.setDataChanged(false);
        host.show("operation " + operateKey + ": " + bill.getPkValue());
    }

    public void returnDataToParent(Object data) {
        host.setReturnData(this, data);
    }

    public void close() {
        host.close(this);
    }

    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, value);
        }
    }

    public boolean isEnabled(String key, int row) {
        return enabled.getOrDefault(key + "#" + row, Boolean.TRUE);
    }

    void fireAfterAddRow(kd.bos.entity.datamodel.events.AfterAddRowEventArgs e) {
        fire(p -> p.afterAddRow(e));
    }

    /** beforeDeleteRow on the plug-ins in order, until one cancels. */
    void fireBeforeDeleteRow(kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs e) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeDeleteRow(e);
            if (e.isCancel()) {
                return;
            }
        }
    }

    void fireAfterDeleteRow(kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs e) {
        fire(p -> p.afterDeleteRow(e));
    }

    /** A new bill with the values and entry rows of the given one: no id, bill number or status. */
    static DynamicObject copyOf(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            if ("id".equals(name) || "billno".equals(name) || "billstatus".equals(name)) {
                continue;
            }
            if (property instanceof kd.bos.entity.property.EntryProp) {
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    DynamicObject rowCopy = copyOf(row);
                    rowCopy.setParent(copy);
                    copy.getDynamicObjectCollection(name).add(rowCopy);
                }
            } else {
                copy.set(name, source.get(name));
            }
        }
        return copy;
    }

    /** A new bill's entries listed under "defaultrows" in the metadata start with one empty row. */
    private void createDefaultRows() {
        if (meta != null && meta.getJSONArray("defaultrows") != null) {
            for (Object entry : meta.getJSONArray("defaultrows")) {
                DynamicObject row = model.getEntryEntity(entry.toString()).addNew();
                if (row.getDataEntityType().getProperty("seq") != null) {
                    row.set("seq", 1);
                }
            }
        }
    }
}
