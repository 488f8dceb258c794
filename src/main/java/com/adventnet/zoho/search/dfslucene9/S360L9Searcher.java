/*
 * Serves S360 searches that return UIDs, facet counts or sorted UID/value pairs. Each public entry
 * point stores its action, limit, entity names or filter set in instance fields, parses the JSON
 * query and runs the inherited searchInternal. The overridden searchAndPopulateResults and
 * getCollector read those fields to pick a collector per batch and a result shape. The populate
 * methods merge the per-batch collectors and write keys such as res_count into the root object,
 * which the entry point copies into its output object. Because the call state lives in fields,
 * each call overwrites what the previous one set.
 */
package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.SearchQryObjMarshaller;
import com.adventnet.zoho.search.SearchQueryObject;
import com.adventnet.zoho.search.dfs.DFSDataCollectionUtil;
import com.adventnet.zoho.search.dfslucenecommon.CategorySearchResult;
import com.adventnet.zoho.search.dfslucenecommon.SearchLuceneHelper;
import com.adventnet.zoho.search.lucene.luceneinterface.BooleanQueryInterface;
import com.adventnet.zoho.search.util.S360SearchOutput;
import com.adventnet.zoho.search.util.S360UIDSearchOutput;
import com.adventnet.zoho.search.util.UIDScoreIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.DoubleValuesSource;
import org.apache.lucene.search.FieldDoc;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldCollector;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.util.BytesRef;
import org.json.JSONObject;

/**
 * This class is used for S360 related operations like S360GetAllUIDs, s360Facet and s360Sort
 */
public class S360L9Searcher extends Lucene9Searcher {

	private static final Log LOGGER = LogFactory.getLog(S360L9Searcher.class.getName());

    /**
     * Selects both the collector built for each batch and the populate method that turns the
     * collectors into results; the entry points set it to one of four names.
     */
    private String action;
	private HashSet<Long> filterUIDs;
	/**
	 * Capacity handed to the UID collectors; s360facet sets it to the size of the filter set.
	 */
	private int uidLimit;
    /**
     * Entity names passed only to the optimized UID collector.
     */
    List<String> entityNameMeta;

	//Executes search and returns all matched UIDs with their scores
	public S360SearchOutput s360GetAllUIDs(String searchQueryJsonStr, Integer limit) throws Exception {
		// limit is unboxed here, so a null limit fails before any search runs.
		action = "s360GetAllUIDs";
		uidLimit = limit;

		SearchQryObjMarshaller sqom = new SearchQryObjMarshaller();
		SearchQueryObject searchQueryObj = sqom.toObject(searchQueryJsonStr);

		SearchTimeStats searchTimeStats = new SearchTimeStats();
		JSONObject jsonObject = searchInternal(searchQueryObj, searchTimeStats);
		collectLogStats(searchTimeStats, searchQueryObj, jsonObject);

		S360SearchOutput s360SearchOutput = new S360SearchOutput();
		if (jsonObject.has("uid_result")) {
			// The cast holds because populateAllUIDMap stores the map through the Object overload
			// of put, which keeps the map itself instead of converting it to JSON.
			s360SearchOutput.setUidResult((Map) jsonObject.get("uid_result"));
		}
		if (	jsonObject.has("results")) {
			s360SearchOutput.setResults(jsonObject.get("results").toString());
		}
        // Every populate method writes res_count, even when no collector ran, so getInt finds it
        // after any of the four actions.
        s360SearchOutput.setResCount(jsonObject.getInt("res_count"));
        s360SearchOutput.serialize();
        return s360SearchOutput;
	}

