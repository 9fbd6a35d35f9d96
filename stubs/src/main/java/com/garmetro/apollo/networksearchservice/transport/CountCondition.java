// Stand-in for the analysis platform's network search API: how many links a node's items must have.
package com.garmetro.apollo.networksearchservice.transport;

import java.util.Arrays;
import java.util.List;

public class CountCondition {
    public enum Operator {
        AT_LEAST, AT_MOST, BETWEEN
    }

    private final Operator operator;
    private final List<Integer> values;

    public CountCondition(Operator operator, Integer... values) {
        this.operator = operator;
        this.values = Arrays.asList(values);
    }

    public Operator getOperator() {
        return operator;
    }

    public List<Integer> getValues() {
        return values;
    }
}
