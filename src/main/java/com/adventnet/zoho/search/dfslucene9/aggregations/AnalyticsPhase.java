/*
 * Runs a Lucene search through a shared collector, then computes aggregations and statistics over
 * the documents that search matched, returning each result as a JSON object in one array.
 * getTopDocs must run first: it fills topDocs and lets the collector record the matching documents
 * of each segment, which every later pass walks. For each segment, workers receive doc values
 * opened once per field and cached in a per-segment map. Workers whose fields lack doc values in a
 * segment skip that segment. Each admitted worker contributes a response at the end, after any
 * error entries raised during the feasibility checks.
 */
package com.adventnet.zoho.search.dfslucene9.aggregations;

import com.adventnet.zoho.search.aggregations.AggregateConstants;
import com.adventnet.zoho.search.aggregations.AggregationErrorCodes;
import com.adventnet.zoho.search.aggregations.Aggregator;
import com.adventnet.zoho.search.aggregations.GroupByAggregator;
import com.adventnet.zoho.search.aggregations.Type;
import com.adventnet.zoho.search.aggregations.Type.FieldDataType;
import com.adventnet.zoho.search.dfs.buckets.Bucket;
import com.adventnet.zoho.search.dfs.buckets.DateBucket;
import com.adventnet.zoho.search.dfs.buckets.DoubleBucket;
import com.adventnet.zoho.search.dfs.buckets.LongBucket;
import com.adventnet.zoho.search.dfs.buckets.StringBucket;
import com.adventnet.zoho.search.dfs.model.arrays.BigArrays;
import com.adventnet.zoho.search.dfslucene9.CachedBinaryDocValue;
import com.adventnet.zoho.search.dfslucene9.CachedDV;
import com.adventnet.zoho.search.dfslucene9.CachedNumericDocValue;
import com.adventnet.zoho.search.dfslucene9.aggregations.AggregationCollector.MatchingDocs;
import com.adventnet.zoho.search.dfslucene9.aggregations.workers.AggregationWorker;
import com.adventnet.zoho.search.dfslucene9.aggregations.workers.GroupByAggregationWorker;
import com.adventnet.zoho.search.dfslucene9.statistics.workers.StatisticsWorker;
import com.adventnet.zoho.search.statistics.AggregatorProvider;
import com.adventnet.zoho.search.statistics.MathStatisticsInput;
import com.adventnet.zoho.search.statistics.StatisticsInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.PointValues;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.TopDocs;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the search parameters, the collector and the last TopDocs, so one instance serves one
 * search followed by its result computation.
 */
public class AnalyticsPhase {

	protected AggregatorSearchParams aggregatorSearchParams = null;
	/**
	 * The same collector instance is passed to the search and later read for its matching
	 * documents, so results reflect only the last search run on this object.
	 */
	protected AggregationCollector aggregationCollector = new AggregationCollector();

	/**
	 * Set only by getTopDocs; getAnalyticsResults reads its hit count and needs it filled first.
	 */
	TopDocs topDocs;

	private static final Log LOGGER = LogFactory.getLog(AnalyticsPhase.class.getName());

	public AnalyticsPhase(AggregatorSearchParams aggregatorSearchParams) {
		this.aggregatorSearchParams = aggregatorSearchParams;
	}

	/**
	 * Times only the search itself and keeps its TopDocs for the later results call.
	 */
	public TopDocs getTopDocs() throws IOException {
		long startTime = System.currentTimeMillis();
		topDocs = collectTopDocs();
		LOGGER.debug("SearchTime Alone: "+ (System.currentTimeMillis() - startTime));
		return topDocs;
	}

