// Stand-in for the form platform: entity types read from the form metadata files
// (src/main/resources/forms/<formId>.json); an entity without one takes its fields from its rows.
// Fields get the property class of their kind (basedata, boolean, text, combo with its options).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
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
        addFields(type, meta.getJSONObject("fields"), meta.getJSONObject("combos"));
        TYPES.put(entity, type);
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields, JSONObject combos) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            if (f.getValue() instanceof JSONObject) {
                DynamicObjectType item = new DynamicObjectType(f.getKey());
                item.addProperty(new DynamicProperty("id", "long", null));
                item.addProperty(new DynamicProperty("seq", "integer", null));
                addFields(item, (JSONObject) f.getValue(), combos);
                type.addProperty(new EntryProp(f.getKey(), item));
            } else {
                String kind = f.getValue().toString();
                int colon = kind.indexOf(':');
                type.addProperty(property(f.getKey(), colon < 0 ? kind : kind.substring(0, colon),
                        colon < 0 ? null : kind.substring(colon + 1), combos));
            }
        }
    }

    /** A property of its kind; a combo takes its options from the metadata's "combos" ({value: name}). */
    private static DynamicProperty property(String name, String kind, String baseEntity, JSONObject combos) {
        switch (kind) {
            case "basedata":
                return new BasedataProp(name, baseEntity);
            case "boolean":
                return new BooleanProp(name);
            case "text":
                return new TextProp(name);
            case "combo":
                ComboProp combo = new ComboProp(name);
                JSONObject items = combos == null ? null : combos.getJSONObject(name);
                if (items != null) {
                    for (Map.Entry<String, Object> item : items.entrySet()) {
                        combo.getComboItems().add(new ValueMapItem(item.getKey(), new LocaleString(String.valueOf(item.getValue())), true));
                    }
                }
                return combo;
            case "decimal":
                DynamicProperty decimal = new DynamicProperty(name, kind, null);
                decimal.setScale(baseEntity == null ? 0 : Integer.parseInt(baseEntity));
                return decimal;
            default:
                return new DynamicProperty(name, kind, baseEntity);
        }
    }

    /** Forgets the types, so that a new store's rows give metadata-less entities their fields anew. */
    public static synchronized void clear() {
        TYPES.clear();
    }
}
