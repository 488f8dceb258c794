package com.adventnet.zoho.search.dfslucene9.aggregations.workers;

import com.adventnet.zoho.search.aggregations.Aggregator;

public class MaxAggregationWorker extends AggregationWorker {

	/**
	 * Starts at Long.MIN_VALUE, so an entry whose docs all lack the field reports Long.MIN_VALUE.
	 */
	long max = Long.MIN_VALUE;
	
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
		}
	}

	@Override
	public Object collectResponse() {
		return max;
	}
}