	/**
	 * Returns null when there are no hits or no inputs; otherwise statistics results come first,
	 * followed by plain aggregation results. Any exception is logged and whatever was built up to
	 * that point is returned.
	 */
	public JSONArray getAnalyticsResults(List<Aggregator> aggregatorList, List<StatisticsInput> statisticsInputList) {
		JSONArray resultArray = null;
		long totalHits = topDocs.totalHits.value;
		try {
			if (totalHits > 0) {
				if (statisticsInputList != null && !statisticsInputList.isEmpty()) {
					long startTime = System.currentTimeMillis();
					// Inputs that can provide a group-by aggregator are run as aggregations
					// instead of statistics workers.
					List<Aggregator> derivedAggList = checkAndGetAggregatorList(statisticsInputList);
					// The statistics pass runs only if some input is not an aggregator provider.
					// For example, with three inputs of which one is a provider, statistics run
					// and one derived aggregation also runs; with three providers the statistics
					// pass is skipped.
					if (derivedAggList == null || derivedAggList.size() < statisticsInputList.size()) {
						resultArray = collectStatsResultFromAggregator(statisticsInputList, aggregationCollector);
					}
					if (derivedAggList != null && !derivedAggList.isEmpty()) {
						JSONArray aggResultArray = collectAggResultFromAggregator(derivedAggList, aggregationCollector);
						if(resultArray != null) {
							resultArray.putAll(aggResultArray);
						}
						else {
							resultArray = aggResultArray;
						}
					}
					LOGGER.debug("Statistics time alone:" + (System.currentTimeMillis() - startTime));
				}
				if (aggregatorList != null && !aggregatorList.isEmpty()) {
					long startTime = System.currentTimeMillis();
					JSONArray aggResultArray = collectAggResultFromAggregator(aggregatorList, aggregationCollector);
					if(resultArray != null) {
						resultArray.putAll(aggResultArray);
					}
					else {
						resultArray = aggResultArray;
					}
					LOGGER.debug("AggregationTime alone:" + (System.currentTimeMillis() - startTime));
				}
			}
		}
		catch(Exception e){
			LOGGER.info("Exception during processing analytics", e);
		}
		return resultArray;
	}

	/**
	 * Builds one worker per aggregator and admits it unless it is a group-by or percentile whose
	 * fields fail the feasibility check. Failed checks leave error objects in aggArray, so the
	 * caller's array starts with those entries.
	 */
	private List<AggregationWorker> getWorkerFromInputAggregator(List<Aggregator> aggregatorList, List<MatchingDocs> matchingDocs, JSONArray aggArray) {
		List<AggregationWorker> aggregationWorkerList = new ArrayList<>();
		for (Aggregator aggregator : aggregatorList) {
			AggregationWorker aggregationWorker = null;
			Type aggType = aggregator.getAggType();
			String aggregationName = aggregator.getAggregationName();
			String fieldName = aggregator.getFieldName();
			int fieldType = aggregator.getFieldType();
			aggregationWorker = AggregationWorker.getWorker(aggregationName, fieldName, aggType, aggregator);
			// Every other aggregation type is admitted without checking the index.
			if(aggType == Type.GROUPBY || aggType == Type.PERCENTILE) {
				if(aggType == Type.GROUPBY){
					GroupByAggregationWorker newGroupByAggregationWorker = (GroupByAggregationWorker)aggregationWorker;
					JSONArray additionalGroupByFields = newGroupByAggregationWorker.additionalGroupByFields;
					// The main field is checked even when an additional field later fails, so one
					// aggregator can add more than one error entry.
					boolean mainAggPossible = checkAggregationIsPossible(aggregationName, aggType, fieldName, fieldType, matchingDocs, aggArray);
					boolean additionalFieldsAggPossible = true;
					// Stops at the first failing additional field, so only that field's error is
					// recorded.
					if(additionalGroupByFields != null && additionalGroupByFields.length() > 0){
						for(int i = 0; i < additionalGroupByFields.length(); i++){
							JSONObject jsonObject = additionalGroupByFields.getJSONObject(i);
							String field_name = jsonObject.getString("field_name");
							int additionalFieldType = jsonObject.getInt("field_type");
							additionalFieldsAggPossible = checkAggregationIsPossible(aggregationName, aggType, field_name, additionalFieldType, matchingDocs, aggArray);
							if(!additionalFieldsAggPossible){
								additionalFieldsAggPossible = false;
								break;
							}
						}
					}

					if(mainAggPossible && additionalFieldsAggPossible){
						aggregationWorkerList.add(aggregationWorker);
					}
				}
				else{
					boolean isPossible = checkAggregationIsPossible(aggregationName, aggType, fieldName, fieldType, matchingDocs, aggArray);
					if(isPossible){
						aggregationWorkerList.add(aggregationWorker); 
					}
				}
			}
			else{
				aggregationWorkerList.add(aggregationWorker); 
			}
		}
		return aggregationWorkerList;
	}

