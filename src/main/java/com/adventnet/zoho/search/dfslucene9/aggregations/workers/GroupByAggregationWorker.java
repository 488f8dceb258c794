/*
 * Groups each collected document by a main field and then by each additional group-by field in
 * turn, counting documents per key path and feeding measure workers at the deepest level. doWork
 * adds the doc's main value to buckets[0] and each additional value to buckets[i + 1], linking
 * every key to the ID of its parent path. collectResponse later walks the sorted top main keys
 * down through sorted sub-buckets, depth first, and emits one JSON row per full key path with its
 * count and measures. setBucketInfo, and setDV when additional fields or measures exist, must be
 * called before doWork, which reads both. Once any bucket passes its threshold, a sticky flag
 * stops all further work, and the response is only an error code.
 */
package com.adventnet.zoho.search.dfslucene9.aggregations.workers;

import com.adventnet.zoho.search.aggregations.AggregateConstants;
import com.adventnet.zoho.search.aggregations.AggregationErrorCodes;
import com.adventnet.zoho.search.aggregations.Aggregator;
import com.adventnet.zoho.search.aggregations.AvgAggregator;
import com.adventnet.zoho.search.aggregations.MaxAggregator;
import com.adventnet.zoho.search.aggregations.MinAggregator;
import com.adventnet.zoho.search.aggregations.SumAggregator;
import com.adventnet.zoho.search.aggregations.Type;
import com.adventnet.zoho.search.aggregations.Type.FieldDataType;
import com.adventnet.zoho.search.aggregations.Type.MeasureType;
import com.adventnet.zoho.search.dfs.buckets.Bucket;
import com.adventnet.zoho.search.dfs.buckets.DateBucket;
import com.adventnet.zoho.search.dfs.buckets.DoubleBucket;
import com.adventnet.zoho.search.dfs.buckets.LongBucket;
import com.adventnet.zoho.search.dfs.buckets.MeasureInfo;
import com.adventnet.zoho.search.dfs.buckets.StringBucket;
import com.adventnet.zoho.search.dfslucene9.CachedDV;
import com.adventnet.zoho.search.dfslucene9.statistics.workers.CommonStatisticsWorker;
import com.adventnet.zoho.search.dfslucene9.statistics.workers.StatisticsWorker;
import com.adventnet.zoho.search.statistics.CoVStatistics;
import com.adventnet.zoho.search.statistics.CorrelationStatistics;
import com.adventnet.zoho.search.statistics.StatisticsInput;
import com.adventnet.zoho.search.statistics.StdDevStatistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Groups documents by the main field and then by each additional field in order. buckets[0] holds
 * main-field keys and buckets[i + 1] holds keys of additional field i. Each entry is linked to its
 * parent's path (the bucket's pair ID), and measures hang off the deepest level.
 */
public class GroupByAggregationWorker extends AggregationWorker {
	
	/**
	 * Measures left after COUNT entries are dropped; index i here matches index i of
	 * measureFieldNames, measureFieldType, measureAggType and measureStatsKeys.
	 */
	public JSONArray measureJSON = null;
	/**
	 * Kept as raw JSON because collectResponse reads each level's "sortorder" and "sorttype" from
	 * entry level - 1.
	 */
	public JSONArray additionalGroupByFields = null;
	
	/**
	 * Set to buckets[0] on the first doWork call.
	 */
	private Bucket mainBucket = null;
	
	private boolean isMeasure = false;
	private boolean isAdditionalFields = false;
	
	private int additionalFieldsLength = 0;
	private int measureLength = 0;
	
	/**
	 * Parallel arrays: entry i names the field and type whose keys go into buckets[i + 1].
	 */
	private String[] addFieldNames = null;
	private int[] addFieldType = null;
	
	/**
	 * Per measure, every input field and its type; non-statistics measures read only entry 0.
	 */
	private String[][] measureFieldNames = null;
	private int[][] measureFieldType = null;
	private MeasureType[] measureAggType = null;
	/**
	 * Each key has the form "field::type" and is split when the response is built.
	 */
	private String[] measureStatsKeys = null;
	
	/**
	 * Sticky: once set, doWork ignores every later doc and collectResponse returns only the error
	 * code.
	 */
	private boolean isErrorCode = false;
	
