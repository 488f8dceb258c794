/*
 * An AVG aggregation, kept as its own type with Aggregator's four values.
 */
package com.adventnet.zoho.search.aggregations;

public class AvgAggregator extends Aggregator {

	public AvgAggregator(String aggregationName, String fieldName, Type aggType, int fieldType) {
		super(aggregationName, fieldName, aggType, fieldType);
	}
}
