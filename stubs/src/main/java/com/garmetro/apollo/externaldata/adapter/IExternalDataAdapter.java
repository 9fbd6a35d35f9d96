// Stand-in for the analysis platform's external data API: the searches a data source adapter offers.
package com.garmetro.apollo.externaldata.adapter;

import com.garmetro.apollo.networksearchservice.transport.NetworkSearchNodeList;
import com.garmetro.apollo.searchservice.transport.FilterInfoList;
import com.garmetro.apollo.searchservice.transport.ItemTypeIdList;
import com.garmetro.apollo.searchservice.transport.SearchNode;
import com.garmetro.apollo.searchservice.transport.SetInfo;

import java.util.List;

import javax.xml.transform.Source;

public interface IExternalDataAdapter {
    Source search(String searchExpression, SetInfo setInfo, ItemTypeIdList itemTypeIds, FilterInfoList filterInfos);

    Source fullTextSearch(String searchExpression);

    Source networkSearch(NetworkSearchNodeList searchNodeList);

    Source dumbbellSearch(SearchNode searchNode1, SearchNode searchNode2, SearchNode searchNode3);

    Source expand(List<String> itemIds, List<String> filterTypes, List<String> itemTypes, int depth,
            boolean branchDirectionWith);
}