	private int mainBucketThreshold = AggregateConstants.BUCKET_THRESHOLD;
	private int additionalBucketThreshold = AggregateConstants.BUCKET_THRESHOLD;
	
	/**
	 * Doc-value readers keyed by field name, for the additional and measure fields; the main field
	 * is read through primaryCachedDV instead.
	 */
	private Map<String, CachedDV> cachedDV = null;
	private Bucket[] buckets = null;

	/**
	 * When true, measure workers built earlier get their readers replaced from the current map
	 * before processing, so a worker made on an earlier segment reads the current one.
	 */
	private boolean resetMeasureDV;
	
	protected int sortOrder;
	protected int sortType;
	
	public GroupByAggregationWorker(Aggregator aggregator, JSONArray measureJSON, JSONArray additionalFields, int sortOrder, int sortType) {
		super(aggregator);
		
		this.sortOrder = sortOrder;
		this.sortType = sortType;
		
		// This stays true even if every measure is COUNT; measureLength is then 0 and no measure
		// work runs.
		this.isMeasure = measureJSON != null && measureJSON.length() > 0;
		this.isAdditionalFields = additionalFields != null && additionalFields.length() > 0;
		
		if(isMeasure) {
			populateMeasureInfo(measureJSON);
		}
		
		if (isAdditionalFields) {
			populateAdditionalFieldsInfo(additionalFields);
		}
	}
	
	public void setDV(Map<String, CachedDV> cachedDV) {
		this.cachedDV = cachedDV;
	}
	
	public Bucket[] getBucketArr() {
		return this.buckets;
	}

	public void setBucketInfo(Bucket[] buckets) {
		this.buckets = buckets;
	}
	
	public void resetMeasureDV(boolean reset) {
		this.resetMeasureDV = reset;
	}
	
	public void setMainBucketThreshold(int threshold) {
		this.mainBucketThreshold = threshold;
	}
	
	public void setAdditionalBucketThreshold(int threshold) {
		this.additionalBucketThreshold = threshold;
	}
	
	/**
	 * COUNT measures are dropped here, since every output row already carries its doc count from
	 * the buckets.
	 */
	private JSONArray preProcessAndIgnoreCountMeasure(JSONArray measureJSON) {
		JSONArray finalArr = new JSONArray();
		
		for(int i = 0; i < measureJSON.length(); i++) {
			JSONObject jsonObject = measureJSON.getJSONObject(i);
			String aggregationType = jsonObject.getString("measure_type");
			
			Type aggregatorType = Type.getAggregatorType(aggregationType);
			
			if(aggregatorType != Type.COUNT) {
				finalArr.put(jsonObject);
			}
		}
		
		return finalArr;
	}
	
	/**
	 * Each measure object must hold measure_field_names, measure_type, measure_field_vs_type with
	 * an int for each listed field, and measure_stats_type_key; with org.json a missing key throws
	 * JSONException.
	 */
	private void populateMeasureInfo(JSONArray measureJSON) {
		JSONArray finalMeasureArr = preProcessAndIgnoreCountMeasure(measureJSON);
		this.measureJSON = finalMeasureArr;
		
		this.measureLength = (finalMeasureArr != null) ? finalMeasureArr.length() : 0;
		
		this.measureFieldNames = new String[measureLength][];
		this.measureFieldType = new int[measureLength][];
		
		this.measureAggType = new MeasureType[measureLength];
		
		this.measureStatsKeys = new String[measureLength];
		
		for(int i = 0; i < measureLength; i++) {
			JSONObject jsonObject = finalMeasureArr.getJSONObject(i);
			
			JSONArray measure_field_names = jsonObject.getJSONArray("measure_field_names");
			String measureType = jsonObject.getString("measure_type");
			
			int fieldCount = measure_field_names.length();
			
			measureFieldNames[i] = new String[fieldCount];
			measureFieldType[i] = new int[fieldCount];
			
			JSONObject measureFieldVSType = jsonObject.getJSONObject("measure_field_vs_type");
			
			for(int j = 0; j < fieldCount; j++) {
				String fieldName = measure_field_names.getString(j);
				
				int fieldType = measureFieldVSType.getInt(fieldName);
				
				//populating into variables
				this.measureFieldNames[i][j] = fieldName;
				this.measureFieldType[i][j] = fieldType;
			}
			
			this.measureStatsKeys[i] = jsonObject.getString("measure_stats_type_key");
			this.measureAggType[i] = MeasureType.getMeasureType(measureType);
		}
	}
	
