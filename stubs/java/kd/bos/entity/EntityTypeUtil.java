// Stand-in for the form platform: the filter fields of an entity type. A field's caption comes from
// the "captions" of its form metadata or, for an entity of another part without metadata here, from
// the host setting "captions" (entity -> field -> caption); else it is the field's name.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.filter.FilterField;
import kd.bos.host.DataStore;

public class EntityTypeUtil {
    private static final EntityTypeUtil INSTANCE = new EntityTypeUtil();

    public static EntityTypeUtil getInstance() {
        return INSTANCE;
    }

    public List<FilterField> getFilterFields(MainEntityType type) {
        JSONObject meta = EntityMetadataCache.getFormMeta(type.getName());
        JSONObject captions = meta != null ? meta.getJSONObject("captions") : null;
        JSONObject settings = DataStore.get().getSettings().getJSONObject("captions");
        if (meta == null && settings != null) {
            captions = settings.getJSONObject(type.getName());
        }
        List<FilterField> fields = new ArrayList<>();
        for (DynamicProperty p : type.getProperties()) {
            if (!p.isEntry()) {
                String caption = captions != null && captions.getString(p.getName()) != null ? captions.getString(p.getName()) : p.getName();
                fields.add(new FilterField(p.getName(), new LocaleString(caption)));
            }
        }
        return fields;
    }
}
