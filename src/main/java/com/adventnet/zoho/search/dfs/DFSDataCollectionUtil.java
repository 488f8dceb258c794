/*
 * Turns indexer and searcher figures into one JSON log line per event and sends averaged figures
 * to the stats client. Indexers first add per-operation totals to a shared HashMap through
 * addDocumentTime, which locks the map. The add*Log methods later copy that map under the same
 * lock and pass key-value pairs to log, which builds the record. Every path catches its own
 * exceptions and reports them only at debug level, so a failed record or stat never interrupts the
 * calling operation.
 */
package com.adventnet.zoho.search.dfs;

import com.adventnet.zoho.search.SearchQueryType;
import com.adventnet.zoho.search.internal.ZSComponent;
import com.adventnet.zoho.search.stats.object.MIStatsENUM;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * Records of the indexer and the searcher. Each record is one JSON log line (loggers
 * com.adventnet.zoho.search.dfs.ZSIndexLog and com.adventnet.zoho.search.dfs.ZSSearchLog); the mi*
 * figures go to the stats client. Nothing here throws.
 */
public final class DFSDataCollectionUtil
{
	/**
	 * Used only for this class's own debug messages about failures, apart from the two record
	 * loggers.
	 */
	private static final Log LOGGER = LogFactory.getLog(DFSDataCollectionUtil.class.getName());
	private static final Log INDEX_LOG = LogFactory.getLog("com.adventnet.zoho.search.dfs.ZSIndexLog");
	private static final Log SEARCH_LOG = LogFactory.getLog("com.adventnet.zoho.search.dfs.ZSSearchLog");

	/**
	 * The figures gathered per operation type in an indexer's details map.
	 */
	public enum IndexLogs
	{
		/**
		 * Each constant name becomes a key in the details map and in the logged JSON (for example
		 * luceneTime), so renaming a constant changes the record format.
		 */
		getDocTime, luceneTime, closeTime, indexWriterTime, searchTime, streamReadTime, filesCount, filesCountInZip, streamSize, fileFieldProcessTime, docModifiedCount
	}

	private DFSDataCollectionUtil()
	{
	}

	/**
	 * Adds value to indexDetailsMap[operationType][key].
	 */
	@SuppressWarnings("unchecked")
	public static void addDocumentTime(String operationType, IndexLogs key, long value, HashMap indexDetailsMap)
	{
		// Any exception here, such as a value for the operation type that is not a Map, is
		// swallowed; only this one figure is lost.
		try
		{
			// Locks on the map itself, the same monitor copyDetails uses, so a copy never sees a
			// half-done update; threads that share the map must go through these methods.
			synchronized(indexDetailsMap)
			{
				Map<String, Long> details = (Map<String, Long>) indexDetailsMap.computeIfAbsent(operationType, k -> new HashMap<String, Long>());
				// Adds to any earlier total for the key: calls with 5 and then 7 leave 12.
				details.merge(key.name(), value, Long::sum);
			}
		}
		catch(Exception e)
		{
			LOGGER.debug("Index detail not added", e);
		}
	}

	public static void addModifiedDocCount(String operationType, IndexLogs key, long value, HashMap indexDetailsMap)
	{
		// Counts and times share one map and are added up the same way; only the key differs.
		addDocumentTime(operationType, key, value, indexDetailsMap);
	}

	public static void addToZSIndexLogs(String storeName, String serviceName, String operationType, String chunkID, long timeTaken, long operCount, long changesCount, long docModifiedCount, long changeObjSize, HashMap indexDetailsMap)
	{
		// details holds only this operation type's entry, or JSON null when nothing was recorded
		// for it.
		log(INDEX_LOG, "ZSIndexLog", "storeName", storeName, "serviceName", serviceName, "operationType", operationType, "chunkID", chunkID, "timeTaken", timeTaken, "operCount", operCount, "changesCount", changesCount, "docModifiedCount", docModifiedCount, "changeObjSize", changeObjSize, "details", copyDetails(indexDetailsMap, operationType, false));
	}

	/**
	 * One record with the details of every operation type.
	 */
	public static void addToIndexLogsDetails(String batchId, HashMap indexDetailsMap)
	{
		// all is true, so every operation type appears as a nested object under its own name.
		log(INDEX_LOG, "IndexLogsDetails", "batchId", batchId, "details", copyDetails(indexDetailsMap, null, true));
	}

