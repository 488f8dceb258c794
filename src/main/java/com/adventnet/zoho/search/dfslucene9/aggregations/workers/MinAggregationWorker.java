package com.adventnet.zoho.search.dfslucene9.aggregations.workers;

import com.adventnet.zoho.search.aggregations.Aggregator;

public class MinAggregationWorker extends AggregationWorker {

	/**
	 * Starts at Long.MAX_VALUE, so an entry whose docs all lack the field reports Long.MAX_VALUE.
	 */
	long min = Long.MAX_VALUE;
	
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
		}
	}

	@Override
	public Object collectResponse() {
		return min;
	}
}
