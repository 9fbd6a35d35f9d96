// Stand-in for the analysis platform's network search API: one node of a visual query.
package com.garmetro.apollo.networksearchservice.transport;

import com.garmetro.apollo.searchservice.transport.SearchNode;

public abstract class NetworkSearchNode {
    private final String nodeId;
    private final SearchNode searchNode;
    private CountCondition countCondition;

    protected NetworkSearchNode(String nodeId, SearchNode searchNode) {
        this.nodeId = nodeId;
        this.searchNode = searchNode;
    }

    public String getNodeId() {
        return nodeId;
    }

    public SearchNode getSearchNode() {
        return searchNode;
    }

    public CountCondition getCountCondition() {
        return countCondition;
    }

    public void setCountCondition(CountCondition countCondition) {
        this.countCondition = countCondition;
    }
}
