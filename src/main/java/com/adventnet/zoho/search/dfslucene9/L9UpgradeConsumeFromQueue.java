/*
 * Runs an index upgrade as several consumer threads, each draining one queue of migration change
 * records into its own Lucene 9 index writer. getCallableist pairs queue i with statuses[i] to
 * build one callable per queue. Each callable opens a writer under the current chunk path, then
 * polls batches until the queue returns null. Records that carry files are resolved through
 * updateDocuments, and every record is then turned into a document and added to the writer.
 * Progress and failure are reported through the shared LiveStatus objects and resultJSON, and
 * setChangeObjectQueue must run before getCallableist.
 */
package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.dfs.AbstractDFSThreadLocalCallable;
import com.adventnet.zoho.search.dfs.upgrade.ChangeObjectQueue;
import com.adventnet.zoho.search.dfs.upgrade.MigrationChangeData;
import com.adventnet.zoho.search.dfs.upgrade.l4tol9upgrade.LiveStatus;
import com.adventnet.zoho.search.internal.ZSComponent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.json.JSONObject;

public class L9UpgradeConsumeFromQueue extends L9TargetIndexer {
    private static final String LOG_PREFIX = "UpgradeIndexLog L9Consumer: ";
    /**
     * One queue per consumer, and its size sets how many callables are built. It stays null until
     * setChangeObjectQueue is called, so getCallableist would throw a NullPointerException before
     * that.
     */
    private ArrayList<ChangeObjectQueue<MigrationChangeData>> changeObjectQueue;

    public L9UpgradeConsumeFromQueue(JSONObject metaIndex, HashMap dfsThreadLocal) throws Exception {
        super(metaIndex, dfsThreadLocal);
    }

    @Override
    protected ArrayList getCallableist(String serviceName, String storeName, JSONObject resultJSON,
                                       Map analyzerPerFieldDataMap, Map perFieldSimilarityDataMap,
                                       Map customAnalyzerMap, Map propertiesMap, LiveStatus[] statuses) throws Exception {
        // statuses must have at least as many entries as there are queues, or the loop throws
        // ArrayIndexOutOfBoundsException. The loop index doubles as the thread name, so queue 0
        // gets thread "0".
        ArrayList callableList = new ArrayList<>();
        for(int consumerItr = 0;consumerItr < changeObjectQueue.size();consumerItr++) {
            L9QueueModelIndexCallable callable = new L9QueueModelIndexCallable("" + consumerItr, serviceName, storeName, resultJSON, analyzerPerFieldDataMap, perFieldSimilarityDataMap, customAnalyzerMap, changeObjectQueue.get(consumerItr), propertiesMap, statuses[consumerItr]);
            callableList.add(callable);
        }
        return callableList;
    }

    /**
     * Always throws, so this indexer cannot take per-thread completed counts; progress is kept in
     * each LiveStatus.
     */
    public void setCompletedDocCount(int[] completedDocCountByThreads) throws Exception {
        throw new Exception("Unsupported Operation in QueueModel Producer");
    }

    public void setChangeObjectQueue(ArrayList<ChangeObjectQueue<MigrationChangeData>> changeObjectQueue){
        this.changeObjectQueue = changeObjectQueue;
    }

    @Override
    protected Lucene9Indexer getIndexerInstance() throws Exception {
        // The copy shares metaIndex and the thread-local map and copies updateIgnoreFields, but
        // its changeObjectQueue is null until set again.
        L9UpgradeConsumeFromQueue lucene9Indexer = new L9UpgradeConsumeFromQueue(this.metaIndex, dfsThreadLocal);
        lucene9Indexer.updateIgnoreFields = updateIgnoreFields;
        return lucene9Indexer;
    }

    /**
     * Inner (non-static) class, so it reads the enclosing indexer's metaIndex, LOGGER, metaDetails
     * and the other helpers directly.
     */
    class L9QueueModelIndexCallable extends AbstractDFSThreadLocalCallable {

        String threadName;
        String serviceName;
        String storeName;
        JSONObject resultJSON;
        Map propertiesMap;
        Map analyzerPerFieldDataMap;
        Map perFieldSimilarityDataMap;
        Map customAnalyzerMap;
        ChangeObjectQueue<MigrationChangeData> changeObjectQueue;
        final LiveStatus liveStatus;

