// Stand-in for the analysis platform's data model API: where a card's data came from.
package com.garmetro.apollo.model.provenance.transport;

public class CardProvenance {
    private final OriginId originId;

    public CardProvenance(OriginId originId) {
        this.originId = originId;
    }

    public OriginId getOriginId() {
        return originId;
    }
}
