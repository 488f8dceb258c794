package com.adventnet.zoho.search.dfslucene9;
import com.adventnet.zoho.search.codec.Lucene910NoFieldCompressionCodec;
import com.adventnet.zoho.search.compressor.handler.CompressorClient;
import com.adventnet.zoho.search.dfs.ConcatenatedZipEntryInputStream;
import com.adventnet.zoho.search.dfs.DFSClientWriter;
import com.adventnet.zoho.search.dfs.DFSDataCollectionUtil.IndexLogs;
import com.adventnet.zoho.search.dfs.DFSDataCollectionUtil;
import com.adventnet.zoho.search.dfs.DFSEARUtil;
import com.adventnet.zoho.search.dfs.DFSIndexMigrationUtil;
import com.adventnet.zoho.search.dfs.EARUtil;
import com.adventnet.zoho.search.dfs.FieldConfigHelperUtil;
import com.adventnet.zoho.search.dfs.IndexerInterface;
import com.adventnet.zoho.search.dfs.SearchProperties;
import com.adventnet.zoho.search.dfslucenecommon.Analyzers;
import com.adventnet.zoho.search.dfslucenecommon.FieldPreprocessor;
import com.adventnet.zoho.search.dfslucenecommon.Lucene4to9Interface;
import com.adventnet.zoho.search.dfslucenecommon.PerFieldSimilarityHelper;
import com.adventnet.zoho.search.dfslucenecommon.SearchLuceneHelper;
import com.adventnet.zoho.search.dfslucenecommon.SearcherCache;
import com.adventnet.zoho.search.dfslucenecommon.SearcherCacheFactory;
import com.adventnet.zoho.search.dfslucenecommon.SharingCache;
import com.adventnet.zoho.search.dfslucenecommon.ZohoIndexSearcher;
import com.adventnet.zoho.search.dfslucenecommon.ZohoStoredFieldVisitor;
import com.adventnet.zoho.search.endecrypt.handler.EnDecryptClient;
import com.adventnet.zoho.search.fs.exception.FSException;
import com.adventnet.zoho.search.fs.handler.FSBlockReader;
import com.adventnet.zoho.search.fs.handler.FSClient;
import com.adventnet.zoho.search.fs.object.BlockInfo;
import com.adventnet.zoho.search.index.IndexException;
import com.adventnet.zoho.search.internal.ZSComponent;
import com.adventnet.zoho.search.lucene.l9.Lucene9BooleanQuery;
import com.adventnet.zoho.search.lucene.luceneinterface.BooleanQueryInterface;
import com.adventnet.zoho.search.util.LuceneIndexConstants;
import com.adventnet.zoho.search.util.SearchDFSConstants;
import com.zoho.conf.Configuration;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.classic.ClassicAnalyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleDocValuesField;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.FloatDocValuesField;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.KnnFloatVectorField;
import org.apache.lucene.document.LatLonDocValuesField;
import org.apache.lucene.document.LatLonPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.sortedset.SortedSetDocValuesFacetField;
import org.apache.lucene.index.CodecReader;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SegmentCommitInfo;
import org.apache.lucene.index.SegmentReader;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.VectorSimilarityFunction;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.similarities.PerFieldSimilarityWrapper;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.MMapDirectory;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.Version;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.locationtech.spatial4j.context.SpatialContext;
import org.locationtech.spatial4j.shape.Point;

/**
 * Replays a batch of index changes against Lucene. Each change names a public method of the
 * runtime class by key, and that method is invoked reflectively. Counters and timings build up in
 * fields and are logged once per batch.
 *
 * Lucene 9 implementation of IndexerInterface. The operation methods write to instance fields such
 * as operationType, totalDocModifiedCount and minorExceptionList, so those fields describe the
 * latest operation run on this instance.
 *
 * Indexer that rewrites Lucene documents by fanning work out to a shared thread pool in batches
 * and waiting for each batch to finish before starting the next.
 *
 * Lucene 9 indexer for bulk deletes, criteria deletes and merging refreshed blocks.
 *
 * Builds a Lucene Document from a record's metadata JSON and the service's field properties.
 * Facets are applied only when some field enables them.
 *
 * Copies a chunk's index files into the DFS, either file by file or as one zip, and holds a
 * reusable Lucene IndexWriter for bulk operations.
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
	/**
	 * Empty until checkAndSetUpdateIgnoreFields finds deleted fields; it is then replaced by an
	 * unmodifiable set.
	 *
	 * Empty by default, so no stored field is skipped unless this set is replaced. The default set
	 * is immutable.
	 *
	 * This is an immutable empty set, so no field is ignored unless a subclass assigns another
	 * set.
	 */
	protected Set<String> updateIgnoreFields = Collections.EMPTY_SET;
	private long ramBytesUsed = 0L;
	/**
	 * This is reset at the start of each update call and is the key under which writer, Lucene,
	 * document and close times are recorded.
	 *
	 * Passed to addLuceneTime so that write time is recorded under the current operation.
	 *
	 * Tags timing and index-log entries with the running operation.
	 */
	protected String operationType = null;
	public static final Log LOGGER = LogFactory.getLog("com.adventnet.zoho.search.dfslucene9.Lucene9Indexer"); //No I18N
	public static final Log ZS_SEARCH_APP_LOG = LogFactory.getLog("com.adventnet.zoho.search.dfs.ZSSeachApp");
	protected HashMap<String, ByteArrayInputStream> contentMap = null;
	protected InputStream dfsInputStream = null;
	protected ArrayList<IndexException> minorExceptionList = new ArrayList<IndexException>();
	private SecureRandom secureRandom = new SecureRandom();
	private int blkReceiveDelay = 100;
	/**
	 * The number of id terms OR-ed into one delete query in removeIndexUsingFileList.
	 */
	private int noOfDeleteCriteriasPerdeleteCallToIndex = 1000;
	/**
	 * Number of block callables submitted per invokeAll batch. It is also the block count at which
	 * updateDocuments stops pooling all blocks into one batch.
	 */
	public int noOfParallelUpdates = 10;
	/**
	 * Number of meta-only document callables submitted per invokeAll batch.
	 */
	public int noOfParallelMetaUpdates = 2;
	/**
	 * The pool is static and shared by every instance. With 10 tasks per batch, four calls can
	 * each run a full batch at the same time.
	 *
	 * A single fixed pool of 40 threads is shared by every indexer instance, so consumer jobs from
	 * concurrent updates compete for it.
	 *
	 * Static, so all instances share these 40 threads. invokeAll blocks the calling thread until
	 * every task in its batch is done.
	 *
	 * A single fixed pool of 40 threads, shared by every instance. All invokeAll calls in this
	 * class compete for it.
	 */
	protected static ExecutorService executor = Executors.newFixedThreadPool(40);
	/**
	 * This pool is shared by all instances and every split call. With more than 40 tasks, the rest
	 * wait in its queue.
	 */
	protected static ExecutorService splitIndexExecutor = Executors.newFixedThreadPool(40);
	protected IndexWriter bulkIndexWriter = null;
	private Cipher deCipher;
	private Cipher enCipher;
	private boolean batchMode = false;
	// implementation class name -> (method key -> method), filled lazily
	private static Map<String, HashMap<Integer, Method>> methodCache = new ConcurrentHashMap<String, HashMap<Integer, Method>>();
	private FacetsConfig facetsConfig = null;
	/**
	 * Read once per instance. SearchProperties.isCacheEnabledForIndexing can still enable caching
	 * per chunk.
	 */
	private boolean enableCacheForIndexing = Boolean.parseBoolean(SearchProperties.getSearchSystemProperty("ENABLE_SEARCHER_CACHE_FOR_INDEXING_SRO", "false"));
	private ZohoIndexSearcher zohoIndexSearcher = null;
	private IndexReader indexReader = null;
	private int searcherState;
	/**
	 * Collects per-operation details that are flushed to the index log under batchId.
	 */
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
						Exception dfsException = (Exception) e.getCause();
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						dfsException.printStackTrace(pw);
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
					throw new FSException(resultJSON.toString(), errorCode);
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
	
	/**
	 * Fills pkVsDocument with the stored documents matched by the query, keyed by their
	 * pk_fieldName value. A later match with the same key replaces an earlier one, and a document
	 * without that field is stored under a null key.
	 */
	private void getDocuments(String pk_fieldName, Query query, IndexSearcher searcher, HashMap<String,Document> pkVsDocument) throws Exception {
		try {
			// maxDoc also counts deleted documents, so the collector is sized for every document
			// id the reader can report.
			int size = searcher.getIndexReader().maxDoc();
			ZohoIndexCollector collector = new ZohoIndexCollector(size);
			StoredFields storedFields = searcher.storedFields();
			searcher.search(query,collector);
			// With no hits, the bitset is not walked.
			if(collector.count != 0) {
				for(int i= collector.bitset.nextSetBit(0);i >= 0;i = collector.bitset.nextSetBit(i+1)) {
					// The document id is taken as the collector size minus the set bit index.
					Document document = storedFields.document(collector.size - i);
					String ldIdVal = document.get(pk_fieldName);
					pkVsDocument.put(ldIdVal, document);
				}
			}
		} catch(Exception e) {
			// Every failure while searching or reading stored fields becomes FSException code 54,
			// and the cause is only logged.
			LOGGER.fatal("Exception while getting document from index : ",e);
			throw new FSException("Exception while getting document from index : ",54);
		}
	}
	
	/**
	 * Applies the change data to an already loaded document and re-adds it under its primary key.
	 * It returns the size change reported by the remove-and-add step plus post-indexing. Resources
	 * collected in cleanUpProps are closed on every exit.
	 */
	private long updateIndexNew(JSONObject metaIndexObj, IndexWriter writer, Map propertiesMap, Map perFieldAnalyzerDataMap, Map multiValuedFieldsMap, Map numericOprFieldsMap, Document document, String serviceName, String storeName) throws Exception{
		long changeObjSize = 0L	;	
		Properties cleanUpProps = new Properties();
		try {
			Map propObj = getPropertiesMap(propertiesMap, metaIndexObj);
			String uniqueLuceneIdName = metaIndexObj.getString("pk_field");
			String ldstr = metaIndexObj.getString(uniqueLuceneIdName); 
			long docTime = System.currentTimeMillis();
			
			document = updateLuceneDocument(ldstr, document, metaIndexObj, propObj, cleanUpProps, perFieldAnalyzerDataMap, serviceName, multiValuedFieldsMap, numericOprFieldsMap);
			this.addDocumentTime(operationType,(System.currentTimeMillis() - docTime));
			
			try {
				changeObjSize = removeAndAddToIndexNew(storeName, serviceName, uniqueLuceneIdName, document, writer, ldstr,true,propObj);
			}
			catch(Exception e) {
				LOGGER.error("In updateIndex Method of Indexer : Exception happened storeName-"+storeName+" service-"+serviceName+" pkId-"+ldstr, e);
				throw e;
				
			}
			changeObjSize += handlePostIndexing(writer, serviceName, storeName,operationType, ldstr, metaIndexObj, propObj, cleanUpProps,perFieldAnalyzerDataMap,multiValuedFieldsMap,numericOprFieldsMap);
			// Minor exceptions gathered while building and post-processing the document are raised
			// only after the write and the post-indexing calls have completed.
			if(minorExceptionList.size() > 0 ) {
				throwMinorException();
			}
		}
		catch (JSONException jsonEx) {
			LOGGER.fatal("JSON Exception : ", jsonEx);
			throw new FSException("JSON Exception : ", 80);
		} catch (Exception e) {
			throw e;
		} finally {
			closeResources(cleanUpProps);
		}
		return changeObjSize;
	}
	
	/**
	 * This overload logs without a result object.
	 */
	protected void addToIndexLog(String serviceName, String operationtype, String chunkID, long timeTaken, long changesCount, long operCount, long docModifiedCount, long changeObjSize, String storeName) {
		addToIndexLog(serviceName, operationtype, chunkID, timeTaken, changesCount, operCount, docModifiedCount, changeObjSize, storeName, null);
	}
	
	/**
	 * The totals accumulate over every call on this instance. resultJSON receives the running
	 * modified total, not this call's count.
	 */
	protected void addToIndexLog(String serviceName, String operationtype, String chunkID, long timeTaken, long changesCount, long operCount, long docModifiedCount, long changeObjSize, String storeName, JSONObject resultJSON) {
    	this.totalOperationCount += operCount;
    	this.totalDocModifiedCount += docModifiedCount;
    	this.ramBytesUsed += changeObjSize;
    	if(resultJSON != null) {
    		resultJSON.put("DOCS_MODIFIED_COUNT", this.totalDocModifiedCount);
    	}
		DFSDataCollectionUtil.addToZSIndexLogs(storeName, serviceName, operationtype, chunkID, timeTaken, operCount, changesCount, docModifiedCount, changeObjSize, indexDetailsMap);
	}
	
	protected void addDocumentTime(String operationType,long getDocTime) {
		this.totalgetDocTime += getDocTime;
		DFSDataCollectionUtil.addDocumentTime(operationType, IndexLogs.getDocTime, getDocTime,this.indexDetailsMap);
	}
	
	protected void addLuceneTime(String operationType,long luceneTime) {
		this.totalLuceneTime += luceneTime;
		DFSDataCollectionUtil.addDocumentTime(operationType, IndexLogs.luceneTime, luceneTime,this.indexDetailsMap);
	}
	
	protected void addCloseTime(String operationType,long closeTime) {
		this.totalCloseTime += closeTime;
		DFSDataCollectionUtil.addDocumentTime(operationType, IndexLogs.closeTime, closeTime,this.indexDetailsMap);
	}
	
	protected void addIndexWriterTime(String operationType, long writerTime) {
		this.totalIndexWriterTime += writerTime;
		DFSDataCollectionUtil.addDocumentTime(operationType, IndexLogs.indexWriterTime, writerTime,this.indexDetailsMap);
	}
	
	protected void addSearchTime(String operationType, long searchTime) {
		this.totalSearchTime += searchTime;
		DFSDataCollectionUtil.addDocumentTime(operationType, IndexLogs.searchTime, searchTime,this.indexDetailsMap);
	}
	
	protected void addStreamReadTime(String operationType, long streamReadTime) {
		this.totalStreamReadTime += streamReadTime;
		DFSDataCollectionUtil.addDocumentTime(operationType, IndexLogs.streamReadTime, streamReadTime,this.indexDetailsMap);
	}
	
	protected void addFilesCount(String operationType, long filesCount) {
		this.totalFilesCount += filesCount;
		DFSDataCollectionUtil.addDocumentTime(operationType, IndexLogs.filesCount, filesCount,this.indexDetailsMap);
	}
	
	protected void addFilesCountInZip(String operationType, long filesCountInZip) {
		totalFilesCountInZip += filesCountInZip;
		DFSDataCollectionUtil.addDocumentTime(operationType, IndexLogs.filesCountInZip, filesCountInZip,this.indexDetailsMap);
	}
	
	protected void addStreamSize(String operationType, long streamSize) {
		totalStreamSize += streamSize;
		DFSDataCollectionUtil.addDocumentTime(operationType, IndexLogs.streamSize, streamSize,this.indexDetailsMap);
	}
	
	private void addFileFieldProcessTime(String operationType,long fileFieldProcessTime) {
		totalFileFieldProcessTime += fileFieldProcessTime;
		DFSDataCollectionUtil.addDocumentTime(operationType, IndexLogs.fileFieldProcessTime, fileFieldProcessTime,this.indexDetailsMap);
	}
	
	/**
	 * Returns 0 when the writer is null or when reading its RAM usage fails, so a failure never
	 * interrupts indexing.
	 */
	protected long getRamBytesUsed(IndexWriter indexWriter) {
		long changeObjSize = 0L;
		if(indexWriter != null) {
			try {
				changeObjSize = indexWriter.ramBytesUsed();
			} catch(Exception e) {
				LOGGER.warn("Exception in getRamBytesUsed",e);
			}
		}
		return changeObjSize;
	}
	
	public long getTotalGetDocTime(){
		return totalgetDocTime;
	}
	
	public long getTotalLuceneTime() {
		return totalLuceneTime;
	}
	
	public long getTotalStreamReadTime() {
		return totalStreamReadTime;
	}
	
	public void deleteAndIndex(JSONObject metaIndexObj, Map propertiesMap) throws Exception {
		long startTime = System.currentTimeMillis();
		Properties cleanUpProps = new Properties();
		String serviceName = null;
  		// The chunk path and store name are read before the try block. A JSONException from the
  		// store name lookup is therefore not mapped to code 80, and any failure here skips the
  		// index log.
  		String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
  		String storeName = ""+metaIndexObj.get("store_name");
  		// operationType is an instance field. It is overwritten on each call and used as the key
  		// for every timing entry that follows.
  		operationType = "DeletAndAdd";
		long changeObjSize = 0L;
		IndexWriter writer = null;
		int changesCount = 1;
		int operCount = 1;
		int modifiedDocsCount = 1;
		String ldstr = null;
		try {
			Map propObj = getPropertiesMap(propertiesMap, metaIndexObj);
			// get throws JSONException for a missing key. The string concatenation turns any other
			// value type into its text form.
			String uniqueLuceneIdName = ""+metaIndexObj.get("pk_field");
			ldstr = ""+metaIndexObj.get(uniqueLuceneIdName);
			serviceName = ""+metaIndexObj.get("service");
			
			Map perFieldAnalyzerData = this.getMergedMigrationPerfieldAnalyzerMap(metaIndexObj, propertiesMap);
			Map perFieldSimilarityData = this.getIndexSimilarityPerFieldData(propertiesMap);
			Map customAnalyzerMap = (Map)propertiesMap.get("cu_a_c");
			long start = System.currentTimeMillis();
			writer = getWriter(chunkID, storeName, false, perFieldAnalyzerData, perFieldSimilarityData, serviceName, customAnalyzerMap);
			this.addIndexWriterTime(operationType, (System.currentTimeMillis() - start));
			changeObjSize = getRamBytesUsed(writer);
			long luceneTime = System.currentTimeMillis();
			Directory dir = NIOFSDirectoryOpen(chunkID);
			// Deletion by primary key runs only when the directory already holds an index; a chunk
			// with no index yet has nothing to delete, so only the add runs.
			boolean indexExists = DirectoryReader.indexExists(dir);
			if(indexExists) {
				deleteDocument(writer, uniqueLuceneIdName, ldstr,FieldConfigHelperUtil.isNewFieldModel(propObj));
			}
			this.addLuceneTime(operationType,(System.currentTimeMillis() - luceneTime));
			Map multiValuedFieldsMap = getMultiValuedFields(propertiesMap);
			Map numericOprFieldsMap = getNumericOprFields(propertiesMap);
			long docTime = System.currentTimeMillis();
			Document document = getLuceneDocument(ldstr, metaIndexObj,propObj, cleanUpProps, perFieldAnalyzerData,multiValuedFieldsMap,numericOprFieldsMap);
			this.addDocumentTime(operationType,(System.currentTimeMillis() - docTime));
			try {
				long writerTime = System.currentTimeMillis();
				writer.addDocument(document);
				this.addLuceneTime(operationType,(System.currentTimeMillis() - writerTime));
			}
			catch(Exception e) {
				LOGGER.error("In deleteAndIndex Method of Indexer : Exception happened storeName-"+storeName+" service-"+serviceName+" pkId-"+ldstr, e);
				throw e;
			}
			// The RAM figure logged is the growth of the writer's buffer across the delete and
			// add, not its total size. For example, 1,000 bytes before and 1,600 after gives 600.
			changeObjSize = getRamBytesUsed(writer) - changeObjSize;
			changeObjSize += handlePostIndexing(writer, serviceName, storeName,operationType, ldstr, metaIndexObj, propObj, cleanUpProps,perFieldAnalyzerData,multiValuedFieldsMap,numericOprFieldsMap);
			if(minorExceptionList.size() > 0 ) {
				throwMinorException();
			}
		} catch (JSONException jsonEx) {
			LOGGER.fatal("JSON Exception : ", jsonEx);
			FSException newEx = new FSException();
			newEx.setErrorCode(80);
			throw newEx;
		} catch(Exception e) {
			throw e;
		} finally {
			closeResources(cleanUpProps);
			// This log entry is written on success and on failure alike, with the per-call counts
			// fixed at 1 and whatever size was gathered before the exit.
			this.addToIndexLog(serviceName, operationType, chunkID, (System.currentTimeMillis()-startTime), changesCount, operCount, modifiedDocsCount, changeObjSize, storeName);
		}
  	}
	
	/**
	 * The map stored under "a" is returned itself, not a copy. An empty map is returned when the
	 * key is absent.
	 */
	private Map getPerFieldAnalyzerData(Map propertiesMap) throws JSONException {
		Map perFieldAnalyzerDataMap = new HashMap();
		if(propertiesMap.containsKey("a")) {
			perFieldAnalyzerDataMap = (Map)propertiesMap.get("a");
		}
		return perFieldAnalyzerDataMap ;
	}
	
	/**
	 * The map stored under "sim" is returned itself, and an empty map is returned when the key is
	 * absent.
	 */
	protected Map getIndexSimilarityPerFieldData(Map propertiesMap) throws JSONException {
		Map perFieldSimilarityData = new HashMap();
		if(propertiesMap.containsKey("sim")) {
			perFieldSimilarityData = (Map)propertiesMap.get("sim");
		}
		return perFieldSimilarityData;
	}
	
	/**
	 * Unlike the analyzer and similarity lookups, this returns null when the key is absent, so
	 * callers must accept null.
	 */
	protected Map getNumericOprFields(Map propertiesMap) {
		Map fieldsMap = null;
		if(propertiesMap.containsKey("num_op")) {
			fieldsMap = (Map)propertiesMap.get("num_op");
		}
		return fieldsMap;
	}
	
	/**
	 * Returns null, not an empty map, when "mvfn" is absent.
	 */
	protected Map getMultiValuedFields(Map propertiesMap) throws JSONException{
		Map multiValuedFields = null;
		if(propertiesMap.containsKey("mvfn")) {
			multiValuedFields = (Map)propertiesMap.get("mvfn");
		}
		return multiValuedFields;
	}
	
	/**
	 * Every value under "nf" must be an Integer; any other numeric type fails the cast with
	 * ClassCastException. A missing "nf" yields an empty map.
	 */
	private HashMap getNumericFieldsMap(JSONObject criteriaObj) throws JSONException {
		HashMap numericFieldsMap = new HashMap();
		if(criteriaObj.has("nf")) {
			JSONObject numericFields = criteriaObj.getJSONObject("nf");
			Iterator iter = numericFields.keys();
			while(iter.hasNext()) {
				String fieldName = (String)iter.next();
				Integer fieldType = (Integer)numericFields.get(fieldName);
				numericFieldsMap.put(fieldName, fieldType);
			}			
		}
		return numericFieldsMap;
	}
	
	public void index(JSONObject metaIndexObj, Map propertiesMap) throws Exception {
		long startTime = System.currentTimeMillis();
		Properties cleanUpProps = new Properties();
		String serviceName = null;
		String storeName = null;
		operationType = "Add";
		long changeObjSize = 0L;
		int changesCount = 1;
		int operCount = 1;
		int modifiedDocsCount = 1;
		String ldstr = null;
		try {
			Map propObj = getPropertiesMap(propertiesMap, metaIndexObj);
			String uniqueLuceneIdName = ""+metaIndexObj.get("pk_field");
			Map perFieldAnalyzerData = getMergedMigrationPerfieldAnalyzerMap(metaIndexObj, propertiesMap);
			Map perFieldSimilarityData = getIndexSimilarityPerFieldData(propertiesMap);
			ldstr = ""+metaIndexObj.get(uniqueLuceneIdName);
			serviceName = ""+metaIndexObj.get("service");
			storeName = ""+metaIndexObj.get("store_name");
			Map multiValuedFields = getMultiValuedFields(propertiesMap);
			Map numericOprFieldsMap = getNumericOprFields(propertiesMap);
			Map customAnalyzerMap = (Map)propertiesMap.get("cu_a_c");
			String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
			long start = System.currentTimeMillis();
			IndexWriter writer = getWriter(chunkID, storeName, false, perFieldAnalyzerData, perFieldSimilarityData, serviceName, customAnalyzerMap);
			this.addIndexWriterTime(operationType, (System.currentTimeMillis() - start));
			long docTime = System.currentTimeMillis();
			Document document = getLuceneDocument(ldstr, metaIndexObj, propObj, cleanUpProps, perFieldAnalyzerData, multiValuedFields,numericOprFieldsMap);
			this.addDocumentTime(operationType, (System.currentTimeMillis() - docTime));
			try {
				// false marks a fresh add, as opposed to the update path below.
				changeObjSize = removeAndAddToIndex(writer,ldstr,document,false,uniqueLuceneIdName,storeName,serviceName,propObj);
			}
			catch(Exception e) {
				LOGGER.error("In index Method of Indexer : Exception happened storeName-"+storeName+" service-"+serviceName+" pkId-"+ldstr, e);
				throw e;
			}
			changeObjSize += handlePostIndexing(writer, serviceName, storeName,operationType, ldstr, metaIndexObj, propObj, cleanUpProps,perFieldAnalyzerData, multiValuedFields,numericOprFieldsMap);
			if(minorExceptionList.size() > 0 ) {
				throwMinorException();
			}
		} catch (JSONException jsonEx) {
			LOGGER.fatal("JSON Exception : ", jsonEx);
			FSException newEx = new FSException();
			newEx.setErrorCode(80);
			throw newEx;
        } catch(Exception e) {
        	throw e;
		}
		finally {
			closeResources(cleanUpProps);
			// The chunk path is read again because the copy inside the try block is not in scope
			// here.
			String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
			this.addToIndexLog(serviceName, operationType, chunkID, (System.currentTimeMillis()-startTime), changesCount, operCount, modifiedDocsCount, changeObjSize, storeName);
		}
	}
	
	public void updateIndex(JSONObject metaIndexObj, Map propertiesMap) throws Exception {
		long startTime = System.currentTimeMillis();
		Properties cleanUpProps = new Properties();
		String serviceName = null;
		String storeName = null;
		operationType = "Update";
		long changeObjSize = 0L;
		int changesCount = 1;
		int operCount = 1;
		int modifiedDocsCount = 1;
		try {
			Map propObj = getPropertiesMap(propertiesMap, metaIndexObj);
			// getString throws JSONException when a key is absent, which is reported as code 80.
			String uniqueLuceneIdName = metaIndexObj.getString("pk_field");
			JSONObject allFieldsObject = metaIndexObj.getJSONObject("CHANGE_DATA");
			String ldstr = metaIndexObj.getString(uniqueLuceneIdName); 
			serviceName = metaIndexObj.getString("service");
			storeName = metaIndexObj.getString("store_name");
			Map perFieldAnalyzerData = getMergedMigrationPerfieldAnalyzerMap(metaIndexObj, propertiesMap);
			Map perFieldSimilarityData = getIndexSimilarityPerFieldData(propertiesMap);
			Map multiValuedFields = getMultiValuedFields(propertiesMap);
			Map numericOprFields = getNumericOprFields(propertiesMap);
			Map customAnalyzerMap = (Map)propertiesMap.get("cu_a_c");
			// The existing document is loaded with the change data before the writer is opened. A
			// null result means the primary key is not in the index.
			Document document = getDocument(ldstr, allFieldsObject, uniqueLuceneIdName, storeName, perFieldAnalyzerData, perFieldSimilarityData, serviceName, multiValuedFields, numericOprFields, customAnalyzerMap);
			// The modified count is zeroed before throwing so that the log written in finally
			// records no modified document. The failure carries error code 55.
			if(document == null) {
				modifiedDocsCount = 0;
				LOGGER.debug("Document not found in Index.");
				throw new FSException("Document not found in Index",55);
			}
			long docTime = System.currentTimeMillis();
			document = updateLuceneDocument(ldstr, document, metaIndexObj, propObj, cleanUpProps, perFieldAnalyzerData,serviceName,multiValuedFields,numericOprFields);
			this.addDocumentTime(operationType, (System.currentTimeMillis() - docTime));
			String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
			long start = System.currentTimeMillis();
			IndexWriter writer = getWriter(chunkID, storeName, false, perFieldAnalyzerData, perFieldSimilarityData, serviceName, customAnalyzerMap);
			this.addIndexWriterTime(operationType, (System.currentTimeMillis() - start));
			try {
				// true marks this as an update of a loaded document.
				changeObjSize = removeAndAddToIndex(writer, ldstr, document, true,uniqueLuceneIdName,storeName,serviceName,propObj);
			}
			catch(Exception e) {
				LOGGER.info("In updateIndex Method of Indexer : Exception happened", e);
				throw e;
			}
			changeObjSize += handlePostIndexing(writer, serviceName, storeName,operationType, ldstr, metaIndexObj, propObj, cleanUpProps,perFieldAnalyzerData,multiValuedFields,numericOprFields);
			if(minorExceptionList.size() > 0 ) {
				throwMinorException();
			}
		} catch (JSONException jsonEx) {
			LOGGER.fatal("JSON Exception : ", jsonEx);
			throw new FSException("JSON Exception : ", 80);
		} catch (Exception e) {
			throw e;
		} finally {
			closeResources(cleanUpProps);
			String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
			this.addToIndexLog(serviceName, operationType, chunkID, (System.currentTimeMillis()-startTime), changesCount, operCount, modifiedDocsCount, changeObjSize, storeName);
		}
	}

    /**
     * Writes one document. If a stored document already exists for the id, the changes are merged
     * into it and the old copy is replaced. Otherwise a new document is built from the change
     * data. Timing and size are logged in the finally block whether or not the write succeeds.
     */
    public void getAndAddIndex(final JSONObject metaIndexObj, final Map propertiesMap) throws Exception {

        long startTime = System.currentTimeMillis();
        Properties cleanUpProps = new Properties();
        String serviceName = null;
        String storeName = null;
        operationType = "GetAndUpdate";
        long changeObjSize = 0;
        // The counts start at 1 because this call always handles exactly one document.
        int changesCount = 1;
        int operCount = 1;
        int modifiedDocsCount = 1;

        try {
            Map propObj = this.getPropertiesMap(propertiesMap, metaIndexObj);
            // pk_field names the key, and the document id is read from metaIndexObj under that
            // key. JSONObject.get throws JSONException if either key is missing.
            final String uniqueLuceneIdName = "" + metaIndexObj.get("pk_field");
            final String ldstr = "" + metaIndexObj.get(uniqueLuceneIdName);
            serviceName = "" + metaIndexObj.get("service");
            storeName = "" + metaIndexObj.get("store_name");
            final JSONObject allFieldsObject = metaIndexObj.getJSONObject("CHANGE_DATA");
            Map perFieldAnalyzerData = getMergedMigrationPerfieldAnalyzerMap(metaIndexObj, propertiesMap);
            // for similarity
            Map perFieldSimilarityData = getIndexSimilarityPerFieldData(propertiesMap);
            Map multiValuedFields = this.getMultiValuedFields(propertiesMap);
            Map numericOprFields = this.getNumericOprFields(propertiesMap);
            Map customAnalyzerMap = (Map) propertiesMap.get("cu_a_c");

            Document document = this.getDocument(ldstr, allFieldsObject, uniqueLuceneIdName, storeName, perFieldAnalyzerData, perFieldSimilarityData, serviceName, multiValuedFields, numericOprFields, customAnalyzerMap);

            try {
                long docTime = System.currentTimeMillis();
                boolean isRemove = false;
                // A null result means no stored document was found for the id, so a fresh one is
                // built and there is nothing to remove.
                if (document == null) {
                    document = getLuceneDocument(ldstr, metaIndexObj, propObj, cleanUpProps, perFieldAnalyzerData, multiValuedFields, numericOprFields);
                } else {
                    document = updateLuceneDocument(ldstr, document, metaIndexObj, propObj, cleanUpProps, perFieldAnalyzerData, serviceName, multiValuedFields, numericOprFields);
                    // isRemove tells removeAndAddToIndex that an earlier copy of this id exists.
                    isRemove = true;
                }
                this.addDocumentTime(operationType, System.currentTimeMillis() - docTime);
                // The writer is opened on the chunk that the FS client currently points at.
                final String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
                long start = System.currentTimeMillis();
                IndexWriter writer = this.getWriter(chunkID, storeName, false, perFieldAnalyzerData, perFieldSimilarityData, serviceName, customAnalyzerMap);
                this.addIndexWriterTime(operationType, System.currentTimeMillis() - start);
                changeObjSize = this.removeAndAddToIndex(writer, ldstr, document, isRemove, uniqueLuceneIdName, storeName, serviceName, propObj);
            } catch (Exception e) {
                LOGGER.info("In getAndUpdateIndex Method of Indexer : Exception happened", e);
                throw e;
            }

            // Minor exceptions are checked only after the write, so they do not stop the document
            // from being indexed.
            if (minorExceptionList.size() > 0) {
                this.throwMinorException();
            }

        } catch (JSONException jsonEx) {
            LOGGER.fatal("JSON Exception : ", jsonEx);
            throw new FSException("JSON Exception : ", 80);
        }catch (Exception e) {
            LOGGER.info("Exception in getAndUpdateIndex method  .", e);
            throw e;
        } finally {
            // This runs on failure too. In that case changeObjSize stays 0 because
            // removeAndAddToIndex was never reached.
            String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
            addToIndexLog(serviceName, this.operationType, chunkID, (System.currentTimeMillis() - startTime), changesCount, operCount, modifiedDocsCount, changeObjSize, storeName);
        }
    }

    /**
     * Delegates with mode 4 and with forceMerge, new-directory and temp-copy all off.
     * bulkUpdateLimit is -1 when the request gives none. A non-integer value fails in
     * Integer.parseInt.
     */
    public JSONObject updateIndexBasedOnCriteria(JSONObject metaIndexObject, Map propertiesMap)throws Exception {
        JSONObject criteriaObj = metaIndexObject.getJSONObject("criteria");
        String criteria = "" + criteriaObj.get("update_criteria");
        HashMap numericFieldsMap = getNumericFieldsMap(criteriaObj);
        String serviceName = "" + metaIndexObject.get("service");
        String uniqueLuceneIdName = "" + metaIndexObject.get("pk_field");
        String storeName = "" + metaIndexObject.get("store_name");
        JSONObject resultJSON = new JSONObject();
        int bulkUpdateLimit = -1;
        if (metaIndexObject.has("bulkUpdateLimit")) {
            bulkUpdateLimit = Integer.parseInt("" + metaIndexObject.get("bulkUpdateLimit"));
        }
        updateIndexBasedOnCriteria(metaIndexObject.toString(), propertiesMap, criteria, numericFieldsMap, serviceName, 4, uniqueLuceneIdName, false, false, false, storeName, bulkUpdateLimit, resultJSON);
        resultJSON.put("STATUS", "SUCCESS");
        return resultJSON;
    }

    /**
     * Same inputs and defaults as updateIndexBasedOnCriteria, but routed to the New variant.
     */
    public JSONObject updateIndexBasedOnCriteriaNew(JSONObject metaIndexObject, Map propertiesMap)throws Exception {
        JSONObject criteriaObj = metaIndexObject.getJSONObject("criteria");
        String criteria = "" + criteriaObj.get("update_criteria");
        HashMap numericFieldsMap = getNumericFieldsMap(criteriaObj);
        String serviceName = "" + metaIndexObject.get("service");
        String uniqueLuceneIdName = "" + metaIndexObject.get("pk_field");
        String storeName = "" + metaIndexObject.get("store_name");
        JSONObject resultJSON = new JSONObject();
        int bulkUpdateLimit = -1;
        if (metaIndexObject.has("bulkUpdateLimit")) {
            bulkUpdateLimit = Integer.parseInt("" + metaIndexObject.get("bulkUpdateLimit"));
        }
        updateIndexBasedOnCriteriaNew(metaIndexObject.toString(), propertiesMap, criteria, numericFieldsMap, serviceName, 4, uniqueLuceneIdName, false, false, false, storeName, bulkUpdateLimit, resultJSON);
        resultJSON.put("STATUS", "SUCCESS");
        return resultJSON;
    }

    /**
     * Updates and adds one document through a shared IndexWriter, so it can be submitted to an
     * executor.
     */
    class DocUpdateCallable implements Callable {

        String ldId;
        Document document;
        JSONObject metaIndex;
        Map propertiesMap;
        Map perFieldAnalyzerData;
        IndexWriter writer = null;
        String serviceName;

        public DocUpdateCallable(String ldId, Document document, JSONObject metaIndexObj, Map propertiesMap, Map perFieldAnalyzerData, IndexWriter writer, String serviceName) throws Exception {
            this.ldId = ldId;
            this.document = document;
            this.metaIndex = metaIndexObj;
            this.propertiesMap = propertiesMap;
            this.perFieldAnalyzerData = perFieldAnalyzerData;
            this.writer = writer;
            this.serviceName = serviceName;
        }

        @Override
        public Void call() throws Exception {
            // The document is built on the instance returned by getIndexerInstance, with its
            // contentMap reset. The timing calls below go to the enclosing indexer and use its
            // operationType.
            Lucene9Indexer indexer = getIndexerInstance();
            indexer.contentMap = null;
            Properties cleanUpProps = new Properties();
            Map multiValuedFieldsMap = getMultiValuedFields(propertiesMap);
            Map numericOprFields = getNumericOprFields(propertiesMap);
            try {
                long docTime = System.currentTimeMillis();
                document = indexer.updateLuceneDocument(ldId, document, metaIndex, getPropertiesMap(propertiesMap, metaIndex), cleanUpProps, perFieldAnalyzerData, serviceName, multiValuedFieldsMap, numericOprFields);
                addDocumentTime(operationType, System.currentTimeMillis() - docTime);
                long writerTime = System.currentTimeMillis();
                // This only adds. Any older copy with the same id is not deleted here.
                writer.addDocument(document);
                addLuceneTime(operationType,System.currentTimeMillis()- writerTime);
            } catch (Exception e) {
                LOGGER.info("In update Method of Indexer : Exception happened", e);
                throw e;
            } finally {
                // Resources recorded in cleanUpProps are closed even when the update fails.
                closeResources(cleanUpProps);
            }
            return null;
        }
    }

    /**
     * Re-indexes every document matching the criteria, using mode 15. On FSException, it rethrows
     * an FSException whose message is a JSON status object. Cached searchers for the chunk are
     * always evicted at the end.
     */
    public JSONObject refreshIndex(String metaIndex)throws Exception {
        String serviceName = null;
        String storeName = null;
        String uniqueLuceneIdName = null;
        JSONObject resultJSON = new JSONObject();
        String chunkID = null;
        try {
            chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
            JSONObject metaIndexObject = new JSONObject(metaIndex);
            Map propertiesMap = getDefaultFieldProperties(metaIndexObject);
            uniqueLuceneIdName = "" + metaIndexObject.get("pk_field");
            serviceName = "" + metaIndexObject.get("service");
            storeName = "" + metaIndexObject.get("store_name");
            checkAndSetUpdateIgnoreFields(metaIndexObject);
            // forceMerge must be present, or get throws. Any value other than "true"
            // (case-insensitive) means false.
            boolean forceMerge = Boolean.parseBoolean(metaIndexObject.get("forceMerge").toString());
            boolean isNewDirectory = isRefreshInNewDirectory(metaIndexObject);
            boolean isCopyIndexInTempDirectory = isCopyInTempDirectory(metaIndexObject);
            // criteria is removed before metaIndexObject is serialized, so the meta passed on does
            // not contain it.
            JSONObject criteriaObj = (JSONObject)metaIndexObject.remove("criteria");
            HashMap numericFieldsMap = getNumericFieldsMap(criteriaObj);
            String criteria = "" + criteriaObj.get("update_criteria");
            LOGGER.debug("query is " + criteria);
            updateIndexBasedOnCriteria(metaIndexObject.toString(), propertiesMap, criteria, numericFieldsMap, serviceName, 15, uniqueLuceneIdName, forceMerge, isNewDirectory, isCopyIndexInTempDirectory, storeName, -1, resultJSON);
            resultJSON.put("STATUS", "SUCCESS");
            resultJSON.put("DOCS_MODIFIED_COUNT",totalDocModifiedCount);
            DFSDataCollectionUtil.addToIndexLogsDetails(batchId,indexDetailsMap, operationType);
            return resultJSON;
        } catch (FSException ex) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            resultJSON.put("STATUS", "FAILURE");
            resultJSON.put("ERROR_CODE",ex.getErrorCode());
            if(ex.getErrorCode() == 99) {
                String buildVersionInDFS = FieldConfigHelperUtil.getBuildVersionInDFS(ex);
                if (buildVersionInDFS != null) {
                    resultJSON.put("BUILD_VERSION_IN_DFS", buildVersionInDFS);
                }
            }
            resultJSON.put("EXCEPTION_MESSAGE",sw.toString());
            throw new FSException(resultJSON.toString());
        } catch (Exception e) {
            LOGGER.info("Exception while refreshIndex ", e);
            throw e;
        } finally {
            // Evicting the cache entries for this index file keeps later searches from using
            // readers opened before the refresh.
            File indexFile = getIndexFile(chunkID);
            if(indexFile != null) {
                SearcherCacheFactory.getInstance(1, serviceName).removeFromCache(indexFile, Version.LUCENE_9_10_0.toString());
                SharingCache.getInstance().removeFromCache(indexFile);
            }
        }
    }

    /**
     * Always throws. Snapshots are not supported by this indexer.
     */
    public JSONObject takeSnapShot() throws Exception {
        throw new Exception("Not supported Operation");
    }

    public JSONObject removeSnapShot(String metaIndex) throws Exception {
        throw new Exception("Not supported Operation");
    }

    /**
     * Reads the latest commit at the given path. numDocs excludes deleted documents and maxDoc
     * includes them, so the two counts differ by the number of pending deletes. Uncommitted
     * changes are not counted.
     */
    public JSONObject getDocCount(String chunkID) throws Exception {
        Path path = Paths.get(chunkID);
        try (final Directory dir = NIOFSDirectory.open(path); final DirectoryReader reader = DirectoryReader.open(dir)) {
            int liveDocs = reader.numDocs();
            int totalDocs = reader.maxDoc();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("totalDocInIndex", totalDocs);
            jsonObject.put("liveDocInIndex", liveDocs);
            jsonObject.put("STATUS", "SUCCESS");
            return jsonObject;
        }
    }

    /**
     * A snapshot id is matched against commit generations. When no commit matches, an ERROR status
     * is returned instead of throwing.
     */
    public JSONObject getDocCountFromSnapShot(String chunkID, long snapshotId) throws Exception  {
        Path path = Paths.get(chunkID);
        try (final Directory dir = NIOFSDirectory.open(path)) {
            IndexCommit commit = null;
            for (IndexCommit indexCommit : DirectoryReader.listCommits(dir)) {
                if (indexCommit.getGeneration() == snapshotId) {
                    commit = indexCommit;
                    break;
                }
            }
             if (commit == null) {
                 JSONObject errorResponse = new JSONObject();
                 errorResponse.put("STATUS", "ERROR");
                 errorResponse.put("MESSAGE", "Snapshot not found: " + snapshotId);
                 return errorResponse;
             }
             try (final DirectoryReader reader = DirectoryReader.open(commit)) {
                 int liveDocs = reader.numDocs();
                 int totalDocs = reader.maxDoc();
                 JSONObject jsonObject = new JSONObject();
                 jsonObject.put("totalDocInIndex", totalDocs);
                 jsonObject.put("liveDocInIndex", liveDocs);
                 jsonObject.put("STATUS", "SUCCESS");
                 return jsonObject;
             }
        }
    }

    /**
     * Finds documents matching the query that share an ldIdKey value. The first one visited is
     * kept, and each later one is logged and, if removeDuplicate is set, deleted. FSException is
     * rethrown as JSON. Other exceptions roll back the writer and are only logged, so the method
     * returns normally.
     */
    public void handleDuplicateRecords(String metaObject) throws Exception {
        IndexSearcher searcher = null;
        IndexWriter writer = null;
        String serviceName = null;
        String chunkId = ZSComponent.getFSMethodClient().getCurrentPath();
        try {
            JSONObject metaIndexObject = new JSONObject(metaObject);
            Map propertiesMap = getDefaultFieldProperties(metaIndexObject);
            serviceName = "" + metaIndexObject.get("serviceName");
            String ldIdKey = "" + metaIndexObject.get("ldIdKey");
            String storeName = "" + metaIndexObject.get("storeName");
            String queryStr = "" + metaIndexObject.get("query");
            Map perFieldAnalyzerDataMap = getMergedMigrationPerfieldAnalyzerMap(metaIndexObject, propertiesMap);
            Map perFieldSimilarityDataMap = this.getIndexSimilarityPerFieldData(propertiesMap);
            boolean removeDuplicate = Boolean.parseBoolean("" + metaIndexObject.get("removeDuplicate"));
            JSONArray jsonFieldArray = metaIndexObject.getJSONArray("fields");
            SearchLuceneHelper searchLuceneHelper = new SearchLuceneHelper(serviceName);
            FieldPreprocessor fieldPreprocessor = new FieldPreprocessor(searchLuceneHelper, perFieldAnalyzerDataMap, storeName);
            // With a KeywordAnalyzer and an empty default field, terms not bound to a field are
            // not tokenized.
            QueryParser parser = getLucene30ExtendedQueryParser("", new KeywordAnalyzer(), new HashMap(), perFieldAnalyzerDataMap, null, -1, fieldPreprocessor);
            Query query = parser.parse(queryStr);
            LOGGER.info("query after parse " + query + ", ldIdkey : " + ldIdKey);
            HashSet<String> fieldSet = new HashSet<String>();
            HashSet<String> ldIdSet = new HashSet<String>();
            int duplicateRecCount = 0;
            long start = System.currentTimeMillis();
            writer = getWriter(chunkId, storeName, false, perFieldAnalyzerDataMap, perFieldSimilarityDataMap, serviceName, (Map) propertiesMap.get("cu_a_c"));
            this.addIndexWriterTime(operationType, System.currentTimeMillis() - start);
            start = System.currentTimeMillis();
            // tryDeleteDocument needs a near-real-time reader taken from this same writer. That is
            // why the searcher is built from getIndexReaderFromWriter and not from a fresh
            // DirectoryReader.
            IndexReader indexReader = getIndexReaderFromWriter(writer);
            searcher = new IndexSearcher(indexReader);
            ZohoIndexCollector collector = collectResults(searcher, query);
            this.addSearchTime(operationType, System.currentTimeMillis() - start);
            for (int i = 0; i < jsonFieldArray.length(); i++) {
                fieldSet.add("" + jsonFieldArray.get(i));
            }
            // Only these stored fields are loaded per hit. ldIdKey is added so the duplicate check
            // always has its value.
            fieldSet.add(ldIdKey);
            StoredFields storedFields = searcher.storedFields();
            if (collector.count != 0) {
                for (int i = collector.bitset.nextSetBit(0); i >= 0; i = collector.bitset.nextSetBit(i + 1)) {
                    // Bit i maps to doc id collector.size - i. Ascending bits therefore visit doc
                    // ids from highest to lowest. For example, with size 10, bits 2 and 5 give
                    // docs 8 and then 5. The highest doc id of each group is the one kept.
                    Document document = storedFields.document((collector.size - i), fieldSet);
                    String ldIdVal = document.get(ldIdKey);
                    // Null or empty ids are never counted as duplicates.
                    if (ldIdSet.contains(ldIdVal) && ldIdVal != null && !ldIdVal.equalsIgnoreCase("")) {
                        StringBuilder builder = new StringBuilder();
                        for (String fieldName : fieldSet) {
                            builder.append("," + fieldName + ":" + document.get(fieldName));
                        }
                        if (removeDuplicate) {
                            start = System.currentTimeMillis();
                            writer.tryDeleteDocument(indexReader, collector.size - i);
                            addLuceneTime(operationType, System.currentTimeMillis() - start);
                        }
                        ZS_SEARCH_APP_LOG.info(storeName + builder.toString());
                        duplicateRecCount++;
                    } else {
                        ldIdSet.add(ldIdVal);
                    }
                }
                LOGGER.info("total results is " + collector.count + " duplicate records count is " + duplicateRecCount + " for service " + serviceName + "," + "storeName " + storeName);
            }
        } catch (FSException ex) {
            rollBackIndexWriter(writer);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            JSONObject resultJSON = new JSONObject();
            resultJSON.put("STATUS", "FAILURE");
            resultJSON.put("ERROR_CODE", ex.getErrorCode());
            if (ex.getErrorCode() == 99) {
            String buildVersionInDFS = FieldConfigHelperUtil.getBuildVersionInDFS(ex);
                if (buildVersionInDFS != null) {
                    resultJSON.put("BUILD_VERSION_IN_DFS", buildVersionInDFS);
                }
            }
            resultJSON.put("EXCEPTION_MESSAGE", sw.toString());
            throw new FSException(resultJSON.toString());
        } catch (Exception e) {
            if (writer != null) {
                writer.rollback();
            }
            LOGGER.warn("Exception while handleDuplicateRecords and roll backed ", e);
        } finally {
            long start = System.currentTimeMillis();
            // Runs after either rollback path as well, and also releases the cached searcher for
            // this chunk.
            closeIndexWriter(writer);
            this.addCloseTime(operationType, System.currentTimeMillis() - start);
            closeSearcher(serviceName, chunkId);
        }
    }

    /**
     * copyBlocksToThisNode runs first with the same map. If it throws, merge is not attempted.
     */
    public void mergeMultipleIndexes(final HashMap mergeObject) throws Exception{
        LOGGER.info(" mergeMultipleIndexes "+mergeObject.toString());
        copyBlocksToThisNode(mergeObject);
        merge(mergeObject);
    }

	private static void ensureInside(String base, String path) throws IOException {
		Path basePath = new File(base).getCanonicalFile().toPath();
		Path target = new File(path).getCanonicalFile().toPath();
		// Canonical paths resolve "..", "." and symlinks before the check. The base itself is
		// refused too, so an empty or "." name that would land on the base directory fails.
		if (!target.startsWith(basePath) || target.equals(basePath)) {
			throw new IOException("Path " + path + " is outside of " + base);
		}
	}

	private void copyBlocksToThisNode(HashMap mergeObject) throws Exception {
		String storeName = null;
		String dfsPathName = null;
		String chunk = null;
		long start = System.currentTimeMillis();
		try {
			storeName = (String) mergeObject.get("storeName");
			dfsPathName = (String) mergeObject.get("dfsPathName");
			// An empty "blockToBeMerged" still yields one empty id. Its directory resolves to the
			// chunk itself, so ensureInside throws.
			String[] blockToBeMerged = ((String) mergeObject.get("blockToBeMerged")).split(",");
			chunk = ZSComponent.getFSMethodClient().getCurrentPath();
			LOGGER.info("CopyBlocksToThisNode started for storeName-" + storeName + " dfsPathName-" + dfsPathName + " noOfBlocksToBeMerged-" + blockToBeMerged.length );
			// Copy the blocks in batches of noOfParallelBlocksCopyThread parallel tasks
			for(int i=0; i<blockToBeMerged.length; i += noOfParallelBlocksCopyThread){
				List callableList = new ArrayList();
				for(int j=i; j<i+noOfParallelBlocksCopyThread && j< blockToBeMerged.length; j++) {
					String blockId = blockToBeMerged[j];
					Callable callable = new ParallelBlockCopy(storeName, dfsPathName, blockId, chunk);
					callableList.add(callable);
				}
				// invokeAll waits for every task in the batch. get() then rethrows the first task
				// failure, which stops the remaining batches. Directories already copied stay on
				// disk.
				List<Future> resultList = executor.invokeAll(callableList);
				for ( Future response :resultList) {
					response.get();
				}
			}
			LOGGER.info("CopyBlocksToThisNode done for storeName-" + storeName + " dfsPath-" + dfsPathName + " timeTaken-" + (System.currentTimeMillis() - start) + " ms" );
		} catch(Exception e) {
			LOGGER.error("Exception while copying blocks to this node for storeName-" + storeName + " dfsPath-" + dfsPathName + " chunkID-" + chunk, e);
			throw e;
		}
	}
	
	class ParallelBlockCopy implements Callable {

		private String storeName;
		private String dfsPathName;
		private String blockId;
		private String chunk;

		public ParallelBlockCopy(String storeName, String dfsPathName, String blockID, String chunk) {
			this.storeName = storeName;
			this.dfsPathName = dfsPathName;
			this.blockId = blockID;
			this.chunk = chunk;
		}

		@Override
		public Void call() throws Exception {
			FSClient dfsClient = null;
			try {
				dfsClient = ZSComponent.getFSClient(storeName, dfsPathName, blockId);
				// Colons become underscores in the directory name. merge() applies the same
				// mapping to find these directories again.
				String blockIdWithOutColon = blockId.replace(":", "_");
				String NewDirectory = chunk + File.separator + blockIdWithOutColon;
				ensureInside(chunk, NewDirectory);
				File file = new File(NewDirectory);
				// An existing directory is reused, and files written into it overwrite any of the
				// same name.
				if (!file.exists()) {
					// mkdir creates only the last level, so the chunk directory must already
					// exist.
					if (file.mkdir()) {
						LOGGER.info("Directory  created " + NewDirectory);
					} else {
						LOGGER.warn("Directory not created " + storeName);
						throw new Exception("Directory not created " +storeName);
					}
				}
				IndexBlockReadImpl blockReadImpl = new IndexBlockReadImpl(NewDirectory);
				dfsClient.readFullBlock("",blockId, ".*",blockReadImpl, false);
			} finally {
				if(dfsClient!=null) {
					dfsClient.close();
				}
			}
			return null;
		}
	}
	
	private void merge(HashMap mergeObject) throws Exception {
		String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
		String storeName = (String)mergeObject.get("storeName");
		JSONObject analyzerPerFieldData = null;
		JSONObject perFieldSimilarityData = null;
		long start = System.currentTimeMillis();
		if(mergeObject.containsKey("a")){
			analyzerPerFieldData = new JSONObject((String)mergeObject.get("a"));
		}
		if(mergeObject.containsKey("sim")){
			perFieldSimilarityData = new JSONObject((String)mergeObject.get("sim"));
		}
		String serviceName = (String)mergeObject.get("service");
		String[] blockToBeMerged = ((String) mergeObject.get("blockToBeMerged")).split(",");
		LOGGER.info("MergeBlocks started for storeName-" + storeName + " service-" + serviceName + " blockToBeMerged " + mergeObject.get("blockToBeMerged"));
		IndexWriter indexWriter = null;
		IndexReader[] indexReaders = null;
		try {
			ArrayList<String> blocksToBeMergedList = new ArrayList<>();
			// An index already present in the chunk directory is merged first, together with the
			// copied blocks.
			if(DirectoryReader.indexExists(NIOFSDirectoryOpen(chunkID)) ) {
				blocksToBeMergedList.add(chunkID);
			}
			for (int i = 0; i <blockToBeMerged.length; i++) {
				String blockId = blockToBeMerged[i];
				String blockIdWithOutColon  = blockId.replace(":", "_");
				String dir = chunkID + File.separator + blockIdWithOutColon;
				ensureInside(chunkID, dir);
				// A block directory without an index is skipped without error.
				if (DirectoryReader.indexExists(NIOFSDirectoryOpen(dir)) ) {
					blocksToBeMergedList.add(dir);
				}
			}
			indexReaders = new IndexReader[blocksToBeMergedList.size()];
			for (int i = 0; i < blocksToBeMergedList.size(); i++) {
				String blockId = blocksToBeMergedList.get(i);
				LOGGER.info("blockToBeMerged " + blockId);
				indexReaders[i] = getIndexReaders(blocksToBeMergedList.get(i));
			}
			JSONObject customAnalyzerJson = new JSONObject();
			if(mergeObject.get("cu_a_c") != null) {
				customAnalyzerJson = new JSONObject(mergeObject.get("cu_a_c").toString());
			}
			// The merged result goes into the "newDirectory" subfolder of the chunk, not into the
			// chunk itself.
			String writeChunkId = new File(chunkID, "newDirectory").getAbsolutePath();
			indexWriter = getWriter(writeChunkId, storeName, false, analyzerPerFieldData.toMap(), perFieldSimilarityData.toMap(), serviceName, FieldConfigHelperUtil.convertJSONMaptoJMap(customAnalyzerJson));
			addIndexesToIndexWriter(indexWriter, indexReaders);
			LOGGER.info("MergeBlocks completed for storeName-" + storeName + " MergedChunkId-" +chunkID + " time taken-" + (System.currentTimeMillis() - start) + " ms");
		} catch (Exception e) {
			LOGGER.error("Exception while Merge blocks for storeName" + storeName + " chunkID" +chunkID, e);
			throw e;
		} finally {
			closeIndexWriter(indexWriter);
			// Slots can still be null if opening a reader failed partway through the loop.
			if (indexReaders != null) { 
				for (int i = 0; i < indexReaders.length; i++) {
					if (indexReaders[i] != null) {
						indexReaders[i].close();
					}
				}
			}
		}
	}

	class IndexBlockReadImpl implements FSBlockReader {
		
		String newDirectory = null;
		public IndexBlockReadImpl(String newDirectory) {
			this.newDirectory = newDirectory;
		}
	
		public void consumeBytes(InputStream inputStream,String fileName) throws IOException {
			try {
		// These names are not written to disk, but their stream is still drained below.
		if (!fileName.equals("zsdummyfile.txt") && !fileName.equals("zsdummyfile1.txt") && !fileName.equals("VERSION")) {
					OutputStream outPutStream = null;
					try {
						String targetPath = newDirectory+File.separator+fileName;
						// File names come from the block stream and may not escape the block
						// directory.
						ensureInside(newDirectory, targetPath);
						outPutStream = new BufferedOutputStream(new FileOutputStream(new File(targetPath)));
						int c = 0;
						int BUFFER_LENGTH = 4096;
						byte[] buffer = new byte[BUFFER_LENGTH];
						while ((c = inputStream.read(buffer, 0, BUFFER_LENGTH)) != -1) {
							outPutStream.write(buffer, 0, c);
						}
					} finally {
						if (outPutStream != null) {
							outPutStream.close();
						}
					}
				}
		   if(inputStream != null) {
				   skipFile(inputStream);
			   }
		   } catch (Exception ex) {
			   // Any failure is wrapped so that it fits the IOException signature of the reader
			   // callback.
			   throw new IOException("Exception while block read ",ex);
		   }
		}

	}

	public void mergeIndex(HashMap mergeObject) throws Exception {
		String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
		String storeName = (String)mergeObject.get("storeName");
		JSONObject analyzerPerFieldData = null;
		JSONObject perFieldSimilarityData = null;
		long start = System.currentTimeMillis();
		if(mergeObject.containsKey("a")){
			analyzerPerFieldData = new JSONObject((String)mergeObject.get("a"));
		}
		if(mergeObject.containsKey("sim")){
			perFieldSimilarityData = new JSONObject((String)mergeObject.get("sim"));
		}
		LOGGER.info("Force Merge started for storeName-" + storeName + " chunkID-" + chunkID );
		int maxSegments  = 1;
		// The value must be stored as an Integer, or the cast throws. The default of 1 merges down
		// to a single segment.
		if(mergeObject.containsKey("maxSegment")) {
			maxSegments = (Integer)mergeObject.get("maxSegment");
		}
		String serviceName = (String) mergeObject.get("service");
		JSONObject customAnalyzerJson = new JSONObject();
		if(mergeObject.get("cu_a_c") != null) {
			customAnalyzerJson = new JSONObject(mergeObject.get("cu_a_c").toString());
		}
		IndexWriter indexWriter = getWriter(chunkID, storeName, false, analyzerPerFieldData.toMap(), perFieldSimilarityData.toMap(), serviceName, FieldConfigHelperUtil.convertJSONMaptoJMap(customAnalyzerJson));
		try {
			indexWriter.forceMerge(maxSegments);
			LOGGER.info("Force merge completed for storeName-" + storeName + " chunkID-" + chunkID  + " Time taken-" + (System.currentTimeMillis() - start) + " ms");
		} catch (Exception e) {
			LOGGER.error("Exception while force merge for storeName-" + storeName + " chunkID-" + chunkID , e);
			throw e;
		} finally {
			closeIndexWriter(indexWriter);
		}
	}
	
	
	public void initialSyncContentUpdate(String metaIndex) throws Exception {
		try {
			JSONObject metaIndexObject = new JSONObject(metaIndex);
			Map propertiesMap = getDefaultFieldProperties(metaIndexObject);
			String uniqueLuceneIdName = ""+metaIndexObject.get("pk_field");
			String serviceName = ""+metaIndexObject.get("service");
			// Removing "criteria" keeps it out of the metaIndex string that is passed on below.
			JSONObject criteriaObj = (JSONObject)metaIndexObject.remove("criteria");
			String criteria = ""+criteriaObj.get("update_criteria");
			HashMap numericFieldsMap = getNumericFieldsMap(criteriaObj);
			String storeName = ""+metaIndexObject.get("store_name");
			LOGGER.debug("query is "+criteria);
			updateIndexBasedOnCriteria(metaIndexObject.toString(), propertiesMap, criteria, numericFieldsMap, serviceName, 5,uniqueLuceneIdName, false, false, false, storeName, -1);
		} catch (FSException ex) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			JSONObject resultJSON =  new JSONObject();
			resultJSON.put("STATUS", "FAILURE");
			resultJSON.put("ERROR_CODE",ex.getErrorCode());
			// Only error code 99 adds the build version to the failure payload.
			if(ex.getErrorCode()==99){
				String buildVersionInDFS = FieldConfigHelperUtil.getBuildVersionInDFS(ex);
				if(buildVersionInDFS!=null){
					resultJSON.put("BUILD_VERSION_IN_DFS",buildVersionInDFS);
				}
			}
			resultJSON.put("EXCEPTION_MESSAGE",sw.toString());
			// The FSException is rethrown with a JSON body carrying status, error code and stack
			// trace in place of the original message.
			throw new FSException(resultJSON.toString());
		}
		catch (Exception e) {
			LOGGER.info("Exception while refreshIndex ",e);
			throw e;
		}

	}
	
	private void updateIndexBasedOnCriteria(String metaIndex, Map propertiesMap, String criteria, HashMap numericFieldsMap,String serviceName,int chunkOpType, String uniqueLuceneIdName, boolean forceMerge, boolean isNewDirectory, boolean isCopyIndexInTempDirectory, String storeName, int bulkUpdateLimit)  throws Exception{
		// Same call with null as the extra trailing argument.
		updateIndexBasedOnCriteria(metaIndex, propertiesMap, criteria, numericFieldsMap, serviceName, chunkOpType, uniqueLuceneIdName, forceMerge, isNewDirectory, isCopyIndexInTempDirectory, storeName, bulkUpdateLimit, null);
	}
	
	/**
	 * This rewrites every document matching the criteria. It fails with code 22 when more than
	 * bulkUpdateLimit match, with -1 meaning no limit, and does nothing when none match.
	 */
	protected void updateIndexBasedOnCriteria(String metaIndex, Map propertiesMap, String criteria, HashMap numericFieldsMap, String serviceName, int chunkOpType, String uniqueLuceneIdName, boolean forceMerge, boolean isNewDirectory, boolean isCopyIndexInTempDirectory, String storeName, int bulkUpdateLimit, JSONObject resultJSON) throws Exception {
		long startTime = System.currentTimeMillis();
		String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
		IndexWriter writer = null;
		IndexSearcher searcher = null;
		ZohoIndexCollector collector = null;
		long changeObjSize = 0;
		// One change and one operation are logged per call, whatever the number of documents
		// matched.
		int changesCount = 1;
		int operCount = 1;
		int modifiedDocsCount = 0;
		operationType = "updateIndexBasedOnCriteria" + chunkOpType;
		try {
			Map perFieldAnalyzerDataMap = getMergedMigrationPerfieldAnalyzerMap(metaIndex, propertiesMap);
			SearchLuceneHelper searchLuceneHelper = new SearchLuceneHelper(serviceName);
			FieldPreprocessor fieldPreprocessor = new FieldPreprocessor(searchLuceneHelper, perFieldAnalyzerDataMap, storeName);
			QueryParser parser = getLucene30ExtendedQueryParser("", new KeywordAnalyzer(), numericFieldsMap, perFieldAnalyzerDataMap, null, -1, fieldPreprocessor);
			Query query = parser.parse(criteria);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("query in updateIndexBasedOnCriteria :  " + query);
			}
			Map analyzerPerFieldDataMap = getMergedMigrationPerfieldAnalyzerMap(metaIndex, propertiesMap);
			Map perFieldSimilarityDataMap = getIndexSimilarityPerFieldData(propertiesMap);
			Map customAnalyzerMap = (Map) propertiesMap.get("cu_a_c");
			String readChunkId = chunkID;
			if (isCopyIndexInTempDirectory) {
				readChunkId = new File(chunkID, "tempDirectory").getAbsolutePath();
			}
			searcher = getNewSearcher(readChunkId, storeName, analyzerPerFieldDataMap, perFieldSimilarityDataMap, serviceName, customAnalyzerMap);
			collector = collectResults(searcher, getUpdateCriteriaQuery(query, FieldConfigHelperUtil.isNewFieldModel(getPropertiesMap(propertiesMap, new JSONObject(metaIndex)))));
			modifiedDocsCount = collector.count;
			if (bulkUpdateLimit != -1 && modifiedDocsCount > bulkUpdateLimit) {
				String message = " updateIndexBasedOnCriteria Results matched greater than limit (will be processed in separate flow) serviceName " + serviceName + " storeName " + storeName
						+ " criteria " + criteria + " resultCount " + modifiedDocsCount;
				LOGGER.info(message);
				// Thrown inside the try, so the writer (still null here) is rolled back and the
				// exception rethrown. Code 22 marks the over-limit case for the caller.
				throw new FSException("Update Criteria Limit Reached Exception ", 22);
			}
			else if (modifiedDocsCount == 0) {
				String message = " updateIndexBasedOnCriteria Results is zero for the serviceName " + serviceName + " storeName " + storeName + " criteria " + criteria + " resultCount "
						+ modifiedDocsCount;
				LOGGER.info(message);

			}
			else {
				LOGGER.info(" updateIndexBasedOnCriteria serviceName " + serviceName + " storeName " + storeName + " criteria " + criteria + " resultCount " + modifiedDocsCount);
				// In a new directory nothing is deleted: the updated documents are written there
				// while the old index is left as it is.
				if (isNewDirectory) {
					String writeChunkId = new File(chunkID, "newDirectory").getAbsolutePath();
					long start = System.currentTimeMillis();
					writer = getWriter(writeChunkId, storeName, false, analyzerPerFieldDataMap, perFieldSimilarityDataMap, serviceName, customAnalyzerMap);
					addIndexWriterTime(operationType, (System.currentTimeMillis() - start));
					changeObjSize = getRamBytesUsed(writer);
				}
				else {
					long start = System.currentTimeMillis();
					writer = getWriter(readChunkId, storeName, false, analyzerPerFieldDataMap, perFieldSimilarityDataMap, serviceName, customAnalyzerMap);
					// With the temp-directory copy, the writer is reopened on tempDirectory,
					// matching the directory the searcher reads, so deletes and adds go to the
					// copy.
					if (isCopyIndexInTempDirectory) {
						String writeChunkId = new File(chunkID, "tempDirectory").getAbsolutePath();
						writer = getWriter(writeChunkId, storeName, false, analyzerPerFieldDataMap, perFieldSimilarityDataMap, serviceName, customAnalyzerMap);
					}
					addIndexWriterTime(operationType, (System.currentTimeMillis() - start));
					changeObjSize = getRamBytesUsed(writer);
					start = System.currentTimeMillis();
					// The matched documents are deleted and then re-added in updated form. The
					// searcher opened before the writer still reads them, so updated copies can be
					// built after the delete.
					writer.deleteDocuments(new Query[] { query });
					addLuceneTime(operationType, (System.currentTimeMillis() - start));
				}
				ConcurrentHashMap<String, Integer> ldIdVsDocumentIdMap = new ConcurrentHashMap<String, Integer>(collector.count);
				HashMap<String, Integer> ldIdWithoutFilesVsDocumentIdMap = new HashMap<String, Integer>();
				long start;
				// chunk operation type 5: initial sync
				if (chunkOpType == 5) {
					start = System.currentTimeMillis();
					populateLuceneDocIds(searcher, collector, ldIdVsDocumentIdMap, uniqueLuceneIdName);
					LOGGER.debug("updateIndexBasedOnCriteria TimeTaken for populateLuceneDocIds intial sync " + (System.currentTimeMillis() - start) + " RESULT size is " + modifiedDocsCount);
					JSONObject metaObj = new JSONObject(metaIndex);
					// get() throws if the key is missing, which rolls the update back. The value
					// may be an array or an object; any other type updates no file-backed
					// documents.
					Object blockIdListObj = metaObj.get("dfs_block_id_list");
					if (blockIdListObj instanceof JSONArray) {
						JSONArray dfsBlockIdList = (JSONArray) blockIdListObj;
						if (!ldIdVsDocumentIdMap.isEmpty()) {
							updateDocuments(dfsBlockIdList, searcher, metaIndex, propertiesMap, analyzerPerFieldDataMap, ldIdVsDocumentIdMap, null, writer, chunkOpType);
						}
					}
					else if (blockIdListObj instanceof JSONObject) {
						JSONObject dfsBlockIdList = (JSONObject) blockIdListObj;
						if (!ldIdVsDocumentIdMap.isEmpty()) {
							updateDocuments(dfsBlockIdList, searcher, metaIndex, propertiesMap, analyzerPerFieldDataMap, ldIdVsDocumentIdMap, null, writer, chunkOpType);
						}
					}
				}
				else {
					HashMap<String, String> blockIdVsDFSSubDirMap = new HashMap<String, String>();
					HashMap<String, ArrayList> dfsBlockIdVsFileNameList = new HashMap<String, ArrayList>();
					HashMap<String, HashSet<String>> fileNameVsLdIds = new HashMap<String, HashSet<String>>();
					HashMap<String, String> blockIdVsFileStoreName = new HashMap<String, String>();
					start = System.currentTimeMillis();
					populateLuceneDocIdsAndDFSBlockIds(searcher, collector, ldIdVsDocumentIdMap, ldIdWithoutFilesVsDocumentIdMap, dfsBlockIdVsFileNameList, fileNameVsLdIds, uniqueLuceneIdName,
							blockIdVsDFSSubDirMap, blockIdVsFileStoreName);
					LOGGER.debug("updateIndexBasedOnCriteria TimeTaken for populateLuceneDocIdsAndDFSBlockIds " + (System.currentTimeMillis() - start) + " RESULT size is " + modifiedDocsCount);
					if (!ldIdVsDocumentIdMap.isEmpty()) {
						updateDocuments(dfsBlockIdVsFileNameList, searcher, metaIndex, propertiesMap, analyzerPerFieldDataMap, ldIdVsDocumentIdMap, fileNameVsLdIds, writer, chunkOpType,
								blockIdVsDFSSubDirMap, blockIdVsFileStoreName);
					}
				}
				// Entries still in ldIdVsDocumentIdMap are merged with the file-less ones, so both
				// go through the meta-only update.
				ldIdWithoutFilesVsDocumentIdMap.putAll(ldIdVsDocumentIdMap);
				if (!ldIdWithoutFilesVsDocumentIdMap.isEmpty()) {
					updateMetaOnlyDocuments(ldIdWithoutFilesVsDocumentIdMap, metaIndex, propertiesMap, analyzerPerFieldDataMap, searcher, writer, serviceName);
				}
				if (forceMerge) {
					LOGGER.info("forceMerging Index inside updateBased On criteria ");
					// Merging down to one segment rewrites the whole index and can be slow on
					// large chunks.
					writer.forceMerge(1);
				}
			}
			// The RAM growth of the writer during this update is recorded as the change size.
			changeObjSize = (getRamBytesUsed(writer) - changeObjSize);
		}

		catch (Exception e) {
			// The rollback discards the uncommitted delete and re-adds; the exception is then
			// rethrown to the caller.
			rollBackIndexWriter(writer);
			LOGGER.info("Exception while updateIndexBasedOnCriteria ", e);
			throw e;
		}
		finally {
			long start = System.currentTimeMillis();
			closeIndexWriter(writer, serviceName, resultJSON);
			addCloseTime(operationType, (System.currentTimeMillis() - start));

			closeSearcher(serviceName, chunkID);
		}

		// This is reached only on success, because the catch above rethrows.
		addToIndexLog(serviceName, operationType, chunkID, (System.currentTimeMillis() - startTime), changesCount, operCount, modifiedDocsCount, changeObjSize, storeName, resultJSON);
	}

	/**
	 * This is the producer/consumer form of the criteria update. This thread rebuilds each matched
	 * document, and DocumentConsumer jobs on the shared pool index them from a bounded queue.
	 */
	private void updateIndexBasedOnCriteriaNew(String changeString, Map propertiesMap, String criteria, HashMap numericFieldsMap, String serviceName, int chunkOpType, String uniqueLuceneIdName,
			boolean forceMerge, boolean isNewDirectory, boolean isCopyIndexInTempDirectory, String storeName, int bulkUpdateLimit, JSONObject resultJSON) throws Exception {
		long startTime = System.currentTimeMillis();
		String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
		IndexWriter writer = null;
		IndexSearcher searcher = null;
		ZohoIndexCollector collector = null;
		long changeObjSize = 0;
		int changesCount = 1;
		int operCount = 1;
		int modifiedDocsCount = 0;
		boolean isConsumerGotException = false;
		operationType = "updateIndexBasedOnCriteriaNew" + chunkOpType;
		BlockingQueue<LdIdVsDocument> documentQueue = null;
		List<Future> updateCriteriaJobs = new ArrayList<Future>();
		AtomicInteger counter = null;

		try {
			Map perFieldAnalyzerDataMap = getMergedMigrationPerfieldAnalyzerMap(changeString, propertiesMap);
			SearchLuceneHelper searchLuceneHelper = new SearchLuceneHelper(serviceName);
			FieldPreprocessor fieldPreprocessor = new FieldPreprocessor(searchLuceneHelper, perFieldAnalyzerDataMap, storeName);
			QueryParser parser = getLucene30ExtendedQueryParser("", new KeywordAnalyzer(), numericFieldsMap, perFieldAnalyzerDataMap, null, -1, fieldPreprocessor);
			Query query = parser.parse(criteria);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("query in updateIndexBasedOnCriteriaNew :  " + query);
			}
			Map analyzerPerFieldDataMap = getMergedMigrationPerfieldAnalyzerMap(changeString, propertiesMap);
			Map perFieldSimilarityDataMap = getIndexSimilarityPerFieldData(propertiesMap);
			Map customAnalyzerMap = (Map) propertiesMap.get("cu_a_c");
			String readChunkId = chunkID;
			if (isCopyIndexInTempDirectory) {
				readChunkId = new File(chunkID, "tempDirectory").getAbsolutePath();
			}
			searcher = getNewSearcher(readChunkId, storeName, analyzerPerFieldDataMap, perFieldSimilarityDataMap, serviceName, customAnalyzerMap);
			collector = collectResults(searcher, getUpdateCriteriaQuery(query, FieldConfigHelperUtil.isNewFieldModel(getPropertiesMap(propertiesMap, new JSONObject(changeString)))));
			modifiedDocsCount = collector.count;
			if (bulkUpdateLimit != -1 && modifiedDocsCount > bulkUpdateLimit) {
				String message = " updateIndexBasedOnCriteriaNew Results matched greater than limit (will be processed in separate flow) serviceName " + serviceName + " storeName " + storeName
						+ " criteria " + criteria + " resultCount " + modifiedDocsCount;
				LOGGER.info(message);
				throw new FSException("Update Criteria Limit Reached Exception ", 22);
			}
			else if (modifiedDocsCount == 0) {
				String message = " updateIndexBasedOnCriteriaNew Results is zero for the serviceName " + serviceName + " storeName " + storeName + " criteria " + criteria + " resultCount "
						+ modifiedDocsCount;
				LOGGER.info(message);

			}
			else {
				LOGGER.info(" updateIndexBasedOnCriteriaNew serviceName " + serviceName + " storeName " + storeName + " criteria " + criteria + " resultCount " + modifiedDocsCount);
				if (isNewDirectory) {
					String writeChunkId = new File(chunkID, "newDirectory").getAbsolutePath();
					long start = System.currentTimeMillis();
					writer = getWriter(writeChunkId, storeName, false, analyzerPerFieldDataMap, perFieldSimilarityDataMap, serviceName, customAnalyzerMap);
					addIndexWriterTime(operationType, (System.currentTimeMillis() - start));
					changeObjSize = getRamBytesUsed(writer);
				}
				else {
					long start = System.currentTimeMillis();
					writer = getWriter(chunkID, storeName, false, analyzerPerFieldDataMap, perFieldSimilarityDataMap, serviceName, customAnalyzerMap);
					if (isCopyIndexInTempDirectory) {
						String writeChunkId = new File(chunkID, "tempDirectory").getAbsolutePath();
						writer = getWriter(writeChunkId, storeName, false, analyzerPerFieldDataMap, perFieldSimilarityDataMap, serviceName, customAnalyzerMap);
					}
					addIndexWriterTime(operationType, (System.currentTimeMillis() - start));
					changeObjSize = getRamBytesUsed(writer);
					start = System.currentTimeMillis();
					writer.deleteDocuments(new Query[] { query });
					addLuceneTime(operationType, (System.currentTimeMillis() - start));
				}
				if (modifiedDocsCount != 0) {

					// The queue holds at least 30 entries and at least one consumer runs, whatever
					// lower values are configured. A non-numeric setting makes parseInt throw,
					// which rolls back.
					int capacity = Math.max(30, Integer.parseInt(SearchProperties.getSearchSystemProperty("UPDATE_CRITERIA_DOCUMENT_QUEUE_SIZE", "30")));
					documentQueue = new ArrayBlockingQueue<LdIdVsDocument>(capacity);
					int consumerThreadCount = Math.max(1, Integer.parseInt(SearchProperties.getSearchSystemProperty("UPDATE_CRITERIA_CONSUMER_THREAD_COUNT", "1")));
					LOGGER.info("updateIndexBasedOnCriteriaNew :: Lucene Thread Count :: " + consumerThreadCount);
					int documentsProduced = 0;

					JSONObject changeObject = new JSONObject(changeString);
					Map propObj = getPropertiesMap(propertiesMap, changeObject);
					Map multiFieldValuesMap = getMultiValuedFields(propertiesMap);
					Map numericOprFields = getNumericOprFields(propertiesMap);

					// The counter starts at the number of matches and is shared by every consumer
					// and by addDocument.
					counter = new AtomicInteger(modifiedDocsCount);
					for (int i = 0; i < consumerThreadCount; i++) {
						Callable callable = new DocumentConsumer(storeName, serviceName, documentQueue, writer, counter);
						updateCriteriaJobs.add(executor.submit(callable));
					}

					long getDocumentTime = 0;
					
					for (int i = collector.bitset.nextSetBit(0); i >= 0; i = collector.bitset.nextSetBit(i + 1)) {
						// Each document is updated from its own JSON built from the change object.
						JSONObject metaJSON = getNewJSON(changeObject);
						// Bit i of collector.bitset stands for document collector.size - i, so the
						// bits are read in reverse: with size 100, bit 3 loads document 97.
						Document document = searcher.doc(collector.size - i);
						String ldId = document.get(uniqueLuceneIdName);
						
						documentsProduced++;
						if (documentsProduced % 50000 == 0) {
							LOGGER.info("UpdateIndexBasecOnCriteriaNew :: Number of documents produced so far :: " + documentsProduced);
						}

						long s = System.currentTimeMillis();
						Properties cleanUpProps = new Properties();
						try {
							document = updateLuceneDocument(ldId, document, metaJSON, propObj, cleanUpProps, perFieldAnalyzerDataMap, serviceName, multiFieldValuesMap, numericOprFields);
						} finally {
							closeResources(cleanUpProps);
						}
						getDocumentTime+=(System.currentTimeMillis()-s);
						
						// hand the document to the consumers; when the queue is full, index it on this thread
						if (documentQueue.size() < capacity) {
							LdIdVsDocument ldIdVsDocument = new LdIdVsDocument(ldId, document);
							// Only this thread adds to the queue and consumers only take from it.
							// The size can only shrink between the check and the add, so add()
							// cannot fail on a full queue.
							documentQueue.add(ldIdVsDocument);
						}
						else {
							// When the queue is full, the producer indexes the document itself
							// instead of blocking. It shares the writer and counter with the
							// consumers; IndexWriter accepts concurrent adds.
							addDocument(ldId, document, counter, writer);
						}
					}
					addDocumentTime(operationType,getDocumentTime);

					// wait until every consumer job has finished
					while (true) {
						if (updateCriteriaJobs.isEmpty()) {
							LOGGER.info("UpdateIndexBasedOnCriteriaNew :: Consumer thread halted, hence exiting for " + serviceName + " storeName " + storeName);
							if (isConsumerGotException) {
								throw new Exception("UpdateIndexBasedOnCriteriaNew :: Exception at Consumer layer, check Consumer threads logs");
							}
							break;
						}
						Iterator<Future> consumerResponseIterator = updateCriteriaJobs.iterator();
						while (consumerResponseIterator.hasNext()) {
							Future currentFuture = consumerResponseIterator.next();
							if (currentFuture.isDone()) {
								try {
									// get() on a finished future does not block. An exception
									// thrown inside DocumentConsumer arrives here wrapped and is
									// caught below.
									String responseStr = "" + currentFuture.get();
									LOGGER.info("UpdateIndexBasedOnCriteriaNew :: Consumer Response - " + responseStr + " for service " + serviceName + " storeName " + storeName);
								}
								catch (Exception ex) {
									// Resetting the shared counter to zero is the only signal sent
									// to the other consumers and to addDocument after a consumer
									// fails; the catch below sends it when the producer fails.
									counter.set(0);
									LOGGER.info("UpdateIndexBasedOnCriteriaNew :: Exception occurred inside consumer thread for " + serviceName + " storeName " + storeName, ex);
									isConsumerGotException = true;
								}
								finally {
									// Finished futures are dropped, so the list empties once every
									// job is done. A consumer error surfaces only after all jobs
									// have finished.
									consumerResponseIterator.remove();
								}
							}
						}
					}
				}
				if (forceMerge) {
					LOGGER.info("forceMerging Index inside updateIndexBasedOnCriteriaNew ");
					writer.forceMerge(1);
				}
			}
			changeObjSize = (getRamBytesUsed(writer) - changeObjSize);
		}

		catch (Exception e) {
			// As in the older method, any failure here, including the limit exception with code 22
			// and consumer errors, is rolled back and rethrown. The counter is set to zero so that
			// the consumers stop when the producer fails part way.
			if (counter != null) {
				counter.set(0);
			}
			rollBackIndexWriter(writer);
			LOGGER.info("Exception while updateIndexBasedOnCriteriaNew ", e);
			throw e;
		}
		finally {
			long start = System.currentTimeMillis();
			closeIndexWriter(writer, serviceName, resultJSON);
			addCloseTime(operationType, (System.currentTimeMillis() - start));

			closeSearcher(serviceName, chunkID);
		}

		addToIndexLog(serviceName, operationType, chunkID, (System.currentTimeMillis() - startTime), changesCount, operCount, modifiedDocsCount, changeObjSize, storeName, resultJSON);
	}

	/**
	 * This pairs a document with its unique Lucene id for the consumer queue.
	 *
	 * Pairs a document with its id so that a failed write can be logged against that id.
	 */
	private class LdIdVsDocument {

		private String ldId = null;
		private Document document = null;

		LdIdVsDocument(String ldId, Document document) {
			this.ldId = ldId;
			this.document = document;
		}

		public String getLdId() {
			return ldId;
		}

		public Document getDocument() {
			return document;
		}
	}

	/**
	 * This removes the deleted-field list from the given JSON, so a second call on the same object
	 * keeps the previous ignore set.
	 */
	private void checkAndSetUpdateIgnoreFields(JSONObject metaIndex) {
		if (metaIndex.has("_zs_deleted_fields")) {
			Set<String> ignoreFields = new HashSet<String>();
			JSONArray deletedFields = (JSONArray) metaIndex.remove("_zs_deleted_fields");
			for (int i = 0; i < deletedFields.length(); i++) {
				ignoreFields.add(deletedFields.getString(i));
			}
			updateIgnoreFields = Collections.unmodifiableSet(ignoreFields);
		}
	}

    /**
     * Drains the shared queue until the shared counter reaches zero. The counter starts at the
     * number of documents that will be queued and is set to zero when the producer fails.
     */
    class DocumentConsumer implements Callable {

        String storeName;
        String serviceName;
        BlockingQueue<LdIdVsDocument> documentQueue;
        IndexWriter writer;
        AtomicInteger counter;

        DocumentConsumer(String storeName, String serviceName, BlockingQueue<LdIdVsDocument> documentQueue, IndexWriter writer, AtomicInteger counter) {
            this.storeName = storeName;
            this.serviceName = serviceName;
            this.documentQueue = documentQueue;
            this.writer = writer;
            this.counter = counter;
        }

        @Override
        public String call() throws Exception {
            try {
                // Empty polls spin rather than block, because ending depends on the counter and
                // not on the queue. A document taken by another consumer still lowers the counter.
                while (counter.get() != 0) {
                    LdIdVsDocument ldIdVsDocument = documentQueue.poll();
                    if (ldIdVsDocument != null) {
                        addDocument(ldIdVsDocument.getLdId(), ldIdVsDocument.getDocument(), counter, writer);
                    }
                }
                return "Consumer Thread :: Process halted / completed for " + Thread.currentThread().getName() + "-" + storeName + "-" + serviceName;
            } catch (Exception ex) {
                LOGGER.error("Consumer Thread :: UpdateIndexBasedOnCriteriaNew :: Exception occured for " + Thread.currentThread().getName() + "-" + storeName + "-" + serviceName, ex);
                // Rethrown so the Future of this consumer reports the failure to whoever waits on
                // it.
                throw ex;
            }
        }
    }

    /**
     * Writes one document and records its write time.
     */
    private void addDocument(String ldId, Document document, AtomicInteger counter, IndexWriter writer) throws Exception {
        try {
            long start = System.currentTimeMillis();
            writer.addDocument(document);
            addLuceneTime(operationType, (System.currentTimeMillis() - start));
        } catch (Exception e) {
            LOGGER.info("Exception while adding document to the writer :: " + ldId, e);
            throw e;
        } finally {
            // Decrements even when the write fails, so the consumers polling the counter still
            // reach zero and stop.
            counter.decrementAndGet();
        }
    }

    /**
     * Meta-only update that applies the full metaIndex to every document instead of per-id
     * changes.
     */
    private void updateMetaOnlyDocuments(HashMap<String, Integer> ldIdWithoutFilesVsDocumentIdMap, String metaIndex, Map propertiesMap,
            Map perFieldAnalyzerData, IndexSearcher searcher, IndexWriter writer, String serviceName) throws Exception {
        updateMetaOnlyDocuments(ldIdWithoutFilesVsDocumentIdMap, null, metaIndex, propertiesMap, perFieldAnalyzerData, searcher, writer, serviceName);
    }

    protected Map getMergedMigrationPerfieldAnalyzerMap(String metaIndex, Map propertiesMap) {
        return getMergedMigrationPerfieldAnalyzerMap(new JSONObject(metaIndex), propertiesMap);
    }

    /**
     * An IDX_CONF inside CHANGE_DATA wins over a top-level IDX_CONF. If neither exists, the
     * analyzers come only from propertiesMap.
     */
    protected Map getMergedMigrationPerfieldAnalyzerMap(JSONObject metaIndexObj, Map propertiesMap) {
        JSONObject changeData = metaIndexObj.has("CHANGE_DATA") ? metaIndexObj.getJSONObject("CHANGE_DATA") : new JSONObject();
        Map perFieldAnalyzerData;
        if (changeData.has("IDX_CONF") || metaIndexObj.has("IDX_CONF")) {
            JSONObject idxConfJsonObj = changeData.has("IDX_CONF") ? changeData.getJSONObject("IDX_CONF") : metaIndexObj.getJSONObject("IDX_CONF");
            perFieldAnalyzerData = getMergedPerFieldAnalyzerMap(idxConfJsonObj, propertiesMap);
        } else {
            perFieldAnalyzerData = getPerFieldAnalyzerData(propertiesMap);
        }
        return perFieldAnalyzerData;
    }

    /**
     * Every IDX_CONF value must be a JSON object, or getJSONObject throws. Only fields with an "a"
     * entry override an analyzer.
     */
    private Map getMergedPerFieldAnalyzerMap(JSONObject idxConfJsonObj, Map propertiesMap) {
        Map idxAnalyzerMap = new HashMap();
        for (String fieldName : idxConfJsonObj.keySet()) {
            JSONObject idxAnalyzerConf = idxConfJsonObj.getJSONObject(fieldName);
            if (idxAnalyzerConf.has("a")) {
                String analyzerCode = idxAnalyzerConf.getString("a");
                idxAnalyzerMap.put(fieldName, analyzerCode);
            }
        }
        Map perFieldAnalyzerData;
        if (!idxAnalyzerMap.isEmpty()) {
            // Merges into a copy, so the map returned by getPerFieldAnalyzerData is left
            // unchanged.
            perFieldAnalyzerData = new HashMap(getPerFieldAnalyzerData(propertiesMap));
            mergeAnalyzerMap(perFieldAnalyzerData, idxAnalyzerMap);
        } else {
            perFieldAnalyzerData = getPerFieldAnalyzerData(propertiesMap);
        }
        return perFieldAnalyzerData;
    }

    /**
     * Overrides existing entries. Keys and values are stored as strings, so a null value becomes
     * "null".
     */
    private void mergeAnalyzerMap(Map parentAnalyzerDataMap, Map idxAnalyzerMap) {
        for (Object fieldName : idxAnalyzerMap.keySet()) {
            parentAnalyzerDataMap.put("" + fieldName, "" + idxAnalyzerMap.get("" + fieldName));
        }
    }

    /**
     * Processes ids in batches of noOfParallelMetaUpdates. Example: 5 ids with a batch size of 2
     * run as batches of 2, 2 and 1. A failed task stops all later batches.
     */
    private void updateMetaOnlyDocuments(Map<String, Integer> ldIdWithoutFilesVsDocumentIdMap, ConcurrentHashMap<String, JSONObject> ldIdVsMetaChangeForIndex, String metaIndex, Map propertiesMap,
            Map perFieldAnalyzerData, IndexSearcher searcher, IndexWriter writer, String serviceName) throws Exception {
        Iterator iter = ldIdWithoutFilesVsDocumentIdMap.keySet().iterator();
        int documentsUpdated = 0;
        StoredFields storedFields = searcher.storedFields();
        int j = 0;
        while (iter.hasNext()) {
            List callableList = new ArrayList();
            // i and j only limit the batch size; the iterator decides which ids are taken.
            for (int i = j; i < j + noOfParallelMetaUpdates && iter.hasNext(); i++) {
                String ld_Id = (String) iter.next();
                LOGGER.debug("updateIndexBasedOnCriteriaNew without files ld_Id " + ld_Id);
                int docId = ldIdWithoutFilesVsDocumentIdMap.get(ld_Id);
                JSONObject metaJSON;
                if (ldIdVsMetaChangeForIndex != null) {
                    // An id missing from the change map yields a null metaJSON.
                    metaJSON = ldIdVsMetaChangeForIndex.get(ld_Id);
                } else {
                    metaJSON = new JSONObject(metaIndex);
                }
                // Stored fields are read on the calling thread before the task is submitted.
                Document document = storedFields.document(docId);
                Callable call = new DocUpdateCallable(ld_Id, document, metaJSON, propertiesMap, perFieldAnalyzerData, writer, serviceName);
                callableList.add(call);
                documentsUpdated++;
                if (documentsUpdated % 50000 == 0) {
                    LOGGER.info("No of documents updated for this updateIndexBasedOnCriteria is :: " + documentsUpdated);
                }
            }
            List allresultlist = executor.invokeAll(callableList);
            for (int k = 0; k < allresultlist.size(); k++) {
                Future future = (Future) allresultlist.get(k);
                // get rethrows a task failure as an ExecutionException, after the whole batch has
                // finished.
                future.get();
            }
            j += noOfParallelMetaUpdates;
        }
    }

    @Deprecated
    private void updateDocuments(JSONArray dfsBlockIdList, IndexSearcher searcher, String metaIndex, Map propertiesMap, Map perFieldAnalyzerData,
            ConcurrentHashMap<String, Integer> ldIdVsDocumentIdMap, ConcurrentHashMap<String, JSONObject> ldIdVsMetaChangeForIndex, IndexWriter writer, int chunkOpType) throws Exception {
        int size = dfsBlockIdList.length();
        for (int j = 0; j < size; j += noOfParallelUpdates) {
            List callableList = new ArrayList();
            for (int i = j; i < j + noOfParallelUpdates && i < size; i++) {
                String blockId = (String) dfsBlockIdList.get(i);
                Callable call = new MultipleDocCallable(searcher, metaIndex, null, null, propertiesMap, perFieldAnalyzerData, ldIdVsDocumentIdMap, ldIdVsMetaChangeForIndex, null, blockId, null, writer, chunkOpType);
                callableList.add(call);
            }
            List allresultlist = executor.invokeAll(callableList);
            for (int k = 0; k < allresultlist.size(); k++) {
                Future future = (Future) allresultlist.get(k);
                future.get();
            }
        }
    }

    private void updateDocuments(JSONObject dfsBlockIdObj, IndexSearcher searcher, String metaIndex, Map propertiesMap, Map perFieldAnalyzerData,
            ConcurrentHashMap<String, Integer> ldIdVsDocumentIdMap, ConcurrentHashMap<String, JSONObject> ldIdVsMetaChangeForIndex, IndexWriter writer, int chunkOpType) throws Exception {
        int size = dfsBlockIdObj.length();
        Iterator<String> keys = dfsBlockIdObj.keys();

        // The outer count and the inner iterator stay in step. Example: 25 keys with a batch size
        // of 10 give batches of 10, 10 and 5.
        for (int j = 0; j < size; j += noOfParallelUpdates) {
            List callableList = new ArrayList();
            for (int i = 0; i < noOfParallelUpdates && keys.hasNext(); i++) {

                String blockId = keys.next();
                String subDir = null;
                if (dfsBlockIdObj.has(blockId)) {
                    // Each value must be a String, or the cast throws.
                    subDir = (String) dfsBlockIdObj.get(blockId);
                }
                Callable call = new MultipleDocCallable(searcher, metaIndex, subDir, null, propertiesMap, perFieldAnalyzerData, ldIdVsDocumentIdMap, ldIdVsMetaChangeForIndex, null, blockId, null, writer, chunkOpType);
                callableList.add(call);
            }
            List allresultlist = executor.invokeAll(callableList);
            for (int k = 0; k < allresultlist.size(); k++) {
                Future future = (Future) allresultlist.get(k);
                future.get();
            }
        }
    }

    private void updateDocuments(HashMap<String, ArrayList> dfsBlockIdVsFileNameList, IndexSearcher searcher, String metaIndex, Map propertiesMap,
            Map perFieldAnalyzerData, ConcurrentHashMap<String, Integer> ldIdVsDocumentIdMap,
            HashMap<String, HashSet<String>> fileNameVsLdIds, IndexWriter writer, int chunkOpType, HashMap<String, String> blockIdVsDFSSubDirMap, HashMap<String, String> blockIdVsFileStoreName) throws Exception {
        updateDocuments(dfsBlockIdVsFileNameList, searcher, metaIndex, propertiesMap, perFieldAnalyzerData, ldIdVsDocumentIdMap, null, fileNameVsLdIds, writer, chunkOpType, blockIdVsDFSSubDirMap, blockIdVsFileStoreName);
    }

    private void updateDocuments(HashMap<String, ArrayList> dfsBlockIdVsFileNameList, IndexSearcher searcher, String metaIndex, Map propertiesMap,
            Map perFieldAnalyzerData, ConcurrentHashMap<String, Integer> ldIdVsDocumentIdMap,
            ConcurrentHashMap<String, JSONObject> ldIdVsMetaChangeForIndex, HashMap<String, HashSet<String>> fileNameVsLdIds, IndexWriter writer, int chunkOpType, HashMap<String, String> blockIdVsDFSSubDirMap, HashMap<String, String> blockIdVsFileStoreName) throws Exception {
        Iterator iter = dfsBlockIdVsFileNameList.keySet().iterator();
        int size = dfsBlockIdVsFileNameList.size();
        int noOfParallelUpdatesInSingleBlock = 1;
        // With one chunk per block the threshold equals noOfParallelUpdates. Enough blocks are
        // batched one callable per block. Fewer blocks are all submitted in a single invokeAll.
        if (size >= (noOfParallelUpdates / noOfParallelUpdatesInSingleBlock)) {
            int j = 0;
            while (iter.hasNext()) {
                List callableList = new ArrayList();
                for (int i = j; i < j + noOfParallelUpdates && iter.hasNext(); i++) {
                    String blockId = (String) iter.next();
                    // The HashSet drops duplicate file names, which the populate step can add. It
                    // also loses list order.
                    HashSet<String> dfsFileNameList = new HashSet(dfsBlockIdVsFileNameList.get(blockId));
                    String files[] = dfsFileNameList.toArray(new String[dfsFileNameList.size()]);
                    // subDir and the file store name are null for blocks with no recorded value.
                    String subDir = blockIdVsDFSSubDirMap.get(blockId);
                    LOGGER.info("updateIndexBasedOnCriteriaNew dfsblockid " + blockId
                            + " fileLength " + files.length);
                    Callable call = new MultipleDocCallable(searcher, metaIndex, subDir, blockIdVsFileStoreName.get(blockId), propertiesMap, perFieldAnalyzerData, ldIdVsDocumentIdMap, ldIdVsMetaChangeForIndex, fileNameVsLdIds, blockId, files, writer, chunkOpType);
                    callableList.add(call);
                }
                List allresultlist = executor.invokeAll(callableList);
                for (int k = 0; k < allresultlist.size(); k++) {
                    Future future = (Future) allresultlist.get(k);
                    future.get();
                }
                j += noOfParallelUpdates;
            }
        } else {
            String blockId;
            HashSet<String> dfsFileNameList;
            String files[];
            String outputFilesArray[][];
            List callableList = new ArrayList();

            while (iter.hasNext()) {
                blockId = (String) iter.next();
                dfsFileNameList = new HashSet(dfsBlockIdVsFileNameList.get(blockId));
                files = dfsFileNameList.toArray(new String[dfsFileNameList.size()]);
                String subDir = blockIdVsDFSSubDirMap.get(blockId);
                // With one chunk, a block with files gives one callable and a block with no files
                // gives none.
                outputFilesArray = splitFiles(files, noOfParallelUpdatesInSingleBlock);
                for (int i = 0; i < outputFilesArray.length; i++) {
                    Callable call = new MultipleDocCallable(searcher, metaIndex, subDir, blockIdVsFileStoreName.get(blockId), propertiesMap, perFieldAnalyzerData, ldIdVsDocumentIdMap, ldIdVsMetaChangeForIndex, fileNameVsLdIds, blockId, outputFilesArray[i], writer, chunkOpType);
                    callableList.add(call);

                }
            }
            List allresultlist = executor.invokeAll(callableList);
            for (int k = 0; k < allresultlist.size(); k++) {
                Future future = (Future) allresultlist.get(k);
                future.get();
            }
        }
    }

    /**
     * chunkSize is filesLength / numOfChunks, and the last chunk takes the remainder. Example: 10
     * files in 3 chunks give [0,3), [3,6) and [6,10). Fewer files than chunks give one chunk
     * holding all files, and zero files give no chunks. A numOfChunks of 0 throws
     * ArithmeticException.
     */
    protected String[][] splitFiles(String[] files, int numOfChunks) {
        String output[][] = null;
        int filesLength = files.length;
        LOGGER.debug("filesLength" + filesLength);
        int chunkSize = filesLength / numOfChunks;
        if (chunkSize == 0) {
            if (filesLength == 0) {
                output = new String[0][];
            } else {
                output = new String[1][];
                output[0] = Arrays.copyOfRange(files, 0, filesLength);
            }
        } else {
            output = new String[numOfChunks][];
            int prevStart = 0;
            for (int i = 0; i < numOfChunks; i++) {
                LOGGER.debug("Partition " + (i + 1) + " = start " + prevStart + " end " + (prevStart + chunkSize));
                if (i == numOfChunks - 1) {
                    output[i] = Arrays.copyOfRange(files, prevStart, filesLength);
                    prevStart = filesLength;
                } else {
                    output[i] = Arrays.copyOfRange(files, prevStart, prevStart + chunkSize);
                    prevStart = prevStart + chunkSize;
                }

            }
        }
        return output;
    }

    private void populateLuceneDocIds(IndexSearcher searcher, ZohoIndexCollector collector, ConcurrentHashMap<String, Integer> ldIdVsDocumentIdMap, String uniqueLuceneIdName) throws Exception {
        HashSet<String> fieldSelectorWithldid = new HashSet<>();
        fieldSelectorWithldid.add(uniqueLuceneIdName);
        StoredFields storedFields = searcher.storedFields();
        if (collector.count > 0) {
            for (int i = collector.bitset.nextSetBit(0); i >= 0; i = collector.bitset.nextSetBit(i + 1)) {
                // Bit positions are counted back from collector.size, so bit 0 maps to doc id
                // collector.size.
                int docId = collector.size - i;
                // Loads only the id field. If two documents share an id, the later bit overwrites
                // the earlier one.
                Document doc = storedFields.document(docId, fieldSelectorWithldid);
                ldIdVsDocumentIdMap.put(doc.get(uniqueLuceneIdName), docId);
            }
        }
    }

    /**
     * Sorts the matched documents into documents without a block id, which need only a meta
     * update, and documents grouped by block with their file names, sub dir and store name.
     */
    private void populateLuceneDocIdsAndDFSBlockIds(IndexSearcher searcher, ZohoIndexCollector collector, ConcurrentHashMap<String, Integer> ldIdVsDocumentIdMap,
            HashMap<String, Integer> ldIdWithoutFilesVsDocumentIdMap, HashMap<String, ArrayList> dfsBlockIdVsFileNameList,
            HashMap<String, HashSet<String>> fileNameVsLdIds, String uniqueLuceneIdName, HashMap<String, String> blockIdVsDFSSubDirMap, HashMap<String, String> blockIdVsFileStoreName) throws Exception {
        ArrayList<String> dfsFileNameList = new ArrayList();
        // Only these stored fields are loaded for each matched document.
        HashSet<String> fieldSelectorWithLdId = new HashSet<>();
        fieldSelectorWithLdId.add(uniqueLuceneIdName);
        fieldSelectorWithLdId.add(LuceneIndexConstants.Field.LD_ID.oldKey);
        fieldSelectorWithLdId.add(LuceneIndexConstants.Field.DFS_BLOCK_ID.oldKey);
        fieldSelectorWithLdId.add(LuceneIndexConstants.Field.DFS_BLOCK_ID.newKey);
        fieldSelectorWithLdId.add("file_storename");
        fieldSelectorWithLdId.add("_zs_dfs_file_name");
        fieldSelectorWithLdId.add("_zs_dfs_sub_dir");
        StoredFields storedFields = searcher.storedFields();
        if (collector.count > 0) {
            for (int i = collector.bitset.nextSetBit(0); i >= 0; i = collector.bitset.nextSetBit(i + 1)) {
                int docId = collector.size - i;
                Document doc = storedFields.document(docId, fieldSelectorWithLdId);
                String dfsBlockIdOld = doc.get(LuceneIndexConstants.Field.DFS_BLOCK_ID.oldKey);
                // The old block id key is preferred and the new key is the fallback.
                String dfsBlockId = dfsBlockIdOld != null ? dfsBlockIdOld : doc.get(LuceneIndexConstants.Field.DFS_BLOCK_ID.newKey);
                String ldId = doc.get(uniqueLuceneIdName);
                // The old LD_ID field is used only when the unique id field is absent.
                String uniqueLuceneIdValue = ldId != null ? ldId : doc.get(LuceneIndexConstants.Field.LD_ID.oldKey);
                String dfsFileName;
                if (doc.get("_zs_dfs_file_name") != null) {
                    dfsFileName = doc.get("_zs_dfs_file_name");
                    // The file-name-to-id map is filled before the block check, so documents
                    // without a block id are recorded here too.
                    if (fileNameVsLdIds.containsKey(dfsFileName)) {
                        fileNameVsLdIds.get(dfsFileName).add(ldId);
                    } else {
                        fileNameVsLdIds.put(dfsFileName, new HashSet<String>() {
                            {
                                add(ldId);
                            }
                        });
                    }
                } else {
                    dfsFileName = getDFSFileName(ldId);
                }
                // A null, blank or literal "null" block id (in any case) marks the document as
                // meta-only.
                if (dfsBlockId == null || "".equals(dfsBlockId.trim()) || "null".equalsIgnoreCase(dfsBlockId)) {
                    ldIdWithoutFilesVsDocumentIdMap.put(uniqueLuceneIdValue, docId);
                    continue;
                } else {
                    ldIdVsDocumentIdMap.put(uniqueLuceneIdValue, docId);
                    if (dfsBlockIdVsFileNameList.containsKey(dfsBlockId)) {
                        dfsFileNameList = dfsBlockIdVsFileNameList.get(dfsBlockId);
                        // Duplicates are kept here; updateDocuments removes them.
                        dfsFileNameList.add(dfsFileName);
                    } else {
                        dfsFileNameList = new ArrayList();
                        dfsFileNameList.add(dfsFileName);
                        dfsBlockIdVsFileNameList.put(dfsBlockId, dfsFileNameList);
                    }
                    String subDir = doc.get("_zs_dfs_sub_dir");
                    if (subDir != null) {
                        // For a block, the last document seen sets the sub dir.
                        blockIdVsDFSSubDirMap.put(dfsBlockId, subDir);
                    }
                    // For a block, the first non-null store name is kept.
                    if (!blockIdVsFileStoreName.containsKey(dfsBlockId) && doc.get("file_storename") != null) {
                        blockIdVsFileStoreName.put(dfsBlockId, doc.get("file_storename"));
                    }
                }
            }
        }
    }

	class MultipleDocCallable implements Callable<Void>
	{
		IndexSearcher searcher;
		ConcurrentHashMap<String, Integer> ldIdVsDocumentIdMap;
		ConcurrentHashMap<String, JSONObject> ldIdVsMetaIndex;
		String blockId;
		String[] files;
		String metaIndex;
		Map propertiesMap;
		Map perFieldAnalyzerData;
		IndexWriter writer = null;
		int chunkOpType;
		String subDir;
		String fileStoreName;
		HashMap<String, HashSet<String>> fileNameVsLdIds;
		public MultipleDocCallable(IndexSearcher searcher, String metaIndex, String subDir, String fileStoreName,Map propertiesMap, Map perFieldAnalyzerData,ConcurrentHashMap<String, Integer> ldIdVsDocumentIdMap, ConcurrentHashMap<String, JSONObject> ldIdVsMetaIndex , HashMap<String, HashSet<String>> fileNameVsLdIds, String blockId, String[] files,IndexWriter writer, int chunkOpType) throws Exception
		{
			this.searcher = searcher;
			this.metaIndex = metaIndex;
			this.propertiesMap = propertiesMap;
			this.perFieldAnalyzerData = perFieldAnalyzerData;
			this.ldIdVsDocumentIdMap = ldIdVsDocumentIdMap;
			this.ldIdVsMetaIndex = ldIdVsMetaIndex;
			this.blockId = blockId;
			this.files = files;
			this.writer = writer;
			this.chunkOpType = chunkOpType;
			this.subDir  = subDir;
			this.fileNameVsLdIds = fileNameVsLdIds;
			this.fileStoreName = fileStoreName;
		}
		@Override
		public Void call() throws Exception 
		{
			FSClient dfsClient = null;
			try{
				JSONObject metaJSON = new JSONObject(metaIndex);
				String storeName = ""+metaJSON.get("store_name");
				String dfsServiceName = ""+metaJSON.get("dfs_service_name");
				String serviceName = ""+metaJSON.get("service");
				if(metaJSON.has("file_storename"))
				{
					fileStoreName = ""+metaJSON.get("file_storename");
				}
				// A file_storename in the meta index overrides the constructor value, and
				// store_name is the fallback when neither is set.
				fileStoreName = fileStoreName == null ? storeName : fileStoreName;
				metaJSON.put("dfs_block_id", blockId);
				// The sub directory is appended only when it is non-blank.
				if(subDir !=null && subDir.trim().length() >0){
					dfsServiceName = dfsServiceName+"/"+subDir;
				}

				dfsClient = ZSComponent.getFSClient(fileStoreName, dfsServiceName, blockId);
				BlockReadImpl blockReadImpl = new BlockReadImpl(metaJSON.toString(),propertiesMap,perFieldAnalyzerData,chunkOpType, writer, searcher, ldIdVsDocumentIdMap, ldIdVsMetaIndex, fileNameVsLdIds, serviceName, storeName);
				// Type 5 reads every file in the block whose name matches the service regex; all
				// other types read only the listed files.
				if(chunkOpType == 5)
				{
					long start = System.currentTimeMillis();
					String regex = getSearchDFSFilesRegex(serviceName);
					dfsClient.readFullBlock("", blockId, regex ,blockReadImpl, false);
					addStreamReadTime(operationType, System.currentTimeMillis() - start);
				}else{
					long start = System.currentTimeMillis();
					dfsClient.readMultipleFile("", blockId, files, blockReadImpl, true, false);
					addStreamReadTime(operationType, System.currentTimeMillis() - start);
				}
			}catch(Exception e){
				LOGGER.info("MultipleDocCallable : Exception happened "+blockId, e);
				throw e;
			}finally{
				// Close failures are only logged, so they never hide the exception rethrown above.
				try{
					if(dfsClient != null)
					{
						dfsClient.close();
					}
				}catch(Exception e){
					LOGGER.debug("exception while closing ", e);
				}
			}
			return null;
		}
	}

	/**
	 * For service "crm" this yields "^(search_crm_).*$". The service name is not quoted, so regex
	 * metacharacters in it keep their meaning.
	 */
	private String getSearchDFSFilesRegex(String serviceName)
	{
		String prefix = "^(search_";
		String suffix = ").*$";
		String regex = new StringBuilder(prefix).append(serviceName).append("_").append(suffix).toString();
		LOGGER.debug("regex " + regex);
		return regex;
	} 
	
	class BlockReadImpl implements FSBlockReader{
		String metaIndex;
		Map propertiesMap;
		Map perFieldAnalyzerData;
		int chunkOpType;
		IndexWriter writer = null;
		IndexSearcher searcher = null;
		ConcurrentHashMap<String, Integer> ldIdVsDocumentIdMap;
		ConcurrentHashMap<String, JSONObject> ldIdVsMetaIndex;
		String serviceName;
		String storeName;
		HashMap<String, HashSet<String>> fileNameVsLdIds;
		public BlockReadImpl(String metaIndex, Map propertiesMap, Map perFieldAnalyzerData,int chunkOpType, IndexWriter writer, IndexSearcher searcher, ConcurrentHashMap<String, Integer> ldIdVsDocumentIdMap, ConcurrentHashMap<String, JSONObject> ldIdVsMetaIndex, HashMap<String, HashSet<String>> fileNameVsLdIds, String serviceName, String storeName)
		{
			this.metaIndex = metaIndex;
			this.propertiesMap = propertiesMap;
			this.perFieldAnalyzerData = perFieldAnalyzerData;
			this.chunkOpType = chunkOpType;
			this.writer = writer;
			this.searcher = searcher;
			this.ldIdVsDocumentIdMap = ldIdVsDocumentIdMap;
			this.ldIdVsMetaIndex = ldIdVsMetaIndex;
			this.serviceName = serviceName;
			this.storeName = storeName;
			this.fileNameVsLdIds = fileNameVsLdIds;
		}
		@Override
		public void consumeBytes(InputStream dfsInputStream, String dfsFileName) throws Exception 
		{
			// contentMap is cleared so field content from an earlier file is not carried into this
			// one.
			Lucene9Indexer	indexer = getIndexerInstance();
			indexer.contentMap = null;
			Properties cleanUpProps = new Properties();
			try
			{ 
				if(fileNameVsLdIds != null && fileNameVsLdIds.containsKey(dfsFileName))
				{
					for(String ldId : fileNameVsLdIds.get(dfsFileName))
					{
						// The same file content is indexed once per ldId, so the cached field
						// streams are rewound before each pass. On the first pass contentMap is
						// still null from above and nothing is reset.
						resetContentStream(indexer.contentMap);
						indexFileContentDocuments(dfsInputStream,ldId,dfsFileName,indexer,cleanUpProps);
					}
				}else{
					// With no mapping, the ldId is everything after the first underscore, e.g.
					// "a_b_c" gives "b_c". A name without an underscore is used whole, since
					// indexOf returns -1.
					String ldId = dfsFileName.substring(dfsFileName.indexOf("_") + 1);
					indexFileContentDocuments(dfsInputStream,ldId,dfsFileName,indexer,cleanUpProps);
				}
			}
			finally
			{
				closeResources(cleanUpProps);
			}
		}

		private void resetContentStream(HashMap<String, ByteArrayInputStream> contentMap) {
			if(contentMap == null)
			{
				return;
			}
			for(String fieldName : contentMap.keySet())
			{
				contentMap.get(fieldName).reset();
			}
		}
        private void indexFileContentDocuments(InputStream dfsInputStream, String ldId, String dfsFileName,Lucene9Indexer indexer,Properties cleanUpProps) throws Exception
       {
		       long getDocTime = 0;
		       long luceneTime = 0;
		       try
		       {
			       LOGGER.debug("Document fileName ="+dfsFileName + "& ldid="+ldId);
			       Map multiValuedFieldsMap = getMultiValuedFields(propertiesMap);
			       Map numericOprFields = getNumericOprFields(propertiesMap);
			       if(chunkOpType ==7){
				       // Removing the entry means a later file with the same ldId finds nothing
				       // and is only logged, not indexed twice.
				       JSONObject metaIndexObj = ldIdVsMetaIndex.remove(ldId);
				       if( metaIndexObj != null){
					       Map propObj = getPropertiesMap(propertiesMap,metaIndexObj );
					       indexer.dfsInputStream = dfsInputStream;
					       getDocTime = System.currentTimeMillis();
					       Document doc = indexer.getLuceneDocument(ldId,metaIndexObj,propObj,cleanUpProps,perFieldAnalyzerData, multiValuedFieldsMap , numericOprFields );
					       getDocTime = System.currentTimeMillis() - getDocTime;
					       luceneTime = System.currentTimeMillis();
					       writer.addDocument(doc);
				               luceneTime = System.currentTimeMillis() - luceneTime;
					       indexer.handlePostIndexing(writer, serviceName, storeName, operationType, ldId, metaIndexObj, propObj ,cleanUpProps, perFieldAnalyzerData, multiValuedFieldsMap, numericOprFields);
				       }
				       else
				       {
					       LOGGER.debug("meta index not available for ldid= "+ldId + " while bulkIndex");
				       }
			       }else if(chunkOpType ==5 || chunkOpType ==4 || chunkOpType ==15)
			       {
				       Integer docId = ldIdVsDocumentIdMap.remove(ldId);
				       StoredFields storedFields = searcher.storedFields();
				       if(docId != null){
					       // For these types every document takes its metadata from the shared
					       // meta index, not from a per-ldId entry.
					       JSONObject metaIndexObj = new JSONObject(metaIndex);
					       Document document = storedFields.document(docId.intValue());
					       indexer.dfsInputStream = dfsInputStream;
					       getDocTime = System.currentTimeMillis();
					       document = indexer.updateLuceneDocument(ldId,document,metaIndexObj,getPropertiesMap(propertiesMap,metaIndexObj),cleanUpProps,perFieldAnalyzerData, serviceName, multiValuedFieldsMap, numericOprFields);
					       getDocTime = System.currentTimeMillis() - getDocTime;
					       luceneTime = System.currentTimeMillis();
					       writer.addDocument(document);
		                               luceneTime = System.currentTimeMillis() - luceneTime;
					       indexer.handlePostIndexing(writer, serviceName, storeName, operationType, ldId, metaIndexObj, getPropertiesMap(propertiesMap,metaIndexObj), cleanUpProps, perFieldAnalyzerData, multiValuedFieldsMap, numericOprFields);
				       }else{
					       LOGGER.debug("Document not available ldid="+ldId);
				       }

			       }else if(chunkOpType==11)
			       {
				       Integer docId = ldIdVsDocumentIdMap.remove(ldId);
				       JSONObject metaIndexObj = ldIdVsMetaIndex.remove(ldId);
				       StoredFields storedFields = searcher.storedFields();
				       // Both entries are removed before the check, so if only one of them exists,
				       // it is dropped as well.
				       if(docId != null && metaIndexObj != null)
				       {
					       Document document = storedFields.document(docId.intValue());
					       indexer.dfsInputStream = dfsInputStream;
					       getDocTime = System.currentTimeMillis();
					       document = indexer.updateLuceneDocument(ldId,document,metaIndexObj,getPropertiesMap(propertiesMap,metaIndexObj),cleanUpProps,perFieldAnalyzerData, serviceName, multiValuedFieldsMap, numericOprFields);
					       getDocTime = System.currentTimeMillis() - getDocTime;
					       luceneTime = System.currentTimeMillis();
					       writer.addDocument(document);
		                               luceneTime = System.currentTimeMillis() - luceneTime;

				       }else{
					       LOGGER.info("meta index or document not available for ldid= "+ldId + " while bulkIndex");
				       }
			       }else{
				       throw new Exception("StoreName: "+storeName + " Service: "+serviceName + " chunkOpType = "+chunkOpType +" not defined in BlockReadImpl class.");
			       }
			       if( dfsInputStream != null)
			       {
				       indexer.skipFile(dfsInputStream);
			       }
			       // Read on every file with a default of 5 ms; zero or negative disables the
			       // pause. A non-numeric value throws here and ends up wrapped as an IOException
			       // below.
			       int perDocDelay = Integer.parseInt(SearchProperties.getSearchSystemProperty("PER_FILE_READ_DELAY_IN_BULK_CALL","5"));
			       if(perDocDelay > 0)
			       {
				       try{
					       // An interrupt during the pause is logged and swallowed, and the file
					       // is still counted as done.
					       Thread.sleep(perDocDelay);
				       }catch(Exception e){
					       LOGGER.info("Exception in thread sleep for perdoc delay for BlockReadImpl ", e);
				       }
			       }
		       }catch(IOException ioe)
		       {
			       LOGGER.info("BlockReadImpl : Exception happened while reading "+dfsFileName, ioe);
			       throw ioe;
		       }
		       catch(Exception e){
			       LOGGER.info("BlockReadImpl : Exception happened while reading "+dfsFileName, e);
			       throw new IOException("Exception while update based on criteria ",e);
		       }
		       finally
		       {
			       // The block read time added in call() covers this whole callback, so per-file
			       // work is subtracted again. If the block took 1000 ms and this file spent 200
			       // ms building the document and 100 ms in Lucene, the net stream time is 700 ms.
			       addDocumentTime(operationType, getDocTime);
			       addLuceneTime(operationType, luceneTime);
			       // document and lucene time are not part of the stream read time
			       addStreamReadTime(operationType, (getDocTime + luceneTime) * -1);
		       }
	       }
	}
	/**
	 * Inline "properties" win over the cached field config and are removed from changeObject,
	 * which changes the caller's object. Without them, module_list and build_version are required,
	 * and a version mismatch fails with error code 99 carrying the build version held in DFS.
	 */
	protected Map getDefaultFieldProperties(JSONObject changeObject) throws Exception
	{
		Map propertiesMap = null;
		if( changeObject.has("properties") )
		{
			JSONObject properties = (JSONObject)changeObject.remove("properties");
			if( properties.has("module_list") )
			{
				propertiesMap = FieldConfigHelperUtil.convertJSONMaptoJMap(properties);
				JSONArray moduleList = (JSONArray)properties.remove("module_list");
				return FieldConfigHelperUtil.getPropertiesObject(propertiesMap, moduleList);
			}
			return FieldConfigHelperUtil.convertJSONMaptoJMap(properties);
		}
		String serviceName = ""+changeObject.get("service");
		JSONArray moduleList = changeObject.getJSONArray("module_list");
		long buildVersion = changeObject.getLong("build_version");
		String dfsFieldCacheLevel = changeObject.has("DFSFieldCacheLevel") ? ""+changeObject.get("DFSFieldCacheLevel") : null; //No I18N
		if( !FieldConfigHelperUtil.isVersionMismatch( buildVersion, serviceName, dfsFieldCacheLevel ))
		{
			return FieldConfigHelperUtil.getPropertiesObject(serviceName, moduleList,dfsFieldCacheLevel);
		}
		String buildVersionInDFS = FieldConfigHelperUtil.getBuildVersion(dfsFieldCacheLevel,serviceName);
		JSONObject mismatchDetails = new JSONObject();
		mismatchDetails.put("STATUS","FAILURE");
		mismatchDetails.put("MESSAGE","Field details not available");  //No I18N
		mismatchDetails.put("BUILD_VERSION_IN_DFS",buildVersionInDFS);
		mismatchDetails.put("ERROR_CODE", 99);
		throw new FSException(mismatchDetails.toString(), 99);

	}

	/**
	 * Returns null when the module id has no entry; a missing module_id throws JSONException.
	 */
	protected Map getPropertiesMap( Map propertiesMap,JSONObject metaIndexObj ) throws Exception{
			String moduleId = ""+metaIndexObj.get("module_id");
			return (Map)propertiesMap.get(moduleId);
	}

	/**
	 * Deletes one document, keyed by the pk_field value, from the index in the current path.
	 * Nothing is deleted and the modified count stays 0 when no index exists there.
	 */
	public void removeIndex(JSONObject metaIndexObj, Map propertiesMap ) throws Exception {

		long startTime = System.currentTimeMillis();
		// chunk id corresponds to the folder holding the index
		String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
		String serviceName = null;
		// "-1" is logged when the meta index carries no store name.
		String storeName = "-1";
		// operationType is an instance field that also drives the timing buckets used by the
		// nested readers.
		operationType = "Delete";

		long changeObjSize = 0;
		int changesCount = 1;
		int operCount = 1;
		int modifiedDocsCount = 0;
		try {
			
			String uniqueLuceneIdName = ""+metaIndexObj.get("pk_field");
			if( metaIndexObj.has("store_name") )
			{
				storeName = ""+metaIndexObj.get("store_name");
			}
			String ldstr=""+ metaIndexObj.get(uniqueLuceneIdName); // lucene document id to be deleted

			serviceName = ""+metaIndexObj.get("service");

			Map analyzersPerFieldData = getMergedMigrationPerfieldAnalyzerMap(metaIndexObj,propertiesMap);
			Map perFieldSimilarityData = getIndexSimilarityPerFieldData(propertiesMap);

			IndexWriter writer =null;	
			try{
				Directory dir = this.NIOFSDirectoryOpen( chunkID);
				boolean indexExists = DirectoryReader.indexExists(dir);	
				if( indexExists ){
					long start = System.currentTimeMillis();
					writer=this.getWriter(chunkID, storeName,  false,analyzersPerFieldData,perFieldSimilarityData,serviceName, (Map)propertiesMap.get("cu_a_c") );
					this.addIndexWriterTime(operationType, System.currentTimeMillis() - start);
					// RAM use is sampled before and after the delete; 1000 bytes before and 1400
					// after records a change size of 400.
					changeObjSize = getRamBytesUsed (writer) ;
					start = System.currentTimeMillis();
					deleteDocument(writer, uniqueLuceneIdName, ldstr, FieldConfigHelperUtil.isNewFieldModel(getPropertiesMap(propertiesMap,metaIndexObj)));
					this.addLuceneTime(operationType, System.currentTimeMillis() - start);
					modifiedDocsCount = 1;	
				}
				changeObjSize = getRamBytesUsed (writer) - changeObjSize;
			} catch (Exception ae) {
				// Any failure while writing, JSON errors included, rolls back pending changes and
				// is reported as FSException code 53 with the stack trace in the message. The
				// writer is still closed in the finally block.
				rollBackIndexWriter(writer);
				String message = "Exception while removing from Index "+" serviceName: "+serviceName + " "+" storeName: "+storeName+" "+" documentId: "+ldstr;
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				ae.printStackTrace(pw);
				LOGGER.fatal(message+" ",ae);
				throw new FSException(message+" "+sw.toString(),53);
			}finally{
				long start = System.currentTimeMillis();
				closeIndexWriter(writer);
				this.addCloseTime(operationType, System.currentTimeMillis() - start);
			}
			// Minor exceptions are raised only after the writer has been closed.
			if(minorExceptionList.size() > 0){
				throwMinorException();
			}
		} catch (JSONException jsonEx) {
			LOGGER.fatal("JSON Exception : ",jsonEx);
			throw new FSException("JSON Exception : ",80 );
		} finally {
			// The index log entry is written on success and on failure alike.
			addToIndexLog(serviceName, operationType, chunkID, System.currentTimeMillis() - startTime, changesCount, operCount, modifiedDocsCount, changeObjSize,storeName);

		}
	}

     public JSONObject bulkDeleteIndex(String metaChange) throws Exception {
        long startTime = System.currentTimeMillis();
        IndexWriter writer = null;
        int oldDocsCount = 0;
        String serviceName = null;
        String storeName = null;
        JSONObject resultJSON = new JSONObject();
        String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
        long changeObjSize = 0;
        long totalDeleteTime = 0;
        operationType = "bulkDelete";
        int changesCount = 0;
        int operCount = 1;
        int modifiedDocsCount = 0;
        try {
            JSONObject metaChangeObj = new JSONObject(metaChange);
            Map propertiesMap = getDefaultFieldProperties(metaChangeObj);
            LOGGER.info("bulkDelete metaIndexObj "+metaChangeObj);            
            storeName = ""+metaChangeObj.get("store_name");
            serviceName = ""+metaChangeObj.get("service");
            String indexChangeDFSPath = ""+metaChangeObj.get("index_change_dfs_path");
            JSONObject metaChangeFileForIndexVsBlock = metaChangeObj.getJSONObject("dfs_block_id_list");
            String uniqueLuceneIdName = ""+metaChangeObj.get("pk_field");
            Map analyzersPerFieldDataMap = getMergedMigrationPerfieldAnalyzerMap(metaChangeObj, propertiesMap);
            Map perFieldSimilarityDataMap = getIndexSimilarityPerFieldData(propertiesMap);
            boolean isGzipFormat = isGzipFormatEnabled(metaChangeObj);
            BooleanQueryInterface booleanQuery = getBooleanQuery();
            long start = System.currentTimeMillis();
            writer = getWriter(chunkID, storeName, false, analyzersPerFieldDataMap, perFieldSimilarityDataMap, serviceName, (Map) propertiesMap.get("cu_a_c"));
            addIndexWriterTime(operationType, System.currentTimeMillis() - start);
            changeObjSize = getRamBytesUsed(writer);
            int batchCount = Integer.parseInt(SearchProperties.getSearchSystemProperty("BULK_DELETE_BATCH_COUNT", "500"));
            // A BooleanQuery with more clauses than getMaxClauseCount() is rejected by Lucene, so
            // the configured batch size (default 500) is capped at that limit.
            batchCount = batchCount < BooleanQuery.getMaxClauseCount() ? batchCount : BooleanQuery.getMaxClauseCount();
            oldDocsCount = writer.getDocStats().numDocs;
            Iterator metaChangeFileItr = metaChangeFileForIndexVsBlock.keys();
            while (metaChangeFileItr.hasNext()) {
                String metaChangeFileName = ("" + metaChangeFileItr.next());
                String blockIdForMetaChangeFile = "" + metaChangeFileForIndexVsBlock.get(metaChangeFileName);
                FSClient dfsClient = null;
                try {
                    dfsClient = ZSComponent.getFSClient(storeName, indexChangeDFSPath, blockIdForMetaChangeFile);
                    InputStream in = dfsClient.read(metaChangeFileName, blockIdForMetaChangeFile, false, isGzipFormat);
                    in = DFSEARUtil.getCompatibleInputStream(storeName, in);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    try {
                        JSONObject singleMetaChangeForIndex = null;
                        String line = reader.readLine();
                        while (line != null) {                                            
                            for (int i = 0; (i < batchCount) && line != null; i++, line = reader.readLine()) {
                                try {
                                    JSONObject obj = new JSONObject(line);
                                    if (obj.has("CHANGE_DATA_BLOB")) {
                                        singleMetaChangeForIndex = (JSONObject) obj.get("CHANGE_DATA_BLOB");
                                    } else {
                                        // Lines without CHANGE_DATA_BLOB are treated as reindex
                                        // records, and the change object is rebuilt from them.
                                        singleMetaChangeForIndex = getReindexChangeObject(storeName, metaChangeObj, obj);
                                    }
                                } catch (JSONException e) {
                                    LOGGER.info("batchDelete json exception ", e);
                                    // A bad line still advances the loop, so it uses up a slot in
                                    // the batch but is not counted in changesCount.
                                    continue;
                                }
                                changesCount++;
                                String ld_id = "" + singleMetaChangeForIndex.get(uniqueLuceneIdName);
                                // Each primary key becomes a SHOULD clause, so the batch query
                                // deletes any document whose pk_field equals one of the ids.
                                booleanQuery.add(new TermQuery(new Term(uniqueLuceneIdName, ld_id)), BooleanClause.Occur.SHOULD);
                            }
                            start = System.currentTimeMillis();
                            writer.deleteDocuments(new Query[]{booleanQuery.getQuery()});
                            totalDeleteTime += (System.currentTimeMillis() - start);
                            // A fresh query is started for each batch, so clauses never pile up
                            // past batchCount.
                            booleanQuery = getBooleanQuery();
                        }
                    } catch (Exception e) {
                        // Only FSExceptions whose code is listed as minor are tolerated: the rest
                        // of this file is skipped and the next file is processed. Any other
                        // failure is rethrown and fails the whole bulk delete.
                        if (e.getCause() instanceof FSException) {
                            int errorCode = ((FSException) e.getCause()).getErrorCode();
                            if (SearchDFSConstants.getMinorExceptions().contains("" + errorCode)) {
                                LOGGER.warn("bulkDelete minor exception ", e);
                            } else {
                                throw e;
                            }
                        } else {
                            throw e;
                        }
                    }
                } finally {
                    try {
                        if (dfsClient != null) {
                            dfsClient.close();
                        }
                    } catch (Exception e) {
                        LOGGER.info("Exception in returning DFSClient. ", e);
                    }
                }
            }
            resultJSON.put("STATUS", "SUCCESS");
            // The result is the growth in the writer's RAM usage over the run, not an absolute
            // size.
            changeObjSize = getRamBytesUsed(writer) - changeObjSize;
        } catch (FSException ex) {
             rollBackIndexWriter(writer);
             StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            resultJSON.put("STATUS", "FAILURE");
            resultJSON.put("ERROR_CODE", ex.getErrorCode());
            // Only for this error code, the build version recorded in DFS is added to the result
            // when one can be read.
            if (ex.getErrorCode() == 99) {
                String buildVersionInDFS = FieldConfigHelperUtil.getBuildVersionInDFS(ex);
                if (buildVersionInDFS != null) {
                    resultJSON.put("BUILD_VERSION_IN_DFS", buildVersionInDFS);
                }
            }
            resultJSON.put("EXCEPTION_MESSAGE", sw.toString());
            // The full result JSON becomes the exception message, so callers can parse STATUS,
            // ERROR_CODE and the stack trace from it.
            throw new FSException(resultJSON.toString());
        } catch (Exception ex) {
            rollBackIndexWriter(writer);
            LOGGER.info("Exception in bulkDelete method .", ex);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            resultJSON.put("STATUS", "FAILURE");
            resultJSON.put("EXCEPTION_MESSAGE", sw.toString());
            throw new FSException(resultJSON.toString());
        } finally {
            // A writer still open is committed, and the live documents then counted; oldDocsCount
            // minus this value is logged as the number of modified documents.
            long start = System.currentTimeMillis();
            if (writer != null && writer.isOpen()) {
                writer.commit();
                modifiedDocsCount = oldDocsCount - writer.getDocStats().numDocs;
            }
            closeIndexWriter(writer, serviceName, resultJSON);
            addCloseTime(operationType, System.currentTimeMillis() - start);
            addLuceneTime(operationType, totalDeleteTime);
            addToIndexLog(serviceName, operationType, chunkID, System.currentTimeMillis() - startTime, changesCount, operCount, modifiedDocsCount, changeObjSize, storeName, resultJSON);
            DFSDataCollectionUtil.addToIndexLogsDetails(batchId, indexDetailsMap, operationType);
        }
        return resultJSON;
     }

    public JSONObject deleteAndMergeForRefresh(String metaIndexObj) throws Exception {
        JSONObject resultJSON = new JSONObject();
        JSONObject metaIndexJSON = new JSONObject(metaIndexObj);
        Map propertiesMap = getDefaultFieldProperties(metaIndexJSON);
        String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
        String tempPath = chunkID + "/tempDirectory";
        String newPath = chunkID + "/newDirectory";
        IndexReader indexReader = null;
        IndexWriter indexWriter = null;
        String storeName = null;
        String serviceName = null;
        try {
            File newDir = new File(newPath);
            // Work happens only when newDirectory exists. Otherwise SUCCESS is returned and
            // nothing is changed.
            if (newDir.exists()) {
                Map analyzersPerFieldDataMap = getMergedMigrationPerfieldAnalyzerMap(metaIndexJSON, propertiesMap);
                Map perFieldSimilarityDataMap = getIndexSimilarityPerFieldData(propertiesMap);
                storeName = "" + metaIndexJSON.get("store_name");
                serviceName = "" + metaIndexJSON.get("service");
                // The writer gets the absolute form of the temp path.
                String writeChunkId = new File(tempPath).getAbsolutePath();
                indexWriter = getWriter(writeChunkId, storeName, false, analyzersPerFieldDataMap, perFieldSimilarityDataMap, serviceName, (Map) propertiesMap.get("cu_a_c"));
                // Criteria deletes are applied to tempDirectory first. The documents from
                // newDirectory are then added to it through the same writer.
                removeIndexBasedOnCriteria(metaIndexJSON, propertiesMap, tempPath);
                indexReader = getIndexReaders(newPath);
                addIndexesToIndexWriter(indexWriter, indexReader);
            }
            resultJSON.put("STATUS", "SUCCESS");
            return resultJSON;
        } catch (FSException ex) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            resultJSON.put("STATUS", "FAILURE");
            resultJSON.put("ERROR_CODE", ex.getErrorCode());
            if (ex.getErrorCode() == 99) {
                String buildVersionInDFS = FieldConfigHelperUtil.getBuildVersionInDFS(ex);
                if (buildVersionInDFS != null) {
                    resultJSON.put("BUILD_VERSION_IN_DFS", buildVersionInDFS);
                }
            }
            resultJSON.put("EXCEPTION_MESSAGE", sw.toString());
            throw new FSException(resultJSON.toString());
        } catch (Exception e) {
            String message = "Exception while merging refreshed blocks to temp Index  serviceName: " + serviceName + "  storeName: " + storeName;
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            LOGGER.info(message + " ", e);
            // Unlike FSException, other failures are not rethrown. The caller only gets STATUS
            // FAILURE in the returned JSON.
            resultJSON.put("STATUS", "FAILURE");
        } finally {
             long start = System.currentTimeMillis();
            closeIndexWriter(indexWriter,serviceName,resultJSON);
            if(indexReader != null)
                indexReader.close();
            addCloseTime("deleteAndMergeForRefresh", System.currentTimeMillis() - start);
        }
        return resultJSON;
    }

    public JSONObject removeIndexBasedOnCriteria(JSONObject metaIndexObj, Map propertiesMap) throws Exception {
        JSONObject resultJSON = new JSONObject();
        String chunkID = null;
        chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
        // This public form acts on the index at the current FS path.
        removeIndexBasedOnCriteria(metaIndexObj, propertiesMap, chunkID);
        resultJSON.put("STATUS", "SUCCESS");
        return resultJSON;
    }
    /**
     * Deletes the documents of the index at chunkID. When metaIndexObj has
     * neither "ldid_list" nor "fsid_list", the query in
     * criteria.delete_criteria (e.g. "a:a OR b:b OR c:c") is used; otherwise
     * the listed ids are deleted.
     */
    private void removeIndexBasedOnCriteria(JSONObject metaIndexObj, Map propertiesMap, String chunkID) throws Exception {
        long startTime = System.currentTimeMillis();
        IndexWriter writer = null;
        Map analyzersPerFieldDataMap = getMergedMigrationPerfieldAnalyzerMap(metaIndexObj, propertiesMap);
        Map perFieldSimilarityDataMap = getIndexSimilarityPerFieldData(propertiesMap);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(" In removeIndexBasedOnCriteria. metaIndexJSON = " + metaIndexObj);
        }
        String storeName = null;
        String serviceName = null;
        long changeObjSize = 0;
        int changesCount = 1;
        int operCount = 1;
        int modifiedDocsCount = 0;
        // operationType is shared instance state. It is saved here and restored in finally, so a
        // caller such as bulkDelete keeps its own type for the timings it records afterwards.
        String opType = operationType;
        operationType = "removeIndexBasedOnCriteria";
        try {
            // store_name is optional here, but service is required and its absence throws.
            if (metaIndexObj.has("store_name")) {
                storeName = "" + metaIndexObj.get("store_name");
            }
            serviceName = "" + metaIndexObj.get("service");
            Map customAnalyzerMap = (Map) propertiesMap.get("cu_a_c");
            long start = System.currentTimeMillis();
            writer = getWriter(chunkID, storeName, false, analyzersPerFieldDataMap, perFieldSimilarityDataMap, serviceName, customAnalyzerMap);
            addIndexWriterTime(operationType, System.currentTimeMillis() - start);
            changeObjSize = getRamBytesUsed(writer);
            IndexSearcher searcher = getNewSearcher(chunkID, storeName, analyzersPerFieldDataMap, perFieldSimilarityDataMap, serviceName, customAnalyzerMap);
            if (!metaIndexObj.has("ldid_list") && !metaIndexObj.has("fsid_list"))
            {
                JSONObject criteriaObj = metaIndexObj.getJSONObject("criteria");
                FieldPreprocessor earFieldProcessor = new FieldPreprocessor(new SearchLuceneHelper(serviceName), analyzersPerFieldDataMap, storeName);
                HashMap numericFieldsMap = getNumericFieldsMap(criteriaObj);
                boolean forceMerge = false;
                if (metaIndexObj.has("forceMerge")) {
                    forceMerge = Boolean.valueOf("" + metaIndexObj.get("forceMerge"));
                }
                modifiedDocsCount = removeIndexBasedOnCriteria("" + criteriaObj.get("delete_criteria"), writer, searcher, numericFieldsMap, analyzersPerFieldDataMap, earFieldProcessor, forceMerge);
            } else {
                modifiedDocsCount = removeIndexUsingFileList(propertiesMap, metaIndexObj, writer, searcher);
            }
            changeObjSize = getRamBytesUsed(writer) - changeObjSize;
        } catch (Exception e) {
            String message = "Exception while removing from Index  serviceName: " + serviceName + "  storeName: " + storeName;
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            LOGGER.info(message + " ", e);
            // Every failure in this path is reported as an FSException with code 53, and the stack
            // trace is appended to the message.
            throw new FSException(message + " " + sw.toString(), 53);
        } finally {
            operationType = opType;
        }
        // A failure to write the index log is logged only and does not fail the delete that
        // already ran.
        try {
            addToIndexLog(serviceName, "removeIndexBasedOnCriteria", chunkID, System.currentTimeMillis() - startTime, changesCount, operCount, modifiedDocsCount, changeObjSize, storeName);
        } catch (Exception exp) {
            LOGGER.fatal("Exception while trying to add log message to indexdetails.log file :", exp);
        }
    }

    /**
     * Deletes the documents matching searchCriteriaToDelete and returns how
     * many matched. Sample searchCriteriaToDelete : "ld.id:(12345 OR 12347) AND
     * fs.id:(12345_12347) AND module:(100 OR 6 OR 7)".
     */
    private int removeIndexBasedOnCriteria(String searchCriteriaToDelete, IndexWriter writer, IndexSearcher searcher, HashMap numericFieldsMap, Map analyzerPerFieldData, FieldPreprocessor fieldPreprocessor, boolean forceMerge) throws Exception {
        int modifiedDocsCount = 0;
        try {
            // The default field is "", so criteria terms need an explicit field prefix.
            // KeywordAnalyzer keeps each term value as a single token.
            QueryParser parser = getLucene30ExtendedQueryParser("", new KeywordAnalyzer(), numericFieldsMap, analyzerPerFieldData, null, -1, fieldPreprocessor);
            Query query = parser.parse(searchCriteriaToDelete);
            long start = System.currentTimeMillis();
            // The collector is sized by maxDoc, which counts deleted documents too. Its count is
            // what the searcher matched before the delete, not a figure confirmed by the writer.
            int size = searcher.getIndexReader().maxDoc();
            ZohoIndexCollector collector = new ZohoIndexCollector(size);
            searcher.search(query, collector);
            modifiedDocsCount = collector.count;
            addSearchTime(operationType, System.currentTimeMillis() - start);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("  query : " + query);
            }
            start = System.currentTimeMillis();
               writer.deleteDocuments(new Query[]{query});
            if (forceMerge) {
                // forceMergeDeletes merges segments that hold deletions so their space is
                // reclaimed. It can be costly, which is why it runs only when asked.
                writer.forceMergeDeletes();
            }
            addLuceneTime(operationType, System.currentTimeMillis() - start);
            return modifiedDocsCount;
        } catch (Exception e) {
            LOGGER.fatal(" Exception : ", e);
            throw new FSException(" Exception : ", 53);
        }
    }

    private int removeIndexUsingFileList(Map propMap, JSONObject metaIndexObj, IndexWriter writer, IndexSearcher searcher) throws Exception{
        int modifiedDocsCount = 0;
        boolean isNewFieldModel = FieldConfigHelperUtil.isNewFieldModel(propMap);
        String fileListPerBlockStr = "";
        if (metaIndexObj.has("ldid_list")) {
            fileListPerBlockStr = "" + metaIndexObj.get("ldid_list");
        } else {
            fileListPerBlockStr = "" + metaIndexObj.get("fsid_list");
        }
        List fileListPerBlock = new ArrayList(Arrays.asList(fileListPerBlockStr.split(",")));
        int sizeOfFileListPerBlock = fileListPerBlock.size();
        boolean forceMerge = false;
        if (metaIndexObj.has("forceMerge")) {
            forceMerge = Boolean.valueOf("" + metaIndexObj.get("forceMerge"));
        }
        StringBuilder docIdCriteriaToDelete = new StringBuilder();
        Iterator fileListItr = fileListPerBlock.iterator();
        int count = 0;
        int deleteCalledCount = 0;
        String luceneDocumentIdKey = LuceneIndexConstants.get(LuceneIndexConstants.Field.LD_ID, isNewFieldModel);
        while (fileListItr.hasNext()) {
            String fileListStr = (String) fileListItr.next();
            // The id is the text after the first "_", so "12_345" becomes "345". If there is no
            // "_", indexOf gives -1 and the whole entry is used.
            String docId = fileListStr.substring(fileListStr.indexOf("_") + 1);
            // ldid_list entries are matched on the LD_ID field name for the current field model,
            // and fsid_list entries are matched on fs.id.
            if (metaIndexObj.has("ldid_list")) {
                docIdCriteriaToDelete.append(luceneDocumentIdKey + ":");
            } else {
                docIdCriteriaToDelete.append("fs.id:");
            }
            docIdCriteriaToDelete.append(docId);
            count++;
            deleteCalledCount++;
            Map analyzersPerFieldDataMap = getMergedMigrationPerfieldAnalyzerMap(metaIndexObj, propMap);
            FieldPreprocessor earFieldProcessor = new FieldPreprocessor(new SearchLuceneHelper(metaIndexObj.getString("service")), analyzersPerFieldDataMap, metaIndexObj.getString("store_name"));
            // Deletes are sent in groups of noOfDeleteCriteriasPerdeleteCallToIndex, and the final
            // partial group is sent when the last entry is reached. For example, 2500 ids give
            // calls with 1000, 1000 and 500 terms. A group of 1000 stays under Lucene's default
            // limit of 1024 boolean clauses.
            if (count == noOfDeleteCriteriasPerdeleteCallToIndex || (deleteCalledCount == sizeOfFileListPerBlock)) {
                // No numeric-field or per-field analyzer maps are passed, so ids are parsed as
                // plain keyword terms.
                modifiedDocsCount += removeIndexBasedOnCriteria(docIdCriteriaToDelete.toString(), writer, searcher, null, null, earFieldProcessor, forceMerge);
                count = 0;
                docIdCriteriaToDelete = new StringBuilder();
            }
            // " OR " is added only when more entries follow and the current group was not just
            // sent, so no group starts or ends with an operator.
            if (fileListItr.hasNext() && count != 0) {
                docIdCriteriaToDelete.append(" OR ");
            }
        }
        return modifiedDocsCount;
    }

    public JSONObject bulkUpdateIndex(String metaChange) throws Exception {
        long startTime = System.currentTimeMillis();
        IndexSearcher searcher = null;
        IndexWriter writer = null;
        String serviceName = null;
        String storeName = "-1";
        // The timing helpers below are keyed by this field, so one instance should run one
        // operation at a time.
        this.operationType = "bulkUpdate";
        JSONObject resultJSON = new JSONObject();
        int changesCount = 0;
        long changeObjSize = 0;
        int operCount = 1;
        int modifiedDocsCount = 0;

        // The same chunk path opens the writer and searcher here and closes both in the finally
        // block.
        String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
        try {
            JSONObject metaChangeObj = new JSONObject(metaChange);
            Map propertiesMap = getDefaultFieldProperties(metaChangeObj);
            LOGGER.debug("bulkUpdate metaIndexObj " + metaChangeObj);
            // org.json get() throws JSONException for a missing key; it ends in the generic
            // failure branch, and "+ \"\"" turns any value into text.
            storeName = metaChangeObj.get("store_name") + "";
            serviceName = metaChangeObj.get("service") + "";
            String indexChangeDFSPath = metaChangeObj.get("index_change_dfs_path") + "";
            String dfsServiceName = metaChangeObj.get("dfs_service_name") + "";
            // remove() takes the block list out of metaChangeObj, so the metaChangeObj.toString()
            // handed to doBulkUpdate no longer carries it. If the key is absent this is null and
            // the loop below fails.
            JSONObject metaChangeFileForIndexVsBlock = (JSONObject) metaChangeObj.remove("dfs_block_id_list");
            Map analyzersPerFieldDataMap = getMergedMigrationPerfieldAnalyzerMap(metaChange, propertiesMap);
            Map perFieldSimilarityDataMap = getIndexSimilarityPerFieldData(propertiesMap);
            ConcurrentHashMap<String, JSONObject> ldIdVsMetaChangeForIndex = new ConcurrentHashMap<String, JSONObject>();
            String uniqueLuceneIdName = metaChangeObj.get("pk_field") + "";
            boolean isGzipFormat = isGzipFormatEnabled(metaChangeObj);
            HashMap<String, ArrayList> dfsBlockIdVsFileNameList = new HashMap<String, ArrayList>();
            HashMap<String, String> blockIdVsSubDirMap = new HashMap<String, String>();
            HashMap<String, String> blockIdVsFileStoreName = new HashMap<String, String>();
            HashMap<String, HashSet<String>> fileNameVsLdIds = new HashMap<String, HashSet<String>>();
            Map customAnalyzerMap = (Map) propertiesMap.get("cu_a_c");
            long start = System.currentTimeMillis();
            writer = getWriter(chunkID, storeName, false, analyzersPerFieldDataMap, perFieldSimilarityDataMap, serviceName, customAnalyzerMap);
            addIndexWriterTime(operationType, System.currentTimeMillis() - start);
            changeObjSize = getRamBytesUsed(writer);
            searcher = getNewSearcher(chunkID, storeName, analyzersPerFieldDataMap, perFieldSimilarityDataMap, serviceName, customAnalyzerMap);
            // Must be positive: with 0 or less the inner loop reads nothing, line never advances
            // and the outer loop never ends. A non-numeric value fails with NumberFormatException
            // before any file is read.
            int batchCount = Integer.parseInt(SearchProperties.getSearchSystemProperty("BULK_UPDATE_BATCH_COUNT", "500"));
            // Keys are change file names and values are their DFS block ids.
            Iterator metaChangeFileItr = metaChangeFileForIndexVsBlock.keys();
            while (metaChangeFileItr.hasNext()) {
                String metaChangeFileName = metaChangeFileItr.next() + "";
                String blockIdForMetaChangeFile = metaChangeFileForIndexVsBlock.get(metaChangeFileName) + "";
                FSClient dfsClient = null;
                try {
                    dfsClient = ZSComponent.getFSClient(storeName, indexChangeDFSPath, blockIdForMetaChangeFile);
                    InputStream in = dfsClient.read(metaChangeFileName, blockIdForMetaChangeFile, false, isGzipFormat);
                    in = DFSEARUtil.getCompatibleInputStream(storeName, in);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    try {
                        JSONObject singleMetaChangeForIndex = null;
                        String line = reader.readLine();
                        while (line != null) {
                            // Reads at most batchCount lines per batch. A "continue" still runs
                            // the update clause, so a bad line is skipped and counts toward the
                            // batch size. With the default 500, a 1200-line file gives batches of
                            // 500, 500 and 200.
                            for (int i = 0; i < batchCount && line != null; i++, line = reader.readLine()) {
                                try {
                                    JSONObject obj = new JSONObject(line);
                                    // Lines with CHANGE_DATA_BLOB carry the change itself. Other
                                    // lines are rebuilt into a change object from the store.
                                    if (obj.has("CHANGE_DATA_BLOB")) {
                                        singleMetaChangeForIndex = (JSONObject) obj.get("CHANGE_DATA_BLOB");
                                    } else {
                                        singleMetaChangeForIndex = getReindexChangeObject(storeName, metaChangeObj, obj);
                                    }
                                } catch (JSONException e) {
                                    LOGGER.info("bulkUpdate json exception ", e);
                                    continue;
                                }
                                // Counts only lines that parsed.
                                changesCount++;
                                iterateAndAddIndexDetails(singleMetaChangeForIndex, ldIdVsMetaChangeForIndex, dfsBlockIdVsFileNameList, blockIdVsSubDirMap, blockIdVsFileStoreName, fileNameVsLdIds, uniqueLuceneIdName);
                            }
                            // Applies the whole batch with one query, one delete and one pass of
                            // rewrites.
                            modifiedDocsCount += doBulkUpdate(searcher, writer, metaChangeObj.toString(), propertiesMap, analyzersPerFieldDataMap, ldIdVsMetaChangeForIndex, dfsBlockIdVsFileNameList, fileNameVsLdIds, uniqueLuceneIdName, serviceName, blockIdVsSubDirMap, blockIdVsFileStoreName);
                            // Fresh maps so the next batch does not delete or rewrite documents of
                            // this one again.
                            ldIdVsMetaChangeForIndex = new ConcurrentHashMap<String, JSONObject>();
                            dfsBlockIdVsFileNameList = new HashMap<String, ArrayList>();
                            blockIdVsSubDirMap = new HashMap<String, String>();
                            blockIdVsFileStoreName = new HashMap<String, String>();
                            fileNameVsLdIds = new HashMap<String, HashSet<String>>();
                        }
                    } catch (Exception e) {
                        // Only an FSException wrapped as the cause is checked. An FSException
                        // thrown directly is rethrown.
                        if (e.getCause() instanceof FSException) {
                            int errorCode = ((FSException) e.getCause()).getErrorCode();
                            // For a minor error code, reading of this file stops, the error is
                            // logged, and the remaining files are still processed.
                            if (SearchDFSConstants.getMinorExceptions().contains(errorCode + "")) {// No I18N
                                //no need to throw minor exception. Remaining files has to be indexed.
                                LOGGER.info("bulkUpdate minor exception ", e);
                            } else {
                                throw e;
                            }
                        } else {
                            throw e;
                        }
                    }
                } finally {
                    try {
                        if (dfsClient != null) {
                            dfsClient.close();
                        }
                    } catch (Exception e) {
                        LOGGER.info("Exception in returning DFSClient. ", e);//No I18N
                    }
                }
            }
            resultJSON.put("STATUS", "SUCCESS");
            changeObjSize = getRamBytesUsed(writer) - changeObjSize;
        } catch (FSException ex) {
            // Rollback drops every uncommitted change of this writer, including batches already
            // applied in this call.
            rollBackIndexWriter(writer);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            resultJSON.put("STATUS", "FAILURE");
            resultJSON.put("ERROR_CODE", ex.getErrorCode());
            if (ex.getErrorCode() == 99) {
                String buildVersionInDFS = FieldConfigHelperUtil.getBuildVersionInDFS(ex);
                if (buildVersionInDFS != null) {
                    resultJSON.put("BUILD_VERSION_IN_DFS", buildVersionInDFS);
                }
            }
            resultJSON.put("EXCEPTION_MESSAGE", sw.toString());
            // A catch clause does not catch what a sibling catch throws, so this exception skips
            // the generic branch below.
            throw new FSException(resultJSON.toString());
        } catch (Exception ex) {
            rollBackIndexWriter(writer);
            LOGGER.info("Exception in bulkUpdate method .", ex);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            resultJSON.put("STATUS", "FAILURE");
            resultJSON.put("EXCEPTION_MESSAGE", sw.toString());
            throw new FSException(resultJSON.toString());
        } finally {
            long start = System.currentTimeMillis();
            // Runs on success and on failure. resultJSON carries the STATUS, and the writer is
            // closed before the searcher.
            closeIndexWriter(writer, serviceName, resultJSON);
            addCloseTime(operationType, System.currentTimeMillis() - start);
            closeSearcher(serviceName, chunkID);
            addToIndexLog(serviceName, operationType, chunkID, (System.currentTimeMillis() - startTime), changesCount, operCount, modifiedDocsCount, changeObjSize, storeName, resultJSON);
            DFSDataCollectionUtil.addToIndexLogsDetails(batchId, indexDetailsMap, operationType);
        }
        return resultJSON;
    }


    private int doBulkUpdate(IndexSearcher searcher, IndexWriter writer, String metaChange, Map propertiesMap, Map perFieldAnalyzerData, ConcurrentHashMap<String, JSONObject> ldIdVsMetaChangeForIndex, HashMap<String, ArrayList> dfsBlockIdVsFileNameList, HashMap<String, HashSet<String>> fileNameVsLdIds, String uniqueLuceneIdName, String serviceName, HashMap<String, String> blockIdVsSubDirMap, HashMap<String, String> blockIdVsFileStoreName) throws Exception {
        long start = System.currentTimeMillis();
        int matchedDocsCount = 0;
        // Matches every id collected for this batch.
        Query query = getLuceneDocIdQuery(ldIdVsMetaChangeForIndex, uniqueLuceneIdName);
        LOGGER.info("query in doBulkUpdate :  " + query);
        ZohoIndexCollector collector = collectResults(searcher, query);
        addSearchTime(operationType, (System.currentTimeMillis() - start));
        start = System.currentTimeMillis();
        // The delete happens before the stored fields are read below. Those reads still need to
        // see the old documents through the searcher's reader.
        writer.deleteDocuments(query);
        addLuceneTime(operationType, (System.currentTimeMillis() - start));
        ConcurrentHashMap<String, Integer> ldIdVsDocumentIdMap = new ConcurrentHashMap<String, Integer>(collector.count);
        populateLuceneDocIds(searcher, collector, ldIdVsDocumentIdMap, uniqueLuceneIdName);
        // Taken before the two update passes, so it counts every matched id.
        matchedDocsCount = ldIdVsDocumentIdMap.size();
        if (!ldIdVsDocumentIdMap.isEmpty()) {
            updateDocuments(dfsBlockIdVsFileNameList, searcher, metaChange, propertiesMap, perFieldAnalyzerData, ldIdVsDocumentIdMap, ldIdVsMetaChangeForIndex, fileNameVsLdIds, writer, 11, blockIdVsSubDirMap, blockIdVsFileStoreName);
        }
        // Checked again because updateDocuments gets the same map. The meta-only pass only acts
        // when ids are still left in it.
        if (!ldIdVsDocumentIdMap.isEmpty()) {
            updateMetaOnlyDocuments(ldIdVsDocumentIdMap, ldIdVsMetaChangeForIndex, metaChange, propertiesMap, perFieldAnalyzerData, searcher, writer, serviceName);
        }
        return matchedDocsCount;
    }


    /**
     * Builds one SHOULD clause per id, so any listed id matches. Lucene limits the clause count of
     * a query, so the batch size bounds how many clauses are built.
     */
    private Query getLuceneDocIdQuery(ConcurrentHashMap<String, JSONObject> ldIdVsMetaChangeForIndex, String uniqueLuceneIdName) throws Exception {
        BooleanQueryInterface booleanQuery = getBooleanQuery();
        for (String ldID : ldIdVsMetaChangeForIndex.keySet()) {
            booleanQuery.add(new TermQuery(new Term(uniqueLuceneIdName, ldID)), BooleanClause.Occur.SHOULD);
        }
        return booleanQuery.getQuery();
    }

    /**
     * Each object is closed at most once, and a failed close is only logged so the rest still
     * close. Properties cannot hold null values, so obj.getClass() below always has an object.
     */
    protected void closeResources(Properties cleanUpProps) {
        if (this.contentMap != null) {
            this.contentMap = null;
        }
        if (cleanUpProps.size() > 0) {
            Iterator itr = cleanUpProps.keySet().iterator();
            while (itr.hasNext()) {
                String objName = (String) itr.next();
                Object obj = cleanUpProps.get(objName);
                if (obj instanceof InputStreamReader) {
                    try {
                        ((InputStreamReader) obj).close();
                    } catch (Exception e) {
                        this.LOGGER.debug("exception while closing ", e);
                    }
                    continue;
                }
                if (obj instanceof GZIPInputStream) {
                    try {
                        ((GZIPInputStream) obj).close();
                    } catch (Exception e) {
                        this.LOGGER.debug("exception while closing ", e);
                    }
                    continue;
                }
                if (obj instanceof BufferedInputStream) {
                    try {
                        ((BufferedInputStream) obj).close();
                    } catch (Exception e) {
                        this.LOGGER.debug("exception while closing ", e);
                    }
                    continue;
                }
                if (obj instanceof ConcatenatedZipEntryInputStream) {
                    try {
                        ((ConcatenatedZipEntryInputStream) obj).close();
                    } catch (Exception e) {
                        this.LOGGER.debug("exception while closing ", e);
                    }
                    continue;
                }
                if (obj instanceof ZipInputStream) {
                    try {
                        ((ZipInputStream) obj).close();
                    } catch (Exception e) {
                        this.LOGGER.debug("exception while closing ", e);
                    }
                } else if (obj instanceof InputStream) {
                    try {
                        ((InputStream) obj).close();
                    } catch (Exception e) {
                        this.LOGGER.debug("exception while closing ", e);
                    }
                } else if (obj instanceof FSClient) {
                    try {
                        if (obj != null) {
                            ((FSClient) obj).close();
                        }
                    } catch (Exception e) {
                        this.LOGGER.debug("exception while closing ", e);
                    }
                } else {
                    this.LOGGER.warn(obj.getClass().getName() + " is not closed in closeResources ");
                }
            }
        }
    }

    /**
     * Returns null when no document has this id. Any failure becomes FSException code 54.
     */
    private Document getDocument(String id, JSONObject allFieldsObject, String pk_fieldName, String storeName, Map analyzerPerFieldData, Map perFieldSimilarityData, String serviceName, Map multiValuedFields, Map numericOprFields, Map customAnalyzerMap) throws Exception {
        long start = System.currentTimeMillis();
        IndexSearcher searcher = null;
        String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
        try {
            // The id is parsed as query syntax, so it must be a single term without QueryParser
            // special characters.
            QueryParser parser = getQueryParser(pk_fieldName, new KeywordAnalyzer());
            Query query = parser.parse(pk_fieldName + ":" + id);
            searcher = getSearcher(chunkID, storeName, analyzerPerFieldData, perFieldSimilarityData, serviceName, customAnalyzerMap);
            long startTime = System.currentTimeMillis();
            // maxDoc sizes the collector so every docId in the reader fits.
            int size = searcher.getIndexReader().maxDoc();
            ZohoIndexCollector collector = new ZohoIndexCollector(size);
            searcher.search(query, collector);
            StoredFields storedFields = searcher.storedFields();
            if (collector.count > 0) {
                // the collector stores hits as (size - docId)
                int docId = collector.size - collector.bitset.nextSetBit(0);
                ZohoStoredFieldVisitor storedFieldVisitor = new ZohoStoredFieldVisitor(allFieldsObject, multiValuedFields, numericOprFields);
                storedFields.document(docId, storedFieldVisitor);
                addSearchTime(operationType, (System.currentTimeMillis() - startTime));
                return storedFieldVisitor.getDocument();
            } else {
                return null;
            }
        } catch (Exception e) {
            LOGGER.fatal("Exception while getting document from index : ", e);
            throw new FSException("Exception while getting document from index : ", 54);
        } finally {
            // Closed on every path, including the null return and the exception.
            closeSearcher(batchMode, serviceName, chunkID);
            LOGGER.debug("Time taken for collectResults during update : " + (System.currentTimeMillis() - start));
        }
    }


    /**
     * The caller keeps ownership of the writer: unlike removeAndAddToIndex, this never closes it.
     */
    private long removeAndAddToIndexNew(String storeName, String serviceName, String uniqueLuceneIdName, Document document, IndexWriter indexWriter, String docId, boolean isRemove, Map propObj) throws Exception {
        long changeObjSize = 0;
        try {
            changeObjSize = getRamBytesUsed(indexWriter);
            long writerTime = System.currentTimeMillis();
            if (isRemove) {
                // Without this delete, the added document would sit beside the old one with the
                // same id.
                deleteDocument(indexWriter, uniqueLuceneIdName, docId, FieldConfigHelperUtil.isNewFieldModel(propObj));
            }

            indexWriter.addDocument(document);
            addLuceneTime(operationType, (System.currentTimeMillis() - writerTime));
            changeObjSize = getRamBytesUsed(indexWriter) - changeObjSize;
        } catch (Exception e) {
            // Rollback discards every uncommitted change of the writer, not only this document.
            // The caller sees code 52.
            rollBackIndexWriter(indexWriter);
            String message = "Exception while removing / adding to index  serviceName: " + serviceName + "  storeName: " + storeName + "  documentId: " + docId;
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            LOGGER.info(message + " ", e);
            throw new FSException(message + " " + sw.toString(), 52);
        }
        return changeObjSize;
    }

    /**
     * Closes the writer in every case, even after a rollback, so the writer cannot be reused after
     * this call.
     */
    private long removeAndAddToIndex(IndexWriter writer, String docId, Document document, boolean isRemove, String uniqueLuceneIdName, String storeName, String serviceName, Map propObj) throws Exception {
        long changeObjSize = 0;
        try {
            changeObjSize = getRamBytesUsed(writer);
            long luceneTime = System.currentTimeMillis();
            if (isRemove == true) {
                deleteDocument(writer, uniqueLuceneIdName, docId, FieldConfigHelperUtil.isNewFieldModel(propObj));
            }
            writer.addDocument(document);

            addLuceneTime(operationType, (System.currentTimeMillis() - luceneTime));
            changeObjSize = getRamBytesUsed(writer) - changeObjSize;
        } catch (Exception e) {
            rollBackIndexWriter(writer);
            String message = "Exception while removing / adding to index  serviceName: " + serviceName + "  storeName: " + storeName + "  documentId: " + docId;
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            LOGGER.info(message + " ", e);
            throw new FSException(message + " " + sw.toString(), 52);
        } finally {

            long start = System.currentTimeMillis();
            closeIndexWriter(writer);
            addCloseTime(operationType, System.currentTimeMillis() - start);
        }
        return changeObjSize;
    }

    /**
     * The collector is sized by the count given by the caller.
     */
    static ZohoSearchCollector collectResults(IndexSearcher searcher, Query query, int count) throws Exception {
        ZohoSearchCollector collector = new ZohoSearchCollector(count);
        searcher.search(query, collector);
        return collector;
    }

    /**
     * Sized by maxDoc so any docId of the reader can be recorded.
     */
    protected ZohoIndexCollector collectResults(IndexSearcher searcher, Query query) throws Exception {
        long start = System.currentTimeMillis();
        int size = searcher.getIndexReader().maxDoc();
        ZohoIndexCollector collector = new ZohoIndexCollector(size);
        searcher.search(query, collector);
        addSearchTime(operationType, (System.currentTimeMillis() - start));
        LOGGER.info("Time taken for collectResults : " + (System.currentTimeMillis() - start) + " for result size " + size);
        return collector;
    }
	
	public JSONObject bulkInsert(String metaChange) throws Exception
	{
		long startTime = System.currentTimeMillis();
		IndexWriter writer = null;
		String serviceName = null;
		String storeName = "-1";
		operationType = "bulkInsert";
		JSONObject resultJSON = new JSONObject();
		String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
		long changeObjSize = 0;
		int changesCount = 0;
		int operCount = 1;
		int modifiedDocsCount = 0;
		try
		{	
			JSONObject metaChangeObj = new JSONObject(metaChange);
			Map propertiesMap	= getDefaultFieldProperties(metaChangeObj);
			LOGGER.info("bulkInsert metaIndexObj "+metaChangeObj);
			storeName = ""+metaChangeObj.get("store_name");
			serviceName = ""+metaChangeObj.get("service");
			String uniqueLuceneIdName = ""+metaChangeObj.get("pk_field");
			String indexChangeDFSPath =  ""+metaChangeObj.get("index_change_dfs_path");
			// remove() also strips the block list from metaChangeObj before it is passed on. If
			// the key is absent, this is null, and the keys() call below fails into the generic
			// catch with STATUS FAILURE.
			JSONObject metaChangeFileForIndexVsBlock = (JSONObject) metaChangeObj.remove("dfs_block_id_list");
			Map analyzersPerFieldDataMap = getMergedMigrationPerfieldAnalyzerMap(metaChange, propertiesMap);
			HashMap<String, String> blockIdVsDFSSubDirMap =  new HashMap<String, String>();
			HashMap<String, String> blockIdVsFileStoreName =  new HashMap<String, String>();
			HashMap<String,HashSet<String>> fileNameVsLdIds = new HashMap<String, HashSet<String>>();
			Map perFieldSimilarityDataMap = getIndexSimilarityPerFieldData(propertiesMap);
			String dfsServiceName = ""+metaChangeObj.get("dfs_service_name");
			boolean isGzipFormat = isGzipFormatEnabled(metaChangeObj);
			ConcurrentHashMap <String,JSONObject>  ldIdVsMetaChangeForIndex = new ConcurrentHashMap <String,JSONObject> ();
			HashMap  <String,ArrayList> dfsBlockIdVsFileNameList = new HashMap <String,ArrayList>();
			long start = System.currentTimeMillis();
			writer = getWriter(chunkID, storeName, true, analyzersPerFieldDataMap, perFieldSimilarityDataMap, serviceName, (Map)propertiesMap.get("cu_a_c"));
			addIndexWriterTime(operationType, (System.currentTimeMillis() - start));
			// Baseline RAM usage of the writer. Only on success is it replaced by the growth
			// during this call, for example 10 MB before and 14 MB after reports 4 MB. On failure
			// the baseline value is logged.
			changeObjSize = getRamBytesUsed(writer);
			if(metaChangeObj.has("criteria"))
			{
				removeIndexBasedOnCriteria(metaChangeObj, propertiesMap, chunkID);
			}
			int batchCount = Integer.parseInt(SearchProperties.getSearchSystemProperty("BULK_INSERT_BATCH_COUNT", "500")); 
			Iterator metaChangeFileItr =metaChangeFileForIndexVsBlock.keys();
			while(metaChangeFileItr.hasNext())
			{
				String metaChangeFileName  = ""+metaChangeFileItr.next();
				String blockIdForMetaChangeFile = ""+metaChangeFileForIndexVsBlock.get(metaChangeFileName);
				FSClient dfsClient = null;
				try
				{
					dfsClient = ZSComponent.getFSClient(storeName, indexChangeDFSPath, blockIdForMetaChangeFile);
					InputStream in = dfsClient.read(metaChangeFileName, blockIdForMetaChangeFile, false, isGzipFormat);
					in = DFSEARUtil.getCompatibleInputStream(storeName, in);
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					try {
						JSONObject singleMetaChangeForIndex = null;
						// An empty change file reads null here and produces no batch.
						String line = reader.readLine();
						while(line !=null)
						{
							// Collect up to batchCount changes, then index the batch
							for (int i=0; i< batchCount && line != null; i++, line = reader.readLine())
							{
								try
								{
									JSONObject obj = new JSONObject(line);
									if(obj.has("CHANGE_DATA_BLOB"))
									{
										singleMetaChangeForIndex = (JSONObject) obj.get("CHANGE_DATA_BLOB");
									}
									else
									{
										singleMetaChangeForIndex = getReindexChangeObject(storeName, metaChangeObj, obj);
									}
								}
								catch(JSONException e)
								{
									LOGGER.info("batchIndexing json exception ",e);
									continue;
								}
								iterateAndAddIndexDetails(singleMetaChangeForIndex, ldIdVsMetaChangeForIndex, dfsBlockIdVsFileNameList, blockIdVsDFSSubDirMap, blockIdVsFileStoreName, fileNameVsLdIds, uniqueLuceneIdName);
								changesCount++;
								modifiedDocsCount++;
							}
							// Order matters. insertMetaOnly adds one document for every entry
							// still in ldIdVsMetaChangeForIndex, so it must run only after
							// doBulkInsert's file-based callables have all finished with the
							// shared map.
							doBulkInsert(writer, storeName, dfsServiceName, ldIdVsMetaChangeForIndex, dfsBlockIdVsFileNameList, blockIdVsDFSSubDirMap, blockIdVsFileStoreName, fileNameVsLdIds, propertiesMap, analyzersPerFieldDataMap);
							insertMetaOnly(writer, ldIdVsMetaChangeForIndex, propertiesMap, analyzersPerFieldDataMap);
							// Fresh maps for each batch, so the next batch never indexes entries
							// from the previous one again.
							dfsBlockIdVsFileNameList = new HashMap  <String,ArrayList>();
							blockIdVsDFSSubDirMap =  new HashMap<String, String>();
							blockIdVsFileStoreName =  new HashMap<String, String>();
							fileNameVsLdIds = new HashMap<String, HashSet<String>>();
							ldIdVsMetaChangeForIndex = new ConcurrentHashMap <String,JSONObject> ();
						}
					} catch (Exception e) {
						// Exceptions from the parallel callables reach here wrapped in
						// ExecutionException, so their cause is the callable's own exception. Only
						// an FSException cause with a code listed in getMinorExceptions is
						// swallowed. That drops the rest of this file, and the loop goes on to the
						// next file. Anything else propagates and fails the whole bulk insert.
						if(e.getCause() instanceof FSException)
						{
							int errorCode =  ((FSException)e.getCause()).getErrorCode();
							if(SearchDFSConstants.getMinorExceptions().contains(""+errorCode))
							{
								LOGGER.warn("bulkInsert minor exception ",e);
							}
							else
							{
								throw e;
							}
						}
						else
						{
							throw e;
						}
					}
				}
				finally
				{
					try
					{
						if(dfsClient != null)
						{
							dfsClient.close();
						}
					}
					catch(Exception e)
					{
						LOGGER.info("Exception in returning DFSClient. ",e);
					}
				}
			}
			
			resultJSON.put("STATUS", "SUCCESS");
			changeObjSize = getRamBytesUsed(writer) - changeObjSize;
		}
		catch (FSException ex) 
		{
			rollBackIndexWriter(writer);
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			resultJSON.put("STATUS", "FAILURE");
			resultJSON.put("ERROR_CODE", ex.getErrorCode());
			// For error code 99, the build version reported by DFS is attached when it can be
			// extracted.
			if(ex.getErrorCode() == 99)
			{
				String buildVersionInDFS = FieldConfigHelperUtil.getBuildVersionInDFS(ex);
				if(buildVersionInDFS != null)
				{
					resultJSON.put("BUILD_VERSION_IN_DFS", buildVersionInDFS);
				}
			}
			resultJSON.put("EXCEPTION_MESSAGE", sw.toString());
			// The result JSON travels as the exception message. The finally block still closes the
			// writer and logs the FAILURE status.
			throw new FSException(resultJSON.toString());
		}
		catch (Exception ex) 
		{
			// Roll back before the finally block closes the writer, so that a failed run discards
			// the pending changes.
			rollBackIndexWriter(writer);
			LOGGER.info("Exception in bulkInsert method .", ex);
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			resultJSON.put("STATUS", "FAILURE");
			resultJSON.put("EXCEPTION_MESSAGE", sw.toString());
			throw new FSException(resultJSON.toString());
		}
		finally
		{
			// Runs on success and failure alike. writer may still be null if getWriter failed.
			long start = System.currentTimeMillis();
			closeIndexWriter(writer, serviceName, resultJSON);
			addCloseTime(operationType, (System.currentTimeMillis() - start));
			addToIndexLog(serviceName, operationType, chunkID, (System.currentTimeMillis() - startTime), changesCount, operCount, modifiedDocsCount, changeObjSize, storeName, resultJSON);
			DFSDataCollectionUtil.addToIndexLogsDetails(batchId,indexDetailsMap, operationType);
		}
		return resultJSON;
	}
	
	private JSONObject getReindexChangeObject(String storeName, JSONObject metaObj, JSONObject changeObj) throws Exception {
		JSONObject offlineChangeObj = new JSONObject();
		JSONObject changeDataObj = changeObj.getJSONObject("CHANGE_DATA");
		offlineChangeObj.put("store_name", storeName);
		offlineChangeObj.put("module_id", changeObj.get("MODULE_ID"));
		offlineChangeObj.put("service", ""+metaObj.get("service"));
		offlineChangeObj.put("file_format",metaObj.get("file_format"));
		// These routing keys are moved out of CHANGE_DATA to the top level, which mutates the
		// change object read from the line.
		if(changeDataObj.has("dfs_block_id")){
			String blockID = ""+changeDataObj.remove("dfs_block_id");
			offlineChangeObj.put("dfs_block_id", blockID);
		}
		if(changeDataObj.has("_zs_dfs_file_name")){
			String dfsFileName = ""+changeDataObj.remove("_zs_dfs_file_name");
			offlineChangeObj.put("_zs_dfs_file_name", dfsFileName);
		}
		if(changeDataObj.has("file_storename")){
			String fileStoreName = ""+changeDataObj.remove("file_storename");
			offlineChangeObj.put("file_storename", fileStoreName);
		}
		if(changeDataObj.has("is_encrypted")){
			boolean  isEncrypted = Boolean.parseBoolean(""+changeDataObj.remove("is_encrypted"));
			offlineChangeObj.put("is_encrypted", isEncrypted);
		}
		if(changeDataObj.has("DFS_SUB_DIR_PATH"))
		{
			String subDirPath = ""+changeDataObj.remove("DFS_SUB_DIR_PATH");
			offlineChangeObj.put("DFS_SUB_DIR_PATH", subDirPath);
		}
		// A dfs_service_name inside the change takes precedence over the one in the request
		// metadata.
		if(changeDataObj.has("dfs_service_name"))
		{
			String dfsServiceName = (String) changeDataObj.remove("dfs_service_name");
			offlineChangeObj.put("dfs_service_name", dfsServiceName);
		}
		else if(metaObj.has("dfs_service_name"))
		{
			offlineChangeObj.put("dfs_service_name", ""+metaObj.get("dfs_service_name"));
		}
		
		String uniqueKeyInIndex = ""+metaObj.get("pk_field");
		String uniqueKeyID = ""+metaObj.get("UNIQUE_KEY_ID");
		// The indexed unique value is the service joined to the record's key value, for example
		// service "mail" and key value 42 give "mail_42". A missing key throws JSONException, and
		// the caller then skips the line.
		String uniqueValueID = metaObj.get("service")+"_"+changeObj.get(uniqueKeyID);
		JSONArray pkFields =metaObj.getJSONArray("PK_FIELDS");
		for(int i = 0; i < pkFields.length(); i++)
		{
			String fieldName = ""+pkFields.get(i);
			// A PK field is copied into CHANGE_DATA only when present, not JSON null, and not
			// empty. JSONObject.NULL.equals(null) is true, so explicit nulls are excluded.
			if(changeObj.has(fieldName) && !changeObj.get(fieldName).equals(null) && !"".equalsIgnoreCase(""+changeObj.get(fieldName)))
			{
				changeDataObj.put(fieldName,changeObj.get(fieldName));
			}
		}
		if(changeObj.has("IDX_CONF"))
		{
			JSONObject idxObj = (JSONObject) changeObj.remove("IDX_CONF");
			changeDataObj.put("IDX_CONF", idxObj);
		}
		offlineChangeObj.put("CHANGE_DATA", changeDataObj);
		offlineChangeObj.put(uniqueKeyInIndex, uniqueValueID);
		offlineChangeObj.put("pk_field", metaObj.get("pk_field"));
		return offlineChangeObj;
	}
	
	/**
	 * Submits metadata-only documents in groups of noOfParallelMetaUpdates and waits for each
	 * group before starting the next. With the default of 2, five entries run as 2, 2 and 1. The
	 * first failed future aborts the rest.
	 */
	private void insertMetaOnly(IndexWriter writer, ConcurrentHashMap<String,JSONObject> ldIdVsMetaIndex, Map propertiesMap, Map perFieldAnalyzerData) throws Exception
	{
		List callableList = null;
		List allresultlist = null;
		Future future = null;
		Iterator iter = ldIdVsMetaIndex.keySet().iterator();
		int j = 0;
		while(iter.hasNext()) 
		{
			callableList =  new ArrayList();
			for(int i = j; i < (j+noOfParallelMetaUpdates) && iter.hasNext();i++)
			{
				String ld_Id = (String) iter.next();
				LOGGER.debug("bulkInsert without files ld_Id "+ld_Id);
				JSONObject metaChangeObj = ldIdVsMetaIndex.get(ld_Id);
				Callable call = new InsertMetaOnlyCallable( ld_Id, metaChangeObj, writer, propertiesMap, perFieldAnalyzerData);
				callableList.add(call);
			}
			allresultlist = executor.invokeAll(callableList);
			for(int k=0; k< allresultlist.size();k++)
			{
				future = (Future) allresultlist.get(k);
				future.get();
			}
			j=j+noOfParallelMetaUpdates;
		}	
	}
	
class InsertMetaOnlyCallable implements Callable
	{
		String ldId = null;
		JSONObject metaIndex = null;
		IndexWriter writer = null;
		Map propertiesMap = null;
		Map perFieldAnalyzerData = null;
		
		public InsertMetaOnlyCallable(String ldId, JSONObject metaChangeObj, IndexWriter writer, Map propertiesMap, Map perFieldAnalyzerData) throws Exception
		{
			this.ldId = ldId;	
			metaIndex = metaChangeObj;
			this.writer = writer;
			this.propertiesMap =propertiesMap;
			this.perFieldAnalyzerData = perFieldAnalyzerData;
		}

		@Override
		public Void call() throws Exception
		{
			Lucene9Indexer indexer = getIndexerInstance();
			indexer.contentMap = null;
			// Collects resources opened while building the document, and the finally block closes
			// them even when building or adding fails.
			Properties cleanUpProps = new Properties();
			try
			{
				Map multiValuedFields = getMultiValuedFields(propertiesMap);
				Map numericOprFields = getNumericOprFields(propertiesMap);
				long docTime = System.currentTimeMillis();
				Document document = indexer.getLuceneDocument(ldId, metaIndex, getPropertiesMap(propertiesMap, metaIndex), cleanUpProps, perFieldAnalyzerData, multiValuedFields, numericOprFields);
				addDocumentTime(operationType, (System.currentTimeMillis() - docTime));
				long writerTime = System.currentTimeMillis();
				writer.addDocument(document);
				addLuceneTime(operationType, (System.currentTimeMillis() - writerTime));
			}
			catch (Exception e) 
			{
				LOGGER.info("In InsertMetaOnlyCallable Method of Indexer : Exception happened",e);
				throw e;
			}
			finally
			{
				closeResources(cleanUpProps);
			}
			return null;
		}
	}
	
	
	/**
	 * Only entries with a dfs_block_id are grouped for file loading. Every entry is stored in
	 * ldIdVsMetaIndex, and a later line with the same id replaces the earlier metadata.
	 */
	private void iterateAndAddIndexDetails(JSONObject singleMetaIndex, ConcurrentHashMap <String,JSONObject> ldIdVsMetaIndex, HashMap  <String,ArrayList> dfsBlockIdVsFileNameList, HashMap<String, String> blockIdVsDFSSubDirMap, HashMap<String, String> blockIdVsFileStoreName, HashMap<String,HashSet<String>> fileNameVsLdIds, String uniqueLuceneIdName) throws Exception
	{
		String ld_id = ""+singleMetaIndex.get(uniqueLuceneIdName);
		String dfsFileNameInMetaIndex ;
		if(singleMetaIndex.has("_zs_dfs_file_name"))
		{
			dfsFileNameInMetaIndex = singleMetaIndex.getString("_zs_dfs_file_name");
			if(fileNameVsLdIds.containsKey(dfsFileNameInMetaIndex))
			{
				fileNameVsLdIds.get(dfsFileNameInMetaIndex).add(ld_id);
			}
			else
			{
				fileNameVsLdIds.put(dfsFileNameInMetaIndex, new HashSet<String>(){{add(ld_id);}});
			}
		}
		else
		{
			dfsFileNameInMetaIndex = getDFSFileName(ld_id);
		}
		ldIdVsMetaIndex.put(ld_id, singleMetaIndex); 
		String blockId = null;
		if(singleMetaIndex.has("dfs_block_id"))
		{
			blockId = ""+singleMetaIndex.get("dfs_block_id");
		}
		if(blockId != null)
		{
			if(dfsBlockIdVsFileNameList.containsKey(blockId))
			{
				ArrayList dfsFileNameList = dfsBlockIdVsFileNameList.get(blockId);
				dfsFileNameList.add(dfsFileNameInMetaIndex);
			}
			else
			{
				ArrayList dfsFileNameList =  new ArrayList();
				dfsFileNameList.add(dfsFileNameInMetaIndex);
				dfsBlockIdVsFileNameList.put(blockId, dfsFileNameList);
				// The sub-directory, like the file store name below, is taken from the first entry
				// seen for a block. Later entries do not change it.
				if(singleMetaIndex.has("DFS_SUB_DIR_PATH"))
				{
					blockIdVsDFSSubDirMap.put(blockId, ""+singleMetaIndex.get("DFS_SUB_DIR_PATH"));
				}
			}
		}
		if(!blockIdVsFileStoreName.containsKey(blockId) && singleMetaIndex.has("file_storename"))
		{
			blockIdVsFileStoreName.put(blockId, ""+singleMetaIndex.get("file_storename"));
		}
	}

	
	private void doBulkInsert(IndexWriter writer, String storeName, String dfsServiceName, ConcurrentHashMap <String,JSONObject> ldIdVsMetaIndex, HashMap  <String,ArrayList> dfsBlockIdVsFileNameList, HashMap<String, String> blockIdVsDFSSubDirMap, HashMap<String, String> blockIdVsFileStoreName, HashMap<String,HashSet<String>> fileNameVsLdIds, Map propertiesMap, Map perFieldAnalyzerData) throws Exception
	{
		List callableList = null;
		List allResultList = null;
		Future future = null;
		Iterator blockItr = dfsBlockIdVsFileNameList.keySet().iterator();
		int size = dfsBlockIdVsFileNameList.size();
		int j = 0;
		int noOfParallelInsertInSingleBlock =1;
		// With noOfParallelInsertInSingleBlock at 1, the threshold equals noOfParallelUpdates.
		// From 10 blocks upward, one callable per block runs in groups of noOfParallelUpdates, so
		// 25 blocks run as 10, 10 and 5. Fewer blocks are submitted together in a single
		// invokeAll.
		if(size >= (noOfParallelUpdates/noOfParallelInsertInSingleBlock))
		{   
			while(blockItr.hasNext()) 
			{
				callableList =  new ArrayList();
				for(int i = j; i < (j+noOfParallelUpdates) && blockItr.hasNext();i++)
				{
					String dfsServiceFullPath = dfsServiceName;
					String block = (String) blockItr.next();
					ArrayList<String> dfsFileNameListForIndex = dfsBlockIdVsFileNameList.get(block);
					String [] files = dfsFileNameListForIndex.toArray(new String[dfsFileNameListForIndex.size()]);
					if(blockIdVsDFSSubDirMap.containsKey(block))
					{
						dfsServiceFullPath = dfsServiceName +"/"+blockIdVsDFSSubDirMap.get(block);
					}
					// Blocks without their own file store name read from the request's store.
					String fileStoreName = blockIdVsFileStoreName.getOrDefault(block, storeName);
					LOGGER.info("bulkInsert dfsblockid "+block+" fileLength "+files.length);
					Callable call = new BulkInsert(writer, fileStoreName, dfsServiceFullPath, block, files, ldIdVsMetaIndex, fileNameVsLdIds, propertiesMap, perFieldAnalyzerData);
					callableList.add(call);
				}
				// Waits for the whole group. future.get rethrows the first failure, and no later
				// group is started.
				allResultList = executor.invokeAll(callableList);
				for(int k=0; k< allResultList.size();k++)
				{
					future = (Future) allResultList.get(k);
					future.get();
				}
				j=j+noOfParallelUpdates;
			}
		} else {
			callableList = new ArrayList();
			for (String block : dfsBlockIdVsFileNameList.keySet()) {
				String dfsServiceFullPath = dfsServiceName;
				ArrayList<String> dfsFileNameListForIndex = dfsBlockIdVsFileNameList.get(block);
				String[] files = dfsFileNameListForIndex.toArray(new String[dfsFileNameListForIndex.size()]);
				if (blockIdVsDFSSubDirMap.containsKey(block)) {
					dfsServiceFullPath = dfsServiceName + "/" + blockIdVsDFSSubDirMap.get(block);
				}
				String fileStoreName = blockIdVsFileStoreName.getOrDefault(block, storeName);

				final String[][] outputFilesArray = splitFiles(files, noOfParallelInsertInSingleBlock);

				LOGGER.info("bulkInsert dfsblockid " + block + " fileLength " + files.length);

				for (int i = 0; i < outputFilesArray.length; i++) {
					Callable call = new BulkInsert(writer, fileStoreName, dfsServiceFullPath, block, outputFilesArray[i], ldIdVsMetaIndex, fileNameVsLdIds, propertiesMap, perFieldAnalyzerData);
					callableList.add(call);
				}
			}

			allResultList = executor.invokeAll(callableList);
			for (int k = 0; k < allResultList.size(); k++) {
				future = (Future) allResultList.get(k);
				future.get();
			}
		}
	}

    /**
     * One task per block. It reads the block's files through BlockReadImpl into the shared writer.
     */
    class BulkInsert implements Callable {

        IndexWriter writer = null;
        String storeName;
        String dfsServiceName;
        String blockId;
        String[] files;
        ConcurrentHashMap<String, JSONObject> ldIdVsMetaIndex;
        Map propertiesMap;
        Map perFieldAnalyzerData;
        HashMap<String, HashSet<String>> fileNameVsLdIds;

        public BulkInsert(IndexWriter writer, String storeName, String dfsServiceName, String blockId, String[] files, ConcurrentHashMap<String, JSONObject> ldIdVsMetaIndex, HashMap<String, HashSet<String>> fileNameVsLdIds, Map propertiesMap, Map perFieldAnalyzerData) {
            this.writer = writer;
            this.storeName = storeName;
            this.dfsServiceName = dfsServiceName;
            this.blockId = blockId;
            this.files = files;
            this.ldIdVsMetaIndex = ldIdVsMetaIndex;
            this.propertiesMap = propertiesMap;
            this.perFieldAnalyzerData = perFieldAnalyzerData;
            this.fileNameVsLdIds = fileNameVsLdIds;
        }

        @Override
        public Void call() throws Exception {
            FSClient dfsClient = null;
            try {
                dfsClient = ZSComponent.getFSClient(storeName, dfsServiceName, blockId);
                BlockReadImpl blockReadImpl = new BlockReadImpl(null, propertiesMap, perFieldAnalyzerData, 7, writer, null, null, ldIdVsMetaIndex, fileNameVsLdIds, dfsServiceName, storeName);
                long start = System.currentTimeMillis();
                dfsClient.readMultipleFile("", blockId, files, blockReadImpl, true, false);
                // Read time is recorded only when the read completes without an exception.
                addStreamReadTime(operationType, System.currentTimeMillis() - start);
            } catch (Exception e) {
                LOGGER.debug("BulkInsert : Exception happened " + blockId, e);
                // Rethrown so the future for this block fails, instead of the error being lost in
                // the log.
                throw e;
            } finally {
                // Close always runs, and its own failure is only logged so it cannot replace an
                // exception from the read.
                try {
                    if (dfsClient != null) {
                        dfsClient.close();
                    }
                } catch (Exception e) {
                    LOGGER.debug("exception while closing ", e);
                }
            }
            return null;
        }
    }

    private Document updateLuceneDocument(String ldId, Document document, JSONObject metaIndexObj, Map propObj, Properties cleanUpProps, Map perFieldAnalyzerData, String serviceName, Map multiValuedFields, Map numericOprFields) throws Exception {
        // Copies the old document fields into the latest metaIndex json object and
        // reads the passed changeData and replaces the value if present
        JSONObject allFieldsObject = metaIndexObj.getJSONObject("CHANGE_DATA");
        // org.json get throws when pk_field or store_name is absent.
        String uniqueLuceneIdName = String.valueOf(metaIndexObj.get("pk_field"));
        String storeName = String.valueOf(metaIndexObj.get("store_name"));
        HashMap<String, JSONArray> multiValuedFieldsData = new HashMap<String, JSONArray>();
        HashMap<String, String> numericOprFieldsData = new HashMap<String, String>();
        List<IndexableField> allFieldsList = document.getFields();

        // Read once, before the loop, and used for the decryption choice on every field.
        IndexableField isMigratedField = document.getField("is_migrated");
        for (IndexableField field : allFieldsList) {
            String fieldName = field.name();
            String fieldValue = field.stringValue();

            // Ignored fields are not carried over from the stored document.
            if (updateIgnoreFields.contains(fieldName)) {
                continue;
            }
            if (fieldName.equals("is_migrated")) {
                // A migrated document needs an IDX_CONF with the PII migration configuration;
                // without it the data is out of sync, so an exception stops further migration
                JSONObject idxConfJsonObj = (allFieldsObject.has("IDX_CONF") ? allFieldsObject.getJSONObject("IDX_CONF") : metaIndexObj.getJSONObject("IDX_CONF"));
                if (idxConfJsonObj == null) {
                    JSONObject resultJSON = new JSONObject();
                    resultJSON.put("STATUS", "FAILURE");
                    resultJSON.put("EXCEPTION_MESSAGE", "PII migrated document in the index, but metaIndexObj has no IDX_CONF as migration conf, thus migration accounts data is not in sync");
                    throw new FSException(resultJSON.toString(), 103);
                }
            }


            if (perFieldAnalyzerData.containsKey(fieldName) && Analyzers.isEARAnalyzer(Integer.parseInt("" + perFieldAnalyzerData.get(fieldName)))) {
                int analyzerCode = Integer.parseInt("" + perFieldAnalyzerData.get(fieldName));
                // For analyzer codes 13 and 14, values are decrypted only when the stored
                // document's is_migrated is "1"; every other EAR analyzer is always decrypted.
                if (analyzerCode == 13 || analyzerCode == 14) {
                    fieldValue = (isMigratedField != null && isMigratedField.stringValue().equals("1")) ? decryptAndGetString(storeName, fieldValue) : fieldValue;
                } else {
                    fieldValue = decryptAndGetString(storeName, fieldValue);
                }
            }

            // Old multi-valued values are gathered here and skip the CHANGE_DATA copy below, so
            // they are merged as ops instead of being overwritten.
            if(multiValuedFields != null && multiValuedFields.containsKey(fieldName)) {
                JSONArray fieldData = multiValuedFieldsData.get(fieldName);
                if(fieldData == null) {
                    fieldData = new JSONArray();
                    multiValuedFieldsData.put(fieldName, fieldData);
                }
                fieldData.put(fieldValue);
                continue;
            }

            if(numericOprFields != null && numericOprFields.containsKey(fieldName)) {
                numericOprFieldsData.put(fieldName, fieldValue);
                continue;
            }

            // Values already in CHANGE_DATA win, and a stored value only fills a gap. Key,
            // service, block id, file name, encryption, store name, sub dir and geo fields are
            // never copied here; some are set at the top level of metaIndexObj below.
            if (!allFieldsObject.has(fieldName) && !fieldName.equals(uniqueLuceneIdName) && !LuceneIndexConstants.Field.SERVICE.equals(fieldName) && !LuceneIndexConstants.Field.DFS_BLOCK_ID.equals(fieldName) && !("_zs_dfs_file_name".equals(fieldName)) && !LuceneIndexConstants.Field.IS_ENCRYPTED.equals(fieldName) && !fieldName.equals("file_storename") && !(fieldName.equals("_zs_dfs_sub_dir")) && !LuceneIndexConstants.Field.GEO.equals(fieldName) && !fieldName.startsWith("_zs_geo_")) {
                allFieldsObject.put(fieldName, fieldValue);
            }
        }
        for(String fieldName: multiValuedFieldsData.keySet()) {
            JSONArray finalFieldObjArray = new JSONArray();
            // Stored values go first as one append op, and the requested change ops follow, so
            // they apply on top of the old values. For example, stored a,b with change remove a
            // gives the ops [append a,b, remove a], leaving {b}.
            finalFieldObjArray.put(new JSONObject().put("append", multiValuedFieldsData.get(fieldName)).toString());
            mergeFinalObjToAllFieldsObj(finalFieldObjArray, allFieldsObject, fieldName);
        }

        for(String fieldName: numericOprFieldsData.keySet()) {
            JSONArray finalFieldObjectArray = new JSONArray();
            // Only the last stored value of a numeric field survives, because the map keeps one
            // value per name. It goes first as an incrBy, so the requested increments add to it:
            // stored 5 with a change of incrBy 3 gives the ops [incrBy 5, incrBy 3], the set goes
            // {} to {5} to {8}.
            finalFieldObjectArray.put(new JSONObject().put("incrBy", numericOprFieldsData.get(fieldName)).toString());
            mergeFinalObjToAllFieldsObj(finalFieldObjectArray, allFieldsObject, fieldName);
        }

        // metaIndexObj is changed in place, so the caller also sees the merged CHANGE_DATA and the
        // top-level keys added below.
        metaIndexObj.put("CHANGE_DATA", allFieldsObject);

        // These keys are filled from the stored document only when the caller did not supply them.
        // The old key is preferred over the new one.
        if (!metaIndexObj.has("dfs_block_id")) {
            String dfsBlockIdOld = document.get(LuceneIndexConstants.Field.DFS_BLOCK_ID.oldKey);
            String blockId = dfsBlockIdOld != null ? dfsBlockIdOld : document.get(LuceneIndexConstants.Field.DFS_BLOCK_ID.newKey);

            if (blockId != null) {
                metaIndexObj.put("dfs_block_id", blockId);
            }
        }

        if (!metaIndexObj.has("_zs_dfs_file_name")) {
            String dfsFileName = document.get("_zs_dfs_file_name");

            if (dfsFileName != null) {
                metaIndexObj.put("_zs_dfs_file_name", dfsFileName);
            }
        }

        if (!metaIndexObj.has("DFS_SUB_DIR_PATH")) {
            String subDir = document.get("_zs_dfs_sub_dir");

            if (subDir != null) {
                metaIndexObj.put("DFS_SUB_DIR_PATH", subDir);
            }
        }

        if (!metaIndexObj.has("is_encrypted")) {
            String encryptedOld = document.get(LuceneIndexConstants.Field.IS_ENCRYPTED.oldKey);
            String encrypted = encryptedOld != null ? encryptedOld : document.get(LuceneIndexConstants.Field.IS_ENCRYPTED.newKey);

            if (encrypted != null) {
                // Any text other than "true", in any case, becomes false.
                boolean isEncrypted = Boolean.parseBoolean(encrypted);
                metaIndexObj.put("is_encrypted", isEncrypted);
            }
        }

        return getLuceneDocument(ldId, metaIndexObj, propObj, cleanUpProps, perFieldAnalyzerData, multiValuedFields, numericOprFields);
    }

    /**
     * An existing String is added as one element and a JSONArray element by element, after the ops
     * already in finalFieldObjArray. Any other type fails the cast. The result replaces the
     * field's value.
     */
    private void mergeFinalObjToAllFieldsObj(JSONArray finalFieldObjArray, JSONObject allFieldsObject, String fieldName) {
        if(allFieldsObject.has(fieldName)) {
            Object fieldJson = allFieldsObject.get(fieldName);
            if(fieldJson instanceof String) {
                finalFieldObjArray.put(fieldJson);
            }
            else {
                for(int i=0; i<((JSONArray)fieldJson).length(); i++) {
                    finalFieldObjArray.put(""+((JSONArray)fieldJson).get(i));
                }
            }
        }
        allFieldsObject.put(fieldName, finalFieldObjArray);
    }

    /**
     * A string that isJSONObjectValid accepts is one op object. Any other string must parse as a
     * JSON array of ops, or it throws. A JSONArray is walked element by element as strings.
     */
    private void processMultiValuedField(Object valueJson, HashSet<String> finalValues, int fieldType) throws Exception {
        if(valueJson instanceof String) {
            if(isJSONObjectValid(valueJson.toString())) {
                mergeMultiValuedFieldData((String)valueJson, finalValues, fieldType);
            } else {
                JSONArray fieldOpArr = new JSONArray(valueJson.toString());
                for(int i=0; i<fieldOpArr.length(); i++) {
                    mergeMultiValuedFieldData(""+fieldOpArr.get(i), finalValues, fieldType);
                }
            }
        }
        else {
            for(int i=0; i<((JSONArray)valueJson).length(); i++) {
                processMultiValuedField(""+((JSONArray)valueJson).get(i), finalValues, fieldType);
            }
        }
    }

    private void processNumericOprField(Object valueJson, HashSet<String> finalValues, int fieldType) throws Exception {
        if(valueJson instanceof String) {
            if(isJSONObjectValid(valueJson.toString())) {
                mergeNumericOprFieldData((String)valueJson, finalValues, fieldType);
            } else {
                JSONArray fieldOpArr = new JSONArray(valueJson.toString());
                for(int i=0; i<fieldOpArr.length(); i++) {
                    mergeNumericOprFieldData(""+fieldOpArr.get(i), finalValues, fieldType);
                }
            }
        }
        else {
            for(int i=0; i<((JSONArray)valueJson).length(); i++) {
                processNumericOprField(""+((JSONArray)valueJson).get(i), finalValues, fieldType);
            }
        }
    }

    /**
     * Ops run in the key order of the JSONObject, which org.json does not guarantee, so set
     * together with append in one object can apply in either order. from/to are applied after all
     * keys whatever their position. An unknown key throws.
     */
    private void mergeMultiValuedFieldData(String valueObj, HashSet<String> fieldValues, int fieldType) throws Exception {
        JSONObject valueJson = new JSONObject(valueObj);
        Iterator opKeysIterator = valueJson.keys();
        String fromVal = null;
        String toVal = null;
        boolean replaceOnlyIfExists = false;
        while (opKeysIterator.hasNext()) {
            String opKey = (String) opKeysIterator.next();
            switch (opKey) {
                case "append":
                    JSONArray appendValues = valueJson.getJSONArray("append");
                    for (int j=0; j < appendValues.length(); j++) {
                        fieldValues.add(""+appendValues.get(j));
                    }
                    break;
                case "remove":
                    JSONArray removeValues = valueJson.getJSONArray("remove");
                    for (int j=0; j < removeValues.length(); j++) {
                        fieldValues.remove("" + removeValues.get(j));
                    }
                    break;
                case "replaceOnlyIfExists":
                    replaceOnlyIfExists = Boolean.parseBoolean("" + valueJson.get("replaceOnlyIfExists"));
                    break;
                case "from":
                    fromVal = ""+valueJson.get("from");
                    break;
                case "to":
                    toVal = ""+valueJson.get("to");
                    break;
                case "set":
                    fieldValues.clear();
                    JSONArray setValues = valueJson.getJSONArray("set");
                    for(int j=0; j < setValues.length(); j++) {
                        fieldValues.add(""+setValues.get(j));
                    }
                    break;
                case "incrBy":
                    String incrByValue = ""+valueJson.get("incrBy");
                    incrementFieldValue(incrByValue, fieldValues, fieldType);
                    break;
                default:
                    throw new Exception("Invalid Operation Type given for Append Field");
            }
        }
        // Without replaceOnlyIfExists, toVal is added even when fromVal was never present. Nothing
        // happens unless both from and to are given.
        if(fromVal!=null && toVal!=null) {
            if(replaceOnlyIfExists) {
                if(fieldValues.contains(fromVal)) {
                    fieldValues.remove(fromVal);
                    fieldValues.add(toVal);
                }
            } else {
                fieldValues.remove(fromVal);
                fieldValues.add(toVal);
            }
        }
    }

    /**
     * Keys other than incrBy are skipped silently, unlike the multi-valued merge, which throws on
     * them.
     */
    private void mergeNumericOprFieldData(String valueObj, HashSet<String> fieldValues, int fieldType) throws Exception {
        JSONObject valueJson = new JSONObject(valueObj);
        Iterator opKeysIterator = valueJson.keys();
        while (opKeysIterator.hasNext()) {
            String opKey = (String) opKeysIterator.next();
            if (opKey.equals("incrBy")) {
                String incrByValue = "" + valueJson.get("incrBy");
                incrementFieldValue(incrByValue, fieldValues, fieldType);
            }
        }
    }

    /**
     * Field type codes: 1 long, 2 int, 3 float, 4 double. Every value in the set is incremented,
     * and equal results collapse into one. An empty set is seeded with the raw incrBy text, so a
     * float field gets "3", not "3.0". Long and int sums wrap on overflow, and non-numeric text
     * throws NumberFormatException.
     */
    private void incrementFieldValue(String incrByValue, HashSet<String> finalValues, int fieldType) throws Exception {
        HashSet<String> incrementedValues = new HashSet<String>();
        if(!finalValues.isEmpty()) {
            for(String fieldValue : finalValues) {
                Number finalValue;
                switch(fieldType) {
                    case 1: finalValue = Long.parseLong(fieldValue)+Long.parseLong(incrByValue);
                        break;
                    case 2: finalValue = Integer.parseInt(fieldValue)+Integer.parseInt(incrByValue);
                        break;
                    case 3: finalValue = Float.parseFloat(fieldValue) + Float.parseFloat(incrByValue);
                        break;
                    case 4: finalValue = Double.parseDouble(fieldValue) + Double.parseDouble(incrByValue);
                        break;
                    default:
                        throw new Exception("Unexpected fieldtype obtained for AddField");
                }
                incrementedValues.add(finalValue.toString());
            }
        } else {
            incrementedValues.add(incrByValue);
        }
        finalValues.clear();
        finalValues.addAll(incrementedValues);
    }

    private String decryptAndGetString(String storeName, String fieldValue) throws Exception {
        // The cipher is built once, from the first storeName seen, and reused for every later call
        // on this instance, whatever storeName is passed.
        if (deCipher == null) {
            deCipher = EARUtil.getDecryptCipher(storeName);
        }
        EnDecryptClient enDecryptClient = ZSComponent.getEnDecryptClient();
        return enDecryptClient.decrypt(deCipher, fieldValue);
    }

	/**
	 * Field order is fixed: id and service first, then time, record fields, file fields, copy
	 * fields, geo, copy-to targets, DFS and encryption markers, and finally the text blobs. Any
	 * failure is logged and rethrown as FSException.
	 */
	protected Document getLuceneDocument(String id, JSONObject metaIndexObj, Map propMap, Properties cleanUpProps, Map perFieldAnalyzerDataMap, Map multiValuedFieldsMap, Map numericOprFieldsMap) throws Exception
	{
		String serviceName = null, storeName = null, moduleId = null;
		try
		{
			serviceName = metaIndexObj.getString("service"); 
			storeName = metaIndexObj.getString("store_name");
			Document document = new Document();
			boolean isNewFieldModel = FieldConfigHelperUtil.isNewFieldModel(propMap);
			LOGGER.debug(" == IsNewFieldModel == " +isNewFieldModel +" . ServiceName: " +serviceName +" , StoreName: " +storeName);
			JSONObject allFieldsObject = metaIndexObj.getJSONObject("CHANGE_DATA");
			String fileStoreName =storeName;
			if(metaIndexObj.has("file_storename"))
			{
				fileStoreName = metaIndexObj.getString("file_storename");
			}
			moduleId = getModuleID(metaIndexObj);
			
			String moduleIdFieldkey = LuceneIndexConstants.get(LuceneIndexConstants.Field.MODULE_ID,isNewFieldModel);
			allFieldsObject.put(moduleIdFieldkey, moduleId);
			
			JSONObject customConfigMeta = formCustomConfigMetaObject(moduleId,metaIndexObj, allFieldsObject);
			
			Map defaultIndexMetaMap = new HashMap();
			// This is a top-level copy, so entries put into it do not reach propMap's
			// default_meta. Nested values are still shared.
			defaultIndexMetaMap.putAll((Map)((Map)propMap.get("default_meta")).get("im"));
			// org.json get throws when pk_field is missing, so every record must carry it.
			// getModuleID has the same rule for module_id.
			String uniqueLuceneIdName = (metaIndexObj.get("pk_field"))+"";
			String isEncryptedValue = null;
			boolean isEarEnabled = false; 
			processAndAddField(uniqueLuceneIdName,id, document, 0, 2, 1, 0, 0,0,0,moduleId, id);
			
			String serviceFieldkey = LuceneIndexConstants.get(LuceneIndexConstants.Field.SERVICE,isNewFieldModel);
			processAndAddField(serviceFieldkey, serviceName, document, 0, 2, 1, 0, 0,0,0,moduleId, id);
			StringBuilder searchBlob = new StringBuilder();
			StringBuilder nonEmptyBlob = new StringBuilder();
			StringBuilder encryptedBlob = new StringBuilder();
			Map fieldPropMap = getProp(propMap,"field_properties");
			Map commonFieldPropMap = getProp(propMap,"common_field_properties");
			Map copyFieldsMap = getProp(propMap,"copy_fields");
			Map commonCopyFieldsMap = getProp(propMap,"common_copy_fields");
			  Map copyDestinationFieldsMap = getProp(propMap,"copy_destination_fields");
			  Map commonDestinationFieldsMap = getProp(propMap,"common_copy_destination_fields");
			int fileFormat = metaIndexObj.getInt("file_format");
			String dfsServiceName = metaIndexObj.getString("dfs_service_name");
			String subDir = null;
			if(metaIndexObj.has("DFS_SUB_DIR_PATH"))
			{
				subDir = metaIndexObj.get("DFS_SUB_DIR_PATH")+"";	
			}
			String dfsServiceWithSubDir = dfsServiceName;
			if(subDir != null)
			{
				// For example, service "svc" with sub dir "a/b" gives "svc/a/b".
				dfsServiceWithSubDir = dfsServiceName + "/" + subDir;
			}
			String blockId = null; 
			if(metaIndexObj.has("dfs_block_id"))
			{
				blockId = metaIndexObj.get("dfs_block_id")+"";	
				// Encryption flags are read only for records with a DFS block. is_block_encrypted
				// overrides is_encrypted, and for zdocs the record's IS_ENCRYPTED overrides both.
				// isEncryptedValue keeps the last raw string and may stay null.
				if(metaIndexObj.has("is_encrypted"))
				{
					isEncryptedValue = metaIndexObj.get("is_encrypted")+"";
					isEarEnabled = Boolean.parseBoolean(isEncryptedValue);
				}
				if(metaIndexObj.has("is_block_encrypted"))
				{
					isEncryptedValue = metaIndexObj.get("is_block_encrypted")+"";
					isEarEnabled = Boolean.parseBoolean(isEncryptedValue);
				}
			}
			// The DFS file name is derived from the id unless the record supplies
			// _zs_dfs_file_name.
			String dfsFileName = getDFSFileName(id);
			if(metaIndexObj.has("_zs_dfs_file_name")){
				dfsFileName=metaIndexObj.getString("_zs_dfs_file_name");
			}
			if(serviceName.equals("zdocs") && allFieldsObject.has("IS_ENCRYPTED"))
			{
				isEncryptedValue = allFieldsObject.get("IS_ENCRYPTED")+"";
				isEarEnabled = Boolean.parseBoolean(isEncryptedValue);
			}
			//Add time field
			String timeStr = null;
			// The time is taken first from the field itself, then from a service copy field, then
			// from a common copy field. It stays null if none apply.
			if(allFieldsObject.has("time")){
				timeStr = "" + allFieldsObject.get("time");
			} else if(copyFieldsMap != null && copyFieldsMap.containsKey("time")) {
				timeStr = getCopyFieldValue(allFieldsObject, copyFieldsMap, "time");
			} else if(commonCopyFieldsMap != null && commonCopyFieldsMap.containsKey("time")) {
				timeStr = getCopyFieldValue(allFieldsObject, commonCopyFieldsMap, "time");
			}
			addTimeField(timeStr, document, isNewFieldModel);
			
			HashMap copyToFieldMap = new HashMap();
			boolean isFacetFieldInvolved = false;
			
			ArrayList vectorFieldsList = new ArrayList();
			if(propMap.containsKey("vf")){
				vectorFieldsList =  getFileList(propMap, "vf");
			}
			
			for(String fieldName : allFieldsObject.keySet())
			{
				Map currentMetaMap = getCurrentMeta(fieldName, fieldPropMap, commonFieldPropMap);
				int fieldType = getIndexMeta(currentMetaMap, defaultIndexMetaMap, customConfigMeta, "t", fieldName);

				//Skip file fields (type 5), copy fields, copy destination fields and skip fields
				if(fieldType != 5
						&& (copyFieldsMap == null || !copyFieldsMap.containsKey(fieldName))
						&& (commonCopyFieldsMap == null || !commonCopyFieldsMap.containsKey(fieldName))
						&& (copyDestinationFieldsMap == null || !copyDestinationFieldsMap.containsKey(fieldName))
						&& (commonDestinationFieldsMap == null || !commonDestinationFieldsMap.containsKey(fieldName))
						&& !isSkipField(fieldName, isNewFieldModel))
				{
					if(currentMetaMap != null) {
						// Multi-valued handling wins when a field is listed in both maps.
						if(multiValuedFieldsMap!=null && multiValuedFieldsMap.containsKey(fieldName) || numericOprFieldsMap!=null && numericOprFieldsMap.containsKey(fieldName)) {
							Object valueJson = allFieldsObject.get(fieldName);
							// The values go into a set, so duplicates are indexed once and their
							// order is not fixed. A non-numeric count in either map throws
							// NumberFormatException, which ends up as the FSException below.
							HashSet<String> finalValues = new HashSet<String>();
							if(multiValuedFieldsMap!=null && multiValuedFieldsMap.containsKey(fieldName)) {
								processMultiValuedField(valueJson, finalValues, Integer.parseInt(String.valueOf(multiValuedFieldsMap.get(fieldName))));
							}
							else if(numericOprFieldsMap.containsKey(fieldName)) {
								processNumericOprField(valueJson, finalValues, Integer.parseInt(String.valueOf(numericOprFieldsMap.get(fieldName))));
							}
							for(String value : finalValues) {
								addValuetoCopyFields(currentMetaMap, copyToFieldMap, value, vectorFieldsList);
								processAndAddField(storeName, currentMetaMap, defaultIndexMetaMap, customConfigMeta, value,nonEmptyBlob,
										fieldName, searchBlob, encryptedBlob, document, fieldType, perFieldAnalyzerDataMap, serviceName, moduleId, id);
							}
						}
						else {
							String fieldValue = allFieldsObject.get(fieldName) + "";
							addValuetoCopyFields(currentMetaMap, copyToFieldMap, fieldValue, vectorFieldsList);
							processAndAddField(storeName, currentMetaMap, defaultIndexMetaMap, customConfigMeta, fieldValue,nonEmptyBlob,
									fieldName, searchBlob, encryptedBlob, document, fieldType, perFieldAnalyzerDataMap, serviceName, moduleId, id);
						}
					} else {
						String fieldValue = allFieldsObject.get(fieldName) + "";
						processAndAddField(storeName, currentMetaMap, defaultIndexMetaMap, customConfigMeta, fieldValue,nonEmptyBlob,
								fieldName, searchBlob, encryptedBlob, document, fieldType, perFieldAnalyzerDataMap, serviceName, moduleId, id);
					}
				}

				//Facet Category
				isFacetFieldInvolved = checkFacetMetaEnabled(currentMetaMap,defaultIndexMetaMap,customConfigMeta,isFacetFieldInvolved,fieldName);
			}
			//Read FileFields.
			long start = System.currentTimeMillis();
			// File fields are read after the scalar loop and before the copy fields. The elapsed
			// milliseconds are recorded under the current operationType.
			readAndIndexCommonDFSEntries(serviceName,id, blockId, propMap, defaultIndexMetaMap, customConfigMeta, isEarEnabled, fileStoreName,dfsFileName,fileFormat,
					cleanUpProps,dfsServiceWithSubDir,nonEmptyBlob,document,vectorFieldsList,isNewFieldModel);
			addFileFieldProcessTime(operationType, (System.currentTimeMillis()-start));
			if(copyFieldsMap != null){
				isFacetFieldInvolved = processCopyField(copyFieldsMap, allFieldsObject, defaultIndexMetaMap, customConfigMeta,
						storeName, nonEmptyBlob, searchBlob, encryptedBlob, document, perFieldAnalyzerDataMap, serviceName, isFacetFieldInvolved,moduleId,id);
			}
			// Common copy fields are processed after the service-specific ones, and both see the
			// same accumulated blobs.
			if(commonCopyFieldsMap != null){
				isFacetFieldInvolved = processCopyField(commonCopyFieldsMap, allFieldsObject, defaultIndexMetaMap, customConfigMeta,
						storeName, nonEmptyBlob, searchBlob, encryptedBlob, document, perFieldAnalyzerDataMap, serviceName, isFacetFieldInvolved,moduleId,id);
			}

			addGeoFields(allFieldsObject, document, isNewFieldModel);
			
			// Copy-to targets are written only after every source value has been collected, so
			// each target gets all of its values.
			if(copyToFieldMap.size() > 0){
				isFacetFieldInvolved = addCopyToFieldsToDocument(copyToFieldMap, fieldPropMap, commonFieldPropMap, defaultIndexMetaMap, customConfigMeta, storeName, nonEmptyBlob, searchBlob, encryptedBlob, document, perFieldAnalyzerDataMap,
						serviceName, isFacetFieldInvolved,moduleId,id,isNewFieldModel);
			}
			
			String blockIdFieldkey = LuceneIndexConstants.get(LuceneIndexConstants.Field.DFS_BLOCK_ID,isNewFieldModel);
			processAndAddField(blockIdFieldkey, blockId,document, 0, 0, 1, 0, 0,0,0,moduleId,id);

			if(subDir != null)
			{
				processAndAddField("_zs_dfs_sub_dir", subDir,document, 0, 0, 1, 0, 0,0,0,moduleId,id);
			}
			if(metaIndexObj.has("_zs_dfs_file_name"))
			{
				processAndAddField("_zs_dfs_file_name", dfsFileName,document, 0, 0, 1, 0, 0,0,0,moduleId,id);
			}
			// The file store name is recorded only when it differs from the store name.
			if(metaIndexObj.has("file_storename") && !storeName.equals(fileStoreName))
			{
				processAndAddField("file_storename", fileStoreName,document, 0, 0, 1, 0, 0,0,0,moduleId,id);
			}
			String isEncryptedFieldKey = LuceneIndexConstants.get(LuceneIndexConstants.Field.IS_ENCRYPTED, isNewFieldModel);
			processAndAddField(isEncryptedFieldKey, isEncryptedValue,document, 0, 0, 1, 0, 0,0,0,moduleId,id);
			String fieldKey = LuceneIndexConstants.get(LuceneIndexConstants.Field.ALL_FIELDS, isNewFieldModel);
			// The blobs are added only after every field, file and copy step has appended to them.
			// Adding them earlier would index partial text.
			processAndAddField(fieldKey,searchBlob.toString(),document, 0, 1, 0, 0, 0,0,0,moduleId,id);
			
			String encrypted_fieldKey = LuceneIndexConstants.get(LuceneIndexConstants.Field.ENCRYPTED_ALL_FIELDS, isNewFieldModel);
			processAndAddField(encrypted_fieldKey,encryptedBlob.toString(),document, 0, 1, 0, 0, 0,0,0,moduleId,id);
			String nonEmptyFieldKey = LuceneIndexConstants.get(LuceneIndexConstants.Field.NONEMPTY, isNewFieldModel);
			processAndAddField(nonEmptyFieldKey,nonEmptyBlob.toString(),document, 0, 1, 0, 0, 0,0,0,moduleId,id);
			addOtherMetaFieldsToDocument(document, id, isNewFieldModel);
			// FacetsConfig is created lazily on the first faceted document and reused for later
			// documents on this instance.
			if(!isFacetFieldInvolved)
			{
				return document;
			}
			else
			{
				if(facetsConfig == null)
				{
					facetsConfig = new FacetsConfig();
				}
				return facetsConfig.build(document);
			}
			
		}
		catch(Exception e)
		{
			String message = "Exception while getting new Lucene Document ::: ServiceName : " +serviceName +"  StoreName : " +storeName + "  ModuleId : " +moduleId +"  Document Id: "	+id;	
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			LOGGER.info(message+" ",e  );
			// The stack trace is embedded in the exception message, with code 56.
			throw new FSException("Exception while getting new Lucene Document : "+sw.toString(), 56);
		}
	}
	
	protected JSONObject formCustomConfigMetaObject(String moduleId, JSONObject metaIndexObj, JSONObject allFieldsObject)
	{
		if(allFieldsObject.has("IDX_CONF")){
			// IDX_CONF is removed from the field data so the field loop never indexes it as an
			// ordinary field. A per-record config here takes precedence over one in the metadata
			// object.
			return (JSONObject) allFieldsObject.remove("IDX_CONF");
		} else if(metaIndexObj.has("IDX_CONF")){
			return metaIndexObj.getJSONObject("IDX_CONF");
		}
		return null;
	}
	
	protected String getModuleID(JSONObject metaIndexObj)
	{
		return metaIndexObj.get("module_id")+"";
	}
	
	protected void addOtherMetaFieldsToDocument(Document document, String id, boolean isNewFieldModel)
	{
		return;
	}
		
		/**
		 * The parent id and doc type fields are kept out of the general field loop.
		 */
		protected boolean isSkipField(String fieldName, boolean isNewFieldModel)
		{
			String parentLdIdFieldName = LuceneIndexConstants.get(LuceneIndexConstants.Field.PARENT_LD_ID, isNewFieldModel);
			String docTypeFieldName = LuceneIndexConstants.get(LuceneIndexConstants.Field.DOC_TYPE, isNewFieldModel);
			return (parentLdIdFieldName.equals(fieldName) || docTypeFieldName.equals(fieldName));
		}
		
		/**
		 * To skip identifying certain dfs read.
		 */
		protected boolean isSkipEntry(String entryName)
		{
			return (isVectorEntry(entryName) || isChunkSourceEntry(entryName) || isChunkVectorEntry(entryName) || isMetaEntry(entryName) || isLinksEntry(entryName));
		}
		
		protected void readAndIndexCommonDFSEntries(String serviceName, String id, String blockId, Map propMap, Map defaultIndexMetaMap, JSONObject customConfigMeta, boolean isEarEnabled, String fileStoreName,
				String dfsFileName, int fileFormat, Properties cleanUpProps, String dfsServiceWithSubDir,StringBuilder nonEmptyBlob,Document document,ArrayList vectorFieldsList, boolean isNewFieldModel) throws Exception
		{
			// A record with no block id, or with "NA", has no DFS entries to read.
			if(blockId == null || blockId.equals("NA"))
			{
				return;
			}
			// When propMap has file_fields, this is the same map object, so entries that
			// applyIdxConf adds stay in propMap for later calls that share it.
			Map fileFieldsMap = new HashMap();
			if(propMap.containsKey("file_fields")){
				fileFieldsMap = (Map)propMap.get("file_fields");
			}
			Map fieldPropMap = getProp(propMap,"field_properties");
			Map commonFieldPropMap = getProp(propMap,"common_field_properties");
			applyIdxConf(fileFieldsMap, customConfigMeta, defaultIndexMetaMap, fieldPropMap, commonFieldPropMap);
			for(Iterator<Object> iterator = fileFieldsMap.keySet().iterator();iterator.hasNext();)
			{
				String fieldName = String.valueOf(iterator.next());
				Map currentMetaMap = (Map)((Map)fileFieldsMap.get(fieldName)).get("im");
				if(currentMetaMap.containsKey("fil"))
				{
					getFileList(currentMetaMap,"fil");
				}
				else if(currentMetaMap.containsKey("fel"))
				{
					ArrayList fileExcludeList = getFileList(currentMetaMap,"fel");
					processAndAddFileField(serviceName, document, cleanUpProps, fieldName, dfsFileName, dfsServiceWithSubDir, blockId, 
							fileFormat,fileExcludeList, nonEmptyBlob, isEarEnabled, fileStoreName);
				}
				else
				{
					processAndAddFileField(serviceName, document, cleanUpProps, fieldName, dfsFileName, dfsServiceWithSubDir, blockId, 
							  fileFormat,new ArrayList(), nonEmptyBlob, isEarEnabled, fileStoreName);
				}
			}
			// The delay applies only after at least one operation has been counted.
			if(totalOperationCount > 0) {
				delayFileRead();
			}
		}

	/**
	 * Field-specific properties take precedence over common ones. A field present in
	 * field_properties without "im" returns null even if the common properties define it.
	 */
	protected static  Map getCurrentMeta(String fieldName,Map fieldPropObj,Map commonFieldPropObj) throws JSONException
	{
		Map currentMetaMap = null;
		if(fieldPropObj!=null && fieldPropObj.containsKey(fieldName)){
			Map currentField = (Map)fieldPropObj.get(fieldName);
			if(currentField.containsKey("im"))
				currentMetaMap = (Map)currentField.get("im");
		}else if(commonFieldPropObj!=null && commonFieldPropObj.containsKey(fieldName)){
			Map currentField = (Map)commonFieldPropObj.get(fieldName);
			if(currentField.containsKey("im"))
				currentMetaMap = (Map)currentField.get("im");
		}
		return currentMetaMap;
	}
	

	private void addValuetoCopyFields(Map currentMeta, HashMap copyToFieldMap, String value,ArrayList vectorFieldsList)
			throws Exception {
		if(currentMeta.containsKey("ct"))
			addCopyToFieldsToMap(copyToFieldMap,currentMeta.get("ct"),value,vectorFieldsList);
	}



	protected Map getProp(Map propMap, String propKey) throws JSONException 
	{
		Map prop = null;
		if(propMap.containsKey(propKey))
		{
			prop = (Map)propMap.get(propKey);
		}
		return prop;
	}

	private boolean processCopyField(Map copyFieldsMap,
			JSONObject allFieldsObject, Map defaultIndexMetaMap,
			JSONObject customConfigMeta, String storeName,
			StringBuilder nonEmptyBlob, StringBuilder searchBlob,
			StringBuilder encryptedBlob, Document document,
			Map perFieldAnalyzerDataMap, String serviceName,
			boolean isFacetFieldInvolved,String moduleid,String docid) throws Exception {
		for(Iterator<Object> copyFieldIterator = copyFieldsMap.keySet().iterator();copyFieldIterator.hasNext();)
		{
			String fieldName = String.valueOf(copyFieldIterator.next());
			Map currentMetaMap = (Map)((Map)copyFieldsMap.get(fieldName)).get("im");
			String value = getCopyFieldValue(allFieldsObject,copyFieldsMap,fieldName);
			int fieldType = getIndexMeta(currentMetaMap, defaultIndexMetaMap, customConfigMeta, "t", fieldName);
			processAndAddField(storeName, currentMetaMap, defaultIndexMetaMap, customConfigMeta, value,nonEmptyBlob,
					fieldName, searchBlob, encryptedBlob, document, fieldType, perFieldAnalyzerDataMap, serviceName,moduleid,docid);
			isFacetFieldInvolved = checkFacetMetaEnabled(currentMetaMap, defaultIndexMetaMap, customConfigMeta, isFacetFieldInvolved, fieldName);
		}
		return isFacetFieldInvolved;
	}
	
	/**
	 * To add custom index config for each fields.
	 */
	public static void applyIdxConf(Map fieldsMap, JSONObject customIndexConfig, Map defaultIndexMetaMap,Map fieldPropMap,Map commonFieldPropMap) throws Exception
	{
		if(customIndexConfig != null && customIndexConfig.length() > 0)
		{
			for(Iterator iter = customIndexConfig.keys();iter.hasNext();)
			{
				String fieldName = (String)iter.next();
				if(fieldsMap.containsKey(fieldName))
				{
					// This copy is shallow. The "im" map is still the one held in fieldsMap, so
					// the overrides below change fieldsMap's own entry.
					Map currentFieldMap = new HashMap();
					currentFieldMap.putAll((Map)fieldsMap.get(fieldName));
					JSONObject customIndexConfObj = customIndexConfig.getJSONObject(fieldName);
					Map defaultIndexConfMap = (Map)currentFieldMap.get("im");
					applyFieldObjectMeta(defaultIndexConfMap, customIndexConfObj);	
				}
				else
				{
					Map currentMetaMap = getCurrentMeta(fieldName,fieldPropMap,commonFieldPropMap);
					int fieldType = getIndexMeta(currentMetaMap, defaultIndexMetaMap, customIndexConfig, "t", fieldName);
					// The type is resolved with the custom config included. A custom "t" of 5
					// therefore turns an unlisted field into a file field, while other unlisted
					// fields are ignored here.
					if(fieldType == 5)
					{
						HashMap fieldsObjectMeta = new HashMap();
						HashMap defaultIndexConfMap = new HashMap();
						JSONObject customIndexConfObj = customIndexConfig.getJSONObject(fieldName);
						applyFieldObjectMeta(defaultIndexConfMap, customIndexConfObj);
						fieldsObjectMeta.put("im", defaultIndexConfMap);
						fieldsMap.put(fieldName, fieldsObjectMeta);	
					}
				}
			}
		}
	}
	
	/**
	 * Only the t, i and s keys are copied, and each overwrites any existing value.
	 */
	private static void applyFieldObjectMeta(Map defaultIndexConfMap, JSONObject customIndexConfObj) throws Exception
	{
		if(customIndexConfObj.has("t"))
		{
			defaultIndexConfMap.put("t",customIndexConfObj.get("t"));
		}
		if(customIndexConfObj.has("i"))
		{
			defaultIndexConfMap.put("i",customIndexConfObj.get("i"));
		}
		if(customIndexConfObj.has("s"))
		{
			defaultIndexConfMap.put("s",customIndexConfObj.get("s"));
		}
	}

	 private void processAndAddField(String storeName, Map currentMetaMap, Map defaultIndexMetaMap,JSONObject customConfigMeta,
	            String value, StringBuilder nonEmptyBlob, String fieldName, StringBuilder searchBlob,
	            StringBuilder encryptBlob,  Document document,
	            int fieldType, Map perFieldAnalyzerDataMap, String serviceName, String moduleid, String docid) throws Exception {

	        int stored = getIndexMeta(currentMetaMap, defaultIndexMetaMap,customConfigMeta, "s", fieldName);
	        int indexType = getIndexMeta(currentMetaMap, defaultIndexMetaMap,customConfigMeta, "i", fieldName);

	        int addToAllFields = getIndexMeta(currentMetaMap, defaultIndexMetaMap,customConfigMeta, "af", fieldName);
	        int addToNonEmpty = getIndexMeta(currentMetaMap, defaultIndexMetaMap,customConfigMeta, "ne", fieldName);

	        int addToDocvalue = getIndexMeta(currentMetaMap, defaultIndexMetaMap,customConfigMeta,  "d", fieldName);
	        // A doc-value flag of 0 or -1 (unset) falls back to the "dl9" setting for the same
	        // field.
	        if(addToDocvalue == 0 || addToDocvalue == -1) {
	        	addToDocvalue = getIndexMeta(currentMetaMap, defaultIndexMetaMap,customConfigMeta, "dl9", fieldName);
			}
	        int vectorSimilarityType = getIndexMeta(currentMetaMap, defaultIndexMetaMap,customConfigMeta, "vst", fieldName);

	        int isFacetField = getIndexMeta(currentMetaMap, defaultIndexMetaMap,customConfigMeta, "f", fieldName);
	        int isSplitValues = getIndexMeta(currentMetaMap, defaultIndexMetaMap,customConfigMeta, "mvf", fieldName);
	        int isMultiValued = getIndexMeta(currentMetaMap, defaultIndexMetaMap,customConfigMeta, "mvfn", fieldName);


	        int isEncrypted = isEncrypted(fieldName, perFieldAnalyzerDataMap);
	        int isEarMigrationField = isEarMigrationField(fieldName, perFieldAnalyzerDataMap);
	        // Empty, whitespace-only and literal "null" values are dropped entirely. They never
	        // reach the non-empty list or either blob.
	        if(value != null && !"".equals(value.trim()) && !value.equals("null")) {
	            if(addToNonEmpty == 1) {
	                nonEmptyBlob.append(fieldName).append(" ");
	            }
	            // Encrypted values go to encryptBlob instead of searchBlob, so their plain text is
	            // kept out of the all-fields blob.
	            if(addToAllFields == 1 && isEncrypted!=1) {
	                searchBlob.append(value).append(" ");
	            }
	            if(isEncrypted == 1) {
	                if(addToAllFields == 1) {
	                    encryptBlob.append(value).append(" ");
	                }
	                // The plain value is indexed first, with stored, doc values and facets all
	                // off. Then indexType is set to 0 so the second call below only stores the
	                // encrypted value. If stored is 0, that second call returns early because the
	                // field is then neither indexed nor stored.
	                if(indexType == 1 || indexType == 3) {
	                    processAndAddField(fieldName, value, document, fieldType, indexType, 0, 0, 0, 0, 0 , vectorSimilarityType, moduleid, docid,isEarMigrationField);
	                    indexType = 0;
	                }
	                // For index types 2 and 4 the encrypted text itself is indexed, so the value
	                // is replaced before the call. Encrypted fields never get doc values, facets
	                // or split values, because zeros are passed for those flags.
	                if(stored == 1 || indexType == 2 || indexType == 4) {
	                    // The cipher is created on first use and kept on this instance. Later
	                    // encrypted fields reuse it without looking at storeName again.
	                    if(enCipher == null) {
	                        enCipher = EARUtil.getEncryptCipher(storeName);
	                    }
	                    EnDecryptClient enDecryptClient = ZSComponent.getEnDecryptClient();
	                    value = enDecryptClient.encrypt(enCipher, value);
	                }
	                processAndAddField(fieldName, value, document, fieldType, indexType, stored, 0, 0, 0, 0 , vectorSimilarityType,  moduleid, docid,isEarMigrationField);
	            } else {
	                processAndAddField(fieldName, value, document, fieldType, indexType, stored, addToDocvalue, isFacetField, isSplitValues, isMultiValued , vectorSimilarityType,  moduleid, docid,isEarMigrationField);
	            }
	        }
	    }
	    /**
	     * Lookup order is: the field's entry in customConfigMeta, then currentMeta, then
	     * defaultMeta, otherwise -1. Custom values go through String.valueOf, so 1 and "1" both
	     * give 1, and a non-numeric value throws NumberFormatException. Values in the two maps
	     * must be Integer, or the cast fails.
	     */
	    protected static int getIndexMeta(Map currentMeta, Map defaultMeta,JSONObject customConfigMeta,
				String key,String Field_Name) throws JSONException {
	  
		  	if (customConfigMeta != null && customConfigMeta.has(Field_Name)) {
				JSONObject customConfigMetaForField = (JSONObject) customConfigMeta.get(Field_Name);
				if (customConfigMetaForField != null && customConfigMetaForField.has(key)) {
					return Integer.parseInt(String.valueOf(customConfigMetaForField.get(key)));
				}
			}
		  	
			if(currentMeta != null && currentMeta.containsKey(key)) {
				return (Integer)currentMeta.get(key);
			}
			if(defaultMeta != null && defaultMeta.containsKey(key)){
				return  (Integer) defaultMeta.get(key);
			}
			return -1;
		}
	    protected String getDFSFileName(String ld_id) {
	        return "search_"+ld_id;
	    }
	    private void addDocValueToDocument(Document document, String fieldName, int fieldType, String value) throws Exception {
	        switch (fieldType) {
	            case 0:
	                // Sorted doc values are lowercased with Locale.ENGLISH, so sort order ignores
	                // case and does not depend on the default locale.
	                value= value.toLowerCase(Locale.ENGLISH);
	                SortedDocValuesField sortedDocValuesField = new SortedDocValuesField(fieldName, new BytesRef(value.getBytes()));
	                document.add(sortedDocValuesField);
	                break;
	            // Int values (type 2) share the long path here, so both become NumericDocValues
	            // parsed with Long.parseLong.
	            case 1:
	            case 2:
	                long longValue = Long.parseLong(value);
	                NumericDocValuesField docValuesField = new NumericDocValuesField(fieldName, longValue);
	                document.add(docValuesField);
	                break;
	            case 3:
					float floatValue = Float.parseFloat(value);
					FloatDocValuesField floatDocValueField = new FloatDocValuesField(fieldName, floatValue);
					document.add(floatDocValueField);
					break;
	            case 4:
	                double doubleValue = Double.parseDouble(value);
	                DoubleDocValuesField doubleDocValueField = new DoubleDocValuesField(fieldName, doubleValue);
	                document.add(doubleDocValueField);
	                break;
	            default:
	                value= value.toLowerCase(Locale.ENGLISH);
	                SortedDocValuesField defaultDocvalueField = new SortedDocValuesField(fieldName, new BytesRef(value.getBytes()));
	                document.add(defaultDocvalueField);
	        }
	    }


	 protected void addCopyToFieldsToMap(HashMap copyToFieldMap, Object copyToFieldName, String value,ArrayList vectorFieldsList) throws Exception
	    {
	        List copyToFieldAsArray = new ArrayList();
	        // copyToFieldName may be a single String or a List. Any other type gives an empty
	        // list, and nothing is copied.
	        if (copyToFieldName instanceof String) {
	            copyToFieldAsArray.add(copyToFieldName.toString());
	        } else if (copyToFieldName instanceof List) {
	            copyToFieldAsArray = (List)copyToFieldName;
	        }
	        if (!copyToFieldAsArray.equals("null")) {
	            for (int i = 0; i < copyToFieldAsArray.size(); i++) {
	                String fieldName = String.valueOf(copyToFieldAsArray.get(i));
	                // Vector targets are skipped so vector values are never joined into one
	                // string.
	                if(vectorFieldsList.contains(fieldName)){
	                    continue;
	                }
	                // Values copied to the same target are joined with one space, and an empty
	                // existing value is replaced. Example: "a" then "b" gives "a b".
	                if (copyToFieldMap.containsKey(fieldName)) {
	                    String copyFieldValue = copyToFieldMap.get(copyToFieldAsArray.get(i)).toString();
	                    if (copyFieldValue.equalsIgnoreCase("")) {
	                        copyFieldValue = value;
	                    }
	                    else{
	                        copyFieldValue = copyFieldValue + " " + value;
	                    }
	                    copyToFieldMap.put(fieldName, copyFieldValue);
	                } else {
	                    copyToFieldMap.put(fieldName, value);
	                }
	            }
	        }
	    }

	    /**
	     * Meta comes from fieldPropMap first, then commonFieldPropMap, each read from its "im"
	     * entry. The returned flag is isFacetFieldInvolved as updated for every copied field.
	     */
	    private boolean addCopyToFieldsToDocument(HashMap copyToFieldMap, Map fieldPropMap, Map commonFieldPropMap,Map defaultIndexMetaMap,
	                                              JSONObject customConfigMeta, String storeName, StringBuilder nonEmptyBlob, StringBuilder searchBlob,
	                                              StringBuilder encryptedBlob,  Document document, Map perFieldAnalyzerDataMap, String serviceName,
	                                              boolean isFacetFieldInvolved, String moduleId, String ldId,boolean isNewFieldModel) throws Exception
	    {
	        for (Object fieldName : copyToFieldMap.keySet()) {
	            String fieldValue = (String) copyToFieldMap.get(fieldName);
	            String field = fieldName.toString();
	            // A "time" target also gets addTimeField, in addition to normal processing below.
	            if(field.equals("time")){addTimeField(fieldValue,document,isNewFieldModel);}
	            Map currentMetaMap = new HashMap<>();
	            if (fieldPropMap != null && fieldPropMap.containsKey(field)) {
	                Map currentField = (Map) fieldPropMap.get(field);
	                if (currentField.containsKey("im")) {
	                    currentMetaMap = (Map) currentField.get("im");
	                }
	            }
	            else if (commonFieldPropMap != null && commonFieldPropMap.containsKey(field)) {
	                Map currentField = (Map) commonFieldPropMap.get(field);
	                if (currentField.containsKey("im")) {
	                    currentMetaMap = (Map) currentField.get("im");
	                }
	            }
	            int fieldType = getIndexMeta(currentMetaMap, defaultIndexMetaMap,customConfigMeta, "t", fieldName.toString());
	            processAndAddField(storeName, currentMetaMap, defaultIndexMetaMap, customConfigMeta, fieldValue, nonEmptyBlob, field, searchBlob, encryptedBlob, document, fieldType, perFieldAnalyzerDataMap, serviceName, moduleId, ldId);
	            isFacetFieldInvolved = checkFacetMetaEnabled(currentMetaMap, defaultIndexMetaMap,customConfigMeta, isFacetFieldInvolved, fieldName.toString());
	        }
	        return isFacetFieldInvolved;
	    }

	    /**
	     * The result is a new list, so callers can change it without touching the meta map. A
	     * missing key makes addAll throw NullPointerException.
	     */
	    protected ArrayList getFileList(Map currentMeta, String key)
	    {
	        ArrayList fileList = new ArrayList();
	        List fileArr = (List) currentMeta.get(key);
	        fileList.addAll(fileArr);
	        return fileList;
	    }

	    /**
	     * Any failure here is logged and recorded as minor code 11 instead of being thrown. A bad
	     * file field does not stop the rest of the document.
	     */
	    private void processAndAddFileField(String serviceName ,Document document, Properties cleanUpProps, String fldName, String dfsFileName, String dfsServiceName, String dfsBlockId, int fileFormat, ArrayList fileExcludeList, StringBuilder nonEmptyFieldsBlob, boolean isEarEnabled, String fileStoreName) throws Exception{
	        ByteArrayInputStream byteArrayInputStream = null;
	        Field field = null;
	        try {
	            // contentMap is loaded from DFS only when it is still null, and is reused for
	            // every later file field on this instance. Fields missing from it are skipped.
	            if(fileFormat == 3) {
	                if (contentMap == null) {
	                    contentMap = new HashMap();
	                    getFileContentsFromDFS(serviceName,cleanUpProps, dfsServiceName, dfsBlockId, dfsFileName, fldName, isEarEnabled, fileStoreName);
	                }
	                //contentMap holds the file contents with the field name as the key
	                if (contentMap.containsKey(fldName)) {
	                    field = getFieldForStream(fldName, contentMap.get(fldName));
	                    if (field != null) {
	                        nonEmptyFieldsBlob.append(fldName).append(" ");
	                        document.add(field);
	                    }
	                }
	            }
	            else if(fileFormat == 2 && !fileExcludeList.isEmpty()) {
	                // fetch the file once into contentMap; on failure read the field and each excluded field separately
	                  try {
	                      if (contentMap == null) {
	                          contentMap = new HashMap();
	                          getFileContentsInContentMap(serviceName,cleanUpProps, dfsServiceName, dfsBlockId, dfsFileName, fldName, fileExcludeList, isEarEnabled, fileStoreName);
	                      }
	                      // Every entry in contentMap is added, not just fldName.
	                      Iterator iter = contentMap.keySet().iterator();
	                      while (iter.hasNext()) {
	                          String fieldName = (String) iter.next();
	                          field = getFieldForStream(fieldName, contentMap.get(fieldName));
	                          if (field != null) {
	                              document.add(field);
	                          }
	                      }
	                  }
	                  catch(Exception ex){
	                      LOGGER.info("Exception during file read ",ex);
	                      // The fallback reads fldName without the excluded fields. It then reads
	                      // each excluded field on its own, passing true, so each one becomes a
	                      // separate document field.
	                      byteArrayInputStream = getFileContentsFromDFS(serviceName,cleanUpProps, dfsServiceName, dfsBlockId, dfsFileName, fileFormat, fldName, fileExcludeList, false, isEarEnabled, fileStoreName);
	                      field = getFieldForStream(fldName, byteArrayInputStream);
	                      if (field != null) {
	                          document.add(field);
	                      }

	                      for(int i=0;i<fileExcludeList.size();i++) {
	                          String privateFieldName = (String) fileExcludeList.get(i);
	                          ArrayList fileIncludeList = new ArrayList();
	                          fileIncludeList.add(privateFieldName);
	                          byteArrayInputStream = getFileContentsFromDFS(serviceName,cleanUpProps, dfsServiceName, dfsBlockId, dfsFileName, fileFormat, privateFieldName, fileIncludeList, true, isEarEnabled, fileStoreName);
	                          field = getFieldForStream(privateFieldName, byteArrayInputStream);
	                          if (field != null) {
	                              document.add(field);
	                          }
	                      }
	                  }
	            }
	            else {
	                byteArrayInputStream = getFileContentsFromDFS(serviceName, cleanUpProps, dfsServiceName, dfsBlockId, dfsFileName, fileFormat, fldName, new ArrayList(), false, isEarEnabled, fileStoreName);
	                field = getFieldForStream(fldName, byteArrayInputStream);
	                if (field != null) {
	                    document.add(field);
	                }
	            }
	        }
	        catch(Exception e)
	        {
	            String message = "Exception processing FILE field : "+fldName+" from the DFS file : /"+fileStoreName+"/"+dfsServiceName+"/"+dfsFileName+" from DFS Block : "+dfsBlockId+" Message : "+e.getMessage();
	            LOGGER.info(message+" ",e);
	            addToMinorException(message, 11);
	        }
	    }
	    protected void delayFileRead() throws NumberFormatException {
	        // The delay is in milliseconds, default 1. Zero or a negative value disables it, and a
	        // non-numeric setting throws NumberFormatException.
	        int perDocDelay = Integer.parseInt(SearchProperties.getSearchSystemProperty("PER_FILE_READ_DELAY", "1"));
	        if(perDocDelay > 0) {
	            try {
	                Thread.sleep(perDocDelay);
	            } catch(Exception e) {
	                LOGGER.info("Exception in thread sleep for perdoc delay", e);
	            }
	        }
	    }


	      private boolean isGeoLatitudeLongitudeFields(JSONObject allFieldsObject) throws Exception {
	        // Both keys must be present and non-empty once converted to a string. A non-numeric
	        // value still fails later in getDouble.
	        if (allFieldsObject.has("latitude") && allFieldsObject.has("longitude") && !(""+allFieldsObject.get("latitude")).isEmpty() && !(""+allFieldsObject.get("longitude")).isEmpty()) {
	            return true;
	        }
	        return false;
	    }
	    private void addGeoFields(JSONObject allFieldsObject, Document document, boolean isNewFieldModel) throws Exception {
	        // Geo fields from top-level latitude/longitude are only added for the old field model.
	        if(!isNewFieldModel&&isGeoLatitudeLongitudeFields(allFieldsObject)) {
	            double latitudeDouble = allFieldsObject.getDouble("latitude");
	            double longitudeDouble = allFieldsObject.getDouble("longitude");
	            String geoFieldKey = LuceneIndexConstants.get(LuceneIndexConstants.Field.GEO,isNewFieldModel);
	            // Spatial4j's pointXY takes x = longitude and y = latitude, while LatLonPoint
	            // below takes latitude first.
	            Point point = SpatialContext.GEO.getShapeFactory().pointXY(longitudeDouble, latitudeDouble);
	            document.add(new StoredField(geoFieldKey,SpatialContext.GEO.getFormats().getWktWriter().toString(point)));
	            document.add(new LatLonPoint(geoFieldKey, latitudeDouble, longitudeDouble));
	            document.add(new LatLonDocValuesField(geoFieldKey, latitudeDouble, longitudeDouble));
	        }
	    }

	    /**
	     * This overload uses vector similarity type 1 and treats the field as not being an EAR
	     * migration field.
	     */
	    protected void processAndAddField(String fldName, String value, Document document, int fieldType, int indexType, int stored, int addToDocvalue, int isFacetField, int isSplitValues, int isMultiValued , String moduleid, String docid) throws Exception{
	        processAndAddField(fldName, value, document, fieldType, indexType, stored, addToDocvalue, isFacetField, isSplitValues, isMultiValued, 1, moduleid, docid, 0);
	  }

	    protected void processAndAddField(String fldName, String value, Document document, int fieldType, int indexType, int stored, int addToDocvalue, int isFacetField, int isSplitValues, int isMultiValued, int vectorSimilarityType, String moduleid, String docid, int isEarMigrationField) throws Exception
	    {
	        Field field = null;
	        try {

	            LOGGER.debug("fldName " + fldName + " value " + value + " fieldType " + fieldType + " stored " + stored+ " indexType " + indexType + " ModuleId " + moduleid + " ld_id " + docid +" isFacetField " + isFacetField +" addToDocvalue " + addToDocvalue);

	            // The empty and "null" check is repeated here for callers that come straight to
	            // this method.
	            if(value == null || "".equals(value.trim()) || value.equals("null")) { // No i18n
	                return ;
	            }
	            // This returns before addDocValueAndFacetField, so such a field gets no doc values
	            // or facets either.
	            if(indexType == 0 && stored == 0) {
	                LOGGER.debug(fldName+" Field is configured as NOT_INDEXED and NOT_STORED. In lucene, it doesn't make sense to have a field that is neither indexed nor stored");
	                return ;
	            }
	            if(fieldType == 0) { // Value type is String
	                FieldType stringFieldType = getFieldTypeForStrField(indexType, stored);
	                field = null;

	                // Index type 5 lowercases the value before indexing, using Locale.ENGLISH.
	                if(indexType == 5) {
	                    value=value.toLowerCase(Locale.ENGLISH);
	                }
	                // The "is_migrated" flag is added at most once per document, however many
	                // migration fields it has.
	                if(isEarMigrationField  == 1) {
	                    IndexableField isMigratedField = document.getField("is_migrated");
	                    if (isMigratedField == null) {
	                        FieldType flagFieldType = getFieldTypeForStrField(1, 1);
	                        Field earMigratedFlagField = new Field("is_migrated", String.valueOf(1), flagFieldType);
	                        document.add(earMigratedFlagField);
	                    }
	                }
	                field = new Field(fldName, value, stringFieldType);
					document.add(field);
	            } else if(fieldType == 1) {
	                // The numeric types always add a point for range queries plus a StoredField.
	                // The stored and indexType flags are not consulted for them.
	                long longValue = Long.parseLong(value);
	                document.add(new LongPoint(fldName,longValue));
	                document.add(new StoredField(fldName,longValue));
	            } else if(fieldType == 2) {
	                int intValue =  Integer.parseInt(value);
	                document.add(new IntPoint(fldName,intValue));
	                document.add(new StoredField(fldName,intValue));
	            } else if(fieldType == 3) {
	                float floatValue = Float.parseFloat(value);
	                document.add(new FloatPoint(fldName,floatValue));
	                document.add(new StoredField(fldName,floatValue));
	            }
	            else if(fieldType == 4) {
	                double doubleValue = Double.parseDouble(value);
	                document.add(new DoublePoint(fldName,doubleValue));
	                document.add(new StoredField(fldName,doubleValue));
	            }
	            else if(fieldType == 8){
	                // The value must be a JSON object with numeric "latitude" and "longitude".
	                // Example: latitude 12.5, longitude 80.2 gives points under "_zs_geo_<name>",
	                // the WKT "POINT(80.2 12.5)", and separate lon/lat DoublePoints.
	                JSONObject radialJSON = new JSONObject(value);
	                double latitudeDouble = radialJSON.getDouble("latitude");
	                double longitudeDouble = radialJSON.getDouble("longitude");
	                String geoField = "_zs_geo_" + fldName;
	                document.add(new LatLonPoint(geoField, latitudeDouble, longitudeDouble));
	                document.add(new LatLonDocValuesField(geoField, latitudeDouble, longitudeDouble));
	                String wktPoint = "POINT(" + longitudeDouble + " " + latitudeDouble + ")";
	                document.add(new StoredField(geoField, wktPoint));
	                //also store the original value under the field name
	                document.add(new StoredField(fldName,value));
	                document.add(new DoublePoint("_zs_geo_lon_"+fldName,longitudeDouble));
	                document.add(new DoublePoint("_zs_geo_lat_"+fldName,latitudeDouble));
	            }
	            else if(fieldType == 6) {
	                addToMinorException("PHONE_NUMBER handling NOT IMPLEMENTED", 12);
	            }
	            else if(fieldType == 7) {
	                addToMinorException("ID handling NOT IMPLEMENTED", 12);
	            }
	            else if (fieldType == 12){
	                // The raw vector text is also stored under the same name, so it can be
	                // returned as given.
	                document.add(new KnnFloatVectorField(fldName, getVectorAsFloat(value), getVectorSimilarityFunction(vectorSimilarityType)));
	                document.add(new StoredField(fldName,value));
	            }
	            addDocValueAndFacetField(document,fieldType,fldName,value, addToDocvalue, isFacetField, isSplitValues, isMultiValued);
	        } catch(NumberFormatException | JSONException e) {
	            String message = new StringBuilder("Exception while adding field to the lucene document :::   FieldName : ").append(fldName).append("  FieldType : ").append(fieldType).append("  FieldValue : ").append(value).append("  module id : ").append(moduleid).append("  Document id : ").append(docid).toString();
	            if(batchMode == false)
	            {
	                LOGGER.info(message, e);
	                throw  new FSException ("Exception while getting new Lucene Document : "+message,56);
	            }
	            LOGGER.info(message, e);
	            addToMinorException(message, 57, fldName, ""+fieldType, value, moduleid, docid);
	        } catch(IllegalArgumentException e) {
	            if(fieldType != 12){
	                String message = new StringBuilder("Exception while adding field to the lucene document :::   FieldName : ").append(fldName).append("  FieldType : ").append(fieldType).append("  FieldValue : ").append(value).toString();
	                LOGGER.info(message, e);
	                throw new Exception(message, e);
	            }
	            String message = new StringBuilder("Exception while adding Vector field to the lucene document :::   FieldName : ").append(fldName).append("  FieldType : ").append(fieldType).append("  FieldValue : ").append(value).append("  module id : ").append(moduleid).append("  Document id : ").append(docid).toString();
	            LOGGER.info(message, e);
	            addToMinorException(message, 100, fldName, ""+fieldType, value, moduleid, docid);
	        } catch(Exception e) {
	            String message = new StringBuilder("Exception while adding field to the lucene document :::   FieldName : ").append(fldName).append("  FieldType : ").append(fieldType).append("  FieldValue : ").append(value).toString();
	            LOGGER.info(message, e);
	            throw new Exception(message, e);
	        }
	    }

    private void addDocValueAndFacetField(Document document, int fieldType, String fldName, String value, int addToDocvalue, int isFacetField, int isSplitValues, int isMultiValued) throws Exception {
        if (isMultiValued == 0) {
            // A doc value is added only for single-valued fields, and then either on request or
            // for field types 1 to 4. A type 0 field can get both a doc value and a facet.
            if ((addToDocvalue == 1) || (fieldType == 2) || (fieldType == 1)
                    || (fieldType == 3) || (fieldType == 4)) {
                addDocValueToDocument(document, fldName, fieldType, value);
            }
        }
        if (fieldType == 0 && isFacetField == 1) {
            // Locale.ENGLISH keeps lowercasing independent of the default locale.
            value = value.toLowerCase(Locale.ENGLISH);
            if (isSplitValues == 1) {
                // Splitting takes precedence over isMultiValued. Parts are not trimmed and
                // trailing empty parts are dropped: "a, b," gives "a" and " b". An empty value
                // gives one empty facet.
                String valuesArr[]=value.split(",");
                // The facet config is marked multi-valued before several facet fields with the
                // same name are added.
                addMultiValuedFacetConfig(fldName);
                for (String newValue : valuesArr) {
                    document.add(new SortedSetDocValuesFacetField(fldName, newValue));
                }
                
            }

            else if (isMultiValued == 1) {
                addMultiValuedFacetConfig(fldName);
                document.add(new SortedSetDocValuesFacetField(fldName, value));
                
            } else {
                document.add(new SortedSetDocValuesFacetField(fldName, value));
            }
        }
    }
    

    /**
     * Reads every zip entry of the DFS file into the content map.
     *
     * @exception Exception incase of error while getting file contents
     */
    protected void getFileContentsFromDFS(String serviceName, Properties cleanUpProps, String dfsServiceName, String dfsBlockId, String dfsFileName, String fldName, boolean isEarEnabled, String fileStoreName) throws Exception {
        InputStream dfsInputStream = null;
        FSClient dfsClient = null;
        ZipInputStream zipInputStream = null;
        try {
            // A stream set on the field is used once in place of a store read, and the finally
            // block clears the field so the next call reads from the store again.
            if (this.dfsInputStream != null) {
                dfsInputStream = this.dfsInputStream;
            } else {
                dfsClient = ZSComponent.getFSClient(fileStoreName, dfsServiceName, dfsBlockId);

                long start = System.currentTimeMillis();
                dfsInputStream = dfsClient.read(dfsFileName, dfsBlockId, false, false);
                addStreamReadTime(this.operationType, System.currentTimeMillis() - start);
            }
            dfsInputStream = getDFSGZipInputStream(dfsInputStream, isEarEnabled, fileStoreName, serviceName);
            zipInputStream = new ZipInputStream(dfsInputStream);
            addFilesCount(this.operationType, 1);
            ZipEntry ze;
            int BUF_LEN = 1024;
            byte[] buffer = new byte[BUF_LEN];

            while ((ze = zipInputStream.getNextEntry()) != null) {
                // Every entry is counted, including the ones skipped below.
                addFilesCountInZip(this.operationType, 1);
                String entryName = ze.getName();
                if (isSkipEntry(entryName)) {
                    continue;
                }
                byte[] readBytes = readZipEntry(zipInputStream, buffer);
                addStreamSize(this.operationType, readBytes.length);
                handleNonDefaultFileFieldEntries(entryName, readBytes);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Streams and the client are not closed here; they are handed to the caller through
            // cleanUpProps, keyed by the field name so several fields can share one Properties.
            // The stream recorded is the outermost wrapper.
            if (zipInputStream != null) {
                cleanUpProps.put(fldName + "zipInputStream", zipInputStream);
            }
            if (dfsInputStream != null) {
                this.dfsInputStream = null;
                cleanUpProps.put(fldName + "dfsis", dfsInputStream);
            }
            if (dfsClient != null) {
                cleanUpProps.put(fldName + "dfsClient", dfsClient);
            }
        }
    }

    private byte[] readZipEntry(ZipInputStream zipInputStream, byte[] buffer) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        int bytesRead;
        // ZipInputStream returns -1 at the end of the current entry, so this reads exactly one
        // entry. Unlike writeToStream, there is no memory limit here.
        while ((bytesRead = zipInputStream.read(buffer)) != -1) {
            bout.write(buffer, 0, bytesRead);
        }
        return bout.toByteArray();
    }

    protected void getFileContentsInContentMap(String serviceName, Properties cleanUpProps, String dfsServiceName, String dfsBlockId, String dfsFileName, String contentFieldName, ArrayList privateCommentFileList, boolean isEarEnabled, String fileStoreName) throws Exception {
        ZipInputStream zipInputStream = null;
        InputStream dfsInputStream = null;
        FSClient dfsClient = null;
        try {
            if (this.dfsInputStream != null) {
                dfsInputStream = this.dfsInputStream;
            } else {
                dfsClient = ZSComponent.getFSClient(fileStoreName, dfsServiceName, dfsBlockId);

                long start = System.currentTimeMillis();
                dfsInputStream = dfsClient.read(dfsFileName, dfsBlockId, false, false);
                addStreamReadTime(this.operationType, System.currentTimeMillis() - start);
            }
            dfsInputStream = getDFSGZipInputStream(dfsInputStream, isEarEnabled, fileStoreName, serviceName);
            zipInputStream = new ZipInputStream(dfsInputStream);
            addFilesCount(this.operationType, 1);
            ZipEntry ze;
            int BUF_LEN = 1024;
            byte[] buffer = new byte[BUF_LEN];
            // ramUsed adds up over all entries of the file, not per entry, so the limit bounds the
            // total kept in memory for one call.
            int ramUsed=0;
            int ramLimit=getRamLimit();
            ByteArrayOutputStream defaultContentOut = new ByteArrayOutputStream();
            if(LOGGER.isDebugEnabled()){
                LOGGER.debug("privateCommentFileList " + privateCommentFileList);
            }            
            while ((ze = zipInputStream.getNextEntry()) != null) {
                String entryName = ze.getName();
                addFilesCountInZip(this.operationType, 1);
                if (isSkipEntry(entryName)) {
                    continue;
                }

                // Entries not listed in privateCommentFileList are joined, in zip order, into one
                // buffer stored under contentFieldName after the loop; listed entries are stored
                // one by one under their own entry names.
                if (isDefaultFileFieldEntry(entryName, privateCommentFileList)) {
                    LOGGER.debug("getFileContentsInContentMap public " + entryName + " dfsFileName " + dfsFileName);
                    ramUsed=writeToStream(zipInputStream, defaultContentOut, buffer, ramUsed, ramLimit);
                    continue;
                }
                
                LOGGER.debug("getFileContentsInContentMap " + entryName + " dfsFileName " + dfsFileName);
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                ramUsed=writeToStream(zipInputStream, bout, buffer, ramUsed, ramLimit);

                byte[] readBytes = bout.toByteArray();
                addStreamSize(this.operationType, readBytes.length);
                handleNonDefaultFileFieldEntries(entryName, readBytes);
            }
            byte[] readBytes = defaultContentOut.toByteArray();
            addStreamSize(this.operationType, readBytes.length);
            contentMap.put(contentFieldName, new ByteArrayInputStream(readBytes));
        } catch (Exception e) {
            throw e;
        } finally {
            if (zipInputStream != null) {
                cleanUpProps.put(contentFieldName+"zipInputStream_memory", zipInputStream);
            }
            if (dfsInputStream != null) {
                this.dfsInputStream = null;
                cleanUpProps.put(contentFieldName+"dfsis_memory", dfsInputStream);
            }
            if (dfsClient != null) {
                cleanUpProps.put(contentFieldName+"dfsClient_memory", dfsClient);
            }
        }
    }
    
    private int getRamLimit(){
        // The property must parse as an int; a non-numeric value throws NumberFormatException. The
        // default is 5000000 bytes.
        return Integer.parseInt(SearchProperties.getSearchSystemProperty("RAM_LIMIT", "5000000"));
    }
    
    private int writeToStream(ZipInputStream zipInputStream, ByteArrayOutputStream bout, byte[] buffer, int ramUsed, int ramLimit) throws IOException{
        int bytesRead;
            while ((bytesRead = zipInputStream.read(buffer, 0, buffer.length)) != -1) {
                bout.write(buffer, 0, bytesRead);
                ramUsed+=bytesRead;
                // The check runs after each write, so the total can pass the limit by up to one
                // buffer before the throw. With the default limit of 5000000 and 4999500 bytes
                // used, a 1024-byte read gives 5000524 and throws. The whole content map is
                // cleared, including entries from earlier calls.
                if(ramUsed>ramLimit){
                    contentMap.clear();
                    throw new IOException("File Size is huge. So we should try to read file private as well as public separately from common dfs");
                }
            }
        return ramUsed;
    }
    
    protected void handleNonDefaultFileFieldEntries(String entryName, byte[] readBytes) throws Exception {
        // An entry name seen twice keeps only the last content.
        contentMap.put(entryName, new ByteArrayInputStream(readBytes));
    }

    protected boolean isDefaultFileFieldEntry(String entryName, ArrayList privateCommentFileList) {
        // A null list throws NullPointerException; any name not in the list counts as default
        // content.
        return !privateCommentFileList.contains(entryName);
    }

    protected InputStream getDFSGZipInputStream(InputStream dfsInputStream, boolean isEarEnabled, String fileStoreName, String serviceName) throws Exception {
        // The stored file is gunzipped first and only then decrypted, so the outer gzip layer
        // wraps the encrypted data; swapping the two wrappers would break reading. Only the
        // unencrypted path is buffered here.
        dfsInputStream = new GZIPInputStream(dfsInputStream, BUFFERSIZE);
        if (isEarEnabled) {
            dfsInputStream = EARUtil.getDecryptedInputStream(fileStoreName, dfsInputStream);
        } else {
            dfsInputStream = new BufferedInputStream(dfsInputStream);
        }
        return dfsInputStream;
    }

    protected void skipFile(InputStream dfsInputStream) throws IOException {
        int c = 0;
        int BUF_LEN = 1024;
        byte[] bufr = new byte[BUF_LEN];
        // Reads to end of stream and throws the data away, leaving the stream at its end.
        while ((c = dfsInputStream.read(bufr, 0, BUF_LEN)) != -1) {
            // drain the stream
        }
    }

    /**
     * zip file format 2 (entries concatenated), gzip file format 1
     *
     * @return ByteArrayInputStream the file conents
     *
     * @exception Exception incase of error while getting file contents
     */
    protected ByteArrayInputStream getFileContentsFromDFS(String serviceName, Properties cleanUpProps, String dfsServiceName, String dfsBlockId, String dfsFileName, int fileFormat, String fldName, ArrayList fileList, boolean isInclude, boolean isEarEnabled, String fileStoreName) throws Exception {
        BufferedInputStream bis = null;
        GZIPInputStream gzip = null;
        ZipInputStream zipInputStream = null;
        ConcatenatedZipEntryInputStream concatenatedZipEntryInputStream = null;
        InputStream dfsInputStream = null;
        FSClient dfsClient = null;
        try {
            if (this.dfsInputStream != null) {
                dfsInputStream = this.dfsInputStream;
            } else {
                dfsClient = ZSComponent.getFSClient(fileStoreName, dfsServiceName, dfsBlockId);

                long start = System.currentTimeMillis();
                dfsInputStream = dfsClient.read(dfsFileName, dfsBlockId, false, false);
                addStreamReadTime(this.operationType, System.currentTimeMillis() - start);
            }
            addFilesCount(this.operationType, 1);
            addFilesCountInZip(this.operationType, 1);
            dfsInputStream = getDFSGZipInputStream(dfsInputStream, isEarEnabled, fileStoreName, serviceName);
            // Format 1 expects a second gzip layer inside the already gunzipped (and, with EAR,
            // decrypted) stream, so its content must be compressed twice.
            if (fileFormat == 2) {
                zipInputStream = new ZipInputStream(dfsInputStream);
                // The first entry is read here and handed over together with the stream. An empty
                // fileList picks the constructor without a file filter.
                ZipEntry nextEntry = zipInputStream.getNextEntry();

                if (!fileList.isEmpty()) {
                    concatenatedZipEntryInputStream = new ConcatenatedZipEntryInputStream(zipInputStream, nextEntry, fileList, isInclude);
                } else {
                    concatenatedZipEntryInputStream = new ConcatenatedZipEntryInputStream(zipInputStream, nextEntry);
                }
                bis = new BufferedInputStream(concatenatedZipEntryInputStream);
                return convertToByteArrayInputStream(bis);

            } else if (fileFormat == 1) {
                gzip = new GZIPInputStream(dfsInputStream);
                bis = new BufferedInputStream(gzip);
                return convertToByteArrayInputStream(bis);
            } else {
                // The finally block still registers any streams opened before this throw.
                throw new FSException("Unknown File Format : " + fileFormat);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (bis != null) {
                cleanUpProps.put(fldName + "bis", bis);
            }
            if (gzip != null) {
                cleanUpProps.put(fldName + "gzip", gzip);
            }
            if (concatenatedZipEntryInputStream != null) {
                cleanUpProps.put(fldName + "concatenatedZipEntryInputStream", concatenatedZipEntryInputStream);
            }
            if (zipInputStream != null) {
                cleanUpProps.put(fldName + "zipInputStream", zipInputStream);
            }

            if (dfsInputStream != null) {
                this.dfsInputStream = null;
                cleanUpProps.put(fldName + "dfsis", dfsInputStream);
            }
            if (dfsClient != null) {
                cleanUpProps.put(fldName + "dfsClient", dfsClient);
            }
        }
    }

    private static boolean isBlockExistsForGivenDirectory(String storeName, String dfsDirectorySuffix, String dfsBlockId)
    {
        FSClient dfsClient =  null;
        try{
            dfsClient =  ZSComponent.getFSClientForWrite(storeName, dfsDirectorySuffix, dfsBlockId, (short) -1);
            List<BlockInfo> fInfoList = dfsClient.getBlockList(false);
            for(BlockInfo fInfo : fInfoList)
            {
                if(fInfo.getBlockId().equals(dfsBlockId))
                {
                    return true;
                }
            }
        }
        catch(Exception e){
            LOGGER.info("Error while checking isBlockExists",e);
            // Any failure while listing blocks reports the block as existing.
            return true;
        }
        finally{
            // The client is always closed; a failure while closing is only logged.
            try{
                if(dfsClient != null)
                    dfsClient.close();
            }
            catch(Exception e){
                LOGGER.info("Exception in returning DFSClient. " ,e);
            }
        }
        return false;
    }

    protected void addToMinorException(String message, int code) {
        addToMinorException(message, code, null, null, null, null, null);
    }

    private void addToMinorException(String message, int code, String fieldName, String fieldType, String fieldValue, String moduleId, String docid) {
        minorExceptionList.add(new IndexException(message, code, fieldName, fieldType, fieldValue, moduleId, docid));
    }

    protected void throwMinorException() throws Exception {
        // Always throws code 10, whether or not anything was collected in minorExceptionList.
        throw new FSException("Minor Exception in this document ", 10);
    }

    private void addAllTimeFields(long timeVal, Document document, boolean isNewFieldModel) throws Exception {
        Date dateVal = new Date(timeVal);
        // DateTools formats in GMT, so the strings are yyyy, yyyyMM and yyyyMMdd in GMT, not local
        // time.
        String yearStr = DateTools.dateToString(dateVal, DateTools.Resolution.YEAR);
        String monthStr = DateTools.dateToString(dateVal, DateTools.Resolution.MONTH);
        String dayStr = DateTools.dateToString(dateVal, DateTools.Resolution.DAY);
        String yearFieldKey = LuceneIndexConstants.get(LuceneIndexConstants.Field.YEAR, isNewFieldModel);
        Field yearField = getTimeField(yearFieldKey, yearStr, Field.Store.NO, 2);
        document.add(yearField);
        String monthFieldKey = LuceneIndexConstants.get(LuceneIndexConstants.Field.MONTH, isNewFieldModel);
        Field monthField = getTimeField(monthFieldKey, monthStr, Field.Store.NO, 2);
        document.add(monthField);
        String dayFieldKey = LuceneIndexConstants.get(LuceneIndexConstants.Field.DAY, isNewFieldModel);
        Field dayField = getTimeField(dayFieldKey, dayStr, Field.Store.NO, 2);
        document.add(dayField);
    }

    private void addTimeField(String timeStr, Document document, boolean isNewFieldModel) throws Exception {
        // The value is epoch milliseconds; null, empty and non-numeric values add no time fields,
        // and a non-numeric value is only logged.
        if (timeStr != null && !timeStr.equals("")) {
            try {
                long time = Long.parseLong(timeStr);
                addAllTimeFields(time, document, isNewFieldModel);
            } catch (NumberFormatException ne) {
                LOGGER.info("Number format exception occured while adding time field ", ne);
            }
        }
    }

    public void renameBlock(String storeName) throws Exception {
        LOGGER.info("renaming blocks in " + storeName);
        String chunk = ZSComponent.getFSMethodClient().getCurrentPath();
        File indexDirectory = new File(chunk);
        File[] oldIndexFiles = getFileList(indexDirectory);
        // Old files must be gone before the move, because Files.move without REPLACE_EXISTING
        // fails when the target name already exists. File.delete returns false rather than
        // throwing, so failed deletes go unreported.
        for (File file : oldIndexFiles) {
            LOGGER.info("deleting old index file " + file.toString());
            file.delete();
        }
        File newIndex = new File(chunk, "newDirectory");
        File[] newIndexFiles = getFileList(newIndex);
        Path currentPath = null;
        Path newPath = null;
        for (File file : newIndexFiles) {
            currentPath = Paths.get(file.getAbsolutePath());
            newPath = Paths.get(chunk + "//" + file.getName());
            LOGGER.info("moving file " + file.toString() + "     from " + currentPath.toString() + "  to " + newPath.toString());
            Files.move(currentPath, newPath);
        }
        LOGGER.info("remove newIndex directory file " + newIndex.getAbsolutePath());
        // This succeeds only if every file was moved out; a non-empty directory is not deleted.
        newIndex.delete();
        File tempIndex = new File(chunk, "tempDirectory");
        if (tempIndex.exists()) {
            File[] tempIndexFiles = getFileList(tempIndex);
            if (tempIndexFiles != null) {
                for (File file : tempIndexFiles) {
                    LOGGER.info("deleting temp index file " + file.toString());
                    file.delete();
                }
            }
            LOGGER.info("remove temp directory file " + tempIndex.getAbsolutePath());
            tempIndex.delete();
        }
    }

    public void copyTempBlock(String storeName) throws Exception {
        LOGGER.info("copying blocks for " + storeName);
        String chunk = ZSComponent.getFSMethodClient().getCurrentPath();
        File indexDirectory = new File(chunk);
        // A temp folder will be created to maintain a copy of original index files
        File tempIndex = new File(chunk, "tempDirectory");
        // An existing tempDirectory is kept as is, so repeated calls never overwrite the first
        // copy. Files.copy would fail on a name that already exists.
        if (!tempIndex.exists()) {
            tempIndex.mkdir();
            File[] indexFiles = getFileList(indexDirectory);
            Path currentPath = null;
            Path newPath = null;
            for (File file : indexFiles) {
                currentPath = Paths.get(file.getAbsolutePath());
                newPath = Paths.get(tempIndex + "//" + file.getName());
                LOGGER.info("moving file " + file.toString() + "     from " + currentPath.toString() + "  to " + newPath.toString());
                Files.copy(currentPath, newPath);
            }
        }
    }

    /*
       Method for calculating chunk size
     */
    public JSONObject getChunkSize(String storeName) throws Exception {
        LOGGER.info("Calculating chunk size");
        String chunk = ZSComponent.getFSMethodClient().getCurrentPath();
        long size = 0;
        JSONObject resultJSON = new JSONObject();
        try {
            File indexDirectory = new File(chunk);
            // A missing directory still reports SUCCESS with CHUNK_SIZE 0 and no FILE_COUNT.
            if (indexDirectory.exists()) {
                File[] indexFiles = getFileList(indexDirectory);
                for (File file : indexFiles) {
                    size += file.length();
                }
                resultJSON.put("FILE_COUNT", indexFiles.length);
            }
            resultJSON.put("CHUNK_SIZE", size);
            resultJSON.put("STATUS", "SUCCESS");
            return resultJSON;
        } catch (Exception ex) {
            LOGGER.error("Exception while getting chunk size ", ex);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            resultJSON.put("STATUS", "FAILURE");
            resultJSON.put("EXCEPTION_MESSAGE", sw.toString());
            // The failure JSON, including the stack trace, becomes the exception message, so
            // callers must parse the message to read STATUS.
            throw new Exception(resultJSON.toString());
        }

    }
    

    public void removeTempBlock(String storeName) throws Exception {
        LOGGER.info("remove temp blocks in " + storeName);
        String chunk = ZSComponent.getFSMethodClient().getCurrentPath();
        File newIndex = new File(chunk, "newDirectory");
        if (newIndex.exists()) {
            File[] newIndexFiles = getFileList(newIndex);
            if (newIndexFiles != null) {
                for (File file : newIndexFiles) {
                    LOGGER.info("deleting new index file " + file.toString());
                    file.delete();
                }
            }
            LOGGER.info("remove new directory file " + newIndex.getAbsolutePath());
            newIndex.delete();
        }
        File tempIndex = new File(chunk, "tempDirectory");
        removeTempBlock(tempIndex);

        // Runs after both named directories have been handled, whatever their state.
        deleteInnerDirectoriesAlone(chunk);
    }
    
    public void removeTempBlock(HashMap deleteInfoMap) throws Exception {
        String chunk = ZSComponent.getFSMethodClient().getCurrentPath();
        // String concatenation turns a missing key into the name "null", so the directory deleted
        // is then chunk/null.
        String tempIndexName = ""+deleteInfoMap.get("tempIndexName");
        LOGGER.info("remove temp blocks in " + chunk);
        File tempIndex = new File(chunk, tempIndexName);
        deleteRecursively(tempIndex);
    }

    private void deleteRecursively(File directory) throws IOException {
    // Children are deleted first because File.delete cannot remove a non-empty directory; a plain
    // file is deleted directly.
    if (directory.isDirectory()) {
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
    }
    directory.delete();
}
    
    private void removeTempBlock(File tempIndex) {
        if (tempIndex.exists()) {
            File[] tempIndexFiles = getFileList(tempIndex);

            if (tempIndexFiles != null) {
                // Only the top-level entries are deleted; if a subdirectory is not empty, the
                // final delete of tempIndex fails without an error.
                for (File file : tempIndexFiles) {
                    LOGGER.info("deleting temp index file " + file.toString());
                    file.delete();
                }
            }

            LOGGER.info("remove temp directory file " + tempIndex.getAbsolutePath());
            tempIndex.delete();
        }
    }

    public void unZipBlock(String fileName) throws Exception {
        String chunk = ZSComponent.getFSMethodClient().getCurrentPath();
        File file = new File(chunk, fileName);
        FileInputStream fileInputStream = null;
        ZipInputStream zipInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));

            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                // Create a new file and copy data to it
                Path path = Paths.get(chunk, zipEntry.getName());
                // Reject entries that would be written outside the chunk directory
                if (!path.toAbsolutePath().normalize().startsWith(Paths.get(chunk).toAbsolutePath().normalize())) {
                    throw new IOException("Invalid zip entry: " + zipEntry.getName());
                }
                // Files.copy without options throws if the target already exists. An entry that
                // repeats an existing file name stops the extraction.
                Files.copy(zipInputStream, path.toAbsolutePath());
                zipInputStream.closeEntry();
            }
        } finally {
            if (zipInputStream != null) {
                zipInputStream.close();
            }
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }

        // Delete the zip file
        if (!file.delete()) {
            throw new IOException("Failed to delete the zip file: " + file.getAbsolutePath());
        }
    }


    public void doRemoteBlockCopy(String metaIndex) throws Exception {
        try {
            copyBlock(metaIndex, "NNRSB1:", 3);
        } catch (Exception e) {
            LOGGER.info("In Remoteblockcopy Method of Indexer : Exception happened", e);
            throw e;
        }
    }

    public void doRemote2BlockCopy(String metaIndex) throws Exception {
        try {
            copyBlock(metaIndex, "NNG:", 10);
        } catch (Exception e) {
            LOGGER.info("In Remote2blockcopy Method of Indexer : Exception happened", e);
            throw e;
        }
    }

    public void doBlockCopy(String metaIndex) throws Exception {
        try {
            copyBlock(metaIndex, "NN_Search:", 1);
        } catch (Exception e) {
            LOGGER.info("In blockCopy Method of Indexer : Exception happened", e);
            throw e;
        }
    }

    /**
     * The writer is closed in all cases, including one passed in by the caller, so the caller must
     * not use it afterwards.
     */
    private void mergeIndex(String chunkID, HashMap mergeObject, IndexWriter writer) throws Exception {
        resetWriter();
        String storeName = (String) mergeObject.get("storeName"); //No I18N
        long start = System.currentTimeMillis();
        // A writer is built from mergeObject only when the caller passed none.
        IndexWriter indexWriter = writer == null ? getWriter(chunkID, storeName, mergeObject) : writer;
        try {
            int maxSegments = 1;
            if (mergeObject.containsKey("maxSegment")) { //No I18N
                // The maxSegment value must be an Integer, because unboxing another number type
                // throws ClassCastException. When the key is absent, the index is merged down to 1
                // segment.
                maxSegments = (int) mergeObject.get("maxSegment"); //No I18N
            }
            indexWriter.forceMerge(maxSegments);
            LOGGER.info("Force merge completed for storeName-" + storeName + " chunkID-" + chunkID + " Time taken-" + (System.currentTimeMillis() - start) + " ms"); //No I18N

        } catch (Exception e) {
            LOGGER.error("Exception while force merge for storeName-" + storeName + " chunkID-" + chunkID, e); //No I18N
            throw e;
        } finally {
            this.closeIndexWriter(indexWriter);
        }
    }

    private JSONObject getAnalyzerObj(HashMap mergeObject) {
        if (mergeObject.containsKey("a")) { //No I18N
            // The "a" value must be a JSON string. When the key is absent, an empty object is
            // returned.
            return new JSONObject((String) mergeObject.get("a")); //No I18N
        }
        return new JSONObject();
    }

    private JSONObject getIndexSimilarityObj(HashMap mergeObject) {
        if (mergeObject.containsKey("sim")) { //No I18N
            return new JSONObject((String) mergeObject.get("sim")); //No I18N
        }
        return new JSONObject();
    }

    private IndexWriter getWriter(String chunkID, String storeName, HashMap mergeObject) throws Exception {
        JSONObject analyzerPerFieldData = getAnalyzerObj(mergeObject);
        JSONObject perFieldSimilarityData = getIndexSimilarityObj(mergeObject);
        LOGGER.info("Force Merge started for storeName-" + storeName + " chunkID-" + chunkID); //No I18N
        String serviceName = (String) mergeObject.get("service");
        JSONObject customAnalyzerJson = new JSONObject();
        if (mergeObject.get("cu_a_c") != null) {
            // The value's toString must yield JSON, so either a String or a JSON object is
            // accepted.
            customAnalyzerJson = new JSONObject(mergeObject.get("cu_a_c").toString());
        }
        return getWriter(chunkID, storeName, false, analyzerPerFieldData.toMap(), perFieldSimilarityData.toMap(), serviceName, FieldConfigHelperUtil.convertJSONMaptoJMap(customAnalyzerJson));
    }

    public void splitIndex(HashMap splitIndexObject) throws Exception {
        long overAllTime = System.currentTimeMillis();
        String chunk = ZSComponent.getFSMethodClient().getCurrentPath();

        HashMap optimiseConfigMap = (HashMap) splitIndexObject.get("optimise_config");
        //Updating mandatory variables for Lucene Index Writer
        String storeName = (String) optimiseConfigMap.get("storeName");
        JSONObject analyzerPerFieldData = getAnalyzerObj(optimiseConfigMap);
        JSONObject perFieldSimilarityData = getIndexSimilarityObj(optimiseConfigMap);
        String serviceName = (String) optimiseConfigMap.get("service");
        JSONObject customAnalyzerJson = new JSONObject();
        if (optimiseConfigMap.get("cu_a_c") != null) {
            customAnalyzerJson = new JSONObject(optimiseConfigMap.get("cu_a_c").toString());
        }
        // The presence of group_vs_segment_list selects segment-wise splitting. Otherwise the
        // split runs by doc-count ranges from start_vs_end_list.
        boolean isSegmentWiseSplit = splitIndexObject.containsKey("group_vs_segment_list");

        if (isSegmentWiseSplit) {
            List<HashMap> splitGroupsList = (List<HashMap>) splitIndexObject.get("group_vs_segment_list");
            LOGGER.info("Segment wise split index started for the chunk -> " + chunk + ", Service : " + serviceName + ", StoreName: " + storeName);
            DirectoryReader reader = DirectoryReader.open(this.NIOFSDirectoryOpen(chunk));
            Map<String, List<LeafReaderContext>> groupedLeaves = groupingTheSegmentsAsReadersObjects(reader, splitGroupsList);

            File splitIndexParentDirectory = new File(chunk, "splitIndex");
            createDirectory(splitIndexParentDirectory);

            ArrayList<SplitIndexSegmentWiseCallable> segmentSplitWiseCallables = new ArrayList<>();

            // Groups are looked up by the names split_1 through split_n, where n is the number of
            // groups. The keys in group_vs_segment_list must follow exactly that pattern.
            for (int i = 1; i <= groupedLeaves.size(); i++) {
                String folderName = "split_" + i;
                List<LeafReaderContext> readersForGroup = groupedLeaves.get(folderName);
                SplitIndexSegmentWiseCallable splitIndexSegmentWiseCallable = new SplitIndexSegmentWiseCallable(folderName, storeName, serviceName, readersForGroup, analyzerPerFieldData, customAnalyzerJson, perFieldSimilarityData, splitIndexParentDirectory);
                segmentSplitWiseCallables.add(splitIndexSegmentWiseCallable);
            }

            handleFinalResponse(segmentSplitWiseCallables, chunk);
            LOGGER.info("Time taken to complete segment wise split index for the chunk -> " + chunk + "  is " + (System.currentTimeMillis() - overAllTime) + ""
                    + " ms, Service : " + serviceName + ", StoreName: " + storeName);
        } else {
            IndexWriter writer = getNewWriter(chunk, storeName, false, analyzerPerFieldData.toMap(), perFieldSimilarityData.toMap(), serviceName, customAnalyzerJson.toMap());

            List<HashMap> docsCountSplitUp = (List<HashMap>) splitIndexObject.get("start_vs_end_list");

            long start = System.currentTimeMillis();
            // The parent is force merged before any copy is made, so every split folder starts
            // from the same merged state. The s/e ranges then refer to the same internal doc ids
            // in each copy. mergeIndex closes this writer when it finishes.
            mergeIndex(chunk, optimiseConfigMap, writer);
            LOGGER.info("Time taken to finish parent block optimise is " + (System.currentTimeMillis() - start) + " ms, " + //No I18N
                    " Service : " + serviceName + ", StoreName : " + storeName + ", ChunkId : " + chunk); //No I18N

            File splitIndexParentDirectory = new File(chunk, "splitIndex");
            createDirectory(splitIndexParentDirectory);

            ArrayList<SplitIndexDocCountWiseCallable> splitIndexDocCountWiseCallables = new ArrayList<>();

            for (int i = 0; i < docsCountSplitUp.size(); i++) {
                HashMap startVsEndMap = docsCountSplitUp.get(i);
                String folderName = "" + startVsEndMap.get("fn");
                // The values are parsed through their string form, so an Integer, a Long or a
                // numeric string are all accepted. A non-numeric value throws before any task is
                // submitted.
                int startRange = Integer.parseInt("" + startVsEndMap.get("s"));
                int endRange = Integer.parseInt("" + startVsEndMap.get("e"));
                //create a folder inside splitIndex and copy the chunk contents(including . files) into the curresponding folder
                File splitBlock = new File(splitIndexParentDirectory.getAbsolutePath(), folderName);
                createDirectory(splitBlock);
                LOGGER.info("Split Block DocsCount Range," +
                        " start : " + startRange + ", end : " + endRange + ", folderName : " + folderName + //No I18N
                        ", Service : " + serviceName + ", StoreName : " + storeName + ", ChunkId : " + chunk); //No I18N
                SplitIndexDocCountWiseCallable splitIndexDocCountWiseCallable = new SplitIndexDocCountWiseCallable(serviceName, storeName, chunk, splitBlock, startRange, endRange, analyzerPerFieldData, customAnalyzerJson, perFieldSimilarityData, optimiseConfigMap);
                splitIndexDocCountWiseCallables.add(splitIndexDocCountWiseCallable);
            }
            handleFinalResponse(splitIndexDocCountWiseCallables, chunk);
            LOGGER.info("Time taken to complete split index for the chunk -> " + chunk + "  is " + (System.currentTimeMillis() - overAllTime) + ""
                    + " ms, Service : " + serviceName + ", StoreName: " + storeName);
        }
    }


    private void handleFinalResponse(List<? extends Callable<Object>> splitCallables, String chunk) throws Exception {
        Exception t = new Exception();
        boolean isSplitSuccess = true;
        List<Future<Object>> futureList;
        // invokeAll waits until every task is done, so cleanup runs only after no task is still
        // writing.
        futureList = splitIndexExecutor.invokeAll(splitCallables);
        for (Future future : futureList) {
            try {
                future.get();
            } catch (Exception e) {
                // Only the last failure in list order is kept. It arrives wrapped in the
                // ExecutionException thrown by Future.get.
                t = e;
                isSplitSuccess = false;
            }
        }

        if (!isSplitSuccess) {
            // On any failure the inner directories of the chunk are removed before the error is
            // rethrown.
            deleteInnerDirectoriesAlone(chunk);
            throw t;
        }
    }

    private Map<String, List<LeafReaderContext>> groupingTheSegmentsAsReadersObjects(DirectoryReader reader, List<HashMap> splitGroupsList) {
        List<LeafReaderContext> leaves = reader.leaves();
        Map<String, List<LeafReaderContext>> groupedLeaves = new HashMap<>();
        Map<String, String> segmentToGroup = new HashMap<>();

        // Initialize grouped leaves and segment-to-group mapping
        for (HashMap groups : splitGroupsList) {
            for (Object groupName : groups.keySet()) {
                groupedLeaves.put((String) groupName, new ArrayList<>());
                // Each group's value must be a HashSet of segment names. Any other type fails this
                // cast.
                HashSet<String> segments = (HashSet<String>) groups.get(groupName);

                // Prepopulate segment-to-group mapping
                for (String segment : segments) {
                    segmentToGroup.put(segment, (String) groupName);
                }
            }
        }

        // Group leaves using the mapping
        for (LeafReaderContext leaf : leaves) {
            // Leaves of a DirectoryReader opened on a directory are SegmentReaders, which expose
            // the segment name used for grouping.
            SegmentReader sr = (SegmentReader) leaf.reader();
            SegmentCommitInfo sci = sr.getSegmentInfo();
            String segName = sci.info.name;

            // A segment that belongs to no group is left out of every split. If a segment name
            // appears in two groups, the group read last wins.
            String groupName = segmentToGroup.get(segName);
            if (groupName != null) {
                groupedLeaves.get(groupName).add(leaf);
            }
        }

        return groupedLeaves;
    }

    class SplitIndexSegmentWiseCallable implements Callable<Object> {

        private String groupName;
        private String storeName;
        private String serviceName;
        private List<LeafReaderContext> readers;
        private JSONObject analyzerPerFieldData;
        private JSONObject customAnalyzerJson;
        private JSONObject perFieldSimilarityData;
        private File splitIndexParentDirectory;

        public SplitIndexSegmentWiseCallable(String groupName, String storeName, String serviceName, List<LeafReaderContext> readers, JSONObject analyzerPerFieldData, JSONObject customAnalyzerJson,
                                             JSONObject perFieldSimilarityData, File splitIndexParentDirectory) {
            this.groupName = groupName;
            this.storeName = storeName;
            this.serviceName = serviceName;
            this.readers = readers;
            this.analyzerPerFieldData = analyzerPerFieldData;
            this.customAnalyzerJson = customAnalyzerJson;
            this.perFieldSimilarityData = perFieldSimilarityData;
            this.splitIndexParentDirectory = splitIndexParentDirectory;
        }

        @Override
        public Object call() throws Exception {
            try {
                LOGGER.info("Segment wise split started for the group : " + groupName + ", Service : " + serviceName + ", StoreName : " + storeName);
                File childDirectory = new File(splitIndexParentDirectory.getAbsolutePath(), groupName);
                createDirectory(childDirectory);

                IndexWriter writerForChild = getNewWriter(childDirectory.getAbsolutePath(), storeName, false, analyzerPerFieldData.toMap(), perFieldSimilarityData.toMap(), serviceName, customAnalyzerJson.toMap());
                long start = System.currentTimeMillis();
                for (LeafReaderContext readerContext : this.readers) {
                    // addIndexes copies whole segments into the child index without re-analyzing
                    // its documents.
                    writerForChild.addIndexes((CodecReader) readerContext.reader());
                }
                writerForChild.commit();
                closeIndexWriter(writerForChild);
                LOGGER.info("Completed segment wise split for the group : " + groupName + ", Service : " + serviceName + ", " +
                        "StoreName : " + storeName + "in this time " + (System.currentTimeMillis() - start));
            } catch (Exception e) {
                LOGGER.info("Exception occurred while doing segment wise split for the group : " + groupName + ", Service : " + serviceName + ", " +
                        "StoreName : " + storeName, e);
                File childDirectory = new File(splitIndexParentDirectory.getAbsolutePath(), groupName);
                // On failure the partly written child folder is removed before the error
                // propagates to handleFinalResponse.
                removeTempBlock(childDirectory);
                throw e;
            }
            return null;
        }
    }

    class SplitIndexDocCountWiseCallable implements Callable<Object> {

        private String serviceName;
        private String storeName;
        private String chunkId;
        private JSONObject analyzerPerFieldData;
        private JSONObject customAnalyzerJson;
        private JSONObject perFieldSimilarityData;
        private HashMap optimiseConfigMap;
        private File splitBlock;
        private int startRange;
        private int endRange;

        public SplitIndexDocCountWiseCallable(String serviceName, String storeName, String chunk, File splitBlock, int startRange, int endRange,
                                              JSONObject analyzerPerFieldData, JSONObject customAnalyzerJson, JSONObject perFieldSimilarityData, HashMap optimiseConfigMap) {
            this.serviceName = serviceName;
            this.storeName = storeName;
            this.chunkId = chunk;
            this.splitBlock = splitBlock;
            this.startRange = startRange;
            this.endRange = endRange;
            this.analyzerPerFieldData = analyzerPerFieldData;
            this.customAnalyzerJson = customAnalyzerJson;
            this.perFieldSimilarityData = perFieldSimilarityData;
            this.optimiseConfigMap = optimiseConfigMap;
        }

        @Override
        public Object call() throws Exception {
            try {
                File indexDirectory = new File(chunkId);
                // Each task first copies the merged chunk into its own split folder, then deletes
                // everything outside its doc range.
                copyBlockToLocal(indexDirectory, splitBlock);
                String chunkID = splitBlock.getAbsolutePath();
                IndexWriter writerForLocalCopy = getNewWriter(chunkID, storeName, false, analyzerPerFieldData.toMap(), perFieldSimilarityData.toMap(), serviceName, customAnalyzerJson.toMap());
                long start = System.currentTimeMillis();
                LOGGER.info("Going to execute delete documents in the index -> " + splitBlock.getName() + ", Service : " + serviceName + ","
                        + " StoreName : " + storeName + ", Chunk : " + chunkId);
                deleteDocumentsInSplitIndex(writerForLocalCopy, startRange, endRange);
                LOGGER.info("Time taken to delete documents in the index -> " + splitBlock.getName() + "  is " + (System.currentTimeMillis() - start) + "ms ," + //No I18N
                        " Service : " + serviceName + ", StoreName : " + storeName + ", Chunk : " + chunkId); //No I18N
                start = System.currentTimeMillis();
                // The writer must be closed before another writer is opened on the same folder,
                // since Lucene allows only one IndexWriter per directory.
                closeIndexWriter(writerForLocalCopy);
                LOGGER.info("TimeTaken to close writer -> " + (System.currentTimeMillis() - start) + ", Service : " + serviceName + ", StoreName : "
                        + storeName + ", Chunk : " + chunkId);

                Thread.sleep(1000);
                start = System.currentTimeMillis();
                IndexWriter writerForLocalCopyMerge = getNewWriter(chunkID, storeName, false, analyzerPerFieldData.toMap(), perFieldSimilarityData.toMap(), serviceName, customAnalyzerJson.toMap());
                // The second writer force merges the copy, which rewrites its segments so the
                // documents deleted above are physically dropped.
                mergeIndex(chunkID, optimiseConfigMap, writerForLocalCopyMerge);
                LOGGER.info("Time taken to optimise split index -> " + splitBlock.getName() + "  is " + (System.currentTimeMillis() - start) + "ms ," + //No I18N
                        " Service : " + serviceName + ", StoreName : " + storeName + ", Chunk : " + chunkId);
            } catch (Exception e) {
                LOGGER.info("Exception occurred while doing split Index for the splitFolder " + splitBlock.getName() + ", Service : " + serviceName + "," +
                        " StoreName : " + storeName + ", Chunk : " + chunkId, e);
                // The split folder is removed on failure, so a failed range leaves no partial copy
                // behind.
                removeTempBlock(splitBlock);
                throw e;
            }
            return null;
        }
    }

    public void deleteOtherServiceDataInLocalDir(HashMap deleteMap) throws Exception {
        LOGGER.info("SPLIT INDEX :: Going to delete data in local directory(temp_directory). DeleteMap : " + deleteMap.toString());
        long overAllTime = System.currentTimeMillis();
        String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
        String storeName = (String) deleteMap.get("storename"); //No I18N
        String service = (String) deleteMap.get("service"); //No I18N
        IndexWriter writerForLocalDir = null;
        try {
            // Null analyzer and similarity maps are passed here.
            writerForLocalDir = this.getNewWriter(chunkID + File.separator + "tempDirectory", storeName, false, null, null, service, null);
            BooleanQuery.Builder builder = new BooleanQuery.Builder();
            // A lone MUST_NOT clause matches no documents, so MatchAllDocsQuery is required. The
            // result is that every document whose "service" term differs from the given service is
            // deleted.
            builder.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
            builder.add(new TermQuery(new Term("service", service)), BooleanClause.Occur.MUST_NOT);
            Query query = builder.build();
            LOGGER.info("SPLIT INDEX :: Going to delete other service data in local dir. Service: " + service + " StoreName: " + storeName + " Final Delete Query : " + query);
            writerForLocalDir.deleteDocuments(new Query[]{query});
            LOGGER.info("SPLIT INDEX :: Force merging deletes in local dir. Service: " + service + " StoreName: " + storeName);
            // forceMergeDeletes reclaims the space taken by the deleted documents, and commit then
            // makes the result durable.
            writerForLocalDir.forceMergeDeletes();
            LOGGER.info("SPLIT INDEX :: Committing index after delete other service data in local dir. Service: " + service + " StoreName: " + storeName);
            writerForLocalDir.commit();
        } catch (Exception e) {
            LOGGER.error("SPLIT Index :: Exception while deleting other service data in local dir. Service: " + service + " StoreName: " + storeName, e);
            throw e;
        } finally {
            this.closeIndexWriter(writerForLocalDir);
        }
        LOGGER.info("SPLIT INDEX :: Delete other service data in local dir completed. Time taken is " + (System.currentTimeMillis() - overAllTime) + " ms, Service : " + service + ", StoreName: " + storeName);
    }

    private void deleteDocumentsInSplitIndex(IndexWriter writer, int start, int end) throws Exception {
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        Query rangeQuery = new Lucene9InternalDocIdRangeQuery(start, end);
        // A query made only of a MUST_NOT clause matches nothing, so MatchAllDocsQuery supplies
        // the set to subtract from. Every document outside the range query is deleted and the ones
        // inside it are kept.
        builder.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        builder.add(rangeQuery, BooleanClause.Occur.MUST_NOT);
        writer.deleteDocuments(builder.build());
        writer.commit();
    }

    private void resetWriter() {
        // This drops the reference only; it does not close the writer.
        this.bulkIndexWriter = null;
    }

    private void createDirectory(File dir) {
        if (!dir.exists()) {
            // Only the last path element is created, so the parent directory must already exist.
            dir.mkdir();
        }
    }

    private void copyBlockToLocal(File sourceDir, File destnDir) throws Exception {
        File[] indexFiles = getFileList(sourceDir);
        for (File file : indexFiles) {
            Path currentPath = Paths.get(file.getAbsolutePath());
            Path newPath = Paths.get(destnDir + "//" + file.getName());
            LOGGER.info("moving file " + file + "     from " + currentPath + "  to " + newPath);
            // The copy has no replace option, so a file already present in the destination folder
            // makes the task fail.
            Files.copy(currentPath, newPath);
        }
    }

  /**
   * A "gridName" key in metaIndex overrides the grid passed here.
   */
  public void doZipRemoteBlockCopy(String metaIndex) throws Exception {
    try {
      zipCopyBlock(metaIndex,"NNRSB1:",3);
    }
    catch(Exception e) {
      LOGGER.info("In Remoteblockcopy Method of Indexer : Exception happened",e);
      throw e;
    }

  }

  /**
   * Copy Block for additional DFS.
   */
  public void doZipRemote2BlockCopy(String metaIndex) throws Exception {
    try {
      zipCopyBlock(metaIndex,"NNG:",10);
    }
    catch(Exception e) {
      LOGGER.info("In Remote2blockcopy Method of Indexer : Exception happened",e);
      throw e;
    }
  }

  /**
   * Returns No Of Files in Index Folder.
   */
  public JSONObject getNoOfIndexFiles(String metaIndex) throws Exception {
    JSONObject resultJSON = new JSONObject();
    int noOfFiles = -1;
    try {
      JSONObject metaIndexObj = new JSONObject(metaIndex);
      File chunkForRefreshIndex = getChunkForRefreshIndex(metaIndexObj);
      LOGGER.info("FilePath => "+chunkForRefreshIndex.getPath());
      File[] filesList = getFileList(chunkForRefreshIndex);
      if( filesList != null ) {
        noOfFiles = filesList.length;
      }
      resultJSON.put("STATUS","SUCCESS");
      resultJSON.put("NO_OF_FILES",noOfFiles);
      return resultJSON;
    }
    catch(Exception e) {
      resultJSON.put("STATUS","FAILURE");
      LOGGER.info("In getNoOfIndexFiles Method of Indexer : Exception happened",e);
      throw e;
    }
  }

  public void doZipBlockCopy( String metaIndex) throws Exception {
    try {
      zipCopyBlock(metaIndex,"NN_Search:",1);
    }catch(Exception e) {
      LOGGER.info("In blockCopy Method of Indexer : Exception happened",e);
      throw e;
    }
  }

  /**
   * Creates dummy file for a specified size at index folder.
   */
  public void createDummyFile(String metaindex) throws Exception
  {
    long start = System.currentTimeMillis();
    RandomAccessFile rf = null;
    try
    {
      JSONObject metaIndexObj = new JSONObject(metaindex);
      long size = metaIndexObj.getLong("size_required");
      String fileName = ""+metaIndexObj.get("file_name");
      String path = ZSComponent.getFSMethodClient().getCurrentPath();
      String fpath = path+"/"+fileName;
      File baseDir = new File(path+"/").getCanonicalFile();
      File target = new File(fpath).getCanonicalFile();
      // Rejects a file name that resolves outside the current path (for example through "../") or
      // to the current path itself. A name like "a/../b" still passes because it resolves inside.
      if(!target.toPath().startsWith(baseDir.toPath()) || target.equals(baseDir))
      {
        throw new FSException("Invalid file name : "+fileName, 61);
      }
      rf = new RandomAccessFile(fpath,"rw");
      // Seeking to size-1 and writing one byte extends the file to exactly size bytes without
      // writing the rest. For example, size 1048576 gives a 1 MiB file whose last byte is "0". A
      // size below 1 makes the seek fail, which surfaces as the FSException below.
      rf.seek(size-1);
      rf.write("0".getBytes());
    }
    catch(Exception e)
    {
      // Every failure, including a rejected name, reaches the caller as this same FSException with
      // code 61.
      throw new FSException("Exception while creating dummy file : ", 61);
    }
    finally
    {
      try
      {
        if(rf != null)
        {
          rf.close();
        }
      }
      catch(Exception e)
      {
        LOGGER.info("error while closing Random Access file ",e);
      }
    }
    LOGGER.debug("Time taken for creating Dummy file is" + (System.currentTimeMillis() - start) );
  }

  /**
   * Copies the block backup into the DFS.
   */
  private void copyBlock(String metaIndex,String gridName,int clientType) throws FSException , Exception
  {
    // "service" wins over "serviceName", and "storeName" over "storename"; if neither store key
    // exists, get throws. dfsPathName defaults to the service name, which stays null when neither
    // service key is given. A "gridName" in metaIndex replaces the gridName argument.
    String storeName = null,dfsPathName = null,serviceName=null;
    boolean deleteReadPath = false;
    File indexDirectory = null;
    boolean enableAtomicWrite = true;
    JSONObject metaIndexObject = new JSONObject(metaIndex);
    if(metaIndexObject.has("service"))
    {
      serviceName= ""+metaIndexObject.get("service");
    }else if(metaIndexObject.has("serviceName")){
      serviceName = ""+metaIndexObject.get("serviceName");
    }
    if(metaIndexObject.has("storeName")){
      storeName = ""+metaIndexObject.get("storeName");
    }else{
      storeName = ""+metaIndexObject.get("storename");
    }
    if(metaIndexObject.has("dfsPathName")){
      dfsPathName = ""+metaIndexObject.get("dfsPathName");
    }else{
      dfsPathName = serviceName;
    }
    if(metaIndexObject.has("enableAtomicWrite"))
    {
      // parseBoolean takes any value, so anything other than "true" (ignoring case) turns atomic
      // write off.
      enableAtomicWrite = Boolean.parseBoolean(""+metaIndexObject.get("enableAtomicWrite"));
    }
    if(metaIndexObject.has("deleteCopyPath") )
    {
      // getBoolean is stricter here and throws JSONException for a value that is not a boolean or
      // "true"/"false".
      deleteReadPath = metaIndexObject.getBoolean("deleteCopyPath");
    }
    if(metaIndexObject.has("gridName"))
    {
      gridName = ""+metaIndexObject.get("gridName");
    }

    short replication = getNumberOfReplications(storeName,dfsPathName,gridName,clientType,metaIndexObject);
    indexDirectory = getChunkForRefreshIndex(metaIndexObject);

    copyBlock(serviceName,storeName,dfsPathName,deleteReadPath,gridName,replication,indexDirectory,enableAtomicWrite);
  }

  protected void copyBlock(String serviceName,String storeName,String dfsPathName,boolean deleteReadPath,String gridName,short replication,File indexDirectory, boolean enableAtomicWrite) throws FSException , Exception
  {
    long start = System.currentTimeMillis();
    FSClient dfsCl = null;
    String chunkID = null;
    long fileSize = 0;
    try
    {
      dfsCl = ZSComponent.getFSClientForWrite(storeName,dfsPathName,gridName,replication);

      String chunkLogicalName = storeName+"/"+dfsPathName+"/";
      // A random long plus the current millis keeps block names from colliding between concurrent
      // copies.
      String fName = (""+secureRandom.nextLong())+"_"+System.currentTimeMillis();
      String filePath = "/"+fName;
      BlockInfo fInfo =  dfsCl.getBlockForWrite(filePath);
      fInfo.setFileName(fName);
      fInfo.setAbsolutePath(chunkLogicalName);
      LOGGER.debug("blockId" + fInfo.getBlockId());
      File[] filesList =  getFileList(indexDirectory);
      // When the directory is missing or holds no eligible files, the method returns without
      // writing. The finally block still runs, but no DoCopyBlock entry is logged.
      if(filesList == null || filesList.length == 0) //no need to create empty block
      {
        LOGGER.info("Block Copy Failure due to empty block :: " + filesList + " for block " + fInfo.getBlockId() );
        return ;
      }
      // Atomic writes are limited to 50 files. A larger set is refused before anything is written,
      // and the catch below turns it into the code-28 FSException.
      if(enableAtomicWrite && filesList.length > ATOMIC_WRITE_HARD_LIMIT)
      {
        String expMsg = "CopyBlock :: Exception for "+storeName+" for chunkID "+chunkID+" :: fileCount is more than 50";
        throw new FSException(expMsg,28);
      }
      if(LOGGER.isDebugEnabled()) {
        LOGGER.debug("File"+Arrays.asList(filesList));
      }
      ArrayList<File> fileList= new ArrayList<File>();
      for(int l =0;l<filesList.length ;l++)
      {
        fileList.add(filesList[l]);
      }
      chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
      LOGGER.info("copyBlock - "+chunkID+" storeName-"+storeName+" fileList length-"+fileList.size());
      byte[] buf = new byte[BUFFERSIZE];
      int count = 0;
      if(enableAtomicWrite && ! fileList.isEmpty()){
        // The atomic write is opened with the first file's name and the total file count. It is
        // ended after all files are written, or rolled back in the catch.
        dfsCl.startAtomicWrite(fileList.get(0).getName(),fileList.size());
      }
      for(int fileCnt=0;fileCnt<fileList.size();fileCnt++){
        OutputStream fos = null;
        File file = fileList.get(fileCnt);
        LOGGER.info("Indexer ::  block transfer back up file  "+file+" size is "+file.length());
        long filelen = file.length();
        String fileName = file.getName();
        DataInputStream din = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("filePath",fileName);
        jsonObject.put("overwrite",false);
        jsonObject.put("replicationCount",replication);
        jsonObject.put("gzipWrite",false);
        fos = dfsCl.write(jsonObject);
        int tempTotalBytes = 0;
        try{
          // Each read asks for at most one buffer or the remaining length. A file that grows
          // during the copy is cut at the length read before copying began.
          while (filelen > 0) {
            int bytesRead = din.read(buf, 0,(int)Math.min(filelen, buf.length) );
            fos.write(buf,0,bytesRead);
            filelen -= bytesRead;
            tempTotalBytes += bytesRead ;
            // Throttle: once 10485760 bytes (the 10 MB default) have been written for one file,
            // the thread sleeps COPY_BLOCK_WRITE_SLEEP ms (default 100) and the counter restarts.
            // Both properties are read again for every buffer, so a change takes effect during a
            // copy. A non-numeric value throws and fails the whole copy.
            if(tempTotalBytes >= Long.parseLong(SearchProperties.getSearchSystemProperty("COPY_BLOCK_WRITE_THROTTLE_SIZE","10485760")) ) {       // default 10MB size
              Thread.sleep(Integer.parseInt( SearchProperties.getSearchSystemProperty("COPY_BLOCK_WRITE_SLEEP","100") ));   // default wait of 100ms
              tempTotalBytes = 0;
            }
          }
        }finally {
          din.close();
          fos.close();
        }
        // Every 100 files the copy also pauses for blkReceiveDelay ms. An interrupt only ends that
        // pause early.
        if(++count == 100){
          try {
            Thread.sleep(blkReceiveDelay);
          } catch(InterruptedException e){}
          count = 0;
        }
        fileSize = fileSize + file.length();
      }
      if(enableAtomicWrite && dfsCl.isAtomicWriteAlive())
      {
        dfsCl.endAtomicWrite();
      }
      LOGGER.info("BlockCopy block- "+chunkID+" storeName-"+storeName+" timetaken-"+(System.currentTimeMillis() - start));
    }catch(Exception e) {
      try
      {
        // On any failure the atomic write is rolled back when enabled. Rollback errors are only
        // logged, so the FSException below still reaches the caller.
        if(enableAtomicWrite && dfsCl != null)
        {
          dfsCl.rollbackAtomicWrite();
        }
      }
      catch(Exception ex)
      {
        LOGGER.info("Exception while rollbackAtomic ",ex);
      }
      String expMsg = "CopyBlock : Exception while doCopyBlock for storename"+storeName+" service "+serviceName+" chunkID "+chunkID;
      LOGGER.fatal(expMsg,e);
      LOGGER.info("Exception while rollbackAtomic ",e);
      throw new FSException(expMsg,28);
    }finally {
      // Runs after success, failure and the empty-directory return alike.
      if( deleteReadPath && indexDirectory != null ){
        indexDirectory.delete();

      }
      try {
        LOGGER.debug("Returning DFS client in Block Copy Code");
        if(dfsCl!= null)
          dfsCl.close();
        
      }
      catch(Exception ex)
      {
        LOGGER.info("Exception while returning dfs client ",ex);
      } 
    }
    // Reached only after a successful copy; fileSize is the sum of the copied file lengths.
    DFSDataCollectionUtil.addToBulkIndexLog(batchId,storeName, serviceName, "DoCopyBlock",chunkID, System.currentTimeMillis() - start, 1, 1, 1, fileSize, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0);
  }

  private void zipCopyBlock(String metaIndex,String gridName,int clientType) throws FSException , Exception
  {
    String storeName = null,dfsPathName = null,serviceName=null;
    boolean deleteReadPath = false;
    File indexDirectory = null;
    boolean enableAtomicWrite = true;
    JSONObject metaIndexObject = new JSONObject(metaIndex);
    if(metaIndexObject.has("service"))
    {
      serviceName= ""+metaIndexObject.get("service");
    }else if(metaIndexObject.has("serviceName")){
      serviceName = ""+metaIndexObject.get("serviceName");
    }
    if(metaIndexObject.has("storeName")){
      storeName = ""+metaIndexObject.get("storeName");
    }else{
      storeName = ""+metaIndexObject.get("storename");
    }
    if(metaIndexObject.has("dfsPathName")){
      dfsPathName = ""+metaIndexObject.get("dfsPathName");
    }else{
      dfsPathName = serviceName;
    }
    if(metaIndexObject.has("enableAtomicWrite"))
    {
      enableAtomicWrite = Boolean.parseBoolean(""+metaIndexObject.get("enableAtomicWrite"));
    }
    if(metaIndexObject.has("deleteCopyPath") )
    {
      deleteReadPath = metaIndexObject.getBoolean("deleteCopyPath");
    }
    if(metaIndexObject.has("gridName"))
    {
      gridName = ""+metaIndexObject.get("gridName");
    }

    short replication = getNumberOfReplications(storeName,dfsPathName,gridName,clientType,metaIndexObject);
    indexDirectory = getChunkForRefreshIndex(metaIndexObject);

    zipCopyBlock(serviceName,storeName,dfsPathName,deleteReadPath,gridName,replication,indexDirectory,enableAtomicWrite);
  }

  protected void zipCopyBlock(String serviceName,String storeName,String dfsPathName,boolean deleteReadPath,String gridName,short replication,File indexDirectory, boolean enableAtomicWrite) throws FSException , Exception
  {
    long start = System.currentTimeMillis();
    long fileSize = 0;
    FSClient dfsCl = null;
    String chunkID = null;
    try
    {
      dfsCl = ZSComponent.getFSClientForWrite(storeName,dfsPathName,gridName,replication);

      String chunkLogicalName = storeName+"/"+dfsPathName+"/";
      String fName = (""+secureRandom.nextLong())+"_"+System.currentTimeMillis();
      String filePath = "/"+fName;
      BlockInfo fInfo =  dfsCl.getBlockForWrite(filePath);
      fInfo.setFileName(fName);
      fInfo.setAbsolutePath(chunkLogicalName);
      LOGGER.debug("blockId" + fInfo.getBlockId());
      File[] filesList =  getFileList(indexDirectory);
      if(filesList == null || filesList.length == 0) //no need to create empty block
      {
        LOGGER.info("Block Copy Failure due to empty block :: " + filesList + " for block " + fInfo.getBlockId() );
        return ;
      }
      if(enableAtomicWrite  && filesList != null && filesList.length > 0)
      {
        // The count is 1 because only the single zip file is written, although it is named after
        // the first index file.
        dfsCl.startAtomicWrite(filesList[0].getName(),1);
      }
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("filePath","tmp.zip");
      jsonObject.put("overwrite",false);
      jsonObject.put("replicationCount",replication);
      jsonObject.put("gzipWrite",false);
      OutputStream fos = dfsCl.write(jsonObject);
      ZipOutputStream zipOutputStream = new ZipOutputStream(fos);
      // Level 0 stores entries without deflating, so each entry holds the file's exact bytes and
      // no compression work is done.
      zipOutputStream.setLevel(0);
      try {
        for (File file : filesList) {
          ZipEntry zipEntry = new ZipEntry(file.getName());
          zipOutputStream.putNextEntry(zipEntry);
          Files.copy(file.toPath(), zipOutputStream);
          zipOutputStream.closeEntry();
          fileSize = fileSize + file.length();
        }
      }finally {
        // Closing the zip writes its central directory and also closes the DFS output stream. The
        // atomic write is ended only after that.
        zipOutputStream.close();
      }
      if(LOGGER.isDebugEnabled()) {
        LOGGER.debug("File"+Arrays.asList(filesList));
      }

      if(enableAtomicWrite && dfsCl.isAtomicWriteAlive())
      {
        dfsCl.endAtomicWrite();
      }
      // chunkID is set only on success, so a failure message shows it as null.
      chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
      LOGGER.info("BlockCopy block- "+chunkID+" storeName-"+storeName+" timetaken-"+(System.currentTimeMillis() - start));
    }catch(Exception e) {
      try
      {
        if(enableAtomicWrite && dfsCl != null)
        {
          dfsCl.rollbackAtomicWrite();
        }
      }
      catch(Exception ex)
      {
        LOGGER.info("Exception while rollbackAtomic ",ex);
      }
      String expMsg = "ZipCopyBlock : Exception while doCopyBlock for storename"+storeName+" service "+serviceName+" chunkID "+chunkID;
      LOGGER.fatal(expMsg,e);
      throw new FSException(expMsg,28);
    }finally {
      if( deleteReadPath && indexDirectory != null ){
        indexDirectory.delete();

      }
      try {
        LOGGER.debug("Returning DFS client in Block Copy Code");
        if(dfsCl!= null)
          dfsCl.close();
        
      }
      catch(Exception ex)
      {
        LOGGER.info("Exception while returning dfs client ",ex);
      } 
    }
    DFSDataCollectionUtil.addToBulkIndexLog(batchId,storeName, serviceName, "DoZipCopy",chunkID, System.currentTimeMillis() - start, 1, 1, 1, fileSize, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0);
  }

  private void deleteInnerDirectoriesAlone(String filePath)
  {
    File dir = new File(filePath);
    File[] fileList = dir.listFiles();
    if( fileList == null )
    {
      return;
    }

    for(File file : fileList)
    {
      if(file.isDirectory())
      {
        deleteDirectory(file);
        file.delete();
      }
    }
  }

  // Recursively deletes the contents of the given directory
  private void deleteDirectory(File dir)
  {
    LOGGER.info("Deleting directory");
    File[] fileList = dir.listFiles();
    if( fileList == null )
    {
      return;
    }

    // Children are emptied before they are deleted, because a directory is removed only when
    // empty. dir itself is left for the caller to delete.
    for(File file : fileList)
    {
      if(file.isDirectory())
      {
        deleteDirectory(file);
      }
      file.delete();
    }
  }

  /**
   * Returns only regular files, skipping VERSION, the two zsdummyfile names and subdirectories.
   * Returns null when the directory is null, missing or not a directory; listFiles can also return
   * null on an I/O error.
   */
  protected File[] getFileList(File directory)
  {
    if(directory != null && directory.exists() && directory.isDirectory()){
      return directory.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        if( name.equals("VERSION") || name.equals("zsdummyfile.txt") || name.equals("zsdummyfile1.txt") || (new File(dir,name)).isDirectory() ){
          return false;
        } else {
          return true;
        }
      }
    });
  }
  else {
    return null;
  }
  }

  private void enableBatchMode()
  {
    batchMode = true;
  }

  protected IndexWriter getWriter(String chunkID, String storeName, boolean isBulkOperation, Map perFieldAnalyzerData, Map perFieldSimilarityData, String serviceName,Map customAnalyzerMap) throws Exception
  {
    long startTime = System.currentTimeMillis();
    // One writer is created lazily, then returned for every later call whatever chunkID is passed,
    // until bulkIndexWriter is reset.
    if(this.bulkIndexWriter == null ){
      this.bulkIndexWriter = getNewWriter(chunkID, storeName, isBulkOperation, perFieldAnalyzerData, perFieldSimilarityData,serviceName,customAnalyzerMap);
      long timeTaken = System.currentTimeMillis() - startTime;
      LOGGER.debug("GetWriter,"+chunkID+","+timeTaken);
      return this.bulkIndexWriter;
    }
    else
    {
      LOGGER.debug("From getWriter Method, Reusing IndexWriter:"+this.bulkIndexWriter+" for chunkID:"+chunkID);
    }
    return this.bulkIndexWriter;
  }

  private IndexWriter getNewWriter(String chunkID, String storeName, boolean isBulkOperation, Map perFieldAnalyzerData, Map perFieldSimilarityData, String serviceName, Map customAnalyzerMap ) throws Exception
  {
    LOGGER.debug(" Creating new IndexWriter for chunkID:"+chunkID);
    Analyzer analyzer = new SearchLuceneHelper(serviceName).getAnalyzer(perFieldAnalyzerData ,storeName ,true ,true ,customAnalyzerMap,new Lucene9Impl());
    PerFieldSimilarityWrapper similarity = new PerFieldSimilarityHelper(perFieldSimilarityData,lucene4to9Interface);
    IndexWriterConfig iwc = getIndexWriterConfig(analyzer);
    if(isBulkOperation){
      // For bulk operations the RAM buffer comes from LUCENE_RAM_BUFFER_SIZE in MB (default 16);
      // otherwise Lucene's own default applies. A non-integer value throws NumberFormatException.
      int ramBuffSize = Integer.parseInt(SearchProperties.getSearchSystemProperty("LUCENE_RAM_BUFFER_SIZE","16"));
      iwc.setRAMBufferSizeMB(ramBuffSize);
    }
    iwc.setSimilarity(similarity);
    LOGGER.debug(" Setting perField similarity -->:"+ perFieldSimilarityData);
    // Opens the existing index in the chunk, or creates one if none exists.
    iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
    iwc.setCodec(new Lucene910NoFieldCompressionCodec());
    return new IndexWriter(NIOFSDirectoryOpen(chunkID), iwc);
  }

  protected void closeIndexWriter(IndexWriter writer)
  {
    closeIndexWriter(writer,null,null);
  }

  protected void closeIndexWriter(IndexWriter writer, String serviceName, JSONObject resultJSON)
  {
    try
    {
      // In batch mode the writer stays open so later getWriter calls keep reusing it. Close errors
      // are logged, not thrown.
      if(writer != null && ! batchMode ){
        populateDocumentCount(serviceName, writer, resultJSON);
        writer.close();
        LOGGER.debug(" Closed Writer:"+ writer);
      }else{
        LOGGER.debug(" Not Closing Writer "+ writer +" with batchMode:"+ batchMode);
      }
    }
    catch(Exception e)
    {
      LOGGER.fatal("Exception in closing IndexWriter ",e);
    }
  }

  private void populateDocumentCount(String serviceName, IndexWriter indexWriter, JSONObject resultJSON){
    try {
      // DOCS_COUNT_ENABLED_SERVICES is a comma-separated list matched exactly, without trimming,
      // and the literal "null" default turns it off. For example, "a,b" matches "b", but "a, b"
      // does not.
      String services = SearchProperties.getSearchSystemProperty("DOCS_COUNT_ENABLED_SERVICES","null");
      if(resultJSON != null && serviceName != null && ! serviceName.trim().isEmpty() && ! services.equals("null") && ! services.trim().isEmpty()) {
        List<String> serviceList = Arrays.asList(services.split(","));
        if (serviceList.contains(serviceName)) {
          // Only listed services trigger this commit and get DOCS_COUNT; every non-null resultJSON
          // still gets DOCS_MODIFIED_COUNT.
          indexWriter.commit();
          resultJSON.put("DOCS_COUNT", getNumDocs(indexWriter));
        }
      }
      if(resultJSON != null){
        resultJSON.put("DOCS_MODIFIED_COUNT", totalDocModifiedCount);
      }
    } catch (Exception ex ){
      // Failures here, including a failed commit, are only logged at debug level, and the caller
      // goes on to close the writer.
      LOGGER.debug(" Exception in committing indexWriter:",ex);
    }

  }

    protected void rollBackIndexWriter(IndexWriter writer) throws Exception{
        try{
            // In batch mode the writer is kept across calls, so a rollback would discard the whole
            // batch. Rollback also closes the writer. Failures are logged only.
            if( writer!= null && !batchMode) {
                writer.rollback();
                LOGGER.debug(" Roll Back Writer");
            }else{
                LOGGER.debug(" Not Roll Backing Writer with batchMode:"+batchMode);
            }
        } catch(Exception e){
            LOGGER.fatal("Exception in roll backing IndexWriter ",e);
        }
    }

    private IndexSearcher getNewSearcher(String chunkID,String storeName,Map analyzerPerFieldData,Map perFieldSimilarityData,String serviceName,Map customAnalyzerMap) throws Exception{
        closeSearcher(serviceName,chunkID);
        return getSearcher(chunkID,storeName,analyzerPerFieldData,perFieldSimilarityData,serviceName,customAnalyzerMap);
    }

    private IndexSearcher getSearcher(String chunkID,String storeName,Map analyzerPerFieldData,Map perFieldSimilarityData,String serviceName,Map customAnalyzerMap) throws Exception{
        long startTime=System.currentTimeMillis();
        LOGGER.debug("getSearcher method");
        IndexSearcher searcher=null;

        // The cache path keeps at most one ZohoIndexSearcher per instance and hands it back on
        // every call until closeSearcher clears it. getNewSearcher closes first to force a fresh
        // one.
        if(isSearcherCacheNeedToEnable(chunkID)) {
            if (zohoIndexSearcher!=null) {
                return zohoIndexSearcher.getIndexSearcher();
            }
            boolean hasUncommittedChanges = bulkIndexWriter != null && bulkIndexWriter.hasUncommittedChanges();

            LOGGER.debug(" Creating new IndexSearcher on chunkID:" + chunkID);

            File indexFile = getIndexFile(chunkID);
            // State 3 means the searcher was built here rather than borrowed. A cache lookup below
            // changes it to 1 (search cache) or 2 (index cache). closeSearcher reads this value to
            // decide whether to return the searcher to a cache or close its reader.
            searcherState = 3;
            // A cached searcher only sees the committed index on disk. So the caches are skipped
            // when there is no index yet (indexFile is null) or when the bulk writer holds
            // uncommitted changes, which a cached reader would miss.
            if (indexFile != null && (enableCacheForIndexing || SearchProperties.isCacheEnabledForIndexing(chunkID)) && !hasUncommittedChanges) {//cache
                SearcherCache cache = SearcherCacheFactory.getInstance(1,serviceName);
                zohoIndexSearcher = cache.getSearcherIfCached(indexFile, true, Version.LUCENE_9_10_0.toString());
                searcherState = 1;
                if (zohoIndexSearcher == null) {
                    LOGGER.debug("searcher not available in searcher cache , so we get it from index searcher cache");
                    cache = SearcherCacheFactory.getInstance(2);
                    zohoIndexSearcher = cache.getFromCache(indexFile, true, Version.LUCENE_9_10_0.toString());
                    searcherState = 2;
                }
                LOGGER.debug(" searcher obtained from cache for chunkID:" + chunkID);
                searcher = zohoIndexSearcher.getIndexSearcher();
            } else if (batchMode) {
                IndexWriter writer = getWriter(chunkID, storeName, false, analyzerPerFieldData, perFieldSimilarityData, serviceName, customAnalyzerMap);
                searcher = new IndexSearcher(getIndexReaderFromWriter(writer));
                zohoIndexSearcher=new ZohoIndexSearcher(searcher);
                LOGGER.debug("ZohoIndexSearcher gettingfromwriter," +chunkID);
            } else {
                searcher = new IndexSearcher(getMMapDirectoryReaders(chunkID));
                zohoIndexSearcher=new ZohoIndexSearcher(searcher);
                LOGGER.debug("ZohoIndexSearcher newsearcher," +chunkID);

            }
        }else {
            // DirectoryReader.open(dir) fails when no commit exists, so an empty or new chunk gets
            // its reader from the writer instead. The reader is kept in indexReader so that
            // closeSearcher can close it.
            Directory dir = NIOFSDirectoryOpen(chunkID);
            boolean indexExists = DirectoryReader.indexExists(dir);
            if (indexExists) {
                // Uncommitted bulk changes are visible only through a reader opened from the
                // writer.
                boolean hasUncommittedChanges = bulkIndexWriter != null && bulkIndexWriter.hasUncommittedChanges();
                if (hasUncommittedChanges) {
                    IndexWriter writer = getWriter(chunkID, storeName, false, analyzerPerFieldData, perFieldSimilarityData, serviceName, customAnalyzerMap);
                    searcher = new IndexSearcher(getIndexReaderFromWriter(writer));
                    indexReader = searcher.getIndexReader();
                } else {
                    indexReader = DirectoryReader.open(dir);
                    searcher = new IndexSearcher(indexReader);
                }
                LOGGER.debug(" index directory is " + dir);
            } else {
                IndexWriter writer = getWriter(chunkID, storeName, false, analyzerPerFieldData, perFieldSimilarityData,serviceName,customAnalyzerMap);
                searcher = new IndexSearcher(getIndexReaderFromWriter(writer));
                indexReader = searcher.getIndexReader();
            }

        }

        long timeTaken=System.currentTimeMillis()-startTime;
        LOGGER.debug("GetSearcher,"+chunkID+","+ timeTaken);
        return searcher;
    }

    private void closeSearcher(String serviceName,String chunkId) throws Exception {
        // This overload always passes false, so it releases the searcher even while the field
        // batchMode is true.
        closeSearcher(false,serviceName,chunkId);
    }

    /**
     * With batchMode true, nothing is returned or closed, and zohoIndexSearcher is kept for reuse.
     * Exceptions are logged, never rethrown, so closing cannot fail the caller.
     */
    private void closeSearcher(boolean batchMode,String serviceName,String chunkId) throws Exception {
        try{
            // Without the cache, only the reader opened by the non-cache branch of getSearcher is
            // closed.
            if(!isSearcherCacheNeedToEnable(chunkId)) {
                if(indexReader!=null) {
                    indexReader.close();
                }
                return;
            }
            if (!batchMode ) {
                if(searcherState==1) {
                    SearcherCacheFactory.getInstance(1,serviceName).returnToCache(zohoIndexSearcher,Version.LUCENE_9_10_0.toString());
                    LOGGER.debug("closeSearcher,SEARCHER_CACHE_FOR_SEARCH");
                }else if(searcherState==2) {
                    SearcherCacheFactory.getInstance(2).returnToCache(zohoIndexSearcher,Version.LUCENE_9_10_0.toString());
                    LOGGER.debug("closeSearcher,SEARCHER_CACHE_FOR_INDEX");
                }else if(zohoIndexSearcher!=null) {
                    IndexReader indexReader = zohoIndexSearcher.getIndexSearcher().getIndexReader();
                    if(indexReader!=null) {
                        indexReader.close();
                    }
                    LOGGER.debug("closeSearcher,Reader");
                }else{
                    LOGGER.debug("closeSearcher,not closing Reader with batchMode:"+batchMode);
                }
                zohoIndexSearcher = null;
            }

        } catch(Exception e){
            LOGGER.fatal("Exception in closing searcher ",e);
        }
    }

    /**
     * Defaults to true when the property is unset. The chunk id is not consulted here, though
     * subclasses may override this.
     */
    protected boolean isSearcherCacheNeedToEnable(String chunkId) throws Exception {
        return Configuration.getBoolean("is.searcher.cache.enable", "true");
    }

    /**
     * Acts as a running OR. A true passed in stays true, and a facet flag of 1 turns it true.
     */
    private boolean checkFacetMetaEnabled(Map currentMetaMap,Map defaultIndexMetaMap,JSONObject customConfigMeta,boolean isFacetFieldInvolved,String fieldName){
        int isFacetField = getIndexMeta(currentMetaMap, defaultIndexMetaMap, customConfigMeta, "f", fieldName);
        if(isFacetField == 1){
            isFacetFieldInvolved = true;
        }
        return isFacetFieldInvolved;
    }

    /**
     * Created lazily, so facetsConfig stays null until some field is multi-valued.
     */
    private void addMultiValuedFacetConfig(String multiValuedFacetFieldName){
        if(this.facetsConfig == null){
            this.facetsConfig = new FacetsConfig();
        }
        this.facetsConfig.setMultiValued(multiValuedFacetFieldName,true);
    }

    /**
     * The field must be present in copyFieldsMap with an "im" map. Returns null when there is no
     * usable copy source or when the source is absent from allFieldsObject.
     */
    private String getCopyFieldValue(JSONObject allFieldsObject,Map copyFieldsMap,String fieldName)throws Exception{
        Map currentMetaMap=(Map)((Map)copyFieldsMap.get(fieldName)).get("im");
        String value=null;
        if(currentMetaMap.containsKey("c")){
            String copyField= String.valueOf(currentMetaMap.get("c"));
            // String.valueOf turns a null entry into the text "null", so that text and the empty
            // string both mean no copy source.
            if(copyField != null && !copyField.equals("null") && !copyField.equals("")) {
                if (allFieldsObject.has(copyField)) {
                    value=String.valueOf(allFieldsObject.get(copyField));
                    // When a value is found, "i" must hold an integer. Index type 5 lower-cases
                    // with Locale.ENGLISH so the result does not depend on the JVM default locale.
                    if(value!=null && Integer.parseInt(String.valueOf(currentMetaMap.get("i")))==5){
                        value=value.toLowerCase(Locale.ENGLISH);
                    }
                }
            }
        }
        return value;
    }

    /**
     * Returns null when the directory holds no committed index, and getSearcher uses that to
     * bypass the caches.
     */
    protected File getIndexFile(String chunkID)throws Exception{
        File indexFile = new File(chunkID) ;
        Directory dir=NIOFSDirectoryOpen(chunkID);
        if(DirectoryReader.indexExists(dir)){
            return indexFile;
        }else{
            return null;
        }
    }

    private boolean isGzipFormatEnabled(JSONObject metaChangeObj) throws Exception
    {
        boolean isGzipFormat = false;
        if (metaChangeObj.has("is_gzip_format"))
        {
            // Parsed through its string form, so both Boolean true and the text "true" in any case
            // give true. Everything else gives false.
            isGzipFormat = Boolean.parseBoolean(String.valueOf(metaChangeObj.get("is_gzip_format")));
        }
        return isGzipFormat;
    }

    protected boolean isRefreshInNewDirectory(JSONObject metaChangeObj) throws JSONException
    {
        boolean isNewDirectory = false;
        if (metaChangeObj.has("newDirectory"))
        {
            isNewDirectory = Boolean.parseBoolean(""+metaChangeObj.get("newDirectory"));
        }
        return isNewDirectory;
    }

    private boolean isCopyInTempDirectory(JSONObject metaChangeObj) throws JSONException
    {
        boolean isCopyInTempDirectory = false;
        if (metaChangeObj.has("tempDirectory"))
        {
            isCopyInTempDirectory = Boolean.parseBoolean(""+metaChangeObj.get("tempDirectory"));
        }
        return isCopyInTempDirectory;
    }

    /**
     * A non-blank copyFromPath takes precedence and resolves under the current path. Otherwise
     * newDirectory set to true selects the "newDirectory" subfolder; for example, current path P
     * gives P/newDirectory. Without either, the current path itself is used.
     */
    private File getChunkForRefreshIndex(JSONObject metaIndexObject) throws Exception
    {
        String chunk = ZSComponent.getFSMethodClient().getCurrentPath();
        if(metaIndexObject.has("copyFromPath"))
        {
            String path = (String)metaIndexObject.get("copyFromPath");
            if(path!=null && !path.trim().isEmpty())
            {
                return new File(chunk, path);
            }
        }
        boolean isNewDirectory = false;
        if(metaIndexObject.has("newDirectory"))
        {
            isNewDirectory = Boolean.parseBoolean(""+metaIndexObject.get("newDirectory"));
        }
        File indexDirectory ;
        if(isNewDirectory)
        {
            indexDirectory = new File(chunk, "newDirectory");
        }
        else
        {
            indexDirectory = new File(chunk);
        }

        return indexDirectory;
    }


    /**
     * A numReplica that is missing or equal to -1 falls back to counting the locations of a probe
     * block. Any other int is narrowed to short.
     */
    private short getNumberOfReplications(String storeName,String dfsPathName,String gridName,int clientType,JSONObject metaIndexJSON) throws Exception
    {
        short replication = -1;
        if(metaIndexJSON.has("numReplica") && metaIndexJSON.getInt("numReplica")!=-1)
        {
            replication = (short) metaIndexJSON.getInt("numReplica");
        }
        return (replication!=-1?replication:(short) getNoOfLocationsFromFileInfo(storeName,dfsPathName,gridName,clientType));
    }

    private int getNoOfLocationsFromFileInfo(String storeName,String dfsPathName,String gridName,int clientType) throws Exception
    {
        FSClient dfsClient = null;
        try
        {
            dfsClient = ZSComponent.getFSClientForWrite(storeName, dfsPathName,gridName,(short)-1);
            // The probe path joins a random long and the current time so that concurrent probes
            // use different names. Only the block's location count is used.
            BlockInfo fileInfo = dfsClient.getBlockForWrite("/"+secureRandom.nextLong()+"_"+System.currentTimeMillis());
            // A null block, null locations or zero locations all throw FSException, so the
            // fallback never returns 0. The client is closed in every case.
            if(fileInfo!=null && fileInfo.getLocations()!=null)
            {
                if(fileInfo.getLocations().length==0)
                {
                    throw new FSException("No Locations for block: "+fileInfo.getBlockId()+" storeName: "+storeName+" dfspath:"+dfsPathName+" blockId:"+fileInfo.getBlockId()+" clientType: "+clientType);
                }
                return fileInfo.getLocations().length;
            }
            else
            {
                throw new FSException("FileInfo obtained for write is null for storeName: "+storeName+" dfspath: "+dfsPathName+" clientType: "+clientType);
            }
        }
        finally
        {
            if(dfsClient!=null)
            {
                dfsClient.close();
            }
        }
    }

    private int isEncrypted(String fieldName,Map perFieldAnalyzerDataMap) throws JSONException{
        int isEncrypted = 0;
        if(perFieldAnalyzerDataMap.containsKey(fieldName))
        {
            // The analyzer code must parse as an int. Returns 1 for EAR analyzers and 0 otherwise,
            // including when the field has no entry.
            int analyzerCode=Integer.parseInt(String.valueOf(perFieldAnalyzerDataMap.get(fieldName)));
            if( Analyzers.isEARAnalyzer(analyzerCode) )
            {
                isEncrypted = 1;
            }
        }
        return isEncrypted;
    }

    private int isEarMigrationField(String fieldName,Map perFieldAnalyzerDataMap)
    {
        int isEarMigrationField = 0;
        if(perFieldAnalyzerDataMap.containsKey(fieldName)) {
            int analyzerCode = Integer.parseInt(String.valueOf(perFieldAnalyzerDataMap.get(fieldName)));
            // Returns 1 only for analyzer codes 13 and 14, and 0 otherwise or when the field has
            // no entry.
            if(analyzerCode==13 || analyzerCode==14)  {
                isEarMigrationField = 1;
            }
        }
        return isEarMigrationField;
    }

    public JSONObject updateFieldConfigCache(byte[] allServiceFieldCacheArr) throws Exception
    {
        CompressorClient compressorClient=ZSComponent.getCompressorClient();
        String allServiceFieldCache =compressorClient.deCompressAuto(allServiceFieldCacheArr);
        return updateFieldConfigCache(allServiceFieldCache);
    }

    public JSONObject updateFieldConfigCache(String allServiceFieldCache) throws Exception {

        JSONObject resultJSON = new JSONObject();
        try {
            JSONObject fieldConfigCache = new JSONObject(allServiceFieldCache);
            String dfsFieldCacheLevel = null;
            // DFSFieldCacheLevel is optional. It is passed as null when absent and otherwise as
            // its text form.
            if (fieldConfigCache.has("DFSFieldCacheLevel")) {
                dfsFieldCacheLevel = "" + fieldConfigCache.get("DFSFieldCacheLevel");
            }
            FieldConfigHelperUtil.updateFieldConfigCache(fieldConfigCache, dfsFieldCacheLevel);
            resultJSON.put("STATUS", "SUCCESS");
            return resultJSON;
        } catch (Exception ex) {
            LOGGER.error("Exception while syncing field configuration", ex);
            resultJSON.put("STATUS", "FAILURE");
            throw new FSException(resultJSON.toString());
        }
    }

    /**
     * The parsed object is discarded, and any parse failure counts as invalid.
     */
    private boolean isJSONObjectValid(String value) {
        try {
            new JSONObject(value);
            return true;
        }catch (Exception ex){
            return false;
        }
    }

    /**
     * This maps fixed legacy keys to the current key for the same operation. Any other key is
     * returned unchanged. All of them resolve against the (JSONObject, Map) signature.
     */
    public int getMethodKeyForBackwardCase(int methKey,int chunkOpType) throws Exception{ //for method key based requests
        String className=this.getClass().getName();
        Class[] parameterTypes={JSONObject.class,Map.class};
        if(methKey== 1460928114){
            methKey=getMethodKey("index",parameterTypes);
        }else if(methKey== -476993047){
            methKey=getMethodKey("updateIndex",parameterTypes);
        }else if(methKey== -464092338){
            methKey=getMethodKey("removeIndex",parameterTypes);
        }else if(methKey== -332283197){
            methKey=getMethodKey("removeIndexBasedOnCriteria",parameterTypes);
        }else if(methKey== 1775710920){
            methKey=getMethodKey("updateIndexBasedOnCriteria",parameterTypes);
        }else if(methKey== 940255910){
            methKey=getMethodKey("deleteAndIndex",parameterTypes);
        }else if(methKey== -2063140846){
            methKey=getMethodKey("getAndAddIndex",parameterTypes);
        }
        return methKey;
    }

    /**
     * The key is String.hashCode of the method name followed by each parameter class name. For
     * example, "index" with JSONObject and Map hashes "indexorg.json.JSONObjectjava.util.Map".
     * Renaming a method or changing a parameter type changes the key.
     */
    private int getMethodKey(String methodName,Class[] parameterTypes){
        StringBuilder builder=new StringBuilder(methodName);
        if(parameterTypes!=null){
            for(int i=0;i<parameterTypes.length;i++){
                String parameterClassName=parameterTypes[i].getName();
                builder.append(parameterClassName);
            }
        }
        return builder.toString().hashCode();
    }
    public BooleanQueryInterface getBooleanQuery(){
        return new Lucene9BooleanQuery();
    }
    public Analyzer getClassicAnalyzer(StringReader stringReader) throws IOException {
        return new ClassicAnalyzer(stringReader);
    }

    public QueryParser getQueryParser(String fieldName, Analyzer analyzer){
        return new QueryParser(fieldName,analyzer);
    }

    /**
     * The chunk id is used directly as a filesystem path.
     */
    public Directory NIOFSDirectoryOpen(String chunkID) throws IOException {
        return NIOFSDirectory.open(Paths.get(chunkID));
    }

    public QueryParser getLucene30ExtendedQueryParser(String fieldName, Analyzer analyzer, Map fieldMap, Map perFieldAnalyzerData, JSONObject scoringDataObj, int moduleId, FieldPreprocessor fieldPreprocessor){
        return new ExtendedQueryParser(fieldName,analyzer,fieldMap,perFieldAnalyzerData,scoringDataObj,moduleId,fieldPreprocessor);
    }

    public IndexReader getIndexReaderFromWriter(IndexWriter writer) throws IOException {
        // This is a near-real-time reader. It sees the writer's uncommitted documents and applies
        // deletes (true), but does not write those deletes to disk (false).
        return DirectoryReader.open(writer, true, false);
    }

    public IndexReader getIndexReaders(String block) throws IOException {
        return DirectoryReader.open(new NIOFSDirectory(Paths.get(block)));
    }

    /**
     * Every reader must be a DirectoryReader whose leaves are CodecReaders, or the casts throw.
     * Each reader's segments are added in one addIndexes call.
     */
    public void addIndexesToIndexWriter(IndexWriter indexWriter, IndexReader... indexReaders) throws IOException {
        for (IndexReader indexReader : indexReaders) {
            DirectoryReader directoryReader = (DirectoryReader) indexReader;

            CodecReader codecReaders[] = new CodecReader[directoryReader.leaves().size()];
            for (int i = 0; i < codecReaders.length; i++) {
                codecReaders[i] = (CodecReader) directoryReader.leaves().get(i).reader();
            }
            indexWriter.addIndexes(codecReaders);
        }
    }

    public int getNumDocs(IndexWriter writer)
    {
        // maxDoc also counts deleted documents that have not been merged away yet.
        return writer.getDocStats().maxDoc;
    }

    /**
     * Type 1 indexes analysed tokens. Type 2 indexes the whole value as one token and keeps norms.
     * Both record positions, and any other type throws.
     */
    public Field formField(String field, String value, Field.Store store, int type) throws Exception{
        FieldType fieldType=new FieldType();
        if (store.equals(Field.Store.YES)) {
            fieldType.setStored(true);
        }
        else {
            fieldType.setStored(false);
        }
        if(type==1) {
            fieldType.setTokenized(true);
            fieldType.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
            return new Field(field, value, fieldType);
        }
        else if(type==2) {
            fieldType.setTokenized(false);
            fieldType.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
            fieldType.setOmitNorms(false);
            return new Field(field, value, fieldType);
        }
        else{
            throw new Exception("Unconfigured type");
        }
    }

    /**
     * Returns null for fields in updateIgnoreFields, so callers must check the result.
     * Reader-valued fields are indexed from UTF-8 text and not stored.
     */
    public Field getFieldForStream(String fldName,ByteArrayInputStream byteArrayInputStream) throws Exception{
        Field field=null;
        if(!updateIgnoreFields.contains(fldName)){
            InputStreamReader reader=new InputStreamReader(byteArrayInputStream,"UTF-8");
            FieldType fieldType =new FieldType();
            fieldType.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
            fieldType.setTokenized(true);
            field=new Field(fldName,reader,fieldType);
        }
        return field;
    }
    
    /**
     * indexType 2 and 5 give the same type, and any unlisted code behaves like 1 (tokenized,
     * positions, norms). Any stored value other than 0 means stored.
     */
    public FieldType getFieldTypeForStrField(int indexType, int stored) {
        FieldType fieldType = new FieldType();
        switch (indexType) {
            case 0 -> fieldType.setIndexOptions(IndexOptions.NONE);
            case 1 -> {
                fieldType.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
                fieldType.setTokenized(true);
            }
            case 2, 5 -> {
                fieldType.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
                fieldType.setTokenized(false);
            }
            case 3 -> {
                fieldType.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
                fieldType.setTokenized(true);
                fieldType.setOmitNorms(true);
            }
            case 4 -> {
                fieldType.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
                fieldType.setTokenized(false);
                fieldType.setOmitNorms(true);
            }
            case 6 -> {
                fieldType.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS);
                fieldType.setTokenized(true);
            }
            default -> {
                fieldType.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
                fieldType.setTokenized(true);
            }
        }
        switch (stored) {
            case 0 -> fieldType.setStored(false);
            case 1 -> fieldType.setStored(true);
            default -> fieldType.setStored(true);
        }
        // Freezing makes the type immutable; any later setter call on it throws
        // IllegalStateException.
        fieldType.freeze();
        return fieldType;
    }
	    
    /**
     * Only indexedNotAnalyzed == 2 is supported; it indexes docs only, without frequencies or
     * positions, so phrase and position queries cannot match this field. Norms stay enabled.
     */
    public Field getTimeField(String key, String value, Field.Store store, int indexedNotAnalyzed) throws Exception {
        FieldType fieldType = new FieldType();
        if (store.equals(Field.Store.YES)) {
            fieldType.setStored(true);
        }
        else {
            fieldType.setStored(false);
        }
        if (indexedNotAnalyzed == 2) {
            fieldType.setTokenized(false);
            fieldType.setIndexOptions(IndexOptions.DOCS);
            fieldType.setOmitNorms(false);
            return new Field(key, value, fieldType);
        }
        else {
            // Every other indexing mode ends here, whatever the store setting.
            throw new Exception("Unconfigured FIeld");
        }
    }

    public IndexWriterConfig getIndexWriterConfig(Analyzer analyzer) {
        return new IndexWriterConfig(analyzer);
    }

    /**
     * chunkID is used directly as a filesystem path for the memory-mapped directory.
     */
    public IndexReader getMMapDirectoryReaders(String chunkID) throws IOException {
        return DirectoryReader.open(MMapDirectory.open(Paths.get(chunkID)));
    }
    
    /**
     * The new instance shares the same updateIgnoreFields set by reference rather than copying it.
     */
    protected Lucene9Indexer getIndexerInstance() throws Exception {
        Lucene9Indexer lucene9Indexer = new Lucene9Indexer();
        lucene9Indexer.updateIgnoreFields = this.updateIgnoreFields;
        return lucene9Indexer;
    }
    
    /**
     * Does no post-indexing work here and always reports 0.
     */
    protected long handlePostIndexing(IndexWriter writer, String serviceName, String storeName, String operationType, String parentLdId, JSONObject metaIndexObj, Map propObj, Properties cleanUpProps, Map perFieldAnalyzerData, Map multiValuedFieldsMap, Map numericOprFieldsMap) throws Exception {
        return 0L;
    }

    /**
     * Deletes every document whose field exactly equals ldId; isNewFieldModel does not affect the
     * term here.
     */
    protected void deleteDocument(IndexWriter writer, String uniqueLuceneIdName, String ldId, boolean isNewFieldModel) throws Exception {
        Term term = new Term(uniqueLuceneIdName, ldId);
        writer.deleteDocuments(new Term[] { term });
    }

    /**
     * The query is returned unchanged at this level.
     */
    protected Query getUpdateCriteriaQuery(Query query, boolean isNewFieldModel) throws Exception {
        return query;
    }
    
     public int getTotalHits(TopDocs topDocs) {
        long totalHits = topDocs.totalHits.value;
        // Clamps the long hit count to int, e.g. 3,000,000,000 becomes 2,147,483,647.
        return totalHits > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) totalHits;
    }
    
    protected static float[] getVectorAsFloat(String vector) throws IOException {
        // Decodes standard Base64 to raw bytes; a 16-byte payload yields a 4-element vector, and
        // an empty string yields an empty array.
        byte[] vectorBytes = Base64.getDecoder().decode(vector);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(vectorBytes);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        return readFloatArray(dataInputStream);
    }
        
    /**
     * Codes 2, 3 and 4 are mapped explicitly; every other code, including 0 and 1, falls back to
     * DOT_PRODUCT, which in Lucene expects unit-length vectors.
     */
    protected static VectorSimilarityFunction getVectorSimilarityFunction(int vectorSimilarityType) {
        if(vectorSimilarityType == 2){
            return VectorSimilarityFunction.COSINE;
        }
        else if(vectorSimilarityType == 3){
            return VectorSimilarityFunction.EUCLIDEAN;
        }
        else if(vectorSimilarityType == 4){
            return VectorSimilarityFunction.MAXIMUM_INNER_PRODUCT;
        }
        return VectorSimilarityFunction.DOT_PRODUCT;
    }
    
    /**
     * Prefix checks throw NullPointerException on a null name; "_zs_chunk_vector" names do not
     * match "_zs_vector", so the two checks are independent.
     */
    protected static boolean isVectorEntry(String entryName)
    {
        return entryName.startsWith("_zs_vector");
    }
    
    protected static boolean isChunkVectorEntry(String entryName)
    {
        return entryName.startsWith("_zs_chunk_vector");
    }
    
    protected static boolean isChunkSourceEntry(String entryName)
    {
        return entryName.startsWith("_zs_chunk_src");
    }

    protected static boolean isMetaEntry(String entryName)
    {
        return entryName.startsWith("_zs_meta");
    }
    
    protected static boolean isLinksEntry(String entryName)
    {
        return entryName.startsWith("_zs_links");
    }

    private static float[] readFloatArray(DataInputStream in) throws IOException {
        // Floats are read big-endian in whole 4-byte steps and any trailing bytes are ignored; 14
        // decoded bytes give 3 floats with 2 bytes left unread.
        int length = in.available()/Float.BYTES;
        float[] result = new float[length];
        for (int i = 0; i < length; i++) {
            result[i] = in.readFloat();
        }
        return result;
    }

    /**
     * Reads the whole stream into memory in 1 KB steps and leaves the source stream open for the
     * caller.
     */
    public static ByteArrayInputStream convertToByteArrayInputStream(BufferedInputStream bufferedInputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = bufferedInputStream.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, bytesRead);
        }

        return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
    }
    
    public JSONObject parentIndexCopy(String metaData) throws Exception {
        String storeName = "";
        String parentServiceName = "", deltaServiceName = "";
        Map propertiesMap = null;
        String uniqueLuceneID = "", storeNameKey = "", criteria = "", offlinePath = "", gridName = "NNRSB1:";
        // Start time for the total-duration log line below.
        long time = System.currentTimeMillis();
        IndexSearcher searcher = null;
        String chunkID = "";
        ZohoIndexCollector collector = null;
        DFSClientWriter writeClient = null;
        JSONObject resultJson = new JSONObject();
        try {
            JSONObject metaObject = new JSONObject(metaData);
            parentServiceName = metaObject.getString("parentServiceName");
            deltaServiceName = metaObject.getString("deltaServiceName");
            storeName = metaObject.getString("storeName");
            propertiesMap = getDefaultFieldProperties(metaObject);
            uniqueLuceneID = metaObject.getString("uniqueLuceneID");
            storeNameKey = metaObject.getString("storeNameKey");
            criteria = metaObject.getString("criteria");
            offlinePath = metaObject.getString("dfsServiceName");
            if (metaObject.has("gridName")) {
                gridName = metaObject.getString("gridName");
            }
            // A missing FEATURE_TYPE is treated as 0.
            int featureType = metaObject.optInt("FEATURE_TYPE", 0);
            LOGGER.info("Index Copy :: "+"of parent service started for store Name - " + storeName + " ServiceName - " + parentServiceName);
            try {             
                chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
                Map perFieldAnalyzerDataMap = getPerFieldAnalyzerData( propertiesMap);
                Map perFieldSimilarityDataMap = getIndexSimilarityPerFieldData( propertiesMap);
                Map multiValuedFields = getMultiValuedFields(propertiesMap);
                Map numericOprFields = getNumericOprFields(propertiesMap);
                Map customAnalyzerMap = (Map)propertiesMap.get("cu_a_c");
                searcher = getNewSearcher( chunkID, storeName, perFieldAnalyzerDataMap, perFieldSimilarityDataMap, parentServiceName, customAnalyzerMap);
                JSONObject numericFieldsObj = metaObject.getJSONObject("nf");
                HashMap numericFieldsMap = new HashMap<>(numericFieldsObj.toMap());
                SearchLuceneHelper searchLuceneHelper = new SearchLuceneHelper(parentServiceName);
                FieldPreprocessor fieldPreprocessor = new FieldPreprocessor(searchLuceneHelper, perFieldAnalyzerDataMap, storeName);
                boolean isNewFieldModel = FieldConfigHelperUtil.isNewFieldModel(propertiesMap);
                // KeywordAnalyzer is the default, so criteria terms on fields without a per-field
                // analyzer are not split.
                ExtendedQueryParser parser = (ExtendedQueryParser) lucene4to9Interface.getLucene30ExtendedQueryParser("", new KeywordAnalyzer(), numericFieldsMap, perFieldAnalyzerDataMap, null, -1, fieldPreprocessor);
                Query query = parser.parse(criteria);
                collector = collectResults(searcher, query);
                LOGGER.info("Index Copy :: "+"Criteria used for fetching " + criteria + " for the storeName " + storeName + " under service " + deltaServiceName + " and the result count is " + collector.count);
                // The DFS writer is created only when something matched, so the finally block must
                // tolerate a null client.
                if (collector.count > 0) // If we have results then writing to DFS
                {
                    writeClient = DFSIndexMigrationUtil.getDFSWriterClient(featureType, deltaServiceName, storeName, offlinePath, gridName);
                    writeIndexChangesToDFS(parentServiceName, storeName, collector, searcher, isNewFieldModel, uniqueLuceneID, storeNameKey, perFieldAnalyzerDataMap, multiValuedFields, numericOprFields, featureType, metaObject, writeClient);
                }
                LOGGER.info("Index Copy :: "+"Total time taken to complete index for storeName- " + storeName + " in path- " + offlinePath + " time - " + (System.currentTimeMillis() - time));
                resultJson.put("STATUS", "SUCCESS");
                // The count of matched documents is reported even when some were skipped by a null
                // processed change.
                resultJson.put("CHANGES_COUNT", collector.count);
            }
            catch (Exception ex) {               
                LOGGER.error("Index Copy :: "+"Exception while doing parent index copy ", ex);
                throw ex;
            }
            finally {
                try {
                    if (writeClient != null){
                        writeClient.closeDFSClient();
                    }
                }
                catch(Exception ex){
                    LOGGER.error("Index Copy :: "+"Exception while closing DFSClient ", ex);
                    // If the body already threw, this rethrow replaces that exception with the
                    // close failure.
                    throw ex;
                }
            }
        }
        catch (FSException ex) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            resultJson.put("STATUS", "FAILURE");
            resultJson.put("ERROR_CODE", ex.getErrorCode());
            // For error code 99 the DFS build version is added to the result when it can be
            // extracted.
            if(ex.getErrorCode() == 99){
                String buildVersionInDFS = FieldConfigHelperUtil.getBuildVersionInDFS(ex);
                if(buildVersionInDFS != null){
                    resultJson.put("BUILD_VERSION_IN_DFS", buildVersionInDFS);
                }
            }
            resultJson.put("EXCEPTION_MESSAGE", sw.toString());
            // The original stack trace survives only as text inside the JSON message.
            throw new FSException(resultJson.toString());
        }
        catch (Exception ex) {            
            String errMsg = "Index Copy :: "+"Exception while processing parent index copy for storeName- " + storeName + " serviceName -" + parentServiceName ;
            LOGGER.error(errMsg,ex);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            resultJson.put("STATUS", "FAILURE");
            resultJson.put("EXCEPTION_MESSAGE", sw.toString());
        }
        return resultJson;
    }
    
    private void writeIndexChangesToDFS(String serviceName, String storeName, ZohoIndexCollector collector, IndexSearcher searcher, boolean isNewFieldModel, String uniqueLuceneID, String storeNameKey, Map perFieldAnalyzerDataMap,Map multiValuedFields, Map numericOprFields, int featureType, JSONObject metaObject, DFSClientWriter writeClient) throws Exception {
        // Visits set bits in ascending order until nextSetBit returns -1.
        for (int i = collector.bitset.nextSetBit(0); i >= 0; i = collector.bitset.nextSetBit(i + 1)) {
            JSONObject allFieldsObject = new JSONObject();            
            // The document id is collector.size minus the set bit index, so bit positions and
            // document ids run in opposite directions; changing either side alone reads the wrong
            // documents.
            Document document = searcher.doc(collector.size - i);
            List<IndexableField> allFieldsList = document.getFields();
            // Read once per document so every encrypted field sees the same migration flag.
            IndexableField isMigratedField = document.getField("is_migrated");
            String pkID = "";
            String moduleId = "";
            HashMap<String,JSONArray> multiValuedFieldsData =  new HashMap<String, JSONArray>();
            HashMap<String,String> numericOprFieldsData =  new HashMap<String, String>();
            JSONObject changeData = new JSONObject();
            changeData.put("CHANGE_TYPE", 1);
            for(IndexableField field : allFieldsList){
                String fieldName = field.name();
                String fieldValue = field.stringValue();
                if(fieldName.equals(LuceneIndexConstants.get(LuceneIndexConstants.Field.LD_ID, isNewFieldModel))) {
                    // Keeps the text after the first underscore, so "12_345" becomes "345" and
                    // "a_b_c" becomes "b_c"; with no underscore, indexOf gives -1 and the whole
                    // value is kept.
                    pkID = fieldValue.substring(fieldValue.indexOf('_')+1);
                    changeData.put(uniqueLuceneID, pkID);
                    continue;
                }
                if(fieldName.equals(LuceneIndexConstants.get(LuceneIndexConstants.Field.MODULE_ID, isNewFieldModel))){
                    moduleId = fieldValue;
                    changeData.put("MODULE_ID", fieldValue);
                    continue;
                }
                if(fieldName.equals(storeNameKey)){
                    changeData.put(storeNameKey, fieldValue);
                    continue;
                }
                if(perFieldAnalyzerDataMap.containsKey(fieldName) && Analyzers.isEARAnalyzer(Integer.parseInt(""+perFieldAnalyzerDataMap.get(fieldName)))){
                    int analyzerCode = Integer.parseInt(""+perFieldAnalyzerDataMap.get(fieldName));
                    // Every other analyzer code accepted by isEARAnalyzer is decrypted
                    // unconditionally.
                    if(analyzerCode != 13 && analyzerCode != 14){
                        fieldValue = decryptAndGetString(storeName, fieldValue);
                    }else{
                        // These analyzers hold encrypted values only for migrated documents
                        fieldValue = isMigratedField != null && isMigratedField.stringValue().equals("1") ? decryptAndGetString(storeName, fieldValue) : fieldValue;
                    }
                }
                if(multiValuedFields != null && multiValuedFields.containsKey(fieldName)){
                    JSONArray fieldData = multiValuedFieldsData.get(fieldName);
                    if(fieldData == null) {
                        fieldData = new JSONArray();
                        multiValuedFieldsData.put(fieldName, fieldData);
                    }
                    fieldData.put(fieldValue);
                    continue;
                }
                if(numericOprFields != null && numericOprFields.containsKey(fieldName)){
                    // A repeated numeric field keeps only its last value, because put overwrites
                    // the earlier one.
                    numericOprFieldsData.put(fieldName, fieldValue);
                    continue;
                }
                if(fieldName.equals("_zs_dfs_sub_dir")){
                    allFieldsObject.put("DFS_SUB_DIR_PATH", fieldValue);
                }
                else if(fieldName.equals("dfs_block_id")){
                    allFieldsObject.put("dfs_block_id", fieldValue);
                    allFieldsObject.put("PARENT_FILE_COPY","true");
                }
                else if(!allFieldsObject.has(fieldName) && !(fieldName.equals(LuceneIndexConstants.get(LuceneIndexConstants.Field.LD_ID, isNewFieldModel))) && !(LuceneIndexConstants.Field.SERVICE.equals(fieldName)) && !(LuceneIndexConstants.Field.GEO.equals(fieldName)) && !(fieldName.startsWith("_zs_geo_"))){
                    allFieldsObject.put(fieldName, fieldValue);
                }
            }
            for(String fieldName : multiValuedFieldsData.keySet()){
                JSONArray finalFieldObjArray = new JSONArray();
                // Each multi-valued field becomes a one-element array holding a serialized object,
                // e.g. values "a" and "b" give ["{\"append\":[\"a\",\"b\"]}"].
                finalFieldObjArray.put(new JSONObject().put("append", multiValuedFieldsData.get(fieldName)).toString());
                mergeFinalObjToAllFieldsObj(finalFieldObjArray, allFieldsObject, fieldName);
            }
            for(String fieldName : numericOprFieldsData.keySet()){
                JSONArray finalFieldObjectArray = new JSONArray();
                // The stored value is sent as an increment amount rather than as a replacement
                // value.
                finalFieldObjectArray.put(new JSONObject().put("incrBy", numericOprFieldsData.get(fieldName)).toString());
                mergeFinalObjToAllFieldsObj(finalFieldObjectArray,allFieldsObject, fieldName);
            }                 
            JSONObject processedChangeData =  DFSIndexMigrationUtil.getProcessedChangeData(featureType, metaObject, serviceName, storeName, moduleId, pkID, allFieldsObject, changeData);
            // A null result skips this document; nothing is written for it.
            if(processedChangeData != null){
                writeClient.writeInDFS(processedChangeData);
            }
        }
    }
    
    /**
     * Builds a deep copy of nested objects, including objects inside arrays; arrays nested inside
     * arrays are added as the same instances.
     */
    private JSONObject getNewJSON(JSONObject source){
        JSONObject target = new JSONObject();
        Object value = null;
        for(String key : source.keySet()){
            value = source.get(key);
            if(value instanceof JSONObject){
                JSONObject newObject = getNewJSON((JSONObject) value);
                target.put(key, newObject);
            }
            else if(value instanceof JSONArray){
                JSONArray targetArray = new JSONArray();
                JSONArray sourceArray = (JSONArray) value;
                Object arrayItem = null;
                for(int i=0;i<sourceArray.length();i++){
                    arrayItem = sourceArray.get(i);
                    if(arrayItem instanceof JSONObject){
                        JSONObject newObject = getNewJSON((JSONObject) arrayItem);
                        targetArray.put(newObject);
                    }
                    else {
                        targetArray.put(arrayItem);
                    }
                }
                target.put(key, targetArray);
            }
            else {
                target.put(key, value);
            }
        } 
        return target;
    }
}
