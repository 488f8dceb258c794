/*
 * Adds up one field over the collected docs: type 1 as a long sum and other types as a double sum
 * of decoded double bits. collectResponse returns the long for type 1, the double for type 3, and
 * 0 for any other type.
 */
package com.adventnet.zoho.search.dfslucene9.aggregations.workers;

import com.adventnet.zoho.search.aggregations.Aggregator;

public class SumAggregationWorker extends AggregationWorker {

	long longSum = 0L;
	double doubleSum = 0.0D;
	
	public SumAggregationWorker(Aggregator aggregator) {
		super(aggregator);
	}

	@Override
	public void doWork(int doc) throws Exception {
		boolean docExists = primaryCachedDV.isDocExists(doc);
		
		if(docExists) {
			long value = primaryCachedDV.getNumericValue(doc);
			
			if(fieldType == 1) {
				// Long addition wraps silently on overflow under Java arithmetic.
				longSum += value;
			}
			else {
				doubleSum += Double.longBitsToDouble(value);
			}
		}
	}

	@Override
	public Object collectResponse() {
		
		if(fieldType == 1) {
			return longSum;
		}
		else if(fieldType == 3) {
			return doubleSum;
		}
		
		return 0;
	}
}
