/*
 * Parses the request text once with org.json and fills a fresh SearchQueryObject field by field.
 * Each read falls back to that object's own default. Small helpers do the repeated reads: text
 * turns any value into a String, strings copies a JSON array, object picks the first of several
 * alias keys, and map turns an object into a HashMap. The sort config, its sorts and sort fields
 * are built by their own helpers, and aggregator and statistics entries go to those classes'
 * fromJSON. Malformed JSON, an unknown enum name or a badly typed entry aborts the whole read with
 * an exception.
 */
package com.adventnet.zoho.search;

import com.adventnet.zoho.search.aggregations.Aggregator;
import com.adventnet.zoho.search.statistics.StatisticsInput;
import com.adventnet.zoho.search.util.SearchDFSConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a search request JSON into a SearchQueryObject. Each key is the bean property name of a
 * SearchQueryObject getter: "startVal" for getStartVal, "ORFilters" for getORFilters, and so on;
 * "explain" for getIsExplain, "checkSearchThershold" and "throttleSearchCalls" for the do...
 * getters, "offSetSearch" for the field isOffSetSearch. The index properties' keys are read too:
 * "n_fld" (1 selects the new field model), "a" for perFieldAnalyzerDataMap, "mvfn" for
 * multiValuedFieldsDataMap, "cu_a_c" for customAnalyzerConfig. JSON objects that the searcher
 * uses as maps become HashMaps with List values; searchQuery and a sort's scoringExpr may be given
 * as JSON, which is kept as its text. An absent key keeps the SearchQueryObject default; an absent
 * sort config, or one without sorts, sorts by relevance.
 */
public class SearchQryObjMarshaller {