	//Execute query and retun Optimized UID returned data structure
    public S360UIDSearchOutput s360GetAllOptimizedUIDs(String searchQueryJsonStr, Integer limit, List<String> entityNames, Integer compressorType) throws Exception {
    	action = "s360GetAllOptimizedUIDs";
    	uidLimit = limit;
        this.entityNameMeta = entityNames;
        LOGGER.debug("Entered s360GetAllOptimizedUIDs with compressorType: " + compressorType + " limit:" + limit + " entityNames: " + entityNames);
        try {
            SearchQryObjMarshaller sqom = new SearchQryObjMarshaller();
            SearchQueryObject searchQueryObj = sqom.toObject(searchQueryJsonStr);

            SearchTimeStats searchTimeStats = new SearchTimeStats();
            JSONObject jsonObject = searchInternal(searchQueryObj, searchTimeStats);
            collectLogStats(searchTimeStats, searchQueryObj, jsonObject);

            S360UIDSearchOutput s360UIDSearchOutput = new S360UIDSearchOutput();
            if (jsonObject.has("tableNames")) {
                s360UIDSearchOutput.setTableNames((ArrayList) jsonObject.get("tableNames"));
            }
            if (jsonObject.has("uidBuckets")) {
                s360UIDSearchOutput.setUidBuckets((ArrayList<UIDScoreIndex>) jsonObject.get("uidBuckets"));
            }
            if (jsonObject.has("results")) {
                s360UIDSearchOutput.setResults(jsonObject.get("results").toString());
            }
            s360UIDSearchOutput.setResCount(jsonObject.getInt("res_count"));
            s360UIDSearchOutput.serialize(compressorType);
            return s360UIDSearchOutput;
        } catch (Exception e) {
            LOGGER.fatal("Exception during new S360 UID collection", e);
            throw new Exception("Exception during new S360 UID collection", e);
        }
    }

	//Executes drill down search and returns catagory counts of interested fields
	public String s360facet(String searchQueryJsonStr, HashSet<Long> filterUIDs) throws Exception {

		action = "s360facet";
		this.filterUIDs = filterUIDs;
		// The UID collector's capacity equals the number of allowed UIDs; a null filter set fails
		// here.
		uidLimit = filterUIDs.size();

		SearchQryObjMarshaller sqom = new SearchQryObjMarshaller();
		SearchQueryObject searchQueryObj = sqom.toObject(searchQueryJsonStr);

		SearchTimeStats searchTimeStats = new SearchTimeStats();
		JSONObject jsonObject = searchInternal(searchQueryObj, searchTimeStats);
		collectLogStats(searchTimeStats, searchQueryObj, jsonObject);

		return jsonObject.toString();
	}

	//Executes sort and returns sorted(uid/value) pair of sort fields
	public S360SearchOutput s360Sort(String searchQueryJsonStr, HashSet<Long> filterUIDs) throws Exception {
		action = "s360Sort";
		// No uidLimit is set for sorting; the TopFieldCollector built in getCollector is sized
		// from this filter set instead.
		this.filterUIDs = filterUIDs;

		SearchQryObjMarshaller sqom = new SearchQryObjMarshaller();
		SearchQueryObject searchQueryObj = sqom.toObject(searchQueryJsonStr);

		SearchTimeStats searchTimeStats = new SearchTimeStats();
		JSONObject jsonObject = searchInternal(searchQueryObj, searchTimeStats);
		collectLogStats(searchTimeStats, searchQueryObj, jsonObject);

		S360SearchOutput s360SearchOutput = new S360SearchOutput();
		if (jsonObject.has("sort_m_result")) {
			// sort_m_result and sort_field_type are written together, only for multi-chunk sorts;
			// otherwise only sort_s_result is present.
			s360SearchOutput.setSortUIDs((LinkedHashMap) jsonObject.get("sort_m_result"));
			s360SearchOutput.setDataType((Integer)jsonObject.get("sort_field_type"));
		}
		if (jsonObject.has("sort_s_result")) {
			s360SearchOutput.setSortResult((List) jsonObject.get("sort_s_result"));
		}
		if (	jsonObject.has("results")) {
			s360SearchOutput.setResults(jsonObject.get("results").toString());
		}
		s360SearchOutput.setResCount(jsonObject.getInt("res_count"));
		s360SearchOutput.serialize();
		return s360SearchOutput;
	}