	/**
	 * Scans every matched segment and counts those without the field. For string fields it sums
	 * the per-segment term counts; otherwise it sums point counts. A term present in two segments
	 * is counted twice. A segment whose lookup throws is logged and counts toward neither total.
	 */
	private boolean checkAggregationIsPossible(String aggregationName, Type aggType, String fieldName, int fieldType, List<MatchingDocs> matchingDocs, JSONArray aggArray){
		long totalUniqueSize = 0;
		long noRecordSegment = 0;
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("field_name", fieldName);
		jsonObject.put("analytics_name", aggregationName);
		jsonObject.put("analytics_type", aggType);

		long totalHits = 0;
		if(fieldType == FieldDataType.STRING.getValue()){
			for (MatchingDocs hits : matchingDocs) {
				// Only positive per-segment hit counts add to the total used by the percentile
				// rule.
				if(hits.totalHits > 0){
					totalHits += hits.totalHits;
				}
				LeafReaderContext context = hits.context;
				LeafReader reader = context.reader();
				try{
					// A segment with no document holding the field is counted as having no record
					// instead of having its terms read.
					int docCount = reader.getDocCount(fieldName);
					if(docCount > 0){
						long size = reader.terms(fieldName).size();
						totalUniqueSize += size;
					}
					else{
						noRecordSegment += 1;
					}
				}
				catch(Exception e){
					LOGGER.info("Exception during terms count calculation", e);
				}
			}
		}
		else{
			for (MatchingDocs hits : matchingDocs) {
				if(hits.totalHits > 0){
					totalHits += hits.totalHits;
				}
				LeafReaderContext context = hits.context;
				LeafReader reader = context.reader();
				try{
					PointValues pointValues = reader.getPointValues(fieldName);
					// A missing points structure counts as zero, sending the segment to the
					// no-record count.
					long docCount = pointValues == null ? 0 : pointValues.size();
					if(docCount > 0){
						totalUniqueSize += docCount;
					}
					else{
						noRecordSegment += 1;
					}
				}
				catch(Exception e){
					LOGGER.info("Exception during terms count calculation", e);
				}
			}
		}
		// Fails only when every segment lacks the field; for example, three segments with two
		// lacking it still pass. An empty segment list also matches here, since zero equals zero.
		if (noRecordSegment == matchingDocs.size()){
			JSONObject errorMsg = new JSONObject();
			errorMsg.put("error_code", AggregationErrorCodes.FIELD_DOES_NOT_EXISTS_IN_INDEX.getErrorCode());
			jsonObject.put("value", errorMsg);
			aggArray.put(jsonObject);
			return false;
		}
		else if(aggType == Type.PERCENTILE && totalUniqueSize < AggregateConstants.PERCENTILE_MAX_UNIQUE_TERMS_LIMIT && totalHits >= AggregateConstants.MAX_TOTAL_HITS_COUNT){
			JSONObject errorMsg = new JSONObject();
			errorMsg.put("error_code", AggregationErrorCodes.PERCENTILE_UNIQUE_TERMS_LOW.getErrorCode());
			jsonObject.put("value", errorMsg);
			aggArray.put(jsonObject);
			return false;
		} 
		return true;
	}

