package com.adventnet.zoho.search.dfslucene9.aggregations.workers;

import com.adventnet.zoho.search.aggregations.Aggregator;

public class MaxAggregationWorker extends AggregationWorker {

	/**
	 * Starts at Long.MIN_VALUE, and for a double field (type 3, read as double bits) at
	 * -Double.MAX_VALUE, so an entry whose docs all lack the field reports that start value.
	 */
	long max = Long.MIN_VALUE;
	double doubleMax = -Double.MAX_VALUE;
	
	public MaxAggregationWorker(Aggregator aggregator) {
		super(aggregator);
	}

	@Override
	public void doWork(int doc) throws Exception {
		boolean docExists = primaryCachedDV.isDocExists(doc);
		
		if(docExists) {
			long value = primaryCachedDV.getNumericValue(doc);
			
			if(value > max) {
				max = value;
			}
			doubleMax = Math.max(doubleMax, Double.longBitsToDouble(value));
		}
	}

	@Override
	public Object collectResponse() {
		return fieldType == 3 ? (Object) doubleMax : (Object) max;
	}
}
