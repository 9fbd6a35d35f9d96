// Stand-in for the analysis platform's schema API: a property value.
package com.garmetro.apollo.model.schema.transport;

public class PropertyValue {
    private final Object value;

    public PropertyValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