	/**
	 * Each entry needs field_name and field_type, and its array position sets its grouping level.
	 */
	private void populateAdditionalFieldsInfo(JSONArray additionalFields) {
		this.additionalFieldsLength = (additionalFields != null) ? additionalFields.length() : 0;
		
		this.additionalGroupByFields = additionalFields;
		
		this.addFieldNames = new String[additionalFieldsLength];
		this.addFieldType = new int[additionalFieldsLength];
		
		for(int i = 0; i < additionalFieldsLength; i++) {
			JSONObject jsonObject = additionalGroupByFields.getJSONObject(i);
			
			String fName = jsonObject.getString("field_name");
			int fType = jsonObject.getInt("field_type");
			
			this.addFieldNames[i] = fName;
			this.addFieldType[i] = fType;
		}
	}
	
	/**
	 * Returns -1 when the doc has no value for the field, and otherwise the key's ID after its
	 * count goes up by one; a field type matching no branch adds nothing and returns 0.
	 */
	private int loadValueInBucket(int doc, Bucket bucket, CachedDV cachedDV, int fieldType) throws Exception {
		int parentID = 0;
		
		boolean docExists = cachedDV.isDocExists(doc);
		
		if(!docExists) {
			return -1;
		}
		
		if(fieldType == FieldDataType.NUMERIC.getValue()) {
			if(bucket instanceof DateBucket) {
				DateBucket dateBucket = (DateBucket) bucket;
				long value = cachedDV.getNumericValue(doc);
				
				// A DateBucket turns the raw value into its own key form, so different raw values
				// can share one date key.
				long formattedKey = dateBucket.checkForDateAndReturnKey(value);
				parentID = dateBucket.addInBucketWithCountAndGetID(formattedKey, 1);
			}
			else {
				LongBucket longBucket = (LongBucket) bucket;
				long value = cachedDV.getNumericValue(doc);
				parentID = longBucket.addInBucketWithCountAndGetID(value, 1);
			}
		}
		else if(fieldType == FieldDataType.STRING.getValue()) {			
			byte[] bytes = cachedDV.getByteValue(doc);
			StringBucket stringBucket = (StringBucket) bucket;
			// The key is the full byte array, from offset 0 to its length, with Arrays.hashCode as
			// its hash.
			parentID = stringBucket.addInBucketWithCountAndGetID(bytes, Arrays.hashCode(bytes), 0, bytes.length, 1);
		}
		else if(fieldType == FieldDataType.DECIMAL.getValue()) {
			long value = cachedDV.getNumericValue(doc);
			// Decimal doc values are stored as raw double bits in the long.
			double d = Double.longBitsToDouble(value);
			DoubleBucket doubleBucket = (DoubleBucket) bucket;
			parentID = doubleBucket.addInBucketWithCountAndGetID(d, 1);
		}
		
		return parentID;
	}
	
