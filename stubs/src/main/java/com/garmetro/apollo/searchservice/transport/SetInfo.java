// Stand-in for the analysis platform's search API: the result set a query refines (not used by sources).
package com.garmetro.apollo.searchservice.transport;

public class SetInfo {
}
