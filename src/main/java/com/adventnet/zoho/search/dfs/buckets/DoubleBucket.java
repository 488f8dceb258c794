/*
 * Groups double values by storing their raw bits in a LongHash, converting back to double when
 * keys are read or compared.
 */
package com.adventnet.zoho.search.dfs.buckets;

import com.adventnet.zoho.search.dfs.model.arrays.BigArrays;
import com.adventnet.zoho.search.dfs.model.hash.LongHash;

/**
 * A group-by level over double values, hashed by their bits.
 */
public class DoubleBucket extends Bucket {

	private final LongHash keys;

	public DoubleBucket(String fieldName, int bucketThreshold, BigArrays bigArrays, boolean isBucketToStoreMeasure) {
		super(fieldName, bucketThreshold, bigArrays, isBucketToStoreMeasure);
		keys = new LongHash(16, bigArrays);
	}

	/**
	 * Adds count to the key, adding the key first if it is new, and returns its ID.
	 */
	public int addInBucketWithCountAndGetID(double key, int count) {
		// doubleToLongBits folds every NaN into one key but keeps 0.0 and -0.0 apart, since their
		// bits differ.
		long id = keys.add(Double.doubleToLongBits(key));
		// LongHash.add returns -1 - id for a known key, so e.g. -4 decodes back to ID 3.
		return addCount((int) (id < 0 ? -1 - id : id), count);
	}

	@Override
	public Object getKeyByID(int id) {
		return Double.longBitsToDouble(keys.get(id));
	}

	@Override
	protected int compareKeys(int id1, int id2) {
		// Double.compare orders -0.0 before 0.0 and NaN after all other values.
		return Double.compare(Double.longBitsToDouble(keys.get(id1)), Double.longBitsToDouble(keys.get(id2)));
	}
}
