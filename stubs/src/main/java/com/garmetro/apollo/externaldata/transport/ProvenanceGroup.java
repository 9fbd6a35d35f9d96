// Stand-in for the analysis platform's external data API: the provenances of one charted item.
package com.garmetro.apollo.externaldata.transport;

import com.garmetro.apollo.model.provenance.transport.CardProvenance;

import java.util.Collection;

public class ProvenanceGroup {
    private final String id;
    private final Collection<CardProvenance> provenances;

    public ProvenanceGroup(String id, Collection<CardProvenance> provenances) {
        this.id = id;
        this.provenances = provenances;
    }

    public String getId() {
        return id;
    }

    public Collection<CardProvenance> getProvenances() {
        return provenances;
    }
}