    /**
     * Runs the query once per batch and then merges the per-batch results according to action.
     * Each batch can restrict the query to its slice of the bulk term queries and to the spatial
     * query. It then either runs a category search or feeds a fresh collector. After the loop the
     * collectors go to the populate method for the action, and the hit count and the search and
     * facet times go into searchTimeStats.
     */
    @Override
    protected void searchAndPopulateResults(SearchQueryObject searchQueryObj, SearchLuceneHelper searchLuceneHelper, Analyzer analyzer, Map<String, List<SpatialObject>> fieldVsSpatialMap, IndexSearcher searcher, int noOfBatches, Query query, ArrayList<TermQuery> bulkQryList, int batchSize, Query spatialQuery, BooleanQueryInterface boolFilter, Sort sort, JSONObject rootObject, SearchTimeStats searchTimeStats, ExtendedQueryParser parser, List<DoubleValuesSource> exprReturnSources) throws Exception {

    	long searchTime = 0;
    	JSONObject facetObj = searchQueryObj.getFacetObject();
		boolean isFacet = (searchQueryObj.getFetchCategories() && facetObj != null && facetObj.length() > 0);
		long facetTime = 0;
		// Holds one collector per non-facet batch; in facet mode it stays empty, so the populate
		// step reports zero results.
		List<Collector> collectorList = new ArrayList<>();
        for (int batchItr = 0; batchItr < noOfBatches; batchItr++) {
            long startTime;
            Query finalQry = query;
            // Batches slice the bulk list by index: with batchSize 100 and 250 bulk queries, batch
            // 0 takes 0 to 99, batch 1 takes 100 to 199 and batch 2 takes 200 to 249. The slice's
            // SHOULD clauses are attached as a FILTER, so a document must match at least one term
            // of its slice while the score comes from the main query alone.
            if (bulkQryList != null && bulkQryList.size() > 0) {
                BooleanQueryInterface blkQryPart = lucene9.getBooleanQuery();
                blkQryPart.setBoost(0.0f);
                for (int blkQryItr = batchItr * batchSize; blkQryItr < bulkQryList.size() && blkQryItr < (batchItr + 1) * batchSize; blkQryItr++) {
                    blkQryPart.add(bulkQryList.get(blkQryItr), BooleanClause.Occur.SHOULD);
                }
                BooleanQueryInterface qryWithBulkCriteria = lucene9.getBooleanQuery();
                qryWithBulkCriteria.add(query, BooleanClause.Occur.MUST);
                qryWithBulkCriteria.add(blkQryPart.getQuery(), BooleanClause.Occur.FILTER);
                finalQry = qryWithBulkCriteria.getQuery();
            }
            // The spatial query is also a FILTER clause, so it narrows the matches without
            // changing scores.
            if (spatialQuery != null) {
                BooleanQueryInterface queryWithSpatial = lucene9.getBooleanQuery();
                queryWithSpatial.add(spatialQuery, BooleanClause.Occur.FILTER);
                queryWithSpatial.add(finalQry, BooleanClause.Occur.MUST);
                finalQry = queryWithSpatial.getQuery();
            }
            // Timing starts after the query is assembled, so searchTime excludes query building
            // but includes facet time.
            startTime = System.currentTimeMillis();

			if (isFacet) {
				long facetStartTime = System.currentTimeMillis();
				int noOfResultsToFetch = searchQueryObj.getNoOfResults();
				// The UID set filters the query itself, because the drill-sideways counts and the
				// numeric ranges come from Lucene's own collectors, not the UID filter collector.
				BooleanQueryInterface qryWithUIDs = lucene9.getBooleanQuery();
				qryWithUIDs.add(finalQry, BooleanClause.Occur.MUST);
				qryWithUIDs.add(NumericDocValuesField.newSlowSetQuery("UID", filterUIDs.stream().mapToLong(Long::longValue).toArray()), BooleanClause.Occur.FILTER);
				CategorySearchParams searchParams = new CategorySearchParams(qryWithUIDs.getQuery(), noOfResultsToFetch, boolFilter, sort, searcher, facetObj,searchQueryObj.getCategCountToFetch());
				searchParams.setDoDocScore(false);
				searchParams.setFindMatchingFields(searchQueryObj.isFindMatchedFields());
				CategorySearchResult categorySearchResult = getCategorySearchResult(searchQueryObj, searchParams);
				// accumulate stores a single batch's category as it is, but turns the key into an
				// array once a second batch adds its own.
				rootObject.accumulate("category", categorySearchResult.getCategory());
				facetTime += (System.currentTimeMillis() - facetStartTime);
			} else {
				// A fresh collector per batch keeps each batch's hits apart until the populate
				// method merges them.
				Collector collector = getCollector(sort);
				collectorList.add(collector);
				searcher.search(finalQry, collector);
			}
            searchTime += (System.currentTimeMillis() - startTime);
		}
		long totalResults = 0;
		// Every action writes res_count here; s360facet shares the UID map path with
		// s360GetAllUIDs.
		if (action.equals("s360GetAllUIDs") || action.equals("s360facet")) {
			totalResults = populateAllUIDMap(collectorList,rootObject);
		} else if (action.equals("s360GetAllOptimizedUIDs")) {
			totalResults = populateAllOptimizedUIDs(collectorList,rootObject);
		} else if (action.equals("s360Sort")) {
			totalResults = populateSortUIDs(collectorList,rootObject,searchQueryObj.isMultiChunkSearch());
		}
		searchTimeStats.setNoOfResults(totalResults);
		searchTimeStats.setSearchTimeAlone(searchTime);
        searchTimeStats.setNewCategoryTime(facetTime);
	}

