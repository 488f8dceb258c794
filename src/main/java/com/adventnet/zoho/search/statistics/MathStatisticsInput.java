/*
 * Holds the name, type and field map of one statistics entry and returns them unchanged.
 * Subclasses add only the set of sums their formula needs.
 */
package com.adventnet.zoho.search.statistics;

import org.json.JSONObject;

/**
 * A statistics input computed from the count and sums of its fields' values; the final formula is
 * applied by whoever reads the response.
 */
public abstract class MathStatisticsInput implements StatisticsInput, MathRequirementsProvider {

	private final String statisticsName;
	private final Type statsType;
	/**
	 * Field name to type code as given in the request; the object is stored, not copied, so later
	 * changes to it show through getFieldNameVsTypeObj.
	 */
	private final JSONObject fieldNameVsType;

	protected MathStatisticsInput(String statisticsName, Type statsType, JSONObject fieldNameVsType) {
		this.statisticsName = statisticsName;
		this.statsType = statsType;
		this.fieldNameVsType = fieldNameVsType;
	}

	@Override
	public String getStatisticsName() {
		return statisticsName;
	}

	@Override
	public Type getStatsType() {
		return statsType;
	}

	@Override
	public JSONObject getFieldNameVsTypeObj() {
		return fieldNameVsType;
	}
}
