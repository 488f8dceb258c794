/*
 * Carries every setting of one search as plain fields. SearchQryObjMarshaller, in the same
 * package, writes them directly, and the searcher reads them through getters. Only the analyzer
 * and field-type maps and customAnalyzerConfig have setters, so they are the only parts that code
 * outside the package can replace after the request is read. The defaults here are what a request
 * gets for any key it leaves out, except originalStart, originalNumOfResultsToFetch and
 * categoryServiceName, which the marshaller derives from other fields. The getters hand out the
 * live lists and maps, so a change made through one is seen by every later reader.
 */
package com.adventnet.zoho.search;

import com.adventnet.zoho.search.aggregations.Aggregator;
import com.adventnet.zoho.search.statistics.StatisticsInput;
import com.adventnet.zoho.search.util.SearchDFSConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One search request, as SearchQryObjMarshaller reads it from the request JSON. Fields the
 * request leaves out keep the defaults below; maps, lists and objects the searcher dereferences
 * are never null, the others stay null when absent.
 */
public class SearchQueryObject {
	/**
	 * Collect with ZohoSearchOffsetCollector, skipping the first offsetToStartCollect matches.
	 */
	public boolean isOffSetSearch;

	/**
	 * Null when the request has no storeName; text keeps any JSON value in its string form.
	 */
	String storeName;
	String serviceName;
	String searchQuery;
	/**
	 * STRING_QUERY when the request has no searchQueryType.
	 */
	SearchQueryType searchQueryType = SearchQueryType.STRING_QUERY;
	int startVal;
	/**
	 * The page size is 10 when the request gives none; startVal 0 starts at the first hit.
	 */
	int noOfResults = 10;
	/**
	 * Page start and size before the caller widened them for a chunk search; only logged, and the
	 * size ends chunk retries.
	 */
	int originalStart;
	/**
	 * The marshaller fills this from noOfResults when the request omits it, so by default it
	 * equals the page size.
	 */
	int originalNumOfResultsToFetch;
	int offsetToStartCollect;
	/**
	 * Stored fields to return; empty returns whole documents.
	 */
	ArrayList<String> fieldsListForService = new ArrayList<>();
	boolean fetchAllFieldsCall;
	boolean returnOnlyCountIfMoreResults;
	/**
	 * An empty list, never null, when the request gives no servicesFilter array.
	 */
	ArrayList<String> servicesFilter = new ArrayList<>();
	boolean newFieldModel;
	/**
	 * -1 when the request gives no moduleId.
	 */
	int moduleId = -1;
	/**
	 * Field name to analyzer code.
	 */
	Map perFieldAnalyzerDataMap = new HashMap();
	/**
	 * Field name to index type.
	 */
	Map notAnalyzedStringFieldsMap;
	/**
	 * Field name to Integer type code (1 long, 2 int, 3 float, 4 double); a HashMap.
	 */
	Map numericFieldsMap = new HashMap();
	/**
	 * Null when the request has neither multiValuedFieldsDataMap nor mvfn, unlike the maps above,
	 * which default to empty.
	 */
	Map multiValuedFieldsDataMap;
	/**
	 * Empty, not null, when the request has neither customAnalyzerConfig nor cu_a_c.
	 */
	JSONObject customAnalyzerConfig = new JSONObject();
	boolean keywordSearch;
	/**
	 * Null when absent, as are scoringDataObj, recordBoostObj, vectorQueryObj and facetObject.
	 */
	JSONObject synonymData;
	/**
	 * Payload scoring data; when set, hits are scored with CustomPayloadSimilarity.
	 */
	JSONObject scoringDataObj;
	/**
	 * The marshaller always sets this, with a single relevance sort when the request gives none,
	 * so it is never null after a read.
	 */
	SortConfig sortConfig;
	boolean enableOptimizeSort;
	JSONObject recordBoostObj;
	JSONObject vectorQueryObj;
	String vectorStringValue;
	/**
	 * Filters, each a field name to a List of values.
	 */
	HashMap ORFilters = new HashMap();
	/**
	 * Same shape as ORFilters. Each of the four starts empty and is replaced by a HashMap copy
	 * when the request has it.
	 */
	HashMap ANDFilters = new HashMap();
	HashMap NOTFilters = new HashMap();
	HashMap ANDORFilters = new HashMap();
	/**
	 * OR filter terms per search; at least 1.
	 */
	int batchSize = 1000;
	boolean fetchCategories;
	JSONObject facetObject;
	/**
	 * 10 categories when the request gives no categCountToFetch.
	 */
	int categCountToFetch = 10;
	boolean drillSidewaysEnabled;
	/**
	 * Old facet model: "name$$id$$" to an ArrayList of "value$$id$$" (empty counts by iteration).
	 */
	HashMap facetFields;
	/**
	 * Starts empty; the marshaller appends one Aggregator per aggregatorList entry, in request
	 * order.
	 */
	List<Aggregator> aggregatorList = new ArrayList<>();
	/**
	 * Starts empty and gains one StatisticsInput per statisticsList entry.
	 */
	List<StatisticsInput> statisticsList = new ArrayList<>();
	boolean findMatchedFields;
	boolean explain;
	boolean printQuery;
	boolean fetchSummary;
	String fetchSummaryQuery;
	/**
	 * An empty list when the request names no fetchSummaryFields.
	 */
	ArrayList<String> fetchSummaryFields = new ArrayList<>();
	/**
	 * Bold tags by default; a request's highlightTag replaces either tag on its own.
	 */
	SearchDFSConstants.HighlightTag highlightTag = new SearchDFSConstants.HighlightTag("<b>", "</b>");
	boolean multiFieldSummary;
	/**
	 * Ordinal of SearchDFSConstants.CHUNK_RETURN_TYPE.
	 */
	int chunkReturnType;
	/**
	 * The chunk settings all default to 0 or false when absent.
	 */
	boolean chunkSearchRetryInDfs;
	int maxNumOfChunkResultsToFetchFromDFS;
	int numOfChunksToReturn;
	int numOfChunkSearchRetriesInDFS;
	boolean multiChunkSearch;
	boolean checkSearchThershold;
	/**
	 * Integer.MAX_VALUE by default, a count that no result count can exceed.
	 */
	int thresholdResultCount = Integer.MAX_VALUE;
	/**
	 * Search time limit in ms, enforced with the result count limit when checkSearchThershold is set.
	 */
	long thresholdSearchTime = Long.MAX_VALUE;
	/**
	 * Both parallel call limits default to Integer.MAX_VALUE when the request omits them.
	 */
	int parallelSearchCallsPerBlockInNode = Integer.MAX_VALUE;
	int parallelSearchCallsPerNode = Integer.MAX_VALUE;
	boolean throttleSearchCalls;
	boolean sharedCache;
	/**
	 * In ms; 0 or less uses the configured interval.
	 */
	int searcherCacheRefreshInterval = -1;
	boolean refreshSearcherCache;
	/**
	 * Field config build version; -1 loads no field config.
	 */
	long buildVersion = -1;
	/**
	 * The marshaller uses serviceName when this key is absent or JSON null.
	 */
	String categoryServiceName;
	String dfsFieldConfigCacheLevel;
	/**
	 * Take these maps from the field config cache.
	 */
	boolean perFieldAnalSet;
	/**
	 * Same meaning as perFieldAnalSet, for the multi-valued, numeric and not-analyzed maps; all
	 * default to false.
	 */
	boolean multiValFieldsSet;
	boolean numericFieldMapSet;
	boolean notAnalyzedStringFieldsSet;
	/**
	 * User id, only logged.
	 */
	String zuid;

