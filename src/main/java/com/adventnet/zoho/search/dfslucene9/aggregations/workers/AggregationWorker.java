package com.adventnet.zoho.search.dfslucene9.aggregations.workers;

import com.adventnet.zoho.search.aggregations.AggregateConstants;
import com.adventnet.zoho.search.aggregations.AggregationErrorCodes;
import com.adventnet.zoho.search.aggregations.Aggregator;
import com.adventnet.zoho.search.aggregations.GroupByAggregator;
import com.adventnet.zoho.search.aggregations.Type;
import com.adventnet.zoho.search.dfslucene9.CachedDV;

import org.json.JSONObject;

/**
 * Subclasses read values through primaryCachedDV, which must be set before the first process call;
 * the constructor leaves it null.
 */
public abstract class AggregationWorker {

	private Aggregator aggregator = null;

	protected String fieldName = null;

	protected String aggregationName = null;

	protected Type aggType = null;

	protected CachedDV primaryCachedDV = null;

	protected int fieldType;

	protected long docCount = 0;

	/**
	 * Instantiates a new aggregation worker.
	 *
	 * @param aggregator the aggregator object
	 */
	public AggregationWorker(Aggregator aggregator) {
		// These values are copied once, so later changes made through the aggregator are not seen
		// by the worker.
		this.aggregator = aggregator;
		this.fieldName = aggregator.getFieldName();
		this.aggregationName = aggregator.getAggregationName();
		this.fieldType = aggregator.getFieldType();
		this.aggType = aggregator.getAggType();
	}

	/**
	 * Sets the primary cached dv.
	 *
	 * @param obj the new primary cached dv
	 */
	public void setPrimaryCachedDV(CachedDV obj) {
		this.primaryCachedDV = obj;
	}

	/**
	 * Gets the field name.
	 *
	 * @return the field name
	 */
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * Gets the field type.
	 *
	 * @return the field type
	 */
	public int getFieldType() {
		return fieldType;
	}

	/**
	 * Counts the document and passes it to this worker.
	 *
	 * @param doc the doc
	 * @throws Exception the exception
	 */
	public void process(int doc) throws Exception {
		// Counted before doWork, so a doc counts even when the worker skips it for lacking a
		// value; docCount is the number of docs passed in, not docs having the field.
		docCount++;
		doWork(doc);
	}

	/**
	 * Gets the worker.
	 *
	 * @param aggregationName the aggregation name
	 * @param fieldName       the field name
	 * @param aggType         the agg type
	 * @param aggregator      the aggregator
	 * @return the worker
	 */
	public static AggregationWorker getWorker(String aggregationName, String fieldName, Type aggType,
			Aggregator aggregator) {
		AggregationWorker aggregationWorker = null;

		// A null aggType throws NullPointerException here; a type without a case returns null,
		// which callers must handle.
		switch (aggType) {
		case MAX:
			aggregationWorker = new MaxAggregationWorker(aggregator);
			break;
		case CARDINALITY:
			aggregationWorker = new CardinalityAggregationWorker(aggregator, AggregateConstants.LOG_2M,
					AggregateConstants.REG_WIDTH);
			break;
		case MIN:
			aggregationWorker = new MinAggregationWorker(aggregator);
			break;
		case SUM:
			aggregationWorker = new SumAggregationWorker(aggregator);
			break;
		case AVG:
			aggregationWorker = new AvgAggregationWorker(aggregator);
			break;
		case PERCENTILE:
			aggregationWorker = new PercentileAggregationWorker(aggregator, AggregateConstants.COMPRESSION_FACTOR);
			break;
		case GROUPBY:
			// GROUPBY requires a GroupByAggregator; any other aggregator makes this cast throw
			// ClassCastException.
			GroupByAggregator groupByAggregator = (GroupByAggregator) aggregator;
			aggregationWorker = new GroupByAggregationWorker(aggregator, groupByAggregator.getMeasureJSON(),
					groupByAggregator.getAdditionalFields(), groupByAggregator.getSortOrder(),
					groupByAggregator.getSortType());
			break;
		default:
			break;
		}
		return aggregationWorker;
	}

	/**
	 * Do work.
	 *
	 * @param doc the doc
	 * @throws Exception the exception
	 */
	protected abstract void doWork(int doc) throws Exception;

	/**
	 * Collect response.
	 *
	 * @return the object
	 * @throws Exception the exception
	 */
	protected abstract Object collectResponse() throws Exception;

	/**
	 * Gets the response.
	 *
	 * @return the response
	 * @throws Exception the exception
	 */
	public JSONObject getResponse() throws Exception {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("field_name", fieldName);
		jsonObject.put("analytics_name", aggregationName);
		jsonObject.put("analytics_type", aggType);
		// With no docs processed, value holds an error object with the field-missing code instead
		// of the subclass response.
		if (docCount > 0) {
			jsonObject.put("value", collectResponse());
		} else {
			jsonObject.put("value", getFieldNotExistsResponse());
		}
		return jsonObject;
	}

	public JSONObject getFieldNotExistsResponse() {
		JSONObject resultObj = new JSONObject();
		resultObj.put("error_code", AggregationErrorCodes.FIELD_DOES_NOT_EXISTS_IN_INDEX.getErrorCode());
		return resultObj;
	}

	public Aggregator getAggregator() {
		return this.aggregator;
	}

}
