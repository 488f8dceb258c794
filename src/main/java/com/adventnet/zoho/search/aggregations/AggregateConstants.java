/*
 * Collects the fixed caps and sketch sizes that the aggregations share.
 */
package com.adventnet.zoho.search.aggregations;

/**
 * Limits and sizes of the aggregations.
 */
public final class AggregateConstants {

	/** Default cap on the distinct keys of a group-by level. */
	public static final int BUCKET_THRESHOLD = 1000;

	/** Cap on the distinct keys of an hour-wise date level: the hours of a leap year. */
	public static final int HOUR_AGGREGATION_BUCKETSIZE = 24 * 366;

	/** HyperLogLog parameters of the string cardinality; whoever merges the sketches must use the same. */
	public static final int LOG_2M = 14;
	/**
	 * With LOG_2M 14 the sketch has 2^14 = 16384 registers, each REG_WIDTH 5 bits wide.
	 */
	public static final int REG_WIDTH = 5;

	/** t-digest compression of the percentile. */
	public static final int COMPRESSION_FACTOR = 100;

	/**
	 * A percentile is refused when the field has fewer unique values than this while the search
	 * matched at least MAX_TOTAL_HITS_COUNT documents.
	 */
	public static final int PERCENTILE_MAX_UNIQUE_TERMS_LIMIT = 100;
	/**
	 * Both limits must hold together: for example, 50 unique values refuse the percentile at
	 * 100000 hits but not at 99999.
	 */
	public static final int MAX_TOTAL_HITS_COUNT = 100000;

	/**
	 * Private, so no instance can be made.
	 */
	private AggregateConstants() {
	}
}
