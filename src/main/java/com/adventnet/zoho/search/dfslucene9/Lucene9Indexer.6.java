package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.dfs.IndexerInterface;
import com.adventnet.zoho.search.util.LuceneIndexConstants;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.search.IndexSearcher;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Indexer that rewrites Lucene documents by fanning work out to a shared thread pool in batches
 * and waiting for each batch to finish before starting the next.
 */
public class Lucene9Indexer implements IndexerInterface {

    /**
     * Passed to addLuceneTime so that write time is recorded under the current operation.
     */
    protected String operationType = null;
    public static final Log LOGGER = LogFactory.getLog(Lucene9Indexer.class.getName());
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
     * Static, so all instances share these 40 threads. invokeAll blocks the calling thread until
     * every task in its batch is done.
     */
    protected static ExecutorService executor = Executors.newFixedThreadPool(40);

    /**
     * Drains the shared queue until the shared counter reaches zero. The counter must start at the
     * number of documents that will be queued, or this loop never ends.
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
                String processResponse = "Consumer Thread :: Process halted / completed for " + Thread.currentThread().getName() + "-" + storeName + "-" + serviceName;
                return processResponse;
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
                    HashSet<String> dfsFileNameList = new HashSet((ArrayList) dfsBlockIdVsFileNameList.get(blockId));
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
                dfsFileNameList = new HashSet((ArrayList) dfsBlockIdVsFileNameList.get(blockId));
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
}
