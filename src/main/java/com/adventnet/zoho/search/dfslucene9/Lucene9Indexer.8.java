package com.adventnet.zoho.search.dfslucene9;
import com.adventnet.zoho.search.dfs.DFSDataCollectionUtil;
import com.adventnet.zoho.search.dfs.DFSEARUtil;
import com.adventnet.zoho.search.dfs.FieldConfigHelperUtil;
import com.adventnet.zoho.search.dfs.IndexerInterface;
import com.adventnet.zoho.search.dfs.SearchProperties;
import com.adventnet.zoho.search.dfslucenecommon.FieldPreprocessor;
import com.adventnet.zoho.search.dfslucenecommon.SearchLuceneHelper;
import com.adventnet.zoho.search.fs.exception.FSException;
import com.adventnet.zoho.search.fs.handler.FSClient;
import com.adventnet.zoho.search.internal.ZSComponent;
import com.adventnet.zoho.search.lucene.luceneinterface.BooleanQueryInterface;
import com.adventnet.zoho.search.util.LuceneIndexConstants;
import com.adventnet.zoho.search.util.SearchDFSConstants;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lucene 9 indexer for bulk deletes, criteria deletes and merging refreshed blocks.
 */
public class Lucene9Indexer implements IndexerInterface {
  
    /**
     * Tags timing and index-log entries with the running operation.
     */
    protected String operationType = null;
    public static final Log LOGGER = LogFactory.getLog(Lucene9Indexer.class.getName());
    /**
     * The number of id terms OR-ed into one delete query in removeIndexUsingFileList.
     */
    private int noOfDeleteCriteriasPerdeleteCallToIndex = 1000;
    /**
     * Collects per-operation details that are flushed to the index log under batchId.
     */
    protected HashMap indexDetailsMap = new HashMap<>();
    private String batchId = "-1";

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
            oldDocsCount = getNumDocs(writer);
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
            // The document count is read before commit and close. oldDocsCount minus this value is
            // logged as the number of modified documents.
            int newDocsCount = getNumDocs(writer);
            long start = System.currentTimeMillis();
            writer.commit();
            closeIndexWriter(writer, serviceName, resultJSON);
            addCloseTime(operationType, System.currentTimeMillis() - start);
            addLuceneTime(operationType, totalDeleteTime);
            modifiedDocsCount = oldDocsCount - newDocsCount;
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

}
