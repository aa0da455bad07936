// Stand-in for the form platform: the in-memory store of rows per entity, filled from JSON data
// files, and the host settings (login, other apps' answers) the data files carry.
package kd.bos.host;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

public class DataStore {
    private static DataStore current = new DataStore();

    private final Map<String, List<JSONObject>> rows = new LinkedHashMap<>();
    private final JSONObject settings = new JSONObject();
    private long lastId = 100000L;

    public static DataStore get() {
        return current;
    }

    /** Starts an empty store. */
    public static void reset() {
        current = new DataStore();
        EntityMetadataCache.clear();
    }

    public JSONObject getSettings() {
        return settings;
    }

    public void loadFile(String file) throws IOException {
        load(JSON.parseObject(Files.readString(Path.of(file), StandardCharsets.UTF_8)));
    }

    /** Adds the rows of each entity; the key "settings" holds the host settings. */
    public void load(JSONObject data) {
        for (String entity : data.keySet()) {
            if ("settings".equals(entity)) {
                settings.putAll(data.getJSONObject(entity));
                continue;
            }
            for (Object o : data.getJSONArray(entity)) {
                JSONObject row = (JSONObject) o;
                remove(entity, row.get("id"));
                rows.computeIfAbsent(entity, k -> new ArrayList<>()).add(row);
                noteIds(row);
            }
        }
        EntityMetadataCache.clear();
    }

    private void noteIds(JSONObject row) {
        lastId = Math.max(lastId, row.getLongValue("id"));
        for (Object v : row.values()) {
            if (v instanceof JSONArray) {
                for (Object r : (JSONArray) v) {
                    if (r instanceof JSONObject) {
                        noteIds((JSONObject) r);
                    }
                }
            }
        }
    }

    public long newId() {
        return ++lastId;
    }

    public void inferFields(String entity, DynamicObjectType type) {
        type.addProperty(new DynamicProperty("id", "long", null));
        for (JSONObject row : rows.getOrDefault(entity, List.of())) {
            inferRow(type, row);
        }
    }

    private static void inferRow(DynamicObjectType type, JSONObject row) {
        for (Map.Entry<String, Object> f : row.entrySet()) {
            if (type.getProperty(f.getKey()) != null || f.getValue() == null) {
                continue;
            }
            Object v = f.getValue();
            if (v instanceof JSONArray) {
                DynamicObjectType item = new DynamicObjectType(f.getKey());
                item.setOpen(true);
                item.addProperty(new DynamicProperty("id", "long", null));
                for (Object r : (JSONArray) v) {
                    inferRow(item, (JSONObject) r);
                }
                type.addProperty(new EntryProp(f.getKey(), item));
            } else if (v instanceof JSONObject) {
                type.addProperty(new DynamicProperty(f.getKey(), "basedata", ((JSONObject) v).getString("entity")));
            } else if (v instanceof Boolean) {
                type.addProperty(new DynamicProperty(f.getKey(), "boolean", null));
            } else if (v instanceof BigDecimal) {
                type.addProperty(new DynamicProperty(f.getKey(), "decimal", null));
            } else if (v instanceof Number) {
                type.addProperty(new DynamicProperty(f.getKey(), "long", null));
            } else if (v.toString().matches("\\d{4}-\\d{2}-\\d{2}")) {
                type.addProperty(new DynamicProperty(f.getKey(), "date", null));
            } else {
                type.addProperty(new DynamicProperty(f.getKey(), "text", null));
            }
        }
    }

    public List<JSONObject> rows(String entity) {
        return rows.getOrDefault(entity, List.of());
    }

    /** Every row of the entity as a data entity, basedata resolved. */
    public List<DynamicObject> objects(String entity) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> list = new ArrayList<>();
        for (JSONObject row : new ArrayList<>(rows(entity))) {
            list.add(toObject(type, row, 0));
        }
        return list;
    }

    public DynamicObject find(String entity, Object id) {
        if (id == null) {
            return null;
        }
        for (JSONObject row : rows(entity)) {
            if (String.valueOf(row.get("id")).equals(String.valueOf(id))) {
                return toObject(EntityMetadataCache.getDataEntityType(entity), row, 0);
            }
        }
        return null;
    }

    private DynamicObject toObject(DynamicObjectType type, JSONObject row, int depth) {
        DynamicObject obj = new DynamicObject(type);
        for (DynamicProperty p : type.getProperties()) {
            Object v = row.get(p.getName());
            if (p instanceof EntryProp) {
                DynamicObjectCollection coll = obj.getDynamicObjectCollection(p.getName());
                if (v instanceof JSONArray) {
                    int seq = 1;
                    for (Object r : (JSONArray) v) {
                        DynamicObject e = toObject(coll.getDynamicObjectType(), (JSONObject) r, depth);
                        e.setParent(obj);
                        if (e.getDataEntityType().getProperty("seq") != null) {
                            e.set("seq", seq);
                        }
                        seq++;
                        coll.add(e);
                    }
                }
            } else if (p.isBasedata()) {
                obj.set(p.getName(), reference(p, v, depth));
            } else if (v != null) {
                obj.set(p.getName(), v);
            }
        }
        return obj;
    }

    private DynamicObject reference(DynamicProperty p, Object v, int depth) {
        Object id = v instanceof JSONObject ? ((JSONObject) v).get("id") : v;
        if (id == null || "0".equals(id.toString()) || "".equals(id.toString())) {
            return null;
        }
        String entity = v instanceof JSONObject && ((JSONObject) v).containsKey("entity")
                ? ((JSONObject) v).getString("entity") : p.getBaseEntityId();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        if (depth < 4) {
            for (JSONObject row : rows(entity)) {
                if (String.valueOf(row.get("id")).equals(id.toString())) {
                    return toObject(type, row, depth + 1);
                }
            }
        }
        DynamicObject ref = new DynamicObject(type);
        ref.set("id", id);
        return ref;
    }

    /** Stores the data entity (a new one gets an id) and returns its id. */
    public Object save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        if (obj.getLong("id") == 0L) {
            obj.set("id", newId());
        }
        JSONObject row = toRow(obj);
        List<JSONObject> list = rows.computeIfAbsent(entity, k -> new ArrayList<>());
        for (int i = 0; i < list.size(); i++) {
            if (String.valueOf(list.get(i).get("id")).equals(String.valueOf(obj.getPkValue()))) {
                list.set(i, row);
                return obj.getPkValue();
            }
        }
        list.add(row);
        return obj.getPkValue();
    }

    private JSONObject toRow(DynamicObject obj) {
        JSONObject row = new JSONObject(new LinkedHashMap<>());
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            Object v = obj.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                JSONArray arr = new JSONArray();
                for (DynamicObject e : (DynamicObjectCollection) v) {
                    if (e.getLong("id") == 0L) {
                        e.set("id", newId());
                    }
                    arr.add(toRow(e));
                }
                row.put(p.getName(), arr);
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                row.put(p.getName(), p.getBaseEntityId() != null ? ref.getPkValue()
                        : new JSONObject(Map.of("entity", ref.getDataEntityType().getName(), "id", ref.getPkValue())));
            } else if (v instanceof Date) {
                row.put(p.getName(), new java.sql.Date(((Date) v).getTime()).toString());
            } else {
                row.put(p.getName(), v);
            }
        }
        return row;
    }

    public boolean remove(String entity, Object id) {
        return rows.getOrDefault(entity, new ArrayList<>()).removeIf(r -> String.valueOf(r.get("id")).equals(String.valueOf(id)));
    }
}