	public String getStoreName() {
		return storeName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getSearchQuery() {
		return searchQuery;
	}

	public SearchQueryType getSearchQueryType() {
		return searchQueryType;
	}

	public int getStartVal() {
		return startVal;
	}

	public int getNoOfResults() {
		return noOfResults;
	}

	public int getOriginalStart() {
		return originalStart;
	}

	public int getOriginalNumOfResultsToFetch() {
		return originalNumOfResultsToFetch;
	}

	public int getOffsetToStartCollect() {
		return offsetToStartCollect;
	}

	public ArrayList<String> getFieldsListForService() {
		return fieldsListForService;
	}

	public boolean isFetchAllFieldsCall() {
		return fetchAllFieldsCall;
	}

	public boolean isReturnOnlyCountIfMoreResults() {
		return returnOnlyCountIfMoreResults;
	}

	public ArrayList<String> getServicesFilter() {
		return servicesFilter;
	}

	public boolean isNewFieldModel() {
		return newFieldModel;
	}

	public int getModuleId() {
		return moduleId;
	}

	public Map getPerFieldAnalyzerDataMap() {
		return perFieldAnalyzerDataMap;
	}

	/**
	 * Replaces the whole map; null is accepted and stored as it is.
	 */
	public void setPerFieldAnalyzerDataMap(Map perFieldAnalyzerDataMap) {
		this.perFieldAnalyzerDataMap = perFieldAnalyzerDataMap;
	}

	public Map getNotAnalyzedStringFieldsMap() {
		return notAnalyzedStringFieldsMap;
	}

	public void setNotAnalyzedStringFieldsMap(Map notAnalyzedStringFieldsMap) {
		this.notAnalyzedStringFieldsMap = notAnalyzedStringFieldsMap;
	}

	public Map getNumericFieldsMap() {
		return numericFieldsMap;
	}

	public void setNumericFieldsMap(Map numericFieldsMap) {
		this.numericFieldsMap = numericFieldsMap;
	}

	public Map getMultiValuedFieldsDataMap() {
		return multiValuedFieldsDataMap;
	}

	public void setMultiValuedFieldsDataMap(Map multiValuedFieldsDataMap) {
		this.multiValuedFieldsDataMap = multiValuedFieldsDataMap;
	}

	public JSONObject getCustomAnalyzerConfig() {
		return customAnalyzerConfig;
	}

	/**
	 * Stores the argument as it is, so null here undoes the empty default.
	 */
	public void setCustomAnalyzerConfig(JSONObject customAnalyzerConfig) {
		this.customAnalyzerConfig = customAnalyzerConfig;
	}

	public boolean isKeywordSearch() {
		return keywordSearch;
	}

	public JSONObject getSynonymData() {
		return synonymData;
	}

	public JSONObject getScoringDataObj() {
		return scoringDataObj;
	}

	public SortConfig getSortConfig() {
		return sortConfig;
	}

	public boolean isEnableOptimizeSort() {
		return enableOptimizeSort;
	}

	public JSONObject getRecordBoostObj() {
		return recordBoostObj;
	}

	public JSONObject getVectorQueryObj() {
		return vectorQueryObj;
	}

	public String getVectorStringValue() {
		return vectorStringValue;
	}

	public HashMap getORFilters() {
		return ORFilters;
	}

	public HashMap getANDFilters() {
		return ANDFilters;
	}

	public HashMap getNOTFilters() {
		return NOTFilters;
	}

	public HashMap getANDORFilters() {
		return ANDORFilters;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public boolean getFetchCategories() {
		return fetchCategories;
	}

	public JSONObject getFacetObject() {
		return facetObject;
	}

	public int getCategCountToFetch() {
		return categCountToFetch;
	}

	public boolean isDrillSidewaysEnabled() {
		return drillSidewaysEnabled;
	}

	public HashMap getFacetFields() {
		return facetFields;
	}

	public List<Aggregator> getAggregatorList() {
		return aggregatorList;
	}

	public List<StatisticsInput> getStatisticsList() {
		return statisticsList;
	}

	public boolean isFindMatchedFields() {
		return findMatchedFields;
	}

	public boolean getIsExplain() {
		return explain;
	}

	public boolean isPrintQuery() {
		return printQuery;
	}

	public boolean getFetchSummary() {
		return fetchSummary;
	}

	public String getFetchSummaryQuery() {
		return fetchSummaryQuery;
	}

	public ArrayList<String> getFetchSummaryFields() {
		return fetchSummaryFields;
	}

	public SearchDFSConstants.HighlightTag getHighlightTag() {
		return highlightTag;
	}

	public boolean isMultiFieldSummary() {
		return multiFieldSummary;
	}

	public int getChunkReturnType() {
		return chunkReturnType;
	}

	public boolean getChunkSearchRetryInDfs() {
		return chunkSearchRetryInDfs;
	}

	public int getMaxNumOfChunkResultsToFetchFromDFS() {
		return maxNumOfChunkResultsToFetchFromDFS;
	}

	public int getNumOfChunksToReturn() {
		return numOfChunksToReturn;
	}

	public int getNumOfChunkSearchRetriesInDFS() {
		return numOfChunkSearchRetriesInDFS;
	}

	public boolean isMultiChunkSearch() {
		return multiChunkSearch;
	}

	public boolean doCheckSearchThershold() {
		return checkSearchThershold;
	}

	public int getThresholdResultCount() {
		return thresholdResultCount;
	}

	public long getThresholdSearchTime() {
		return thresholdSearchTime;
	}

	public int getParallelSearchCallsPerBlockInNode() {
		return parallelSearchCallsPerBlockInNode;
	}

	public int getParallelSearchCallsPerNode() {
		return parallelSearchCallsPerNode;
	}

	public boolean doThrottleSearchCalls() {
		return throttleSearchCalls;
	}

	public boolean isSharedCache() {
		return sharedCache;
	}

	public int getSearcherCacheRefreshInterval() {
		return searcherCacheRefreshInterval;
	}

	public boolean isRefreshSearcherCache() {
		return refreshSearcherCache;
	}

	public long getBuildVersion() {
		return buildVersion;
	}

	public String getCategoryServiceName() {
		return categoryServiceName;
	}

	public String getDfsFieldConfigCacheLevel() {
		return dfsFieldConfigCacheLevel;
	}

	public boolean isPerFieldAnalSet() {
		return perFieldAnalSet;
	}

	public boolean isMultiValFieldsSet() {
		return multiValFieldsSet;
	}

	public boolean isNumericFieldMapSet() {
		return numericFieldMapSet;
	}

	public boolean isNotAnalyzedStringFieldsSet() {
		return notAnalyzedStringFieldsSet;
	}

	public String getZuid() {
		return zuid;
	}

	@Override
	public String toString() {
		// Lists only the core query, paging, filter, sort and facet fields; the analyzer maps,
		// chunk, threshold and cache settings and zuid are left out.
		return "{storeName=" + storeName + ", serviceName=" + serviceName + ", searchQueryType=" + searchQueryType + ", searchQuery=" + searchQuery
				+ ", startVal=" + startVal + ", noOfResults=" + noOfResults + ", fieldsListForService=" + fieldsListForService
				+ ", servicesFilter=" + servicesFilter + ", newFieldModel=" + newFieldModel + ", sortConfig=" + sortConfig
				+ ", ORFilters=" + ORFilters + ", ANDFilters=" + ANDFilters + ", NOTFilters=" + NOTFilters + ", ANDORFilters=" + ANDORFilters
				+ ", fetchCategories=" + fetchCategories + ", facetObject=" + facetObject + ", facetFields=" + facetFields + "}";
	}
}
