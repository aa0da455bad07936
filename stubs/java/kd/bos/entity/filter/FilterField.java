// Stand-in for the form platform: a field of an entity offered in filters, with its caption.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public class FilterField {
    private final String fullFieldName;
    private final LocaleString caption;

    public FilterField(String fullFieldName, LocaleString caption) {
        this.fullFieldName = fullFieldName;
        this.caption = caption;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }
}