    /**
     * Merges the per-table UID buckets of all optimized collectors. Tables are matched by name
     * with a linear indexOf. The first non-empty bucket for a table becomes the final bucket
     * itself, so later buckets for that table are appended into it in place. For example, batch
     * one with A of 3 and B of 2 and batch two with A of 4 give tables [A, B], with A holding 7
     * entries and a total of 9; UIDs are not deduplicated.
     */
    private long populateAllOptimizedUIDs(List<Collector> collectorList, JSONObject rootObject) {
        List<String> finalTableNames = new ArrayList<String>();
        List<UIDScoreIndex> finalBuckets = new ArrayList<UIDScoreIndex>();
        int totalResults =0;
        for (Collector collector : collectorList) {
            S360UIDCollectorNew search360UIDCollector = (S360UIDCollectorNew) collector;
            String[] tableNames = search360UIDCollector.getTableNames();
            UIDScoreIndex[] uidIndexes = search360UIDCollector.getUidScoreIndexArr();
            int size = search360UIDCollector.getSize();
            // tableNames and uidIndexes are parallel arrays read up to getSize(); null or empty
            // buckets are skipped and add nothing to the total.
            for (int i=0; i<size; i++) {
                UIDScoreIndex currentUIDScoreIndex = uidIndexes[i];
                if (currentUIDScoreIndex ==null || currentUIDScoreIndex.size()==0) {
                    continue;
                }
                String table = tableNames[i];
                int existingIndex = finalTableNames.indexOf(table);
                if (existingIndex >=0) {
                	UIDScoreIndex oldUIDScoreIndex = finalBuckets.get(existingIndex);
                	// Merging old UIDScoreIndex and new UIDScoreIndex
                    mergeIndexes(oldUIDScoreIndex, currentUIDScoreIndex);
                } else {
                    finalTableNames.add(table);
                    finalBuckets.add(currentUIDScoreIndex);
                }
                totalResults += currentUIDScoreIndex.size();
            }

        }
        // Stored as plain objects so the lists are not converted to JSON arrays
        rootObject.put("tableNames", (Object) finalTableNames);
        rootObject.put("uidBuckets", (Object) finalBuckets);
        rootObject.put("res_count", totalResults);
        return totalResults;
    }

