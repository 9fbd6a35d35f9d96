// Stand-in for the analysis platform's search API: the item type ids a query asks for.
package com.garmetro.apollo.searchservice.transport;

import java.util.Arrays;
import java.util.List;

public class ItemTypeIdList {
    private final List<String> itemTypeIds;

    public ItemTypeIdList(String... itemTypeIds) {
        this.itemTypeIds = Arrays.asList(itemTypeIds);
    }

    public List<String> getItemTypeIds() {
        return itemTypeIds;
    }
}
