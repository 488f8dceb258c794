/*
 * Lists the codes a statistics result reports in place of sums; each constant carries the number
 * that is written into the response.
 */
package com.adventnet.zoho.search.statistics;

/**
 * Error codes written as "error_code" into a statistics entry's "value".
 */
public enum StatisticsErrorCodes {
	FIELD_DOES_NOT_EXISTS_IN_INDEX(601);

	private final int errorCode;

	StatisticsErrorCodes(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
