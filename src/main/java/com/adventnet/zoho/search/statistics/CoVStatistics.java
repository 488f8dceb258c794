/*
 * Asks the statistics worker for the same three components as standard deviation, because σ and
 * the mean both come from n, Σx and Σx². For example, ratings 4.5, 3.5, 5, 2 and 4 give n 5, Σx 19
 * and Σx² 77.5, so the mean is 3.8, σ is about 1.03 and the coefficient is about 0.27.
 */
package com.adventnet.zoho.search.statistics;

import java.util.EnumSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Coefficient of variation of one field: σ / (Σx/n).
 */
public class CoVStatistics extends MathStatisticsInput {

	public CoVStatistics(String statisticsName, Type statsType, JSONObject fieldNameVsType) {
		super(statisticsName, statsType, fieldNameVsType);
	}

	@Override
	public Set<CommonStatisticsComponents> getRequiredMathList() {
		return EnumSet.of(CommonStatisticsComponents.COUNT, CommonStatisticsComponents.SUM_X, CommonStatisticsComponents.SUM_XX);
	}
}
