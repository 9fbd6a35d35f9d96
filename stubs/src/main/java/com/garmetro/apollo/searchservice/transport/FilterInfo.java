// Stand-in for the analysis platform's search API: one property filter (operator, property type, values).
package com.garmetro.apollo.searchservice.transport;

import com.garmetro.apollo.model.schema.transport.PropertyValue;

import java.util.Arrays;
import java.util.List;

public class FilterInfo {
    public enum FilterOperator {
        EQUAL_TO, CONTAINS
    }

    private final FilterOperator filterOperator;
    private final String propertyTypeId;
    private final List<PropertyValue> values;

    public FilterInfo(FilterOperator filterOperator, String propertyTypeId, PropertyValue... values) {
        this.filterOperator = filterOperator;
        this.propertyTypeId = propertyTypeId;
        this.values = Arrays.asList(values);
    }

    public FilterOperator getFilterOperator() {
        return filterOperator;
    }

    public String getPropertyTypeId() {
        return propertyTypeId;
    }

    public List<PropertyValue> getValues() {
        return values;
    }
}