	/**
	 * The order of these statements matters: originalStart and originalNumOfResultsToFetch fall
	 * back to the startVal and noOfResults already read, and categoryServiceName falls back to
	 * serviceName.
	 */
	public SearchQueryObject toObject(String json) throws Exception {
		JSONObject in = new JSONObject(json);
		SearchQueryObject q = new SearchQueryObject();
		q.storeName = text(in, "storeName");
		q.serviceName = text(in, "serviceName");
		q.searchQuery = text(in, "searchQuery");
		String type = text(in, "searchQueryType");
		if (type != null) {
			// A string of digits is taken as an ordinal and anything else as a constant name. "1"
			// and "XML_QUERY" both give XML_QUERY, "3" throws ArrayIndexOutOfBoundsException, and
			// an unknown name throws IllegalArgumentException.
			q.searchQueryType = type.matches("\\d+") ? SearchQueryType.values()[Integer.parseInt(type)] : SearchQueryType.valueOf(type);
		}
		q.startVal = in.optInt("startVal", q.startVal);
		q.noOfResults = in.optInt("noOfResults", q.noOfResults);
		// For example, a request with startVal 20 and no originalStart gets originalStart 20, not
		// the field's 0.
		q.originalStart = in.optInt("originalStart", q.startVal);
		q.originalNumOfResultsToFetch = in.optInt("originalNumOfResultsToFetch", q.noOfResults);
		q.offsetToStartCollect = in.optInt("offsetToStartCollect");
		q.isOffSetSearch = in.optBoolean("offSetSearch");
		q.fieldsListForService = strings(in, "fieldsListForService", q.fieldsListForService);
		q.fetchAllFieldsCall = in.optBoolean("fetchAllFieldsCall");
		q.returnOnlyCountIfMoreResults = in.optBoolean("returnOnlyCountIfMoreResults");
		q.servicesFilter = strings(in, "servicesFilter", q.servicesFilter);
		// Either flag selects the new field model: newFieldModel true, or n_fld exactly 1. n_fld 2
		// on its own leaves it false.
		q.newFieldModel = in.optBoolean("newFieldModel") || in.optInt("n_fld") == 1;
		q.moduleId = in.optInt("moduleId", q.moduleId);
		// The long key wins when both keys hold objects; "a" is read only when
		// "perFieldAnalyzerDataMap" is absent or not an object.
		q.perFieldAnalyzerDataMap = map(in, q.perFieldAnalyzerDataMap, "perFieldAnalyzerDataMap", "a");
		// Passing null instead of the field keeps this map null when the request has none.
		q.notAnalyzedStringFieldsMap = map(in, null, "notAnalyzedStringFieldsMap");
		q.numericFieldsMap = map(in, q.numericFieldsMap, "numericFieldsMap");
		q.multiValuedFieldsDataMap = map(in, null, "multiValuedFieldsDataMap", "mvfn");
		q.customAnalyzerConfig = object(in, q.customAnalyzerConfig, "customAnalyzerConfig", "cu_a_c");
		q.keywordSearch = in.optBoolean("keywordSearch");
		q.synonymData = object(in, null, "synonymData");
		q.scoringDataObj = object(in, null, "scoringDataObj");
		q.sortConfig = sortConfig(in.optJSONObject("sortConfig"));
		q.enableOptimizeSort = in.optBoolean("enableOptimizeSort");
		q.recordBoostObj = object(in, null, "recordBoostObj");
		q.vectorQueryObj = object(in, null, "vectorQueryObj");
		q.vectorStringValue = text(in, "vectorStringValue");
		// The cast always succeeds, because map returns either its own HashMap copy or the HashMap
		// default passed in.
		q.ORFilters = (HashMap) map(in, q.ORFilters, "ORFilters");
		q.ANDFilters = (HashMap) map(in, q.ANDFilters, "ANDFilters");
		q.NOTFilters = (HashMap) map(in, q.NOTFilters, "NOTFilters");
		q.ANDORFilters = (HashMap) map(in, q.ANDORFilters, "ANDORFilters");
		q.batchSize = in.optInt("batchSize", q.batchSize);
		q.fetchCategories = in.optBoolean("fetchCategories");
		q.facetObject = object(in, null, "facetObject");
		q.categCountToFetch = in.optInt("categCountToFetch", q.categCountToFetch);
		q.drillSidewaysEnabled = in.optBoolean("drillSidewaysEnabled");
		q.facetFields = (HashMap) map(in, null, "facetFields");
		JSONArray aggregators = in.optJSONArray("aggregatorList");
		// The null check in the condition makes an absent list add nothing; each entry must be a
		// JSON object, or getJSONObject throws.
		for (int i = 0; aggregators != null && i < aggregators.length(); i++) {
			q.aggregatorList.add(Aggregator.fromJSON(aggregators.getJSONObject(i)));
		}
		JSONArray statistics = in.optJSONArray("statisticsList");
		for (int i = 0; statistics != null && i < statistics.length(); i++) {
			q.statisticsList.add(StatisticsInput.fromJSON(statistics.getJSONObject(i)));
		}
		q.findMatchedFields = in.optBoolean("findMatchedFields");
		q.explain = in.optBoolean("explain");
		q.printQuery = in.optBoolean("printQuery");
		q.fetchSummary = in.optBoolean("fetchSummary");
		q.fetchSummaryQuery = text(in, "fetchSummaryQuery");
		q.fetchSummaryFields = strings(in, "fetchSummaryFields", q.fetchSummaryFields);
		JSONObject tag = in.optJSONObject("highlightTag");
		if (tag != null) {
			// Only the tags given replace the defaults: {"preTag":"<em>"} yields <em> with the
			// default closing </b>.
			q.highlightTag = new SearchDFSConstants.HighlightTag(tag.optString("preTag", q.highlightTag.getPreTag()), tag.optString("postTag", q.highlightTag.getPostTag()));
		}
		q.multiFieldSummary = in.optBoolean("multiFieldSummary");
		q.chunkReturnType = in.optInt("chunkReturnType");
		q.chunkSearchRetryInDfs = in.optBoolean("chunkSearchRetryInDfs");
		q.maxNumOfChunkResultsToFetchFromDFS = in.optInt("maxNumOfChunkResultsToFetchFromDFS");
		q.numOfChunksToReturn = in.optInt("numOfChunksToReturn");
		q.numOfChunkSearchRetriesInDFS = in.optInt("numOfChunkSearchRetriesInDFS");
		q.multiChunkSearch = in.optBoolean("multiChunkSearch");
		q.checkSearchThershold = in.optBoolean("checkSearchThershold");
		q.thresholdResultCount = in.optInt("thresholdResultCount", q.thresholdResultCount);
		q.thresholdSearchTime = in.optLong("thresholdSearchTime", q.thresholdSearchTime);
		q.parallelSearchCallsPerBlockInNode = in.optInt("parallelSearchCallsPerBlockInNode", q.parallelSearchCallsPerBlockInNode);
		q.parallelSearchCallsPerNode = in.optInt("parallelSearchCallsPerNode", q.parallelSearchCallsPerNode);
		q.throttleSearchCalls = in.optBoolean("throttleSearchCalls");
		q.sharedCache = in.optBoolean("sharedCache");
		q.searcherCacheRefreshInterval = in.optInt("searcherCacheRefreshInterval", q.searcherCacheRefreshInterval);
		q.refreshSearcherCache = in.optBoolean("refreshSearcherCache");
		q.buildVersion = in.optLong("buildVersion", q.buildVersion);
		// isNull is true for an absent key as well as for a JSON null, so both fall back to the
		// serviceName read above.
		q.categoryServiceName = in.isNull("categoryServiceName") ? q.serviceName : text(in, "categoryServiceName");
		q.dfsFieldConfigCacheLevel = text(in, "dfsFieldConfigCacheLevel");
		q.perFieldAnalSet = in.optBoolean("perFieldAnalSet");
		q.multiValFieldsSet = in.optBoolean("multiValFieldsSet");
		q.numericFieldMapSet = in.optBoolean("numericFieldMapSet");
		q.notAnalyzedStringFieldsSet = in.optBoolean("notAnalyzedStringFieldsSet");
		q.zuid = text(in, "zuid");
		return q;
	}

