package com.adventnet.zoho.search.dfslucene9;
import com.adventnet.zoho.search.compressor.handler.CompressorClient;
import com.adventnet.zoho.search.dfs.DFSDataCollectionUtil;
import com.adventnet.zoho.search.dfs.FieldConfigHelperUtil;
import com.adventnet.zoho.search.dfs.IndexerInterface;
import com.adventnet.zoho.search.dfs.SearchProperties;
import com.adventnet.zoho.search.dfslucenecommon.Lucene4to9Interface;
import com.adventnet.zoho.search.dfslucenecommon.ZohoIndexSearcher;
import com.adventnet.zoho.search.fs.exception.FSException;
import com.adventnet.zoho.search.index.IndexException;
import com.adventnet.zoho.search.internal.ZSComponent;
import com.adventnet.zoho.search.lucene.luceneinterface.BooleanQueryInterface;
import com.adventnet.zoho.search.util.SearchDFSConstants;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replays a batch of index changes against Lucene. Each change names a public method of the
 * runtime class by key, and that method is invoked reflectively. Counters and timings build up in
 * fields and are logged once per batch.
 */
public class Lucene9Indexer implements IndexerInterface {
	private static final int ATOMIC_WRITE_HARD_LIMIT = 50;
	public static final int BUFFERSIZE = 8192;
	protected int totalOperationCount = 0;
	protected int totalDocModifiedCount = 0;
	private long totalgetDocTime = 0L;
	private long totalLuceneTime = 0L;
	private long totalCloseTime = 0L;
	private long totalIndexWriterTime = 0L;
	private long totalSearchTime = 0L;
	private long totalStreamReadTime = 0L;
	private long totalFilesCount = 0L;
	private long totalFilesCountInZip = 0L;
	private long totalStreamSize = 0L;
	private long totalFileFieldProcessTime = 0L;
	protected Set<String> updateIgnoreFields = Collections.EMPTY_SET;
	private long ramBytesUsed = 0L;
	protected String operationType = null;
	public static final Log LOGGER = LogFactory.getLog("com.adventnet.zoho.search.dfslucene9.Lucene9Indexer");
	public static final Log ZS_SEARCH_APP_LOG = LogFactory.getLog("com.adventnet.zoho.search.dfs.ZSSeachApp");
	protected HashMap<String, ByteArrayInputStream> contentMap = null;
	protected InputStream dfsInputStream = null;
	protected ArrayList<IndexException> minorExceptionList = new ArrayList<IndexException>();
	private SecureRandom r = new SecureRandom();
	private int blkReceiveDelay = 100;
	private int noOfDeleteCriteriasPerdeleteCallToIndex = 1000;
	public int noOfParallelUpdates = 10;
	public int noOfParallelMetaUpdates = 2;
	protected static ExecutorService executor = Executors.newFixedThreadPool(40);
	protected static ExecutorService splitIndexExecutor = Executors.newFixedThreadPool(40);
	protected IndexWriter bulkIndexWriter = null;
	private Cipher deCipher;
	private Cipher enCipher;
	private boolean batchMode = false;
	// implementation class name -> (method key -> method), filled lazily
	private static Map<String, HashMap<Integer, Method>> methodCache = new ConcurrentHashMap<String, HashMap<Integer, Method>>();
	private FacetsConfig facetsConfig = null;
	private boolean enableCacheForIndexing = Boolean.parseBoolean(SearchProperties.getSearchSystemProperty("ENABLE_SEARCHER_CACHE_FOR_INDEXING_SRO", "false"));
	private ZohoIndexSearcher zohoIndexSearcher = null;
	private IndexReader indexReader = null;
	private int searcherState;
	protected HashMap indexDetailsMap = new HashMap<>();
	private String batchId = "-1";
	protected Lucene4to9Interface lucene4to9Interface = new Lucene9Impl();
	public static int booleanClauseLimit = 1024;
	protected int noOfParallelBlocksCopyThread = 10;

	static {
		LuceneInitializer.init();
	}

