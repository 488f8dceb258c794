/*
 * Gives the group-by aggregator from which a statistics input takes its result.
 */
package com.adventnet.zoho.search.statistics;

import com.adventnet.zoho.search.aggregations.GroupByAggregator;

/**
 * A statistics input that is computed by running a group-by.
 */
public interface AggregatorProvider {

	GroupByAggregator getAggregator();
}