	@Override
	protected void doWork(int doc) throws Exception {
		if(isErrorCode) {
			return;
		}
		
		if(mainBucket == null) {
			this.mainBucket = buckets[0];
		}
		
		// The main field is read through the inherited primaryCachedDV and fieldType.
		int parentID = loadValueInBucket(doc, mainBucket, primaryCachedDV, fieldType);
		
		if(parentID == -1) {
			return; //as doc is not present
		}
		
		//check for an unique count error, we need to set that within this worker and report the same in response
		
		long mainBucketSize = mainBucket.getBucketSize();
		
		// The check runs after the insert, so with a threshold of 1000 the doc that brings the
		// size to 1001 sets the flag.
		if(mainBucketSize > mainBucketThreshold) {
			isErrorCode = true;
			return;
		}
		
		if(isAdditionalFields) {
			
			for(int i = 0; i < additionalFieldsLength; i++) {
				String fName = addFieldNames[i];
				int fieldType = addFieldType[i];
				
				// cachedDV must contain every additional field name.
				CachedDV addCachedDV = cachedDV.get(fName);
				Bucket bucket = buckets[i + 1];
				
				int childID = loadValueInBucket(doc, bucket, addCachedDV, fieldType);
				
				// A doc lacking a later field keeps the counts already added at earlier levels but
				// reaches no leaf and feeds no measures.
				if(childID == -1) {
					return; //as doc is not present
				}
				
				// The returned child count is checked against additionalBucketThreshold in the
				// same way as the main check.
				int noOfChilds = bucket.setParentIDVsCurrentWithCount(parentID, childID, 1);
				
				if(noOfChilds > additionalBucketThreshold) {
					isErrorCode = true;
					return;
				}
				
				if(i + 1 == additionalFieldsLength && isMeasure) { //then all additional fields are inserted in the bucket and we need to populate measure values in that bucket
					// Measures hang off the leaf (parent path, key) pair, which iterateSubBuckets
					// reads back at the leaf.
					MeasureInfo measureObj = bucket.getMeasureInfo(parentID, childID);
					populateMeasureValues(doc, measureObj, cachedDV);
				}
				
				// This level's (parent, key) pair becomes the parent of the next level, so equal keys
				// under different parents stay apart. The last level has no next one.
				if(i + 1 < additionalFieldsLength) {
					parentID = bucket.getPairID(parentID, childID);
				}
			}
		}
		else {
			if(isMeasure) {
				// With no additional fields, the main key is paired with itself, matching the pair
				// that iterateSubBuckets reads at level 1.
				MeasureInfo measureObj = mainBucket.getMeasureInfo(parentID, parentID);
				populateMeasureValues(doc, measureObj, cachedDV);
			}
		}
	}
	
	/**
	 * Keeps one worker per measure index inside each MeasureInfo, creating it on the first doc for
	 * that entry. Statistics measures get a reader map over all their fields, and other measures
	 * get the reader of field 0 as their primary reader.
	 */
	private void populateMeasureValues(int doc, MeasureInfo measureObj, Map<String, CachedDV> valueMap) throws Exception {
		for(int i = 0; i < measureLength; i++) {
			MeasureType measureType = this.measureAggType[i];
			
			if(measureType.isStatistics()) {
				StatisticsWorker worker = (StatisticsWorker) measureObj.getWorker(i);
				
				if(worker != null) {
					//means we have created the worker earlier, we need to set the workers cached-dv information for the current segment as well
					if(resetMeasureDV) {
						// The map is rebuilt from valueMap so the existing worker reads the
						// current readers.
						Map<String, CachedDV> dvMap = new HashMap<>();
						
						for(int j = 0; j < measureFieldNames[i].length; j++) {
							String fieldName = measureFieldNames[i][j];
							CachedDV cachedDV = valueMap.get(fieldName);
							dvMap.put(fieldName, cachedDV);
						}
						
						worker.setCachedDV(dvMap);
						
						if(i == measureLength) {
							resetMeasureDV(false);
						}
					}
					
					worker.process(doc);
				}
				else {
					//constructing fieldVsType and DVMap for the particular measure type
					Map<String, CachedDV> dvMap = new HashMap<>();
					JSONObject fieldVsType = new JSONObject();
					
					for(int j = 0; j < measureFieldNames[i].length; j++) {
						String fieldName = measureFieldNames[i][j];
						int fieldType = measureFieldType[i][j];
						
						CachedDV cachedDV = valueMap.get(fieldName);
						dvMap.put(fieldName, cachedDV);
						
						fieldVsType.put(fieldName, fieldType);
					}
					
					// The worker is named "stats_" plus the measure index, and fieldVsType carries
					// each field's type.
					StatisticsWorker statisticsWorker = constructStatisticsWorkerForMeasure(measureType, "stats_" + i, fieldVsType);
					statisticsWorker.setCachedDV(dvMap);
					statisticsWorker.process(doc);	
					
					measureObj.addWorker(i, statisticsWorker);
				}
			}
			else {
				String measure_field_name = measureFieldNames[i][0];
				int measure_field_type = measureFieldType[i][0];
				
				AggregationWorker worker = (AggregationWorker) measureObj.getWorker(i);
				
				if(worker != null) {
					if(resetMeasureDV) {
						CachedDV primaryCachedDV = valueMap.get(measure_field_name);
						worker.setPrimaryCachedDV(primaryCachedDV);
						
						if(i == measureLength) {
							resetMeasureDV(false);
						}
					}
					
					worker.doWork(doc);
				}
				else {
					// The MAX, MIN, SUM and AVG types each map to their own aggregator and worker,
					// named "agg_" plus the measure index.
					AggregationWorker aggregationWorker = constructAggregationWorker(measureType, i, measure_field_name, measure_field_type);
					CachedDV primaryCachedDV = valueMap.get(measure_field_name);
					aggregationWorker.setPrimaryCachedDV(primaryCachedDV);
					
					aggregationWorker.doWork(doc);
					
					measureObj.addWorker(i, aggregationWorker);
				}
			}
		}
	}
	