	/**
	 * The method table is cached per concrete class name, so a subclass gets its own table built
	 * from its own public methods. Two threads may both build it on a first miss; the later put
	 * wins with an equal map.
	 */
	private Method getMethod(int methKey, int chunkOpTypeInt) throws Exception {

		String implClassName = this.getClass().getName();
		if (!methodCache.containsKey(implClassName)) {
			HashMap<Integer, Method> map = loadMethodsInClass(implClassName);
			methodCache.put(implClassName, map);
		}
		methKey = getMethodKeyForBackwardCase(methKey, chunkOpTypeInt);
		Method method = methodCache.get(implClassName).get(methKey);
		if (method == null) {
			throw new Exception("No such method present. methKey:" + methKey + " implClassName:" + implClassName);
		}
		return method;
	}

	// Key is the hash of the method name followed by its parameter class names
	private static int getMethKey(Method method) {
		StringBuilder builder = new StringBuilder(method.getName());
		Class[] clzArray = method.getParameterTypes();
		for (int i = 0; i < clzArray.length; i++) {
			String className = clzArray[i].getName();
			builder.append(className);
		}
		return builder.toString().hashCode();
	}

	private HashMap<Integer, Method> loadMethodsInClass(String implClassName) throws Exception {
		HashMap<Integer, Method> methodMap = new HashMap<Integer, Method>();
		Class clazz = Class.forName(implClassName);
		// getMethods returns only public methods, including inherited ones, so only public methods
		// can be reached through METHKEY.
		Method[] methArray = clazz.getMethods();
		for (int i = 0; i < methArray.length; i++) {
			int methKey = getMethKey(methArray[i]);
			LOGGER.info("loadMethodsInClass in DFS " + implClassName + " methKey " + methKey + " methArray " + methArray[i]);
			methodMap.put(methKey, methArray[i]);
		}
		return methodMap;
	}
	/**
	 * Decompresses the change batch and runs the bulk index operations on it.
	 */
	public JSONObject bulkIndexOperations(byte[] changeObjectBatchArray) throws Exception {
		CompressorClient compressorClient = ZSComponent.getCompressorClient();
		String batchJsonStr = compressorClient.deCompressAuto(changeObjectBatchArray);
		return bulkIndexOperations(batchJsonStr);
	}


