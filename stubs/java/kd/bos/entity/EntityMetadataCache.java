// Stand-in for the form platform: entity types read from the form metadata files
// (src/main/resources/forms/<formId>.json); an entity without one takes its fields from its rows.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.DataStore;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, JSONObject> FORMS = new HashMap<>();

    /** The raw metadata of a form, or null when it has no metadata file. */
    public static synchronized JSONObject getFormMeta(String formId) {
        if (!FORMS.containsKey(formId)) {
            JSONObject meta = null;
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/forms/" + formId + ".json")) {
                if (in != null) {
                    meta = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            FORMS.put(formId, meta);
        }
        return FORMS.get(formId);
    }

    public static synchronized MainEntityType getDataEntityType(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type != null) {
            return type;
        }
        JSONObject meta = getFormMeta(entity);
        type = new MainEntityType(entity);
        if (meta == null) {
            type.setOpen(true);
            TYPES.put(entity, type);
            DataStore.get().inferFields(entity, type);
            return type;
        }
        type.setDisplayName(meta.getString("name"));
        type.addProperty(new DynamicProperty("id", "long", null));
        addFields(type, meta.getJSONObject("fields"));
        TYPES.put(entity, type);
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            if (f.getValue() instanceof JSONObject) {
                DynamicObjectType item = new DynamicObjectType(f.getKey());
                item.addProperty(new DynamicProperty("id", "long", null));
                item.addProperty(new DynamicProperty("seq", "integer", null));
                addFields(item, (JSONObject) f.getValue());
                type.addProperty(new EntryProp(f.getKey(), item));
            } else {
                String kind = f.getValue().toString();
                int colon = kind.indexOf(':');
                type.addProperty(colon < 0 ? new DynamicProperty(f.getKey(), kind, null)
                        : new DynamicProperty(f.getKey(), kind.substring(0, colon), kind.substring(colon + 1)));
            }
        }
    }

    /** Forgets the types, so that a new store's rows give metadata-less entities their fields anew. */
    public static synchronized void clear() {
        TYPES.clear();
    }
}