	private AggregationWorker constructAggregationWorker(MeasureType aggregatorType, int i, String measure_field_name, int measure_field_type) {
		AggregationWorker aggregationWorker = null;
		Aggregator aggregator = null;
		
		switch(aggregatorType) {
		case MAX : {
			aggregator = new MaxAggregator("agg_" + i, measure_field_name, Type.MAX, measure_field_type); 
			aggregationWorker = new MaxAggregationWorker(aggregator);
			break;
		}
		case MIN : {
			aggregator = new MinAggregator("agg_" + i, measure_field_name, Type.MIN, measure_field_type);
			aggregationWorker = new MinAggregationWorker(aggregator);
			break;
		}
		case SUM : {
			aggregator = new SumAggregator("agg_" + i, measure_field_name, Type.SUM, measure_field_type);
			aggregationWorker = new SumAggregationWorker(aggregator);
			break;
		}
		case AVG : {
			aggregator = new AvgAggregator("agg_" + i, measure_field_name, Type.AVG, measure_field_type);
			aggregationWorker = new AvgAggregationWorker(aggregator);
			break;
		}
		}
		
		return aggregationWorker;
	}
	
	private StatisticsWorker constructStatisticsWorkerForMeasure(MeasureType measureType, String statisticsName, JSONObject fieldVsType) {
		
		Object statisticsInput = null;
		
		switch(measureType) {
		case CORRELATION : {
			statisticsInput = new CorrelationStatistics(statisticsName, com.adventnet.zoho.search.statistics.Type.CORRELATION, fieldVsType);
			break;
		}
		case COEFFICIENT_OF_VARIATION : {
			statisticsInput = new CoVStatistics(statisticsName, com.adventnet.zoho.search.statistics.Type.CORRELATION, fieldVsType);
			break;
		}
		case STD_DEVIATION : {
			statisticsInput = new StdDevStatistics(statisticsName, com.adventnet.zoho.search.statistics.Type.CORRELATION, fieldVsType);
			break;
		}
		}
		
		return new CommonStatisticsWorker((StatisticsInput)statisticsInput);
	}
	private Object getValueOfKey(Bucket bucket, int id) {
		return bucket.getKeyByID(id);
	} 
	
	@Override
	protected Object collectResponse() throws Exception {
		
		// The error object replaces the whole result array.
		if(isErrorCode) {
			JSONObject resultObj = new JSONObject();
			resultObj.put("error_code", AggregationErrorCodes.GROUP_BY_BUCKET_UNIQUE_COUNT_EXCEEDED.getErrorCode());
			return resultObj;
		}
		
		JSONArray resultArray = new JSONArray();
		
		Bucket bucket = buckets[0];
		// Top main keys are limited by mainBucketThreshold and ordered by the constructor's
		// sortOrder and sortType; LinkedHashMap keeps that order, and only its keys are used here.
		LinkedHashMap<Integer, Integer> topParentBucket = bucket.getTopParentBucket(mainBucketThreshold, sortOrder, sortType);
		
		for(int parentID : topParentBucket.keySet()) { 
			int count = bucket.getCountByID(parentID);
			// Each top key starts a fresh key list at level 1 with its own doc count.
			iterateSubBuckets(bucket, parentID, parentID, 1, new ArrayList<Object>(), count, resultArray);
		}
		
		return resultArray;
	}
	
