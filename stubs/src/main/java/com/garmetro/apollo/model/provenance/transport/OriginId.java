// Stand-in for the analysis platform's data model API: the keys a data source gave a card.
package com.garmetro.apollo.model.provenance.transport;

import java.util.Arrays;
import java.util.List;

public class OriginId {
    private final List<String> key;

    public OriginId(String... key) {
        this.key = Arrays.asList(key);
    }

    public List<String> getKey() {
        return key;
    }
}