	/**
	 * The batch JSON must hold a non-empty CHANGES array. Each entry needs METHKEY, CHANGE_ID,
	 * CHUNK_OP_TYPE and a CHANGE_DATA_BLOB object. An empty array fails at get(0) and is reported
	 * as FAILURE.
	 */
	public JSONObject bulkIndexOperations(String changeObjectStr) throws Exception {
		Method meth = null;
		JSONArray batchJson = null;
		enableBatchMode();
		// Read before the try so the finally block can close the searcher for the same path.
		String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
		JSONObject resultJSON = new JSONObject();
		long startTime = System.currentTimeMillis();
		String serviceName = "NA";
		String storeName = "-1";
		String uniqueLuceneIdName = "";
		// Holds the change most recently read, so ERROR_CHANGE_ID names that change even when a
		// buffered flush is what failed.
		long changeIdLong = 0;
		int chunkOpTypeInt = -1;
		boolean isNewUpdateEnabled = false;
		try {
			JSONObject changeObject = new JSONObject(changeObjectStr);
			isNewUpdateEnabled = Boolean.parseBoolean(SearchProperties.getSearchSystemProperty("NEW_UPDATE_FLOW_FLAG", "false"));
			batchJson = changeObject.getJSONArray("CHANGES");
			Map propertiesMap = getDefaultFieldProperties(changeObject);

			JSONArray minorErrorCodeArray = new JSONArray();
			// Kept in a field for the final log. For example, IDs 101..250 give "101_250". It
			// stays "-1" if parsing fails before this line.
			batchId = ((JSONObject) batchJson.get(0)).get("CHANGE_ID") + "_" + ((JSONObject) batchJson.get(batchJson.length() - 1)).get("CHANGE_ID");

			HashMap<String, JSONObject> pkIDvsChangeDataObj = new HashMap<String, JSONObject>();
			HashMap<String, Long> pkIDvsChangeID = new HashMap<String, Long>();

			for (int i = 0; i < batchJson.length(); i++) {
				JSONObject change = (JSONObject) batchJson.get(i);
				int methKey = change.getInt("METHKEY");
				changeIdLong = change.getLong("CHANGE_ID");
				// Read as long and then parsed as int, so a value outside the int range throws
				// NumberFormatException.
				chunkOpTypeInt = Integer.parseInt("" + change.getLong(
						"CHUNK_OP_TYPE"));
				JSONObject changeDataMap = (JSONObject) change.get("CHANGE_DATA_BLOB");
				// Service, store and pk field come from the first change only, and they apply to
				// the whole batch.
				if (i == 0 && changeDataMap.has("service")) {
					serviceName = "" + changeDataMap.get("service");
					storeName = "" + changeDataMap.get("store_name");
					uniqueLuceneIdName = "" + changeDataMap.get("pk_field");
				}
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("changeId " + changeIdLong + " changeDataObject " + changeDataMap.toString());
				}

				// Type-1 updates are buffered by primary key. A later change for the same key
				// replaces the earlier one and its change ID. The buffer is flushed once it passes
				// 500 entries, that is, at 501.
				if (isNewUpdateEnabled && chunkOpTypeInt == 1) {
					String ldstr = "" + changeDataMap.get(uniqueLuceneIdName);
					pkIDvsChangeDataObj.put(ldstr, changeDataMap);
					pkIDvsChangeID.put(ldstr, changeIdLong);

					if (pkIDvsChangeDataObj.size() > 500) {
						updateDocuments(serviceName, storeName, false, pkIDvsChangeID, propertiesMap, minorErrorCodeArray, pkIDvsChangeDataObj, uniqueLuceneIdName);
					}

				} else {
					// Buffered updates are flushed before any other operation runs, so they stay
					// in order relative to it.
					if (pkIDvsChangeDataObj.size() > 0) {
						updateDocuments(serviceName, storeName, false, pkIDvsChangeID, propertiesMap, minorErrorCodeArray, pkIDvsChangeDataObj, uniqueLuceneIdName);
					}
					try {
						// Every method reachable here must take exactly (JSONObject, Map).
						Object[] object = new Object[2];
						object[0] = changeDataMap;
						object[1] = propertiesMap;
						meth = getMethod(methKey, chunkOpTypeInt);
						meth.invoke(this, object);
					} catch (Exception e) {
						LOGGER.error("Exception while invoking in BulkIndex method for changeId-" + changeIdLong + " storeName-" + storeName + " service-" + serviceName + " chunkOpType-" + chunkOpTypeInt, e);
						// Minor failures are recorded and the loop goes on. Major ones throw out
						// of the loop.
						handleException(changeIdLong, minorErrorCodeArray, e);
					}

				}
			}
			if (pkIDvsChangeDataObj.size() > 0) {
				updateDocuments(serviceName, storeName, false, pkIDvsChangeID, propertiesMap, minorErrorCodeArray, pkIDvsChangeDataObj, uniqueLuceneIdName);
			}
			resultJSON.put("STATUS", "SUCCESS");
			if (minorErrorCodeArray.length() > 0) {
				resultJSON.put("ERROR_CODE", minorErrorCodeArray);
			}
		} catch (FSException e) {
			LOGGER.info("DFSException in BulkIndex method", e);
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			resultJSON.put("STATUS", "FAILURE");
			resultJSON.put("ERROR_CHANGE_ID", changeIdLong);
			resultJSON.put("ERROR_CODE", e.getErrorCode());
			resultJSON.put("EXCEPTION_MESSAGE", sw.toString());
			if (e.getErrorCode() == 99) {
				String buildVersionInDFS = FieldConfigHelperUtil.getBuildVersionInDFS(e);
				if (buildVersionInDFS != null) {
					resultJSON.put("BUILD_VERSION_IN_DFS", buildVersionInDFS);
				}
			}

			throw new FSException(resultJSON.toString());
		} catch (Exception ex) {
			LOGGER.info("Exception in BulkIndex method", ex);
			try {
				// Rolling back discards everything this batch wrote through the bulk writer that
				// was not yet committed.
				if (bulkIndexWriter != null) {
					bulkIndexWriter.rollback();
					LOGGER.debug(" From BulkIndex Operations, Roll Back Writer");
				}
			} catch (Exception e) {
				LOGGER.warn("Exception while roll backing writer", e);
			}
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			resultJSON.put("STATUS", "FAILURE");
			resultJSON.put("ERROR_CHANGE_ID", changeIdLong);
			resultJSON.put("EXCEPTION_MESSAGE", sw.toString());
			throw new FSException(resultJSON.toString());
		} finally {

			try {
				if (bulkIndexWriter != null) {
					// The document count is read before close, while the writer is still usable.
					populateDocumentCount(serviceName, bulkIndexWriter, resultJSON);
					long start = System.currentTimeMillis();
					bulkIndexWriter.close();
					totalCloseTime += System.currentTimeMillis() - start;
					LOGGER.debug(" From BulkIndex Operations, Closed Writer:" + bulkIndexWriter);
				}
			} catch (Exception ex) {
				LOGGER.debug(" Exception while closing bulkIndexWriter: ", ex);
				// A close failure is rethrown and replaces any exception from the try block. The
				// log calls below are then skipped.
				throw ex;
			} finally {
				closeSearcher(serviceName, chunkID);
			}

			DFSDataCollectionUtil.addToIndexLogsDetails(batchId, indexDetailsMap);
			long timeTaken = System.currentTimeMillis() - startTime;
			DFSDataCollectionUtil.addToBulkIndexLog(batchId, storeName, serviceName, "BulkIndexOperations", chunkID, timeTaken, batchJson != null ? batchJson.length() : 0, totalOperationCount,
					totalDocModifiedCount, ramBytesUsed, totalgetDocTime, totalLuceneTime, totalCloseTime, totalIndexWriterTime, totalSearchTime, totalStreamReadTime, totalStreamSize,
					totalFilesCount, totalFilesCountInZip, totalFileFieldProcessTime);
		}
		return resultJSON;
	}

	/**
	 * Reflective invocation wraps the thrown exception, so only a change that failed with an
	 * FSException as its cause is classified. Any other exception is rethrown unchanged.
	 */
	private void handleException(long changeIdLong, JSONArray minorErrorCodeArray, Exception e) throws Exception {
		if (e.getCause() instanceof FSException) {
			LOGGER.debug("dfs exception1");
			// Entries that the invoked method added to minorExceptionList are reported instead of
			// the cause's own code. In that case the cause is never checked against the minor set.
			if (minorExceptionList.size() > 0) {
				JSONArray fieldMismatchArray = new JSONArray();
				for (int num = 0; num < minorExceptionList.size(); num++) {
					IndexException exception = minorExceptionList.get(num);
					int errorCode = exception.getErrorCode();
					// All code-57 entries for one change are grouped into a single entry under
					// FIELD_MISMATCH_DETAILS.
					if (errorCode == 57) {
						JSONObject errorMsgJson = new JSONObject();
						Exception indexException = (Exception) e.getCause();
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						indexException.printStackTrace(pw);
						errorMsgJson.put("ERROR_CODE", errorCode);
						errorMsgJson.put("ERROR_CHANGE_ID", changeIdLong);
						errorMsgJson.put("FIELDNAME", exception.getFieldName());
						errorMsgJson.put("FIELDVALUE", exception.getFieldValue());
						errorMsgJson.put("FIELDTYPE", exception.getFieldType());
						errorMsgJson.put("EXCEPTION_MESSAGE", sw.toString());
						errorMsgJson.put("MODULE_ID", exception.getModuleId());
						errorMsgJson.put("DOCUMENT_ID", exception.getDocId());
						fieldMismatchArray.put(errorMsgJson);
					} else {
						JSONObject errorCodeJson = new JSONObject();
						// Each entry maps the change ID string to its code, for example {"101":
						// 57, "ERROR_CODE": 57, "ERROR_CHANGE_ID": 101}.
						errorCodeJson.put("" + changeIdLong, errorCode);
						errorCodeJson.put("ERROR_CODE", errorCode);
						errorCodeJson.put("ERROR_CHANGE_ID", changeIdLong);
						minorErrorCodeArray.put(errorCodeJson);
					}
				}

				// Reset so that entries are never reported again for a later change.
				minorExceptionList = new ArrayList<IndexException>();
				if (fieldMismatchArray.length() > 0) {
					JSONObject fieldMismatchObject = new JSONObject();
					fieldMismatchObject.put("" + changeIdLong, 57);
					fieldMismatchObject.put("ERROR_CODE", 57);
					fieldMismatchObject.put("ERROR_CHANGE_ID", changeIdLong);
					fieldMismatchObject.put("FIELD_MISMATCH_DETAILS", fieldMismatchArray);
					minorErrorCodeArray.put(fieldMismatchObject);
				}
			} else {
				int errorCode = ((FSException) e.getCause()).getErrorCode();
				LOGGER.debug("dfs exception2" + errorCode);
				JSONObject errorCodeJson = new JSONObject();
				errorCodeJson.put("" + changeIdLong, errorCode);
				errorCodeJson.put("ERROR_CODE", errorCode);
				errorCodeJson.put("ERROR_CHANGE_ID", changeIdLong);
				// A code outside the minor set rolls back the writer and aborts the whole batch.
				if (!SearchDFSConstants.getMinorExceptions().contains("" + errorCode)) {
					LOGGER.debug("Major Exception in BulkIndex method for " + changeIdLong, e);
					try {
						if (bulkIndexWriter != null) {
							bulkIndexWriter.rollback();
							LOGGER.debug(" From BulkIndex Operations, Roll Back Writer");
						}
					} catch (Exception ex) {
						LOGGER.warn("Exception while roll backing writer", ex);
					}
					Exception dfsException = (Exception) e.getCause();
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					dfsException.printStackTrace(pw);
					JSONObject resultJSON = new JSONObject();
					resultJSON.put("STATUS", "FAILURE");
					resultJSON.put("ERROR_CODE", errorCode);
					resultJSON.put("ERROR_CHANGE_ID", changeIdLong);
					resultJSON.put("EXCEPTION_MESSAGE", sw.toString());
					throw new FSException(resultJSON.toString());
				} else {
					minorErrorCodeArray.put(errorCodeJson);
				}
			}
		} else {
			LOGGER.debug("dfs exception3");
			throw e;
		}
	}

	/**
	 * Applies buffered updates to documents that already exist. Both maps are emptied on return,
	 * even when it fails, so the caller can reuse them as its buffer.
	 */
	private void updateDocuments(String serviceName, String storeName, boolean isReindex, HashMap<String, Long> pkIDvsChangeID, Map propertiesMap, JSONArray minorErrorCodeArray,
			HashMap<String, JSONObject> pkIDvsChangeData, String pk_fieldName) throws Exception {
		long startTime = System.currentTimeMillis();
		long changeObjSize = 0;
		String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
		IndexWriter writer = null;
		IndexSearcher searcher = null;
		operationType = "updateNew";
		int modifiedDocsCount = 0;
		int changesCount = pkIDvsChangeData.size();
		int operCount = 1;
		try {
			List<String> ldIDList = new ArrayList<String>();
			Map perFieldAnalyzerDataMap = getPerFieldAnalyzerData(propertiesMap);
			Map perFieldSimilarityDataMap = getIndexSimilarityPerFieldData(propertiesMap);
			Map customAnalyzerMap = (Map) propertiesMap.get("cu_a_c");
			searcher = getSearcher(chunkID, storeName, perFieldAnalyzerDataMap, perFieldSimilarityDataMap, serviceName, customAnalyzerMap);

			int clauseCount = 0;
			HashMap<String, Document> pkVsDocument = new HashMap<String, Document>();
			BooleanQueryInterface bq = getBooleanQuery();
			// Fetch the documents in chunks so one query never exceeds the boolean clause limit
			for (String ld_id : pkIDvsChangeData.keySet()) {
				clauseCount++;
				// The query runs when the counter hits a multiple of the limit, before that ID is
				// added. With a limit of 1024 and 1500 IDs, the first query has 1023 clauses and
				// the last has 477.
				if (clauseCount % booleanClauseLimit == 0) {
					long start = System.currentTimeMillis();
					getDocuments(pk_fieldName, bq.getQuery(), searcher, pkVsDocument);
					addSearchTime(operationType, (System.currentTimeMillis() - start));
					bq = getBooleanQuery();
				}
				bq.add(new BooleanClause(new TermQuery(new Term(pk_fieldName, ld_id)), BooleanClause.Occur.SHOULD));
				ldIDList.add(ld_id);
			}
			long start = System.currentTimeMillis();
			getDocuments(pk_fieldName, bq.getQuery(), searcher, pkVsDocument);
			addSearchTime(operationType, (System.currentTimeMillis() - start));
			modifiedDocsCount = pkVsDocument.size();

			// Analyzer settings come from the first buffered change only. With no IDs, the plain
			// per-field map is used.
			Map customMigrationPerFieldAnalyzerMap = !ldIDList.isEmpty() ? getMergedMigrationPerfieldAnalyzerMap(pkIDvsChangeData.get(ldIDList.get(0)), propertiesMap) : perFieldAnalyzerDataMap;
			// A writer is opened only if some document was found. Otherwise every ID takes the
			// not-found path and the null writer is never used.
			if (modifiedDocsCount > 0) {
				start = System.currentTimeMillis();
				writer = getWriter(chunkID, storeName, false, customMigrationPerFieldAnalyzerMap, perFieldSimilarityDataMap, serviceName, customAnalyzerMap);
				addIndexWriterTime(operationType, (System.currentTimeMillis() - start));
			}
			Map multiValuedFieldsMap = getMultiValuedFields(propertiesMap);
			Map numericOprFieldsMap = getNumericOprFields(propertiesMap);

			for (String ld_id : ldIDList) {
				long changeID = -1;
				try {
					// Every key in the data map has a change ID, because both maps are filled
					// together.
					changeID = pkIDvsChangeID.get(ld_id);
					Document document = null;
					if ((document = pkVsDocument.get(ld_id)) != null) {
						JSONObject metaObject = pkIDvsChangeData.get(ld_id);
						changeObjSize += updateIndexNew(metaObject, writer, propertiesMap, customMigrationPerFieldAnalyzerMap, multiValuedFieldsMap, numericOprFieldsMap, document, serviceName,
								storeName);
					} else {
						LOGGER.debug("Document not found in Index.");
						// Error 55 is minor or major according to the configured minor set.
						throw new FSException("Document not found in Index", 55);
					}
				} catch (FSException dfs) {
					// Wrapped so that, as on the reflective path, handleException finds the
					// FSException as the cause.
					FSException dfsException = new FSException();
					dfsException.initCause(dfs);
					handleException(changeID, minorErrorCodeArray, dfsException);

				} catch (Exception ex) {
					throw ex;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			pkIDvsChangeData.clear();
			pkIDvsChangeID.clear();
			long start = System.currentTimeMillis();
			closeIndexWriter(writer);
			addCloseTime(operationType, System.currentTimeMillis() - start);
			closeSearcher(batchMode, serviceName, chunkID);
			addToIndexLog(serviceName, operationType, chunkID, System.currentTimeMillis() - startTime, changesCount, operCount, modifiedDocsCount, changeObjSize, storeName);
		}
	}
}
