// Stand-in for the analysis platform's network search API: a link node joining two entity nodes.
package com.garmetro.apollo.networksearchservice.transport;

import com.garmetro.apollo.searchservice.transport.SearchNode;

public class LinkNetworkSearchNode extends NetworkSearchNode {
    private final String fromNodeId;
    private final String toNodeId;
    private final String label;

    public LinkNetworkSearchNode(String nodeId, SearchNode searchNode, String fromNodeId, String toNodeId, String label) {
        super(nodeId, searchNode);
        this.fromNodeId = fromNodeId;
        this.toNodeId = toNodeId;
        this.label = label;
    }

    public String getFromNodeId() {
        return fromNodeId;
    }

    public String getToNodeId() {
        return toNodeId;
    }

    public String getLabel() {
        return label;
    }
}
