// Stand-in for the form platform: a combo property with its options (from the form metadata's
// "combos": field name to {value: name}).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name) {
        super(name, "combo", null);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
