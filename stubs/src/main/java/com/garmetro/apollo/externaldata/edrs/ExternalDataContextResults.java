// Stand-in for the analysis platform's external data API: context items and their mapping to groups.
package com.garmetro.apollo.externaldata.edrs;

import java.util.Collection;

import javax.xml.transform.Source;

public class ExternalDataContextResults {
    private final Source source;
    private final Collection<ContextResultMapping> mappings;

    public ExternalDataContextResults(Source source, Collection<ContextResultMapping> mappings) {
        this.source = source;
        this.mappings = mappings;
    }

    public Source getSource() {
        return source;
    }

    public Collection<ContextResultMapping> getMappings() {
        return mappings;
    }
}
