package com.adventnet.zoho.search.dfslucene9.aggregations.workers;

import com.adventnet.zoho.search.aggregations.Aggregator;

public class MinAggregationWorker extends AggregationWorker {

	/**
	 * Starts at Long.MAX_VALUE, and for a double field (type 3, read as double bits) at
	 * Double.MAX_VALUE, so an entry whose docs all lack the field reports that start value.
	 */
	long min = Long.MAX_VALUE;
	double doubleMin = Double.MAX_VALUE;
	
	public MinAggregationWorker(Aggregator aggregator) {
		super(aggregator);
	}

	@Override
	public void doWork(int doc) throws Exception {
		boolean docExists = primaryCachedDV.isDocExists(doc);
		
		if(docExists) {
			long value = primaryCachedDV.getNumericValue(doc);
			
			if(value < min) {
				min = value;
			}
			doubleMin = Math.min(doubleMin, Double.longBitsToDouble(value));
		}
	}

	@Override
	public Object collectResponse() {
		return fieldType == 3 ? (Object) doubleMin : (Object) min;
	}
}
