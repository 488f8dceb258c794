/*
 * A named aggregation over one field; all of its state lives in the Aggregator base, and the
 * caller supplies the type.
 */
package com.adventnet.zoho.search.aggregations;

public class SumAggregator extends Aggregator {

	public SumAggregator(String aggregationName, String fieldName, Type aggType, int fieldType) {
		super(aggregationName, fieldName, aggType, fieldType);
	}
}
