// Stand-in for the analysis platform's data model API: a chart item with its cards.
package com.garmetro.apollo.model.data.transport;

import com.garmetro.apollo.model.schema.transport.PropertyValue;

import java.util.ArrayList;
import java.util.List;

public class Item {
    private PropertyValue createdTimestamp;
    private PropertyValue modifiedTimestamp;
    private final List<Card> cards = new ArrayList<Card>();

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

    public List<Card> getCards() {
        return cards;
    }
}
