/*
 * Describes one statistics entry by name, type and fields, and builds the matching subclass from
 * the request's JSON. Each Type maps to exactly one class.
 */
package com.adventnet.zoho.search.statistics;

import java.util.Locale;

import org.json.JSONObject;

/**
 * One statistics entry of a search request.
 */
public interface StatisticsInput {

	String getStatisticsName();

	Type getStatsType();

	/**
	 * Field name to FieldDataType code, e.g. {"price":1,"rating":3}.
	 */
	JSONObject getFieldNameVsTypeObj();

	/**
	 * Builds the input from one entry of the request's statistics list, e.g.
	 * {"analytics_name":"corr","analytics_type":"CORRELATION","field_vs_type":{"price":1,"rating":3}}.
	 * The type name is matched case-insensitively.
	 */
	static StatisticsInput fromJSON(JSONObject json) {
		// getString and getJSONObject throw JSONException when a key is missing, so an incomplete
		// entry fails here rather than later.
		String name = json.getString("analytics_name");
		// Upper-casing with Locale.ROOT keeps the match independent of the default locale; an
		// unknown type name makes valueOf throw IllegalArgumentException.
		Type type = Type.valueOf(json.getString("analytics_type").toUpperCase(Locale.ROOT));
		JSONObject fieldVsType = json.getJSONObject("field_vs_type");
		// The switch covers every Type constant and has no default, so adding a constant without a
		// case here fails to compile.
		return switch (type) {
			case CORRELATION -> new CorrelationStatistics(name, type, fieldVsType);
			case COEFFICIENT_OF_VARIATION -> new CoVStatistics(name, type, fieldVsType);
			case STD_DEVIATION -> new StdDevStatistics(name, type, fieldVsType);
		};
	}
}
