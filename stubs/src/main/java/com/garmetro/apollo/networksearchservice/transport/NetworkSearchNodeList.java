// Stand-in for the analysis platform's network search API: the nodes of a visual query.
package com.garmetro.apollo.networksearchservice.transport;

import java.util.Arrays;
import java.util.List;

public class NetworkSearchNodeList {
    private final List<NetworkSearchNode> networkSearchNodes;

    public NetworkSearchNodeList(NetworkSearchNode... networkSearchNodes) {
        this.networkSearchNodes = Arrays.asList(networkSearchNodes);
    }

    public List<NetworkSearchNode> getNetworkSearchNodes() {
        return networkSearchNodes;
    }
}
