package com.adventnet.zoho.search.dfslucene9;
import com.adventnet.zoho.search.dfs.FieldConfigHelperUtil;
import com.adventnet.zoho.search.dfs.IndexerInterface;
import com.adventnet.zoho.search.dfs.SearchProperties;
import com.adventnet.zoho.search.dfslucenecommon.FieldPreprocessor;
import com.adventnet.zoho.search.dfslucenecommon.SearchLuceneHelper;
import com.adventnet.zoho.search.fs.exception.FSException;
import com.adventnet.zoho.search.internal.ZSComponent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.json.JSONArray;
import org.json.JSONObject;

public class Lucene9Indexer implements IndexerInterface {

	/**
	 * Empty until checkAndSetUpdateIgnoreFields finds deleted fields; it is then replaced by an
	 * unmodifiable set.
	 */
	protected Set<String> updateIgnoreFields = Collections.EMPTY_SET;

	/**
	 * This is reset at the start of each update call and is the key under which writer, Lucene,
	 * document and close times are recorded.
	 */
	protected String operationType = null;

	public static final Log LOGGER = LogFactory.getLog("com.adventnet.zoho.search.dfslucene9.Lucene9Indexer");

	/**
	 * A single fixed pool of 40 threads is shared by every indexer instance, so consumer jobs from
	 * concurrent updates compete for it.
	 */
	protected static ExecutorService executor = Executors.newFixedThreadPool(40);
	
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
					writer = getWriter(chunkID, storeName, false, analyzerPerFieldDataMap, perFieldSimilarityDataMap, serviceName, customAnalyzerMap);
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
						
							document = updateLuceneDocument(ldId, document, metaJSON, propObj, null, perFieldAnalyzerDataMap, serviceName, multiFieldValuesMap, numericFieldsMap);
						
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
									// fails.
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
			// This catch does not rethrow, unlike the older method. Any failure here, including
			// the limit exception with code 22 and consumer errors, ends in a rollback and a
			// normal return, and addToIndexLog still runs.
			rollBackIndexWriter(writer);
			LOGGER.info("Exception while updateIndexBasedOnCriteriaNew ", e);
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

}
