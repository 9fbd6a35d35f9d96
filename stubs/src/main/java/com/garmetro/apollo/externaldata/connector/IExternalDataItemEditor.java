// Stand-in for the analysis platform's external data API: a hook that edits items built from a source.
package com.garmetro.apollo.externaldata.connector;

import com.garmetro.apollo.externaldata.typeconversion.PropertyBag;
import com.garmetro.apollo.model.data.transport.Item;

import java.util.Collection;

public interface IExternalDataItemEditor {
    void edit(Item item, Collection<PropertyBag> propertyBags);
}
