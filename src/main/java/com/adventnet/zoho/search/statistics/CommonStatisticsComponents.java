/*
 * Names the count and sums a request can ask for; each input's getRequiredMathList picks a subset,
 * and the test reads them back as keys of the returned value.
 */
package com.adventnet.zoho.search.statistics;

/**
 * The count and sums a statistics worker gathers; X is the first field and Y the second.
 */
public enum CommonStatisticsComponents {
	COUNT, SUM_X, SUM_XX, SUM_Y, SUM_YY, SUM_XY
}
