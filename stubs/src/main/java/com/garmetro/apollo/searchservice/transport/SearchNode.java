// Stand-in for the analysis platform's search API: one node of a query (text, item types, filters).
package com.garmetro.apollo.searchservice.transport;

public class SearchNode {
    private String searchString;
    private ItemTypeIdList itemTypeIds;
    private FilterInfoList filterInfos;

    public String getSearchString() {
        return searchString;
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    public ItemTypeIdList getItemTypeIds() {
        return itemTypeIds;
    }

    public void setItemTypeIds(ItemTypeIdList itemTypeIds) {
        this.itemTypeIds = itemTypeIds;
    }

    public FilterInfoList getFilterInfos() {
        return filterInfos;
    }

    public void setFilterInfos(FilterInfoList filterInfos) {
        this.filterInfos = filterInfos;
    }
}
