/*
 * Feeds each collected doc's numeric field value into an AVL-tree t-digest built with the given
 * compression, and returns the digest serialized and Base64-encoded as a string.
 */
package com.adventnet.zoho.search.dfslucene9.aggregations.workers;

import com.adventnet.zoho.search.aggregations.Aggregator;
import com.tdunning.math.stats.AVLTreeDigest;

import java.nio.ByteBuffer;
import java.util.Base64;

public class PercentileAggregationWorker extends AggregationWorker {

	private int compressionFactor;
	
	AVLTreeDigest tDigest = null;
	
	public PercentileAggregationWorker(Aggregator aggregator, int compressionFactor) {
		super(aggregator);
		this.compressionFactor = compressionFactor;
		tDigest = new AVLTreeDigest(compressionFactor);
	}

	@Override
	public void doWork(int doc) throws Exception {
		boolean docExists = primaryCachedDV.isDocExists(doc);
		
		if(docExists) {
			long value = primaryCachedDV.getNumericValue(doc);
			
			// Type 1 values are added as longs; every other type is decoded from stored double
			// bits.
			if(fieldType == 1) {
				tDigest.add(value);
			}
			else {
				tDigest.add(Double.longBitsToDouble(value));
			}
		}
	}

	@Override
	public Object collectResponse() {
		// byteSize gives the exact length that asBytes writes into the wrapped buffer.
		byte[] byteArr = new byte[tDigest.byteSize()];
		tDigest.asBytes(ByteBuffer.wrap(byteArr));
		
		return Base64.getEncoder().encodeToString(byteArr);
	}
}
