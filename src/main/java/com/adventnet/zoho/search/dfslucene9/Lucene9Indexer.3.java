package com.adventnet.zoho.search.dfslucene9;
import com.adventnet.zoho.search.dfs.DFSDataCollectionUtil;
import com.adventnet.zoho.search.dfs.FieldConfigHelperUtil;
import com.adventnet.zoho.search.dfs.IndexerInterface;
import com.adventnet.zoho.search.dfslucenecommon.FieldPreprocessor;
import com.adventnet.zoho.search.dfslucenecommon.SearchLuceneHelper;
import com.adventnet.zoho.search.dfslucenecommon.SearcherCacheFactory;
import com.adventnet.zoho.search.dfslucenecommon.SharingCache;
import com.adventnet.zoho.search.fs.exception.FSException;
import com.adventnet.zoho.search.index.IndexException;
import com.adventnet.zoho.search.internal.ZSComponent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.util.Version;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lucene 9 implementation of IndexerInterface. The operation methods write to instance fields such
 * as operationType, totalDocModifiedCount and minorExceptionList, so those fields describe the
 * latest operation run on this instance.
 */
public class Lucene9Indexer implements IndexerInterface {

    protected int totalDocModifiedCount = 0;
    protected String operationType = null;
    public static final Log LOGGER= LogFactory.getLog("com.adventnet.zoho.search.dfslucene9.Lucene9Indexer");
    public static final Log ZS_SEARCH_APP_LOG= LogFactory.getLog("com.adventnet.zoho.search.dfs.ZSSeachApp");
    protected HashMap<String,ByteArrayInputStream> contentMap = null;
    protected ArrayList<IndexException> minorExceptionList = new ArrayList<IndexException>();
    private IndexReader indexReader = null;
    protected HashMap indexDetailsMap = new HashMap();
    private String batchId = "-1";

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
                    String seidVal = document.get(ldIdKey);
                    // Null or empty ids are never counted as duplicates.
                    if (ldIdSet.contains(seidVal) && seidVal != null && !seidVal.equalsIgnoreCase("")) {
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
                        ldIdSet.add(seidVal);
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

}
