// Stand-in for the analysis platform's external data API: re-reading charted items and their context.
package com.garmetro.apollo.externaldata.edrs;

import com.garmetro.apollo.externaldata.transport.ProvenanceGroup;

import java.util.Collection;

import javax.xml.transform.Source;

public interface IExternalDataItemRetriever {
    ExternalDataContextResults getContext(Collection<ProvenanceGroup> provenanceGroups, int limit, boolean expandContext);

    Source getLatestItems(Collection<ProvenanceGroup> provenanceGroups);
}
