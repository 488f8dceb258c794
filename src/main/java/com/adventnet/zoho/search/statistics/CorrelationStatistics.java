/*
 * Needs every component, the Y sums included, because r uses both fields' sums, squares and cross
 * products. For example, the test's prices and ratings give r = 2825 / √(2335000 · 26.5), about
 * 0.36.
 */
package com.adventnet.zoho.search.statistics;

import java.util.EnumSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Pearson correlation of two fields: r = (nΣxy − ΣxΣy) / √((nΣx² − (Σx)²)(nΣy² − (Σy)²)).
 */
public class CorrelationStatistics extends MathStatisticsInput {

	public CorrelationStatistics(String statisticsName, Type statsType, JSONObject fieldNameVsType) {
		super(statisticsName, statsType, fieldNameVsType);
	}

	@Override
	public Set<CommonStatisticsComponents> getRequiredMathList() {
		return EnumSet.allOf(CommonStatisticsComponents.class);
	}
}