        public L9QueueModelIndexCallable(String threadName, String serviceName, String storeName, JSONObject resultJSON, Map analyzerPerFieldDataMap, Map perFieldSimilarityDataMap, Map customAnalyzerMap, ChangeObjectQueue<MigrationChangeData> changeObjectQueue, Map propertiesMap, LiveStatus status) throws Exception {
            // The child-thread thread-local is captured here in the creating thread, not in the
            // thread that later runs execute.
            super(ZSComponent.getFSMethodClient().getThreadLocalForChildThread());
            this.threadName = threadName;
            this.serviceName = serviceName;
            this.storeName = storeName;
            this.resultJSON = resultJSON;
            this.analyzerPerFieldDataMap = analyzerPerFieldDataMap;
            this.perFieldSimilarityDataMap = perFieldSimilarityDataMap;
            this.customAnalyzerMap = customAnalyzerMap;
            this.changeObjectQueue = changeObjectQueue;
            this.propertiesMap = propertiesMap;
            this.liveStatus = status;
        }

        public Object execute() throws Exception {
            long startTime = System.currentTimeMillis();
            String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
            long changeObjSize = 0;
            // These counters are never changed below and are only passed to addToIndexLog.
            int changesCount = 1, operCount = 1;
            int modifiedDocsCount = 0;
            IndexWriter writer = null;
            int totalActualDocsAdded = 0;
            int batchNumber = 0;
            LOGGER.info("UpgradeIndexLog L9Consumer: " + metaDetails + " thread=" + threadName + " Consumer started: totalDocCount=" + changeObjectQueue.getTotalCount());
            try {
                String writeChunkId = (new File(chunkID, "newDirectory")).getAbsolutePath();
                // The thread name is appended with no separator, so consumer 0 writes to
                // ".../newDirectory0", a sibling of newDirectory rather than a folder inside it.
                writeChunkId = writeChunkId + threadName;
                long start = System.currentTimeMillis();
                writer = openWriter(serviceName, analyzerPerFieldDataMap, storeName, customAnalyzerMap, perFieldSimilarityDataMap, false, writeChunkId);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(LOG_PREFIX + metaDetails + " Writer opened: writerPath=" + writeChunkId + " openTimeMs=" + (System.currentTimeMillis() - start));
                }
                addIndexWriterTime(operationType, System.currentTimeMillis() - start);
                // Baseline RAM use of the writer; subtracting it after the queue drains gives the
                // growth recorded as changeObjSize.
                changeObjSize = getRamBytesUsed(writer);
                Map multiValuedFields = getMultiValuedFields(propertiesMap);
                Map numericOprFields = getNumericOprFields(propertiesMap);
                // Marked started only after the writer opened, so a failure in openWriter reaches
                // markFailed without a start.
                this.liveStatus.markStarted();
                while (true) {
                    checkForStopProcessSignal();
                    // All lookup maps are rebuilt for each batch, so no state carries over between
                    // batches.
                    HashMap<String, String> blockIdVsDFSSubDirMap = new HashMap<>();
                    HashMap<String, ArrayList> dfsBlockIdVsFileNameList = new HashMap<>();
                    HashMap<String, MigrationChangeData> ldIdWithoutFilesVsDocumentIdMap = new HashMap<>();
                    ConcurrentHashMap<String, MigrationChangeData> ldIdVsDocumentIdMap = new ConcurrentHashMap<>();
                    HashMap<String, HashSet<String>> fileNameVsLdIds = new HashMap<>();

                    HashMap<String, String> blockIdVsFileStoreName = new HashMap<>();

                    // A null batch is the only normal way out of the loop and means this queue is
                    // drained.
                    MigrationChangeData[] arr = changeObjectQueue.pollBatch();
                    if (arr == null) {
                        LOGGER.info(LOG_PREFIX + metaDetails + " Queue drained after batchNumber=" + batchNumber + " totalActualDocsAdded=" + totalActualDocsAdded);
                        // Checked once more so a stop raised while the last batch ran ends the run
                        // instead of marking it completed.
                        checkForStopProcessSignal();
                        LOGGER.info(LOG_PREFIX + metaDetails + " thread=" + threadName + " Consumer COMPLETED: totalDocsAddedToWriter=" + totalActualDocsAdded + " docsIndexed=" + this.liveStatus.getCompletedCount() + " writerMaxDoc=" + writer.getDocStats().maxDoc + " writerNumDocs=" + writer.getDocStats().numDocs + " elapsedMs=" + (System.currentTimeMillis() - startTime));
                        changeObjSize = getRamBytesUsed(writer) - changeObjSize;
                        this.liveStatus.markCompleted();
                        break;
                    }
                    batchNumber++;

                    // The pk_field of the first record is used for the whole batch, so a batch
                    // must be non-empty and share one key field.
                    String uniqueLuceneIdName = "" + arr[0].getMetaIndexObj().getString("pk_field");
                    populateLuceneDocIdsAndDFSBlockIds(arr, ldIdVsDocumentIdMap, ldIdWithoutFilesVsDocumentIdMap, dfsBlockIdVsFileNameList, fileNameVsLdIds, uniqueLuceneIdName, blockIdVsDFSSubDirMap, blockIdVsFileStoreName);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(LOG_PREFIX + metaDetails + " Batch#" + batchNumber + ": arrLen=" + arr.length + " withFilesMap=" + ldIdVsDocumentIdMap.size() + " withoutFilesMap=" + ldIdWithoutFilesVsDocumentIdMap.size() + " dfsBlocks=" + dfsBlockIdVsFileNameList.size());
                    }
                    // Collects the ld ids whose files could not be found while updateDocuments
                    // runs.
                    Set<String> blockMissingLdIds = ConcurrentHashMap.newKeySet();
                    if (!ldIdVsDocumentIdMap.isEmpty()) {
                        // Only records that carry files go through updateDocuments, which also
                        // receives the writer.
                        updateDocuments(dfsBlockIdVsFileNameList, L9UpgradeConsumeFromQueue.this.metaIndex.toString(), propertiesMap, analyzerPerFieldDataMap, ldIdVsDocumentIdMap, null, fileNameVsLdIds, writer, blockIdVsDFSSubDirMap, blockIdVsFileStoreName, blockMissingLdIds);
                    }
                    // Merges both groups so one loop builds every document. If a key is in both
                    // maps, the entry from the files map wins.
                    ldIdWithoutFilesVsDocumentIdMap.putAll(ldIdVsDocumentIdMap);
                    if (!ldIdWithoutFilesVsDocumentIdMap.isEmpty()) {
                        int docsAddedInBatch = 0;
                        for (MigrationChangeData migrationChangeData : ldIdWithoutFilesVsDocumentIdMap.values()) {
                            JSONObject migObj = migrationChangeData.getMetaIndexObj();
                            Properties cleanUpProps = new Properties();
                            try {
                                String docLdId = migrationChangeData.getLdId();
                                // The missing-file flag is written into the record's own
                                // CHANGE_DATA before the document is built, so the indexed
                                // document carries _zs_file_missing=1.
                                if (blockMissingLdIds.contains(docLdId)) {
                                    migObj.getJSONObject("CHANGE_DATA").put("_zs_file_missing", "1");
                                }
                                // Field properties are picked per record by its module_id, so one
                                // batch can mix modules.
                                Document document = getLuceneDocument(docLdId, migObj, getPropertiesMap(propertiesMap, migObj.getJSONObject("CHANGE_DATA").getString("module_id") ), cleanUpProps, analyzerPerFieldDataMap, multiValuedFields, numericOprFields);
                                writer.addDocument(document);
                                docsAddedInBatch++;
                                totalActualDocsAdded++;
                            } finally {
                                // Runs even when getLuceneDocument or addDocument throws; that
                                // exception then reaches the outer catch and rolls the writer
                                // back.
                                closeResources(cleanUpProps);
                            }
                        }
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(LOG_PREFIX + metaDetails + " Batch#" + batchNumber + ": noFile docsAdded=" + docsAddedInBatch + " totalActualDocsAdded=" + totalActualDocsAdded);
                        }
                    }
                    if (!blockMissingLdIds.isEmpty()) {
                        LOGGER.warn(LOG_PREFIX + metaDetails + " Batch#" + batchNumber + ": blockMissingDocs=" + blockMissingLdIds.size() + " (indexed with _zs_file_missing=1)");
                    }
                    // Counts every polled record, whether or not a document was added for it.
                    this.liveStatus.incrementCompleted(arr.length);
                    // Logs only when the count lands exactly on a multiple of 10000. With batches
                    // of 300, the count goes from 9900 to 10200 and that mark is skipped.
                    if (this.liveStatus.getCompletedCount() % 10000 == 0) {
                        LOGGER.info(LOG_PREFIX + metaDetails + " Progress: completed=" + this.liveStatus.getCompletedCount() + ", total=" + changeObjectQueue.getTotalCount());
                    }
                    // Clears the enclosing indexer's contentMap after each batch.
                    contentMap = null;
                }
            } catch (Exception e) {
                // Signals stop first so other consumers can halt, then records the failure, rolls
                // back and rethrows.
                signalStopProcess();
                liveStatus.markFailed(e);
                LOGGER.error(LOG_PREFIX + metaDetails + " Consumer FAILED before rollback: writerIsOpen=" + (writer != null) + " totalActualDocsAdded=" + totalActualDocsAdded + " error=" + e.getMessage(), e);
                rollBackIndexWriter(writer);
                LOGGER.error(LOG_PREFIX + metaDetails + " Consumer FAILED: " + e.getMessage(), e);
                throw e;
            } finally {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(LOG_PREFIX + metaDetails + " Pre-close: writerIsNull=" + (writer == null) + (writer != null ? " maxDoc=" + writer.getDocStats().maxDoc + " numDocs=" + writer.getDocStats().numDocs : ""));
                }
                // Rebuilds the same path the writer was opened on, for the debug check below.
                String consumerWriterPath = (new File(chunkID, "newDirectory")).getAbsolutePath() + threadName;
                // Runs on success and after a rollback alike. writer is still null here if
                // openWriter threw.
                long start = System.currentTimeMillis();                closeIndexWriter(writer, serviceName, resultJSON);
                addCloseTime(operationType, System.currentTimeMillis() - start);
                LOGGER.info(LOG_PREFIX + metaDetails + " Writer closed: closeTimeMs=" + (System.currentTimeMillis() - start) + " totalActualDocsAdded=" + totalActualDocsAdded + " resultJSON=" + resultJSON);
                if (LOGGER.isDebugEnabled()) {
                    // Debug-only check that reopens the closed index from disk to read its
                    // document counts. Any error is only logged, so it never changes the result.
                    try {
                        java.nio.file.Path indexPath = java.nio.file.Paths.get(consumerWriterPath);
                        if (java.nio.file.Files.exists(indexPath)) {
                            org.apache.lucene.store.Directory verifyDir = org.apache.lucene.store.NIOFSDirectory.open(indexPath);
                            org.apache.lucene.index.DirectoryReader verifyReader = org.apache.lucene.index.DirectoryReader.open(verifyDir);
                            int onDiskLiveDocs = verifyReader.numDocs();
                            int onDiskMaxDocs = verifyReader.maxDoc();
                            verifyReader.close();
                            verifyDir.close();
                            LOGGER.debug(LOG_PREFIX + metaDetails + " Post-close disk verify: path=" + consumerWriterPath + " liveDocs=" + onDiskLiveDocs + " maxDocs=" + onDiskMaxDocs);
                        }
                    } catch (Exception verifyEx) {
                        LOGGER.debug(LOG_PREFIX + metaDetails + " Post-close disk verify FAILED: " + verifyEx.getMessage());
                    }
                }
                // Reports the count of polled records from LiveStatus, not totalActualDocsAdded.
                resultJSON.put("DOCS_MODIFIED_COUNT", this.liveStatus.getCompletedCount());
            }
            // Reached only on success, because the catch rethrows.
            addToIndexLog(serviceName, operationType, chunkID, System.currentTimeMillis() - startTime, changesCount, operCount, modifiedDocsCount, changeObjSize, storeName, resultJSON);
            // Returns nothing; results go out through resultJSON and LiveStatus.
            return null;
        }

    }

}