    /**
     * Appends source's UIDs and scores after target's current entries. The arrays are fetched only
     * after ensure, and both copies use the old target.size() as their offset. setSize therefore
     * has to come last; moving it earlier would shift where the copies land.
     */
    private static void mergeIndexes(UIDScoreIndex target, UIDScoreIndex source) {
        int sourceSize = source.size();
        int newSize = target.size() + sourceSize;

        target.ensure(newSize);
        System.arraycopy(source.getUids(), 0, target.getUids(), target.size(), sourceSize);
        System.arraycopy(source.getScores(), 0, target.getScores(), target.size(), sourceSize);
        target.setSize(newSize);
    }

    /**
     * Chooses a drill-sideways search when the query enables it and a drill-down search otherwise;
     * both get the current filter set along with the UID-filtered query in searchParams.
     */
    private CategorySearchResult getCategorySearchResult( SearchQueryObject searchQueryObj , CategorySearchParams searchParams) throws Exception {
		CategorySearchResult categorySearchResult;
		if(searchQueryObj.isDrillSidewaysEnabled()) {
			//Do drill sideways search here rather than drill down
			DrillSidewaysCategorySearch dswSearch = new S360DrillSidewaysSearcher(searchQueryObj.getServiceName(), searchQueryObj.getStoreName(),searchParams,filterUIDs);
			categorySearchResult = dswSearch.getResults();
		} else {
			DrillDownCategorySearch drillDownSearch = new S360DrillDownSearcher(searchQueryObj.getServiceName(), searchQueryObj.getStoreName(),searchParams,filterUIDs);
			categorySearchResult = drillDownSearch.getResults();
		}
		return categorySearchResult;
	}

    /**
     * Builds the collector for one batch from action. s360GetAllUIDs and s360facet get a UID
     * collector bounded by uidLimit, and s360GetAllOptimizedUIDs gets the optimized UID collector
     * with the entity names. s360Sort gets a TopFieldCollector wrapped in the UID filter with doc
     * id recording on, because populateSortUIDs needs that map to turn hits back into UIDs.
     */
    private Collector getCollector(Sort sort) throws Exception {
		Collector collector;
		if (action.equals("s360GetAllUIDs") || action.equals("s360facet")) {
			collector = new S360UIDCollector(uidLimit);
		} else if (action.equals("s360GetAllOptimizedUIDs")) {
			collector = new S360UIDCollectorNew(uidLimit, entityNameMeta);
		} else if (action.equals("s360Sort")) {
			// Both numHits and the total-hits threshold equal the filter set's size, giving one
			// slot per allowed UID; Lucene rejects a numHits of zero, so an empty filter set fails
			// here.
			TopFieldCollector topFieldCollector = TopFieldCollector.create(sort, filterUIDs.size(), filterUIDs.size());
			List<Collector> collectorList = new ArrayList<Collector>();
			collectorList.add(topFieldCollector);
			collector = new S360FilterWrapperCollector(collectorList,filterUIDs , true);
		} else {
			return null;
		}
		return collector;
	}