	/**
	 * Never returns null and never an empty sorts array, so callers can read getSorts()[0].
	 * similarityType stays 0 when the config is absent.
	 */
	private static SortConfig sortConfig(JSONObject in) {
		SortConfig config = new SortConfig();
		JSONArray sorts = null;
		if (in != null) {
			config.similarityType = in.optInt("similarityType");
			sorts = in.optJSONArray("sorts");
		}
		if (sorts == null || sorts.length() == 0) {
			config.sorts = new Sort[] {new Sort()};
			return config;
		}
		config.sorts = new Sort[sorts.length()];
		for (int i = 0; i < sorts.length(); i++) {
			config.sorts[i] = sort(sorts.getJSONObject(i));
		}
		return config;
	}

	/**
	 * Reads one sort entry. Absent keys leave sortCriteria 0, desc false, sortFields null,
	 * expressionType JAVASCRIPT and exprEffectivePercentage 100.
	 */
	private static Sort sort(JSONObject in) {
		Sort sort = new Sort();
		sort.sortCriteria = in.optInt("sortCriteria");
		sort.desc = in.optBoolean("desc");
		JSONArray fields = in.optJSONArray("sortFields");
		// sortFields stays null, not empty, when the entry has no sortFields array.
		if (fields != null) {
			sort.sortFields = new ZSSortField[fields.length()];
			for (int i = 0; i < fields.length(); i++) {
				JSONObject fieldIn = fields.getJSONObject(i);
				ZSSortField field = new ZSSortField();
				field.field = text(fieldIn, "field");
				field.fieldType = fieldIn.optInt("fieldType");
				field.desc = fieldIn.optBoolean("desc");
				field.missingValue = text(fieldIn, "missingValue");
				field.missingFirst = fieldIn.optBoolean("missingFirst");
				sort.sortFields[i] = field;
			}
		}
		sort.radialDataObj = in.optJSONObject("radialDataObj");
		// A JSON array expression is stored as its JSON text; a plain string is stored as it is.
		sort.scoringExpr = text(in, "scoringExpr");
		String type = text(in, "expressionType");
		if (type != null) {
			// An unknown name throws IllegalArgumentException; an absent one keeps JAVASCRIPT.
			sort.expressionType = Sort.ExpressionType.valueOf(type);
		}
		sort.returnExprValue = in.optBoolean("returnExprValue");
		sort.combineWithScore = in.optBoolean("combineWithScore");
		sort.exprEffectivePercentage = in.optInt("exprEffectivePercentage", sort.exprEffectivePercentage);
		sort.scoreMergeType = in.optInt("scoreMergeType");
		return sort;
	}

	/**
	 * The value as text (JSON text for an object or array), null when absent or null.
	 */
	private static String text(JSONObject in, String key) {
		// A number becomes its text, so 2 gives "2". This is how a numeric searchQueryType reaches
		// the digit check.
		return in.isNull(key) ? null : in.get(key).toString();
	}

	private static ArrayList<String> strings(JSONObject in, String key, ArrayList<String> absent) {
		JSONArray array = in.optJSONArray(key);
		// An absent key, or one that holds something other than an array, returns the default list
		// itself, not a copy.
		if (array == null) {
			return absent;
		}
		ArrayList<String> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getString(i));
		}
		return list;
	}

	/**
	 * The object under the first of keys that holds one, or absent.
	 */
	private static JSONObject object(JSONObject in, JSONObject absent, String... keys) {
		for (String key : keys) {
			// optJSONObject returns null for a missing key or a non-object value, so such keys are
			// skipped instead of failing.
			if (in.optJSONObject(key) != null) {
				return in.getJSONObject(key);
			}
		}
		return absent;
	}

	/**
	 * The object under the first of keys that holds one, as a HashMap, or absent.
	 */
	private static Map map(JSONObject in, Map absent, String... keys) {
		JSONObject object = object(in, null, keys);
		// toMap turns nested objects and arrays into Maps and Lists. Copying the result into a new
		// HashMap gives the callers that cast to HashMap a type they can rely on.
		return object == null ? absent : new HashMap<>(object.toMap());
	}
}
