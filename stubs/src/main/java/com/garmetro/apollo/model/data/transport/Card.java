// Stand-in for the analysis platform's data model API: one card of a chart item.
package com.garmetro.apollo.model.data.transport;

import com.garmetro.apollo.model.schema.transport.PropertyValue;

public class Card {
    private PropertyValue createdTimestamp;
    private PropertyValue modifiedTimestamp;

    public PropertyValue getCreatedTimestamp() {
        return createdTimestamp;
    }

    public void setCreatedTimestamp(PropertyValue createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public PropertyValue getModifiedTimestamp() {
        return modifiedTimestamp;
    }

    public void setModifiedTimestamp(PropertyValue modifiedTimestamp) {
        this.modifiedTimestamp = modifiedTimestamp;
    }
}