	/**
	 * Merges the sorted hits of every batch into one order. In multi-chunk mode it reports a UID
	 * to first-sort-value map with a type code; otherwise it reports a plain UID list. The doc id
	 * to UID maps of all batches are combined first, since merged hits carry only global doc ids.
	 */
	private long populateSortUIDs(List<Collector> collectorList, JSONObject rootObject, boolean isMultiChunkSearch) {
		// LinkedHashMap keeps hits in sort order. A UID repeated across batches keeps its first
		// position but takes the later value.
		Map<Long,Object> toReturn = new LinkedHashMap<>();
		List<Long> uidResult = new ArrayList<>();
		int dataType = 0;
		List<TopFieldDocs> batchDocsList = new ArrayList<>();
		Map<Integer, Long> docIdVsUIDMap = new HashMap<>();
		int totalHits = 0;
		for (Collector collector : collectorList) {
            S360FilterWrapperCollector filterCollector = (S360FilterWrapperCollector) collector;
            TopFieldCollector parentCollector = (TopFieldCollector)filterCollector.getParentCollector().get(0);
			docIdVsUIDMap.putAll(filterCollector.getDocIdVsUIDMap());
			TopFieldDocs batchDocs = parentCollector.topDocs();
			batchDocsList.add(batchDocs);
			// The sum of kept hits becomes the merge size, so TopDocs.merge drops none of them.
			totalHits += batchDocs.scoreDocs.length;
		}
		if (totalHits > 0) {
			// The Sort is rebuilt from the first batch's sort fields; every batch was collected
			// with the same sort, so the merge compares like values.
			TopFieldDocs topFieldDocs = TopDocs.merge(new Sort(batchDocsList.get(0).fields), totalHits, batchDocsList.toArray(new TopFieldDocs[0]));
			// The type code comes from the first merged hit's primary sort value.
			dataType = getDataType((FieldDoc) topFieldDocs.scoreDocs[0]);
			if (isMultiChunkSearch) {
				populateUidVsValueMap(topFieldDocs, dataType, docIdVsUIDMap, toReturn);
			} else {
				populateUidVsValueMap(topFieldDocs, docIdVsUIDMap,uidResult);
			}
		}
		// In multi-chunk mode a UID hit in several batches collapses to one map entry, so resCount
		// can be smaller than totalHits; the list keeps every hit.
		int resCount = isMultiChunkSearch ? toReturn.size() : uidResult.size();
		rootObject.put("res_count",resCount);
		if (isMultiChunkSearch) {
			rootObject.put("sort_m_result", (Object) toReturn);
			rootObject.put("sort_field_type", dataType);
		} else {
			rootObject.put("sort_s_result", (Object) uidResult);
		}
		return resCount;
	}

	/**
	 * Keeps only the UIDs, in merged sort order. Every hit came through the UID filter with
	 * recording on, so its doc id is in the map.
	 */
	private void populateUidVsValueMap(TopFieldDocs topFieldDocs,Map<Integer,Long> docIdVsUIDMap,List<Long> uidList) {
		for (ScoreDoc scoreDoc : topFieldDocs.scoreDocs) {
			int doc  =  scoreDoc.doc;
			long uid = docIdVsUIDMap.get(doc);
			uidList.add(uid);
		}
	}

	private void populateUidVsValueMap(TopFieldDocs topFieldDocs,int dataType,Map<Integer,Long> docIdVsUIDMap,Map<Long,Object> toReturn) {
		for (ScoreDoc scoreDoc : topFieldDocs.scoreDocs) {
			int doc  =  scoreDoc.doc;
			long uid = docIdVsUIDMap.get(doc);
			FieldDoc fieldDoc = (FieldDoc) scoreDoc;
			Object field = fieldDoc.fields[0];
			// Type code 0 marks string sort values, which are decoded from UTF-8 bytes; numeric
			// values stay as their boxed objects. The code comes from the first hit and is applied
			// to every hit.
			if (dataType == 0) {
				field = ((BytesRef)field).utf8ToString();
			}
			toReturn.put(uid,field);
		}
	}

	/**
	 * Get the field data type
	 * Return the data type value
	 * @param fieldDoc
	 * @return Data type
	 */
	private static int getDataType(FieldDoc fieldDoc) {
		// Only the primary sort field's value decides the code; a Long sort value, for example,
		// yields 1.
		Object field = fieldDoc.fields[0];
		if (field instanceof BytesRef) {
			return 0;
		} else if (field instanceof Long) {
			return 1;
		} else if (field instanceof Integer) {
			return 2;
		} else if (field instanceof Float) {
			return 3;
		} else if (field instanceof Double) {
			return 4;
		}
		// Any other value type also maps to 0.
		return 0;
	}

