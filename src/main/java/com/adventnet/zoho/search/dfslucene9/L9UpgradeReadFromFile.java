/*
 * Rebuilds a Lucene 9 index from per-thread text files holding one JSON record per line, instead
 * of from a change queue. getCallableist builds one callable per thread. Each callable reads
 * "tempDirectory/file<N>" under the chunk path and writes through its own writer in
 * "newDirectory<N>". If setCompletedDocCount was called before getCallableist, each callable first
 * skips the lines already done, so a resumed run continues from where it stopped. Each callable
 * indexes its lines in batches of 100, passes records with DFS data through updateDocuments, adds
 * every document to its writer and reports progress through its own LiveStatus; a failure raises
 * the stop signal for the other threads and rolls back the writer.
 */
package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.dfs.AbstractDFSThreadLocalCallable;
import com.adventnet.zoho.search.dfs.upgrade.ChangeObjectQueue;
import com.adventnet.zoho.search.dfs.upgrade.MigrationChangeData;
import com.adventnet.zoho.search.dfs.upgrade.l4tol9upgrade.LiveStatus;
import com.adventnet.zoho.search.internal.ZSComponent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.json.JSONObject;

public class L9UpgradeReadFromFile extends L9TargetIndexer {

    /**
     * Lines already indexed, one slot per thread number; null makes every thread start at the
     * first line. When set, it needs at least getThreadCount() entries or getCallableist fails
     * with an index error.
     */
    private int[] completedDocCountEachThread = null;
    private static final String LOG_PREFIX = "UpgradeIndexLog L9FileReader: ";