	/**
	 * One record with the details of one operation type.
	 */
	public static void addToIndexLogsDetails(String batchId, HashMap indexDetailsMap, String operationType)
	{
		log(INDEX_LOG, "IndexLogsDetails", "batchId", batchId, "operationType", operationType, "details", copyDetails(indexDetailsMap, operationType, false));
	}

	public static void addToBulkIndexLog(String batchId, String storeName, String serviceName, String operation, String chunkID, long timeTaken, int changeCount, int operationCount, int docModifiedCount, long ramBytesUsed, long getDocTime, long luceneTime, long closeTime, long indexWriterTime, long searchTime, long streamReadTime, long streamSize, long filesCount, long filesCountInZip, long fileFieldProcessTime)
	{
		// A flat record: every figure is passed in directly, and no details map is read.
		log(INDEX_LOG, "BulkIndexLog", "batchId", batchId, "storeName", storeName, "serviceName", serviceName, "operation", operation, "chunkID", chunkID, "timeTaken", timeTaken, "changeCount", changeCount, "operationCount", operationCount, "docModifiedCount", docModifiedCount, "ramBytesUsed", ramBytesUsed,
			"getDocTime", getDocTime, "luceneTime", luceneTime, "closeTime", closeTime, "indexWriterTime", indexWriterTime, "searchTime", searchTime, "streamReadTime", streamReadTime, "streamSize", streamSize, "filesCount", filesCount, "filesCountInZip", filesCountInZip, "fileFieldProcessTime", fileFieldProcessTime);
	}

	public static void addToSearchLog(String storeName, String serviceName, String fileObject, int searcherState, long searchTime, int start, int noOfResultsRequested, int noOfResults, long searcherTime, long searchTimeAlone, long fetchFieldsTime, long oldCategoryTime, long newCategoryTime, boolean fetchCategories, long resultLength, int queryLength, int bulkQueryLength, Object zuid, SearchQueryType searchQueryType, long queryParsingTime, int categCountToFetch)
	{
		// Passing null vector figures makes the record type SearchLog and its vector field JSON
		// null.
		addToVectorLog(storeName, serviceName, fileObject, searcherState, searchTime, start, noOfResultsRequested, noOfResults, searcherTime, searchTimeAlone, fetchFieldsTime, oldCategoryTime, newCategoryTime, fetchCategories, resultLength, queryLength, bulkQueryLength, zuid, searchQueryType, queryParsingTime, categCountToFetch, null);
	}

	/**
	 * The search record with the vector search figures.
	 */
	public static void addToVectorLog(String storeName, String serviceName, String fileObject, int searcherState, long searchTime, int start, int noOfResultsRequested, int noOfResults, long searcherTime, long searchTimeAlone, long fetchFieldsTime, long oldCategoryTime, long newCategoryTime, boolean fetchCategories, long resultLength, int queryLength, int bulkQueryLength, Object zuid, SearchQueryType searchQueryType, long queryParsingTime, int categCountToFetch, VectorLogsParams vectorLogsParams)
	{
		// The record type tells a plain search from a vector search; vector holds
		// vectorLogsParams.toJSON() or JSON null.
		log(SEARCH_LOG, vectorLogsParams == null ? "SearchLog" : "VectorLog", "storeName", storeName, "serviceName", serviceName, "fileObject", fileObject, "searcherState", searcherState, "searchTime", searchTime, "start", start, "noOfResultsRequested", noOfResultsRequested, "noOfResults", noOfResults,
			"searcherTime", searcherTime, "searchTimeAlone", searchTimeAlone, "fetchFieldsTime", fetchFieldsTime, "oldCategoryTime", oldCategoryTime, "newCategoryTime", newCategoryTime, "fetchCategories", fetchCategories, "resultLength", resultLength, "queryLength", queryLength, "bulkQueryLength", bulkQueryLength,
			"zuid", zuid, "searchQueryType", searchQueryType, "queryParsingTime", queryParsingTime, "categCountToFetch", categCountToFetch, "vector", vectorLogsParams == null ? null : vectorLogsParams.toJSON());
	}

