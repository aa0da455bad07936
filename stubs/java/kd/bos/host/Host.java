// Stand-in for the form platform: the host runner and the program's start. It reads a script,
// one command a line, drives the forms as a person would and prints what they show.
package kd.bos.host;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class Host {
    private final List<FormView> views = new ArrayList<>();
    private final Map<FormView, Object> returnData = new IdentityHashMap<>();
    private final StringBuilder output = new StringBuilder();
    private final boolean echo;
    private FormView confirmView;
    private ConfirmCallBackListener confirmListener;

    public Host(boolean echo) {
        this.echo = echo;
        DataStore.reset();
    }

    public static void main(String[] args) throws IOException {
        Host host = new Host(true);
        for (String line : Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                host.show("> " + line.trim());
                host.exec(line.trim());
            }
        }
    }

    public void show(String line) {
        output.append(line).append('\n');
        if (echo) {
            System.out.println(line);
        }
    }

    /** All that the forms have shown so far. */
    public String output() {
        return output.toString();
    }

    /** The form on top: the one a person works in. */
    public FormView top() {
        return views.get(views.size() - 1);
    }

    public void exec(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            switch (a[0]) {
                case "data":
                    DataStore.get().loadFile(a[1]);
                    break;
                case "login":
                    RequestContext.get().login(Long.parseLong(a[1]), Long.parseLong(a[2]));
                    break;
                case "open": {
                    boolean isNew = a.length < 3 || "new".equals(a[2]) || a[2].contains("=");
                    kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
                    parameter(parameter, a[1], Arrays.copyOfRange(a, isNew && a.length > 2 && a[2].contains("=") ? 2 : 3, a.length));
                    if (!isNew) {
                        parameter.setPkId(a[2]);
                        parameter.setStatus(kd.bos.bill.OperationStatus.EDIT);
                    }
                    FormView view = new FormView(this, parameter, views.isEmpty() ? null : top(), "edit");
                    views.add(view);
                    view.open(isNew ? null : a[2]);
                    break;
                }
                case "list": {
                    ListView view = new ListView(this, parameter(new kd.bos.list.ListShowParameter(), a[1], Arrays.copyOfRange(a, 2, a.length)), null);
                    views.add(view);
                    view.open();
                    break;
                }
                case "select":
                    if (!(top() instanceof ListView)) {
                        ((kd.bos.form.control.EntryGrid) top().getControl(a[1])).selectRows(Integer.parseInt(a[2]));
                        break;
                    }
                    ((ListView) top()).select((Object[]) Arrays.copyOfRange(a, 1, a.length));
                    break;
                case "set":
                    top().postBack(a[1], "null".equals(a[2]) ? null : a[2], a.length > 3 ? Integer.parseInt(a[3]) : -1);
                    break;
                case "import":
                    importBills(a[1], a[2], Arrays.copyOfRange(a, 3, a.length));
                    break;
                case "pick":
                    if (top() instanceof ListView) {
                        ((ListView) top()).pickFilter(a[1]);
                        break;
                    }
                    pick(a[1], a.length > 2 ? Integer.parseInt(a[2]) : -1);
                    break;
                case "addrow":
                    top().getModel().createNewEntryRow(a[1]);
                    break;
                case "delrow":
                    top().getModel().deleteEntryRow(a[1], Integer.parseInt(a[2]));
                    break;
                case "op":
                    top().invokeOperation(a[1]);
                    break;
                case "item":
                    top().fire(p -> p.itemClick(new ItemClickEvent(top().getControl("toolbarap"), a[1])));
                    break;
                case "click":
                    top().fire(p -> p.click(new java.util.EventObject(top().getControl(a[1]))));
                    break;
                case "search":
                    ((ListView) top()).search(Arrays.copyOfRange(a, 1, a.length));
                    break;
                case "link":
                    if (!(top() instanceof ListView)) {
                        String entry = ((kd.bos.mvc.form.FormDataModel) top().getModel()).entryOf(a[1]).getName();
                        ((kd.bos.form.control.EntryGrid) top().getControl(entry)).hyperLinkClick(a[1], a.length > 2 ? Integer.parseInt(a[2]) : 0);
                        break;
                    }
                    ((ListView) top()).link(a[1], a.length > 2 ? Integer.parseInt(a[2]) : 0);
                    break;
                case "answer":
                    answer("yes".equals(a[1]) ? MessageBoxResult.Yes : "cancel".equals(a[1]) ? MessageBoxResult.Cancel : MessageBoxResult.No);
                    break;
                case "return": {
                    FormView view = top();
                    view.returnDataToParent(bulkEditRows(view, JSON.parse(line.trim().substring("return".length()).trim())));
                    view.close();
                    break;
                }
                case "show":
                    for (int i = 1; i < a.length; i++) {
                        showValue(a[i]);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown command " + a[0]);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (kd.bos.exception.KDBizException e) {
            show("error: " + e.getMessage());
        } finally {
            views.forEach(view -> ((kd.bos.mvc.form.FormDataModel) view.getModel()).endRequest());
        }
    }

    /**
     * Imports the bills of the file (a JSON array of bills: field to value, basedata by id, an
     * entry as an array of rows) into the form, each saved; options k=v (importtype, default new).
     */
    private void importBills(String formId, String file, String[] options) throws IOException {
        Map<String, Object> option = new java.util.HashMap<>();
        option.put("importtype", "new");
        for (String o : options) {
            option.put(o.substring(0, o.indexOf('=')), o.substring(o.indexOf('=') + 1));
        }
        FormView view = new FormView(this, parameter(new kd.bos.bill.BillShowParameter(), formId, new String[0]), null, "edit");
        view.openForImport();
        for (Object bill : JSON.parseArray(Files.readString(Path.of(file), StandardCharsets.UTF_8))) {
            try {
                show("imported " + formId + " " + view.importBill((com.alibaba.fastjson.JSONObject) bill, option));
            } catch (kd.bos.exception.KDBizException e) {
                show("error: " + e.getMessage());
            }
        }
    }

    /**
     * The bulk editor (arap_editinbulk) hands its "entrys" on as rows holding only the returned
     * fields (typed as in the bill's entry, basedata by id); "srcEntryRowMap" stays as it is.
     */
    private static Object bulkEditRows(FormView editor, Object data) {
        if (!"arap_editinbulk".equals(editor.getFormId()) || !(data instanceof JSONObject) || ((JSONObject) data).getJSONArray("entrys") == null) {
            return data;
        }
        JSONObject map = (JSONObject) data;
        DynamicObjectCollection billRows = editor.getParentView().getModel().getEntryEntity(editor.getFormShowParameter().getCustomParam("entryKey"));
        DynamicObjectCollection rows = new DynamicObjectCollection(billRows.getDynamicObjectType(), null);
        for (int i = 0; i < map.getJSONArray("entrys").size(); i++) {
            DynamicObjectType type = new DynamicObjectType(editor.getFormId());
            DynamicObject row = new DynamicObject(type);
            map.getJSONArray("entrys").getJSONObject(i).forEach((field, value) -> {
                var property = billRows.getDynamicObjectType().getProperty(field);
                type.addProperty(property);
                row.set(field, property.isBasedata() ? DataStore.get().find(property.getBaseEntityId(), value) : value);
            });
            rows.add(row);
        }
        map.put("entrys", rows);
        return map;
    }

    private static FormShowParameter parameter(FormShowParameter parameter, String formId, String[] params) {
        parameter.setFormId(formId);
        for (String p : params) {
            int eq = p.indexOf('=');
            String value = p.substring(eq + 1);
            if ("appid".equals(p.substring(0, eq))) {
                parameter.setAppId(value);
                continue;
            }
            parameter.setCustomParam(p.substring(0, eq), value.startsWith("[") || value.startsWith("{") || "true".equals(value) || "false".equals(value) ? JSON.parse(value) : value);
        }
        return parameter;
    }

    private void showValue(String name) {
        FormView view = top();
        if (!isField(view, name)) {
            show(name + ": " + (view.isVisible(name) ? "shown" : "hidden") + (view.isEnabled(name) ? "" : ", disabled"));
            return;
        }
        Object value = view.getModel().getDataEntity().getDataEntityType().getProperty(name) != null
                ? view.getModel().getDataEntity().get(name) : null;
        if (value instanceof DynamicObjectCollection) {
            show(name + ": " + ((DynamicObjectCollection) value).size() + " rows");
            for (DynamicObject row : (DynamicObjectCollection) value) {
                StringBuilder line = new StringBuilder("  ");
                for (var p : row.getDataEntityType().getProperties()) {
                    if (!"id".equals(p.getName()) && !p.isEntry()) {
                        line.append(p.getName()).append('=').append(text(row.get(p.getName()))).append(' ');
                    }
                }
                show(line.toString().stripTrailing());
            }
        } else {
            show(name + " = " + text(view.getModel().getValue(name)));
        }
    }

    private static boolean isField(FormView view, String name) {
        try {
            return ((kd.bos.mvc.form.FormDataModel) view.getModel()).propertyOf(name) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** A value as the form shows it. */
    public static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            for (String key : new String[]{"number", "name"}) {
                if (obj.getDataEntityType().getProperty(key) != null && obj.get(key) != null) {
                    return obj.getString(key);
                }
            }
            return String.valueOf(obj.getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value.toString();
    }

    /** Opens a child form of the parent, as showForm does. */
    public FormView openChild(FormView parent, FormShowParameter parameter) {
        show("open form " + parameter.getFormId() + " (" + parameter.getOpenStyle().getShowType() + ") " + JSON.toJSONString(parameter.getCustomParams())
                + (parameter.getCaption() == null ? "" : " caption " + parameter.getCaption()));
        if (parameter instanceof kd.bos.list.ListShowParameter) {
            ListView list = new ListView(this, parameter, parent);
            views.add(list);
            list.open();
            return list;
        }
        FormView view = new FormView(this, parameter, parent, "edit");
        views.add(view);
        view.open(parameter instanceof kd.bos.bill.BillShowParameter ? ((kd.bos.bill.BillShowParameter) parameter).getPkId() : null);
        return view;
    }

    public void setReturnData(FormView view, Object data) {
        returnData.put(view, data);
    }

    /** Closes the form; its parent's plug-in gets the close callback with the returned data. */
    public void close(FormView view) {
        views.remove(view);
        show("closed " + view.getFormId());
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        Object plugin = callBack == null ? null : callBack.getPlugin();
        if (plugin instanceof String && view.getParentView() instanceof FormView) {
            plugin = ((FormView) view.getParentView()).getPlugins().stream().filter(p -> p.getClass().getName().equals(callBack.getPlugin())).findFirst().orElse(null);
        }
        if (plugin instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) plugin).closedCallBack(new ClosedCallBackEvent(callBack.getActionId(), returnData.remove(view)));
        }
    }

    public void confirm(FormView view, String message, ConfirmCallBackListener listener) {
        show("confirm: " + message);
        confirmView = view;
        confirmListener = listener;
    }

    private void answer(MessageBoxResult result) {
        if (confirmListener == null) {
            throw new IllegalStateException("No open confirmation");
        }
        ConfirmCallBackListener listener = confirmListener;
        FormView view = confirmView;
        confirmListener = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(listener.getCallBackId(), result);
        if (listener.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(e);
        } else {
            view.fire(p -> p.confirmCallBack(e));
        }
    }

    /** Opens a lookup (F7) on the field: its before-select listeners run, then the rows its filters let through are printed. */
    private void pick(String field, int row) {
        FormView view = top();
        kd.bos.mvc.form.FormDataModel model = (kd.bos.mvc.form.FormDataModel) view.getModel();
        kd.bos.list.ListShowParameter parameter = new kd.bos.list.ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(model.propertyOf(field).getBaseEntityId());
        parameter.setLookUp(true);
        kd.bos.entity.property.EntryProp entry = model.entryOf(field);
        if (entry != null && row >= 0) {
            model.setEntryCurrentRowIndex(entry.getName(), row);
            if (view.getControl(entry.getName()) instanceof kd.bos.form.control.EntryGrid) {
                ((kd.bos.form.control.EntryGrid) view.getControl(entry.getName())).selectRows(row);
            }
        }
        if (view.getControl(field) instanceof kd.bos.form.field.BasedataEdit) {
            kd.bos.form.field.events.BeforeF7SelectEvent event = new kd.bos.form.field.events.BeforeF7SelectEvent(parameter, row);
            ((kd.bos.form.field.BasedataEdit) view.getControl(field)).fireBeforeF7Select(event);
            if (event.isCancel()) {
                show("lookup " + field + " cancelled");
                return;
            }
        }
        new ListView(this, parameter, view).open();
    }
}
