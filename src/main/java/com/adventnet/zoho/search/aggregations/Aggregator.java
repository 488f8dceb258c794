/*
 * Builds and holds one requested aggregation. fromJSON reads an entry of the request's
 * aggregatorList, picks the subclass for its type and passes the name, field and field type to it.
 * The four fields are final, so an aggregator never changes after construction.
 */
package com.adventnet.zoho.search.aggregations;

import org.json.JSONObject;

/**
 * One aggregation of a search request: a name for the response, the field it reads, its type and
 * the field's FieldDataType code. CARDINALITY and PERCENTILE use this class as it is.
 */
public class Aggregator {

	private final String aggregationName;
	private final String fieldName;
	private final Type aggType;
	private final int fieldType;

	public Aggregator(String aggregationName, String fieldName, Type aggType, int fieldType) {
		this.aggregationName = aggregationName;
		this.fieldName = fieldName;
		this.aggType = aggType;
		this.fieldType = fieldType;
	}

	/**
	 * Builds an aggregator from one entry of the request's aggregator list, e.g.
	 * {"analytics_name":"sum_price","analytics_type":"SUM","field_name":"price","field_type":1}.
	 * A GROUPBY entry carries the further keys that GroupByAggregator.fromJSON reads.
	 */
	public static Aggregator fromJSON(JSONObject json) {
		String name = json.getString("analytics_name");
		String typeName = json.getString("analytics_type");
		// Type.getAggregatorType gives null for a name it does not know. That null becomes an
		// IllegalArgumentException naming the bad type, before field_name and field_type are read.
		Type type = Type.getAggregatorType(typeName);
		if (type == null) {
			throw new IllegalArgumentException("Unknown analytics_type " + typeName);
		}
		// getString and getInt throw JSONException when field_name or field_type is missing.
		String field = json.getString("field_name");
		int fieldType = json.getInt("field_type");
		switch (type) {
		case MAX:
			return new MaxAggregator(name, field, type, fieldType);
		case MIN:
			return new MinAggregator(name, field, type, fieldType);
		case SUM:
			return new SumAggregator(name, field, type, fieldType);
		case AVG:
			return new AvgAggregator(name, field, type, fieldType);
		case GROUPBY:
			// GROUPBY gets the whole entry so it can read its own keys; the other types need only
			// the four values.
			return GroupByAggregator.fromJSON(name, field, fieldType, json);
		default:
			return new Aggregator(name, field, type, fieldType);
		}
	}

	public String getAggregationName() {
		return aggregationName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public Type getAggType() {
		return aggType;
	}

	public int getFieldType() {
		return fieldType;
	}
}