	/**
	 * Merges each collector's per-table UID to score maps. The first map seen for a table becomes
	 * the final one, and later maps are added to it with putAll. A UID already present therefore
	 * keeps its place but takes the later score. res_count adds each map's size before merging, so
	 * a UID found in two batches counts twice.
	 */
	private long populateAllUIDMap(List<Collector> collectorList, JSONObject rootObject) {
		Map<String, LinkedHashMap<Long, Float>> toReturn = new HashMap<>();
		long totalResults = 0;
		for (Collector collector : collectorList) {
			S360UIDCollector search360UIDCollector = (S360UIDCollector) collector;
			Map<String, LinkedHashMap<Long, Float>> tableNameVsUidScoreMap = search360UIDCollector.getTableNameVsUidScoreMap();
			for(String tableName : tableNameVsUidScoreMap.keySet()) {
				LinkedHashMap<Long, Float> uidVsScoreMap = tableNameVsUidScoreMap.get(tableName);
				if(toReturn.containsKey(tableName)) {
					LinkedHashMap<Long, Float> newUIDVsScoreMap = toReturn.get(tableName);
					totalResults +=uidVsScoreMap.size();
					newUIDVsScoreMap.putAll(uidVsScoreMap);
				} else {
					toReturn.put(tableName, uidVsScoreMap);
					totalResults +=uidVsScoreMap.size();
				}
			}
		}
		// The long total is narrowed to int because collectLogStats reads res_count back as an
		// Integer.
		rootObject.put("res_count",(int)totalResults);
		rootObject.put("uid_result",(Object) toReturn);
		return totalResults;
	}

    /**
     * Writes a search log entry only when the query has a length and a file object is set. It also
     * writes a vector log entry when per-segment vector search times were recorded. The result
     * count comes from res_count, so this must run after the populate step has written it.
     */
    private void collectLogStats(SearchTimeStats searchTimeStats, SearchQueryObject searchQueryObj, JSONObject jsonObject) {
        if (searchTimeStats.getQueryLength() > 0 && searchTimeStats.getFileObject()!= null) {
            int noOfResults = (Integer) jsonObject.get("res_count");
            long resultLen = searchTimeStats.getNoOfResults();
            DFSDataCollectionUtil.addToSearchLog(searchQueryObj.getStoreName(), searchQueryObj.getServiceName(), searchTimeStats.getFileObject(),
                    searchTimeStats.getSearcherState(), searchTimeStats.getSearchTime(), searchQueryObj.getStartVal(), searchQueryObj.getNoOfResults(), noOfResults,
                    searchTimeStats.getSearcherTime(), searchTimeStats.getSearchTimeAlone(), searchTimeStats.getSearchFetchFieldsTime(),
                    searchTimeStats.getOldCategoryTime(), searchTimeStats.getNewCategoryTime(), searchQueryObj.getFetchCategories(), resultLen,
                    searchTimeStats.getQueryLength(), searchTimeStats.getBulkQueryLength(), searchQueryObj.getZuid(), searchQueryObj.getSearchQueryType(),searchTimeStats.getQueryParsingTime(),
                    searchQueryObj.getCategCountToFetch());
            if (!searchTimeStats.getVectorLogsParams().getSegVsSearchTime().isEmpty()) {
                DFSDataCollectionUtil.addToVectorLog(searchQueryObj.getStoreName(), searchQueryObj.getServiceName(), searchTimeStats.getFileObject(),
                        searchTimeStats.getSearcherState(), searchTimeStats.getSearchTime(), searchQueryObj.getStartVal(), searchQueryObj.getNoOfResults(), noOfResults,
                        searchTimeStats.getSearcherTime(), searchTimeStats.getSearchTimeAlone(), searchTimeStats.getSearchFetchFieldsTime(),
                        searchTimeStats.getOldCategoryTime(), searchTimeStats.getNewCategoryTime(), searchQueryObj.getFetchCategories(), resultLen,
                        searchTimeStats.getQueryLength(), searchTimeStats.getBulkQueryLength(), searchQueryObj.getZuid(), searchQueryObj.getSearchQueryType(),searchTimeStats.getQueryParsingTime(),
                        searchQueryObj.getCategCountToFetch(), searchTimeStats.getVectorLogsParams());
            }
        }
    }
}
