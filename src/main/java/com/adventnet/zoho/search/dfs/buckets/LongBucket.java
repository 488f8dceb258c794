/*
 * Groups long values: a LongHash gives each distinct value a dense ID, which Bucket uses to index
 * counts, and maps IDs back to values for output and sorting.
 */
package com.adventnet.zoho.search.dfs.buckets;

import com.adventnet.zoho.search.dfs.model.arrays.BigArrays;
import com.adventnet.zoho.search.dfs.model.hash.LongHash;

/**
 * A group-by level over long values.
 */
public class LongBucket extends Bucket {

	protected final LongHash keys;

	public LongBucket(String fieldName, int bucketThreshold, BigArrays bigArrays, boolean isBucketToStoreMeasure) {
		super(fieldName, bucketThreshold, bigArrays, isBucketToStoreMeasure);
		keys = new LongHash(16, bigArrays);
	}

	/**
	 * Adds count to the key, adding the key first if it is new, and returns its ID.
	 */
	public int addInBucketWithCountAndGetID(long key, int count) {
		long id = keys.add(key);
		// A negative result marks a key already present: -1 - id turns -4 back into ID 3, so both
		// cases add to the right count.
		return addCount((int) (id < 0 ? -1 - id : id), count);
	}

	@Override
	public Object getKeyByID(int id) {
		return keys.get(id);
	}

	@Override
	protected int compareKeys(int id1, int id2) {
		return Long.compare(keys.get(id1), keys.get(id2));
	}
}
