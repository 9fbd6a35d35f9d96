// Stand-in for the analysis platform's schema API: a value made of several elements (e.g. time and zone).
package com.garmetro.apollo.model.schema.transport;

import java.util.List;

public class CompoundPropertyValue extends PropertyValue {
    public CompoundPropertyValue(List<String> elements) {
        super(elements);
    }

    public List<?> getElements() {
        return (List<?>) getValue();
    }
}