	public static void addToDFSVectorSearchLog(String serviceName, String storeName, int chunkReturnType, int originalStart, int originalNoOfResults, int start, int resultsToFetch, int noOfResults, int uniqueResults, int retryCount, int duplicateCount, long dedupTime, long searchTimeAlone, Object zuid)
	{
		log(SEARCH_LOG, "DFSVectorSearchLog", "serviceName", serviceName, "storeName", storeName, "chunkReturnType", chunkReturnType, "originalStart", originalStart, "originalNoOfResults", originalNoOfResults, "start", start, "resultsToFetch", resultsToFetch, "noOfResults", noOfResults,
			"uniqueResults", uniqueResults, "retryCount", retryCount, "duplicateCount", duplicateCount, "dedupTime", dedupTime, "searchTimeAlone", searchTimeAlone, "zuid", zuid);
	}

	public static void miSearcherWarmingStats(String serviceName, long searcherState, long warmingTimeMs)
	{
		// The key joins the searcher state and the service name: state 2 and service svc give
		// dfs.searcher.warming.time.2.svc.
		average("dfs.searcher.warming.time." + searcherState + "." + serviceName, warmingTimeMs);
	}

	public static void miSearchLimitPerBlockInNodeReached()
	{
		// Each occurrence is sent as the value 1 through the same averaging call.
		average("dfs.search.limit.per.block.reached", 1);
	}

	public static void miSearchLimitPerNodeReached()
	{
		average("dfs.search.limit.per.node.reached", 1);
	}

	public static void miFacetCollectionTimeNewModel(String serviceName, long timeMs)
	{
		average("dfs.newcategory.avg.facet.collection.time." + serviceName, timeMs);
	}

	public static void miFacetCollectionTimeOldModel(String serviceName, long timeMs)
	{
		average("dfs.oldcategory.avg.facet.collection.time." + serviceName, timeMs);
	}

	public static void miFetchSummaryTime(String serviceName, long timeMs)
	{
		average("dfs.avg.fetch.summary.time." + serviceName, timeMs);
	}

	public static void miDFSCacheAvgCount(int size)
	{
		average("dfs.searcher.cache.avg.count", size);
	}

	public static void miSharingCacheAvgCount(int size)
	{
		average("dfs.sharing.cache.avg.count", size);
	}

	private static void average(String key, long value)
	{
		try
		{
			// Every figure is sent in the global scope, with the current time in milliseconds as
			// its timestamp.
			ZSComponent.getStatsClient().average(MIStatsENUM.ScopeConstants.GLOBAL, key, System.currentTimeMillis(), value);
		}
		catch(Exception e)
		{
			// A failed send loses only this one sample.
			LOGGER.debug("Stat not sent " + key, e);
		}
	}

	/**
	 * A copy of the whole details map, or of one operation type's details, taken under the map's lock.
	 */
	private static JSONObject copyDetails(HashMap indexDetailsMap, String operationType, boolean all)
	{
		try
		{
			synchronized(indexDetailsMap)
			{
				// With all set, the whole map is copied; otherwise an operation type with no entry
				// gives null, which is logged as JSON null.
				Object details = all ? indexDetailsMap : indexDetailsMap.get(operationType);
				// JSONObject turns nested maps into JSON objects of their own, so the record does
				// not change if totals keep growing after the lock is released.
				return details == null ? null : new JSONObject((Map) details);
			}
		}
		catch(Exception e)
		{
			LOGGER.debug("Index details not copied", e);
			return null;
		}
	}

	/**
	 * Logs {"type":type, key:value, ...} from the key-value pairs.
	 */
	private static void log(Log logger, String type, Object... keyValues)
	{
		try
		{
			// Returns before any JSON is built when info logging is off; the arguments, including
			// the details copy, have already been evaluated by then.
			if(!logger.isInfoEnabled())
			{
				return;
			}
			JSONObject record = new JSONObject();
			record.put("type", type);
			// The arguments are read as key, value pairs; a trailing key without a value is
			// ignored.
			for(int i = 0; i + 1 < keyValues.length; i += 2)
			{
				Object value = keyValues[i + 1];
				// Numbers, booleans and nested objects keep their JSON types; anything else, such
				// as an enum or the zuid object, is logged as its String.valueOf text.
				if(value != null && !(value instanceof Number || value instanceof Boolean || value instanceof JSONObject))
				{
					value = String.valueOf(value);
				}
				// JSONObject.put removes the key when the value is null, so JSONObject.NULL is
				// used to keep the key with an explicit null.
				record.put((String) keyValues[i], value == null ? JSONObject.NULL : value);
			}
			logger.info(record.toString());
		}
		catch(Exception e)
		{
			// Reached, for example, when a NaN double makes put throw or a key is not a String;
			// the record is dropped.
			LOGGER.debug("Record not logged " + type, e);
		}
	}
}
