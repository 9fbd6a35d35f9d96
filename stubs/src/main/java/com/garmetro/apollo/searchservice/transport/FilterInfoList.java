// Stand-in for the analysis platform's search API: the property filters of a query.
package com.garmetro.apollo.searchservice.transport;

import java.util.Arrays;
import java.util.List;

public class FilterInfoList {
    private final List<FilterInfo> filterInfos;

    public FilterInfoList(FilterInfo... filterInfos) {
        this.filterInfos = Arrays.asList(filterInfos);
    }

    public List<FilterInfo> getFilterInfos() {
        return filterInfos;
    }
}
