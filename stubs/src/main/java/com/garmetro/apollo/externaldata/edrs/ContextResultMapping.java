// Stand-in for the analysis platform's external data API: which items a provenance group's context holds.
package com.garmetro.apollo.externaldata.edrs;

import java.util.Collection;
import java.util.Objects;

public class ContextResultMapping {
    private final String groupId;
    private final Collection<String> itemIds;
    private final boolean complete;

    public ContextResultMapping(String groupId, Collection<String> itemIds, boolean complete) {
        this.groupId = groupId;
        this.itemIds = itemIds;
        this.complete = complete;
    }

    public String getGroupId() {
        return groupId;
    }

    public Collection<String> getItemIds() {
        return itemIds;
    }

    public boolean isComplete() {
        return complete;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ContextResultMapping)) {
            return false;
        }
        ContextResultMapping m = (ContextResultMapping) o;
        return complete == m.complete && Objects.equals(groupId, m.groupId) && Objects.equals(itemIds, m.itemIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupId, itemIds, complete);
    }

    @Override
    public String toString() {
        return groupId + "->" + itemIds + (complete ? " complete" : " incomplete");
    }
}