	/**
	 * Depth-first walk. keys is shared down the path: each call appends its key, and the caller
	 * removes the last key after each child returns, so the list always holds the current path.
	 * Level L (1 to additionalFieldsLength) descends into buckets[L]; deeper calls build the leaf
	 * row.
	 */
	private void iterateSubBuckets(Bucket bucket, Integer prevParentID, Integer parentID, Integer level, List<Object> keys, Integer count, JSONArray resArray) throws Exception {
		Object key = getValueOfKey(bucket, parentID);
		keys.add(key);
		
		if(additionalGroupByFields != null && level <= additionalFieldsLength) {
			// Below the main level the children hang off the (parent, key) pair, as doWork linked them.
			int pathID = level == 1 ? parentID : bucket.getPairID(prevParentID, parentID);
			bucket = buckets[level]; // the main bucket is at index 0, so the additional field of this level is at index level
			
			JSONObject additionalJSON = additionalGroupByFields.getJSONObject(level - 1);
			// These per-level values shadow the fields of the same name.
			int sortOrder = additionalJSON.getInt("sortorder");
			int sortType = additionalJSON.getInt("sorttype");
			
			LinkedHashMap<Integer, Integer> subBucket = bucket.getSubBucket(pathID, additionalBucketThreshold, sortOrder, sortType);
			
			for(Integer id : subBucket.keySet()) {
				// The row's count is this child's count under the current path, not the parent's.
				count = subBucket.get(id);
				
				iterateSubBuckets(bucket, pathID, id, level + 1, keys, count, resArray);
				
				keys.remove(keys.size() - 1);
			}
		}
		else {
			JSONObject jsonObject = new JSONObject();
			
			Iterator<Object> iterator = keys.iterator();
			
			JSONArray keyArray = new JSONArray();
			
			while (iterator.hasNext()) {
				Object keyVal = iterator.next();
				keyArray.put(keyVal);
			}
			
			jsonObject.put("key", keyArray);
			
			// Reads the same pair that doWork stored measures under.
			MeasureInfo measureInfo = bucket.getMeasureInfo(prevParentID, parentID);
			
			// With no measures, the row has no measureInfo key.
			if(measureLength > 0) {
				processMeasureOperation(measureInfo, jsonObject);
			}
			
			jsonObject.put("count", count);
			
			resArray.put(jsonObject);
		}
	}
	
	/**
	 * Builds {field: {type: [value]}}. The split limit of 2 keeps any later "::" in the type part,
	 * and a key without "::" throws ArrayIndexOutOfBoundsException. Two measures with the same
	 * field and type leave only the later value.
	 */
	private void processMeasureOperation(MeasureInfo measureObj, JSONObject jsonObject) throws Exception {
		JSONObject resultObj = new JSONObject();
		
		for(int i = 0; i < measureLength; i++) {
			String key = measureStatsKeys[i];
			
			String[] fieldAndMeasureType = key.split("::", 2);
			String fieldName = fieldAndMeasureType[0];
			String measureType = fieldAndMeasureType[1];
			
			Object worker = measureObj.getWorker(i);
			
			Object response = null;
			
			if(worker instanceof StatisticsWorker) {
				StatisticsWorker statisticsWorker = (StatisticsWorker) worker;
				// Statistics workers report under a "value" entry; other workers return their
				// value directly.
				response = statisticsWorker.getResponse().get("value");
			}
			else {
				AggregationWorker aggregationWorker = (AggregationWorker) worker;
				response = aggregationWorker.collectResponse();
			}
			
			List<Object> responses = new ArrayList<>();
			responses.add(response);
			
			if(resultObj.has(fieldName)) {
				JSONObject measureResInfo = (JSONObject) resultObj.get(fieldName);
				measureResInfo.put(measureType, responses);
			}
			else {
				JSONObject measureResInfo = new JSONObject();
				measureResInfo.put(measureType, responses);
				resultObj.put(fieldName, measureResInfo);
			}
		}
		
		jsonObject.put("measureInfo", resultObj);
	}
}
