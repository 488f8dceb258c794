/*
 * Groups string terms: a BytesRefHash gives each distinct byte sequence a dense ID for Bucket's
 * counts, and terms are decoded as UTF-8 for output and compared bytewise for sorting.
 */
package com.adventnet.zoho.search.dfs.buckets;

import com.adventnet.zoho.search.dfs.model.arrays.BigArrays;

import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefHash;

/**
 * A group-by level over the UTF-8 terms of a sorted doc values field, held in a BytesRefHash.
 */
public class StringBucket extends Bucket {

	private final BytesRefHash keys = new BytesRefHash();
	private final BytesRef scratch1 = new BytesRef();
	/**
	 * A second scratch is needed because compareKeys holds two terms at once; get points a scratch
	 * at the stored term, valid only until the next get on that scratch.
	 */
	private final BytesRef scratch2 = new BytesRef();

	public StringBucket(String fieldName, int bucketThreshold, BigArrays bigArrays, boolean isBucketToStoreMeasure) {
		super(fieldName, bucketThreshold, bigArrays, isBucketToStoreMeasure);
	}

	/**
	 * Adds count to the term bytes[offset, offset + length), adding the term first if it is new,
	 * and returns its ID. BytesRefHash hashes the term itself, so hash is not used.
	 */
	public int addInBucketWithCountAndGetID(byte[] bytes, int hash, int offset, int length, int count) {
		// BytesRefHash copies the bytes into its own pool, so the caller may reuse its array after
		// the call.
		int id = keys.add(new BytesRef(bytes, offset, length));
		return addCount(id < 0 ? -1 - id : id, count);
	}

	@Override
	public Object getKeyByID(int id) {
		return keys.get(id, scratch1).utf8ToString();
	}

	@Override
	protected int compareKeys(int id1, int id2) {
		return keys.get(id1, scratch1).compareTo(keys.get(id2, scratch2));
	}
}
