/*
 * Holds the settings of one group-by aggregation as read from a request entry. fromJSON fills in
 * defaults for missing keys and passes everything to the constructor, which stores the values
 * unchanged; readers get them through the getters. The aggregation name, main field and field type
 * go to the Aggregator base, and the type is always GROUPBY.
 */
package com.adventnet.zoho.search.aggregations;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Groups the matching documents by the main field and then by each additional field, with
 * measures per row. Sort type 0 orders the main keys by count and 1 by key; sort order 0 is
 * descending and 1 ascending.
 */
public class GroupByAggregator extends Aggregator {

	/**
	 * Set to AggregateConstants.BUCKET_THRESHOLD when the entry has no bucket_threshold.
	 */
	private final int bucketThreshold;
	private final JSONArray measureJSON;
	private final JSONArray additionalFields;
	private final int sortOrder;
	private final int sortType;
	private final boolean isDateField;
	/**
	 * Null unless isDateField is set; otherwise a new object that holds only those of the three
	 * date keys present in the entry.
	 */
	private final JSONObject dateParms;

	public GroupByAggregator(String aggregationName, String fieldName, int fieldType, int bucketThreshold, JSONArray measureJSON,
			JSONArray additionalFields, int sortOrder, int sortType, boolean isDateField, JSONObject dateParms) {
		super(aggregationName, fieldName, Type.GROUPBY, fieldType);
		this.bucketThreshold = bucketThreshold;
		this.measureJSON = measureJSON;
		this.additionalFields = additionalFields;
		this.sortOrder = sortOrder;
		this.sortType = sortType;
		this.isDateField = isDateField;
		this.dateParms = dateParms;
	}

	/**
	 * Reads the group-by keys of a request entry. "measures" and "additional_fields" are passed on
	 * as they are; a date field takes "date_format", "timezone" and "dateaggregation_type" from
	 * the entry itself.
	 */
	static GroupByAggregator fromJSON(String aggregationName, String fieldName, int fieldType, JSONObject json) {
		// optBoolean gives false when isdate_field is missing, so such an entry never gets date
		// parameters.
		boolean isDateField = json.optBoolean("isdate_field");
		// optJSONArray gives null for a missing measures or additional_fields key, so both getters
		// may return null; missing sortorder and sorttype both become 0, which means descending by
		// count.
		return new GroupByAggregator(aggregationName, fieldName, fieldType,
				json.optInt("bucket_threshold", AggregateConstants.BUCKET_THRESHOLD),
				json.optJSONArray("measures"), json.optJSONArray("additional_fields"),
				json.optInt("sortorder", 0), json.optInt("sorttype", 0), isDateField,
				isDateField ? new JSONObject(json, "date_format", "timezone", "dateaggregation_type") : null);
	}

	public int getBucketThreshold() {
		return bucketThreshold;
	}

	public JSONArray getMeasureJSON() {
		return measureJSON;
	}

	public JSONArray getAdditionalFields() {
		return additionalFields;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public int getSortType() {
		return sortType;
	}

	public boolean isDateField() {
		return isDateField;
	}

	public JSONObject getDateParms() {
		return dateParms;
	}
}
