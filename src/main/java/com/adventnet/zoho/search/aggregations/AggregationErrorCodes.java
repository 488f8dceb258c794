/*
 * Maps each aggregation failure to the numeric code reported in its response.
 */
package com.adventnet.zoho.search.aggregations;

/**
 * Error codes written as "error_code" into an aggregation's "value".
 */
public enum AggregationErrorCodes {
	FIELD_DOES_NOT_EXISTS_IN_INDEX(601),
	PERCENTILE_UNIQUE_TERMS_LOW(602),
	GROUP_BY_BUCKET_UNIQUE_COUNT_EXCEEDED(603);

	private final int errorCode;

	AggregationErrorCodes(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * For example, 603 for GROUP_BY_BUCKET_UNIQUE_COUNT_EXCEEDED.
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