	/**
	 * Feasibility errors go into aggArray first. Then each segment's documents are fed in order to
	 * the workers that have doc values there. Finally every admitted worker appends its response,
	 * including one that never found its fields in any segment.
	 */
	protected JSONArray collectAggResultFromAggregator(List<Aggregator> aggregatorList, AggregationCollector aggregationCollector) throws Exception {
		JSONArray aggArray = new JSONArray();
		List<MatchingDocs> matchingDocs = aggregationCollector.getMatchingDocs();

		List<AggregationWorker> workerFromInputAggregator = getWorkerFromInputAggregator(aggregatorList, matchingDocs, aggArray);

		for (MatchingDocs hits : matchingDocs) {
			LeafReaderContext context = hits.context;
			DocIdSetIterator docs = hits.bits.iterator();
			LeafReader reader = context.reader();
			// Doc values are segment-local, so they are reopened for every segment, and only the
			// returned subset processes this segment.
			List<AggregationWorker> aggregationWorkers = initializeDV(workerFromInputAggregator, reader);
			for(AggregationWorker aggregationWorker : aggregationWorkers){
				if(aggregationWorker instanceof GroupByAggregationWorker){
					((GroupByAggregationWorker)aggregationWorker).resetMeasureDV(true);
				}
			}
			int doc;
			while ((doc = docs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
				for (AggregationWorker aggregationWorker : aggregationWorkers) {
					aggregationWorker.process(doc);
				}
			}
		}
		for (AggregationWorker aggregationWorker : workerFromInputAggregator) {
			JSONObject aggregateResponse = aggregationWorker.getResponse();
			aggArray.put(aggregateResponse);
		}
		return aggArray;
	}

	/**
	 * Reads the name and type under the given keys from each entry and records every name in
	 * uniqueFields, even when no doc values exist. The caller compares that set's size with the
	 * returned map to detect a missing field. Lookups go through fieldDVMap, so a field already
	 * opened in this segment is reused.
	 */
	private Map<String, CachedDV> populateCachedDV(String fieldName, String fieldType, JSONArray jsonArray, LeafReader atomicReader, Map<String, CachedDV> fieldDVMap, Set<String> uniqueFields) throws Exception{
		Map<String, CachedDV> cachedDVMap = new HashMap<>();
		for(int i = 0; i < jsonArray.length(); i++){
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			String fName = jsonObject.getString(fieldName);
			uniqueFields.add(fName);
			int fType = jsonObject.getInt(fieldType);
			CachedDV cachedDV = checkAndGetDV(fName, atomicReader, fieldDVMap, fType);
			if(cachedDV != null){
				cachedDVMap.put(fName, cachedDV);
			}
		}
		return cachedDVMap;
	}

	/**
	 * Records the threshold on the worker as main or additional, then creates the bucket class
	 * matching the field type. Numeric date fields get a date bucket configured from dateParams.
	 * Any other type leaves the bucket null.
	 */
	private Bucket checkFieldTypeAndFormBucket(AggregationWorker aggregationWorker, String fieldName, int fieldType, boolean isBucketToStoreMeasure, boolean isDateField, JSONObject dateParams, boolean isAdditional, int bucketThreshold){
		Bucket bucket = null;
		BigArrays bigArrays = new BigArrays();
		if(isAdditional){
			((GroupByAggregationWorker)aggregationWorker).setAdditionalBucketThreshold(bucketThreshold);
		}
		else{
			((GroupByAggregationWorker)aggregationWorker).setMainBucketThreshold(bucketThreshold);
		}
		if(fieldType == FieldDataType.NUMERIC.getValue()){
			if(isDateField){
				bucket = new DateBucket(fieldName, bucketThreshold, bigArrays, isBucketToStoreMeasure);
				String dateFormat = dateParams.getString("date_format");
				// For hourly date aggregation, " HH" is appended to the format (for example
				// "yyyy-MM-dd" becomes "yyyy-MM-dd HH"). The worker's threshold becomes the hour
				// bucket size, while the bucket keeps the threshold it was built with.
				if(dateParams.getString("dateaggregation_type").equals("hour")){
					dateFormat = dateFormat + " HH";
					if(isAdditional){
						((GroupByAggregationWorker)aggregationWorker).setAdditionalBucketThreshold(AggregateConstants.HOUR_AGGREGATION_BUCKETSIZE);
					}
					else{
						((GroupByAggregationWorker)aggregationWorker).setMainBucketThreshold(AggregateConstants.HOUR_AGGREGATION_BUCKETSIZE);
					}
				}
				((DateBucket)bucket).setFormatter(dateFormat);
				((DateBucket)bucket).setTimeZone(dateParams.getString("timezone"));
				((DateBucket)bucket).setDateAggregationQuery(dateParams.getString("dateaggregation_type"));
			}
			else{
				bucket = new LongBucket(fieldName, bucketThreshold, bigArrays, isBucketToStoreMeasure);
			}
		}
		else if(fieldType == FieldDataType.STRING.getValue()){
			bucket = new StringBucket(fieldName, bucketThreshold, bigArrays, isBucketToStoreMeasure);
		}
		else if(fieldType == FieldDataType.DECIMAL.getValue()){
			bucket = new DoubleBucket(fieldName, bucketThreshold, bigArrays, isBucketToStoreMeasure);
		}
		// The hash is initialised only for additional-field buckets and for buckets that store
		// measures; a lone main bucket without measures skips it.
		if(isAdditional || isBucketToStoreMeasure){
			bucket.initHash(bucketThreshold);
		}
		return bucket;
	}

	private JSONObject formAdditionalDateParam(JSONObject jsonObject, boolean isDateField){
		JSONObject additionalDateParams = new JSONObject();
		if(isDateField){
			additionalDateParams.put("date_format", jsonObject.getString("date_format"));
			additionalDateParams.put("timezone", jsonObject.getString("timezone"));
			additionalDateParams.put("dateaggregation_type", jsonObject.getString("dateaggregation_type"));
		}
		return jsonObject;
	}

	/**
	 * Returns the main field's bucket first, followed by one bucket per additional field in array
	 * order. Only the last bucket stores measures.
	 */
	private Bucket[] getBuckets(AggregationWorker aggregationWorker){
		List<Bucket> bucketList = new ArrayList<Bucket>();
		boolean isAdditionalFieldPresent = false;
		boolean isMeasure = false;
		GroupByAggregationWorker groupByAggregationWorker = (GroupByAggregationWorker)aggregationWorker;
		GroupByAggregator groupByAggregator = (GroupByAggregator)aggregationWorker.getAggregator();
		int bucketThreshold = groupByAggregator.getBucketThreshold();
		JSONArray additionalGroupByFields = groupByAggregationWorker.additionalGroupByFields;
		JSONArray measureJSON = groupByAggregationWorker.measureJSON;
		if(measureJSON != null && measureJSON.length() > 0){
			isMeasure = true;
		}
		if(additionalGroupByFields != null && additionalGroupByFields.length() > 0){
			isAdditionalFieldPresent = true;
		}
		if(!isAdditionalFieldPresent){
			// With no additional fields, the main bucket is the last one and stores measures when
			// any are configured.
			Bucket bucket =  checkFieldTypeAndFormBucket(aggregationWorker, aggregationWorker.getFieldName(),
					aggregationWorker.getFieldType(), isMeasure,
					groupByAggregator.isDateField(), groupByAggregator.getDateParms(), false, bucketThreshold);
			bucketList.add(bucket);
		}
		else{
			int counter = 0;
			// With additional fields present, the main bucket never stores measures.
			Bucket bucket = checkFieldTypeAndFormBucket(aggregationWorker, aggregationWorker.getFieldName(),
					aggregationWorker.getFieldType(), false,
					groupByAggregator.isDateField(), groupByAggregator.getDateParms(), false, bucketThreshold);
			bucketList.add(bucket);
			for(int i = 0; i < additionalGroupByFields.length(); i++){
				counter += 1;
				JSONObject jsonObject = additionalGroupByFields.getJSONObject(i);
				String fName = jsonObject.getString("field_name");
				int fieldType = jsonObject.getInt("field_type");
				int additionalBucketThreshold = jsonObject.getInt("bucket_threshold");
				boolean isDateField = false;
				if(jsonObject.has("isdate_field")){
					if(jsonObject.getBoolean("isdate_field")){
						isDateField = true;
					}
				}
				JSONObject additionalDateParams = formAdditionalDateParam(jsonObject, isDateField);
				// counter reaches the array length only on the final entry. For example, with two
				// additional fields and measures, the buckets store measures as false, false,
				// true.
				if(counter == additionalGroupByFields.length()){
					bucket = checkFieldTypeAndFormBucket(aggregationWorker, fName, fieldType, isMeasure, isDateField, additionalDateParams, true, additionalBucketThreshold);
					bucketList.add(bucket);
				}
				else{
					bucket = checkFieldTypeAndFormBucket(aggregationWorker, fName, fieldType, false, isDateField, additionalDateParams, true, additionalBucketThreshold);
					bucketList.add(bucket);
				}
			}
		}
		return bucketList.toArray(new Bucket[0]);
	}

	/**
	 * Prepares each worker for one segment and returns the workers that can run there. fieldDVMap
	 * is shared by all workers in this call, so a field is opened at most once per segment. Every
	 * group-by worker receives its found measure and additional doc values even when it is not
	 * returned.
	 */
	private List<AggregationWorker> initializeDV(List<AggregationWorker> aggregationWorkerList, LeafReader atomicReader) throws Exception {
		Map<String, CachedDV> fieldDVMap = new HashMap<>();
		List<AggregationWorker> toBeProcessed = new ArrayList<>();
		for (AggregationWorker aggregationWorker : aggregationWorkerList) {
			Map<String, CachedDV> dvMap = new HashMap<>();
			if (aggregationWorker instanceof GroupByAggregationWorker) {
				GroupByAggregationWorker newGroupByAggregationWorker = (GroupByAggregationWorker) aggregationWorker;
				// Buckets are built only on the first segment and then kept, so counts accumulate
				// across segments.
				if (newGroupByAggregationWorker.getBucketArr() == null) {
					Bucket[] buckets = getBuckets(aggregationWorker);
					newGroupByAggregationWorker.setBucketInfo(buckets);
				}
				CachedDV cachedDV = checkAndGetDV(aggregationWorker.getFieldName(), atomicReader, fieldDVMap,
						aggregationWorker.getFieldType());
				aggregationWorker.setPrimaryCachedDV(cachedDV);
				JSONArray measureJSON = newGroupByAggregationWorker.measureJSON;
				int measureJSONSize = 0;
				Map<String, CachedDV> measureCachedMap = new HashMap<>();
				if (measureJSON != null && measureJSON.length() > 0) {
					Set<String> uniqueFields = new HashSet<>();
					for (int i = 0; i < measureJSON.length(); i++) {
						JSONObject measureObj = measureJSON.getJSONObject(i);
						JSONObject fieldVsTypeJson = measureObj.getJSONObject("measure_field_vs_type");
						Iterator<String> itr = fieldVsTypeJson.keys();
						while (itr.hasNext()) {
							String measureFieldName = itr.next();
							int fieldType = fieldVsTypeJson.getInt(measureFieldName);
							uniqueFields.add(measureFieldName);
							CachedDV measureCachedDV = checkAndGetDV(measureFieldName, atomicReader, fieldDVMap,
									fieldType);
							if (measureCachedDV != null) {
								measureCachedMap.put(measureFieldName, measureCachedDV);
							}
						}
					}
					// Sizes come from sets, so a field named twice is counted once, matching the
					// map keys it fills.
					measureJSONSize = uniqueFields.size();
					dvMap.putAll(measureCachedMap);
				}
				int additionalFieldsSize = 0;
				JSONArray additionalGroupByFields = newGroupByAggregationWorker.additionalGroupByFields;
				Map<String, CachedDV> additionalFieldsCachedMap = new HashMap<>();
				if (additionalGroupByFields != null && additionalGroupByFields.length() > 0) {
					Set<String> uniqueFields = new HashSet<>();
					additionalFieldsCachedMap = populateCachedDV("field_name", "field_type", additionalGroupByFields,
							atomicReader, fieldDVMap, uniqueFields);
					additionalFieldsSize = uniqueFields.size();
					dvMap.putAll(additionalFieldsCachedMap);
				}
				// A group-by worker runs only if the main field and every distinct measure and
				// additional field have doc values. For example, measures on fields a and b with a
				// missing give a map of size one against two, so the segment is skipped.
				if (cachedDV != null && measureCachedMap.size() == measureJSONSize
						&& additionalFieldsCachedMap.size() == additionalFieldsSize) {
					toBeProcessed.add(aggregationWorker);
				}
				newGroupByAggregationWorker.setDV(dvMap);
			}
			else {
				CachedDV cachedDV = checkAndGetDV(aggregationWorker.getFieldName(), atomicReader, fieldDVMap,
						aggregationWorker.getFieldType());
				if (cachedDV != null) {
					toBeProcessed.add(aggregationWorker);
				}
				aggregationWorker.setPrimaryCachedDV(cachedDV);
			}
		}
		return toBeProcessed;
	}

	/**
	 * A field already in the map is returned from there, including a stored null. A field found
	 * absent in this segment is therefore not looked up again. Any type other than 1, 2 or 3
	 * throws, which aborts the calling pass.
	 */
	protected CachedDV checkAndGetDV(String fieldName, LeafReader atomicReader, Map<String, CachedDV> cachedDVMap, int type)
			throws Exception {
		if (cachedDVMap.containsKey(fieldName)) {
			return cachedDVMap.get(fieldName);
		}
		CachedDV cachedDV = null;
		// types 1 and 3 read numeric doc values, type 2 reads sorted doc values
		if (type == 1 || type == 3) {
			NumericDocValues numericDocValues = atomicReader.getNumericDocValues(fieldName);
			if (numericDocValues != null) {
				cachedDV = new CachedNumericDocValue(numericDocValues);
			}
		}
		else if (type == 2) {
			SortedDocValues sortedDocValues = atomicReader.getSortedDocValues(fieldName);
			if (sortedDocValues != null) {
				cachedDV = new CachedBinaryDocValue(sortedDocValues, new BigArrays());
			}
		}
		else {
			throw new Exception("Unknown field type");
		}
		cachedDVMap.put(fieldName, cachedDV);
		return cachedDV;
	}

	/**
	 * Hands the collector to the search so the same object later supplies the per-segment matching
	 * documents.
	 */
	private TopDocs collectTopDocs() throws IOException{
		return AggregationCollector.search(aggregatorSearchParams.getIndexSearcher(),
				aggregatorSearchParams.getSearchQuery(), 
				aggregatorSearchParams.getNoOfResultsToFetch(), 
				aggregatorSearchParams.getSort(), 
				aggregatorSearchParams.isDoDocScore(), 
				aggregationCollector);
	}

	/**
	 * Returns null, not an empty list, when no input is an aggregator provider; the caller treats
	 * both as "no derived aggregations".
	 */
	private List<Aggregator> checkAndGetAggregatorList(List<StatisticsInput> statisticsInputList) {
		List<Aggregator> aggregatorList = null;
		for(StatisticsInput statisticsInput : statisticsInputList) {
			if(statisticsInput instanceof AggregatorProvider) {
				AggregatorProvider aggregationCapable = (AggregatorProvider) statisticsInput;
				GroupByAggregator aggregator = aggregationCapable.getAggregator();
				if(aggregatorList == null) {
					aggregatorList = new ArrayList<>();
				}
				aggregatorList.add(aggregator);
			}
		}
		return aggregatorList;
	}

	/**
	 * Mirrors the aggregation pass. Each segment gets fresh doc values, only workers with all
	 * their fields present process its documents, and every worker built from the inputs
	 * contributes a response in input order.
	 */
	private JSONArray collectStatsResultFromAggregator(List<StatisticsInput> statisticsInputList, AggregationCollector aggregationCollector) throws Exception {
		JSONArray statsArray = new JSONArray();
		List<MatchingDocs> matchingDocs = aggregationCollector.getMatchingDocs();
		List<StatisticsWorker> statisticsWorkerList = getWorkerFromStatisticsInput(statisticsInputList);
		for (MatchingDocs hits : matchingDocs) {
			LeafReaderContext context = hits.context;
			DocIdSetIterator docs = hits.bits.iterator();
			LeafReader reader = context.reader();
			List<StatisticsWorker> statisticsWorkers = initializeDVForStatistics(statisticsWorkerList, reader);	
			int doc;
			while ((doc = docs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
				for(StatisticsWorker statisticsWorker : statisticsWorkers) {
					statisticsWorker.process(doc);
				}
			}
		}
		for(StatisticsWorker statisticsWorker : statisticsWorkerList) {
			JSONObject statisticsResponse = statisticsWorker.getResponse();
			statsArray.put(statisticsResponse);
		}
		return statsArray;
	}

	/**
	 * Admits a worker for this segment only if every field in its name-to-type map has doc values,
	 * stopping at the first missing one. A worker with no fields is admitted with a null map. The
	 * field cache is shared by all workers in the segment.
	 */
	private List<StatisticsWorker> initializeDVForStatistics(List<StatisticsWorker> statisticsWorkerList, LeafReader leafReader) throws Exception {
		Map<String, CachedDV> fieldDVMap = new HashMap<>();
		List<StatisticsWorker> toBeProcessed = new ArrayList<>();
		for (StatisticsWorker statisticsWorker : statisticsWorkerList) {
			JSONObject fieldNameVsType = statisticsWorker.getFieldNameVsType();
			Iterator<String> fieldNames = fieldNameVsType.keys();
			boolean isDVCollected = true;
			Map<String, CachedDV> cachedDVMap = null;
			while(fieldNames.hasNext()) {
				String fieldName = fieldNames.next();
				int fieldType = fieldNameVsType.getInt(fieldName);
				CachedDV cachedDV = checkAndGetDV(fieldName, leafReader, fieldDVMap, fieldType);
				if(cachedDV == null) {
					isDVCollected = false;
					break;
				}
				if(cachedDVMap == null) {
					cachedDVMap = new HashMap<>();
				}
				cachedDVMap.put(fieldName, cachedDV);
			}
			if(isDVCollected) {
				statisticsWorker.setCachedDV(cachedDVMap);
				toBeProcessed.add(statisticsWorker);
			}
		}
		return toBeProcessed;
	}

	/**
	 * Only MathStatisticsInput entries yield workers; other inputs add nothing to the statistics
	 * results.
	 */
	private List<StatisticsWorker> getWorkerFromStatisticsInput(
			List<StatisticsInput> statisticsInputList) {
		List<StatisticsWorker> statisticsWorkerList = new ArrayList<>();
		for(StatisticsInput statisticsInput : statisticsInputList) {
			if(statisticsInput instanceof MathStatisticsInput) {
				StatisticsWorker statisticsWorker = StatisticsWorker.getWorker(statisticsInput);
				statisticsWorkerList.add(statisticsWorker);
			}
		}
		return statisticsWorkerList;
	}
}
