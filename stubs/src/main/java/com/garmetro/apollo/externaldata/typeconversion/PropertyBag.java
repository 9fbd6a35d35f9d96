// Stand-in for the analysis platform's external data API: the properties read for one item.
package com.garmetro.apollo.externaldata.typeconversion;

public class PropertyBag {
}
