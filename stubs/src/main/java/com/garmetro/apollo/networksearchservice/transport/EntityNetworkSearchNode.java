// Stand-in for the analysis platform's network search API: an entity node of a visual query.
package com.garmetro.apollo.networksearchservice.transport;

import com.garmetro.apollo.searchservice.transport.SearchNode;

public class EntityNetworkSearchNode extends NetworkSearchNode {
    public EntityNetworkSearchNode(String nodeId, SearchNode searchNode) {
        super(nodeId, searchNode);
    }
}
