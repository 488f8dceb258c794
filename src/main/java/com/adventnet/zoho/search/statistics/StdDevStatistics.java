/*
 * Asks for n, Σx and Σx², all that the formula needs. For example, prices 100, 250, 400, 50 and
 * 900 give Σx²/n 209000 and mean 340, so σ = √93400, about 305.6.
 */
package com.adventnet.zoho.search.statistics;

import java.util.EnumSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Standard deviation of one field: σ = √(Σx²/n − (Σx/n)²).
 */
public class StdDevStatistics extends MathStatisticsInput {

	public StdDevStatistics(String statisticsName, Type statsType, JSONObject fieldNameVsType) {
		super(statisticsName, statsType, fieldNameVsType);
	}

	@Override
	public Set<CommonStatisticsComponents> getRequiredMathList() {
		return EnumSet.of(CommonStatisticsComponents.COUNT, CommonStatisticsComponents.SUM_X, CommonStatisticsComponents.SUM_XX);
	}
}