    public L9UpgradeReadFromFile(JSONObject metaIndex, HashMap dfsThreadLocal) throws Exception {
        super(metaIndex, dfsThreadLocal);
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected ArrayList getCallableist(String serviceName, String storeName, JSONObject resultJSON,
            Map analyzerPerFieldDataMap, Map perFieldSimilarityDataMap, Map customAnalyzerMap, Map propertiesMap, LiveStatus[] statuses) throws Exception {
        ArrayList callableList = new ArrayList();
        // The thread index is appended to this base, so thread 0 reads ".../tempDirectory/file0"
        // and thread 1 reads ".../tempDirectory/file1".
        String filePath = new File(chunkID, "tempDirectory").getAbsolutePath() + "/file";
        for (int itr = 0; itr < getThreadCount(); itr++) {
            File file = new File(filePath + itr);
            int skipDocuments = completedDocCountEachThread == null ? 0 : completedDocCountEachThread[itr];
            // statuses needs one entry per thread, so each callable reports to its own LiveStatus.
            L9FileModelIndexCallable callable = new L9FileModelIndexCallable(skipDocuments,
                    itr + "", file, serviceName, storeName, resultJSON, analyzerPerFieldDataMap, perFieldSimilarityDataMap, customAnalyzerMap, propertiesMap, statuses[itr]);
            callableList.add(callable);
        }
        return callableList;
    }

    public void setCompletedDocCount(int[] completedDocCountEachThread) {
        this.completedDocCountEachThread = completedDocCountEachThread;
    }

    @Override
    public void setChangeObjectQueue(ArrayList<ChangeObjectQueue<MigrationChangeData>> changeObjectQueue) throws Exception {
        // Always throws, because this indexer takes its input from the per-thread files.
        throw new Exception("Queue not needed for File Model");
    }

    @SuppressWarnings("rawtypes")
    class L9FileModelIndexCallable extends AbstractDFSThreadLocalCallable {

        int skipDocuments;
        String threadName;
        String serviceName;
        String storeName;
        JSONObject resultJSON;
        Map propertiesMap;
        Map analyzerPerFieldDataMap;
        Map perFieldSimilarityDataMap;
        Map customAnalyzerMap;
        File file;
        LiveStatus liveStatus;

        public L9FileModelIndexCallable(int skipDocuments, String threadName, File file, String serviceName, String storeName,
                JSONObject resultJSON, Map analyzerPerFieldDataMap, Map perFieldSimilarityDataMap, Map customAnalyzerMap, Map propertiesMap,
                LiveStatus status) throws Exception {
            super(ZSComponent.getFSMethodClient().getThreadLocalForChildThread());
            this.skipDocuments = skipDocuments;
            this.threadName = threadName;
            this.serviceName = serviceName;
            this.storeName = storeName;
            this.resultJSON = resultJSON;
            this.analyzerPerFieldDataMap = analyzerPerFieldDataMap;
            this.perFieldSimilarityDataMap = perFieldSimilarityDataMap;
            this.customAnalyzerMap = customAnalyzerMap;
            this.file = file;
            this.propertiesMap = propertiesMap;
            this.liveStatus = status;
        }

        @Override
        public Object execute() throws Exception {
            long startTime = System.currentTimeMillis();
            String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
            long changeObjSize = 0;
            // These counters keep their start values; the real progress is written to resultJSON
            // as DOCS_MODIFIED_COUNT in the finally block.
            int changesCount = 1;
            int operCount = 1;
            int modifiedDocsCount = 0;
            IndexWriter writer = null;
            try {
                String writeChunkId = new File(chunkID, "newDirectory").getAbsolutePath();
                // Appending the thread name gives each callable its own output directory, for
                // example ".../newDirectory0", so no two callables write to the same index.
                writeChunkId = writeChunkId + threadName;
                writer = openWriter(serviceName, analyzerPerFieldDataMap, storeName, customAnalyzerMap, perFieldSimilarityDataMap, false, writeChunkId);
                return processFile(writer, skipDocuments, liveStatus);
            } catch (Exception e) {
                // The stop signal is raised before the rollback so the other callables can stop at
                // their next check.
                signalStopProcess();
                rollBackIndexWriter(writer);
                LOGGER.error(LOG_PREFIX + metaDetails + " Consumer FAILED: " + e.getMessage(), e);
                throw e;
            } finally {
                // Runs on success and on failure, so the writer is closed and the index log entry
                // is written even after a rollback.
                long start = System.currentTimeMillis();
                closeIndexWriter(writer, serviceName, resultJSON);
                addCloseTime(operationType, System.currentTimeMillis() - start);
                LOGGER.info(LOG_PREFIX + metaDetails + " Writer closed: closeTimeMs=" + (System.currentTimeMillis() - start));
                // The completed count includes the lines that were skipped on resume, not only the
                // lines indexed in this run.
                resultJSON.put("DOCS_MODIFIED_COUNT", liveStatus.getCompletedCount());
                addToIndexLog(serviceName, operationType, chunkID, System.currentTimeMillis() - startTime, changesCount, operCount, modifiedDocsCount, changeObjSize, storeName, resultJSON);
            }
        }

        private Object processFile(IndexWriter writer, int skipDocuments, LiveStatus liveStatus) {
            liveStatus.markStarted();
            int docModifiedCount = 0;
            try (BufferedReader reader = new BufferedReader(new FileReader(file), 4096)) {
                checkForStopProcessSignal();
                LOGGER.info(LOG_PREFIX + metaDetails + " Consumer started: file=" + file.getAbsolutePath() + ", skipDocs=" + skipDocuments);
                Map multiValuedFields = getMultiValuedFields(propertiesMap);
                Map numericOprFields = getNumericOprFields(propertiesMap);
                long filestart = System.currentTimeMillis();
                // Skipped lines are read and thrown away but still counted as completed. For
                // example, resuming with skipDocuments=500 and then indexing 250 new lines leaves
                // the completed count at 750.
                for (int i = 0; i < skipDocuments; i++) {
                    reader.readLine();
                    liveStatus.incrementCompleted();
                }
                MigrationChangeData[] migrationChangeDataArr;
                // The loop stops when a batch comes back empty, which happens only at the end of
                // the file.
                while ((migrationChangeDataArr = readMultipleLines(reader, 100, propertiesMap, null, analyzerPerFieldDataMap, multiValuedFields, numericOprFields)) != null && migrationChangeDataArr.length > 0) {
                    HashMap<String, String> blockIdVsDFSSubDirMap = new HashMap<>();
                    HashMap<String, ArrayList> dfsBlockIdVsFileNameList = new HashMap<>();
                    HashMap<String, MigrationChangeData> ldIdWithoutFilesVsDocumentIdMap = new HashMap<>();
                    ConcurrentHashMap<String, MigrationChangeData> ldIdVsDocumentIdMap = new ConcurrentHashMap<>();
                    HashMap<String, HashSet<String>> fileNameVsLdIds = new HashMap<>();
                    HashMap<String, String> blockIdVsFileStoreName = new HashMap<>();
                    int noOfDocs = migrationChangeDataArr.length;
                    // The primary key field name comes from the first record and is used for the
                    // whole batch.
                    String uniqueLuceneIdName = migrationChangeDataArr[0].getMetaIndexObj().getString("pk_field") + "";
                    // Fills the empty per-batch maps. Only ldIdVsDocumentIdMap and the block and
                    // file maps go to updateDocuments.
                    populateLuceneDocIdsAndDFSBlockIds(migrationChangeDataArr, ldIdVsDocumentIdMap, ldIdWithoutFilesVsDocumentIdMap, dfsBlockIdVsFileNameList, fileNameVsLdIds, uniqueLuceneIdName, blockIdVsDFSSubDirMap, blockIdVsFileStoreName);
                    // updateDocuments fills this set. Each ld_id in it gets "_zs_file_missing"="1"
                    // in its CHANGE_DATA before it is indexed.
                    Set<String> blockMissingLdIds = ConcurrentHashMap.newKeySet();
                    if (!ldIdVsDocumentIdMap.isEmpty()) {
                        updateDocuments(dfsBlockIdVsFileNameList, metaIndex.toString(), propertiesMap, analyzerPerFieldDataMap, ldIdVsDocumentIdMap, null, fileNameVsLdIds, writer, blockIdVsDFSSubDirMap, blockIdVsFileStoreName, blockMissingLdIds);
                    }
                    // After the merge, the loop below adds the records of both maps. For an ld_id
                    // present in both maps, putAll keeps the entry from ldIdVsDocumentIdMap.
                    ldIdWithoutFilesVsDocumentIdMap.putAll(ldIdVsDocumentIdMap);
                    if (!ldIdWithoutFilesVsDocumentIdMap.isEmpty()) {
                        for (MigrationChangeData migrationChangeData : ldIdWithoutFilesVsDocumentIdMap.values()) {
                            JSONObject migObj = migrationChangeData.getMetaIndexObj();
                            // Each document gets its own cleanup properties, released in finally
                            // even if building or adding the document throws.
                            Properties cleanUpProps = new Properties();
                            try {
                                String docLdId = migrationChangeData.getLdId();
                                if (blockMissingLdIds.contains(docLdId)) {
                                    migObj.getJSONObject("CHANGE_DATA").put("_zs_file_missing", "1");
                                }
                                // The properties used depend on each record's CHANGE_DATA
                                // module_id, so records in one batch can use different field
                                // settings.
                                Document document = getLuceneDocument(docLdId, migObj, getPropertiesMap(propertiesMap, migObj.getJSONObject("CHANGE_DATA").getString("module_id")), cleanUpProps, analyzerPerFieldDataMap, multiValuedFields, numericOprFields);
                                writer.addDocument(document);
                            } finally {
                                closeResources(cleanUpProps);
                            }
                        }
                    }
                    if (!blockMissingLdIds.isEmpty()) {
                        LOGGER.warn(LOG_PREFIX + metaDetails + " blockMissingDocs=" + blockMissingLdIds.size() + " (indexed with " + "_zs_file_missing=1)");
                    }
                    // Every line in the batch is counted, whichever map held its record.
                    liveStatus.incrementCompleted(noOfDocs);
                    // The log fires only on an exact multiple of 10000. With no skip, the count
                    // goes 100, 200 and so on up to 10000 and logs there. After skipping 50 lines,
                    // the count goes 150, 250 and so on, and never logs.
                    if (liveStatus.getCompletedCount() % 10000 == 0) {
                        LOGGER.info(LOG_PREFIX + metaDetails + " Progress: file=" + file.getName() + ", completed=" + liveStatus.getCompletedCount());
                    }
                }
                LOGGER.info(LOG_PREFIX + metaDetails + " Consumer COMPLETED: " + "file=" + file.getAbsolutePath()
                        + ", totalTimeMs=" + (System.currentTimeMillis() - filestart));
                liveStatus.markCompleted();
            } catch (Exception e) {
                // The callable stops, the status is marked failed, and the error is rethrown
                // unchecked; execute catches it and rolls back the writer.
                signalStopProcess();
                liveStatus.markFailed(e);
                LOGGER.error(LOG_PREFIX + metaDetails + " processFile FAILED: file=" + file.getAbsolutePath() + ", error=" + e.getMessage(), e);
                throw new RuntimeException(e);
            }
            return null;
        }

        /**
         * Reads up to count lines, each a JSON object that must have a string "ld_id". An empty or
         * malformed line throws and fails the whole file. The fourth parameter is never read.
         */
        private MigrationChangeData[] readMultipleLines(BufferedReader reader, int count, Map propertiesMap, Object unused,
                Map analyzerPerFieldDataMap, Map multiValuedFields, Map numericOprFields) throws IOException {
            String line;
            MigrationChangeData[] arr = new MigrationChangeData[count];
            int counter = 0;
            // Check the limit before reading so no line is consumed and lost once the batch is full
            while (counter < count && (line = reader.readLine()) != null) {
                JSONObject metaIndexObj = new JSONObject(line);
                String ld_id = metaIndexObj.getString("ld_id");
                MigrationChangeData migrationChangeData = new MigrationChangeData(ld_id, metaIndexObj);
                arr[counter] = migrationChangeData;
                counter++;
            }
            // The array is trimmed so it holds no null slots: with 100 requested and 37 lines
            // left, it returns 37 records, and at end of file it returns an empty array.
            if (counter < count) {
                arr = Arrays.copyOfRange(arr, 0, counter);
            }
            return arr;
        }
    }

    @Override
    protected Lucene9Indexer getIndexerInstance() throws Exception {
        // The new instance shares metaIndex, dfsThreadLocal and updateIgnoreFields with this one,
        // but not the per-thread skip counts.
        L9UpgradeReadFromFile lucene9Indexer = new L9UpgradeReadFromFile(metaIndex, dfsThreadLocal);
        lucene9Indexer.updateIgnoreFields = this.updateIgnoreFields;
        return lucene9Indexer;
    }
}
