package com.adventnet.zoho.search.dfslucene9;
import com.adventnet.zoho.search.dfs.ConcatenatedZipEntryInputStream;
import com.adventnet.zoho.search.dfs.DFSDataCollectionUtil;
import com.adventnet.zoho.search.dfs.DFSEARUtil;
import com.adventnet.zoho.search.dfs.FieldConfigHelperUtil;
import com.adventnet.zoho.search.dfs.IndexerInterface;
import com.adventnet.zoho.search.dfs.SearchProperties;
import com.adventnet.zoho.search.dfslucenecommon.ZohoStoredFieldVisitor;
import com.adventnet.zoho.search.fs.exception.FSException;
import com.adventnet.zoho.search.fs.handler.FSClient;
import com.adventnet.zoho.search.internal.ZSComponent;
import com.adventnet.zoho.search.lucene.luceneinterface.BooleanQueryInterface;
import com.adventnet.zoho.search.util.SearchDFSConstants;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.json.JSONException;
import org.json.JSONObject;

public class Lucene9Indexer implements IndexerInterface {
    protected String operationType = null;
    public static final Log LOGGER = LogFactory.getLog(Lucene9Indexer.class.getName());
    protected HashMap<String, ByteArrayInputStream> contentMap = null;
    private boolean batchMode = false;

    protected HashMap indexDetailsMap = new HashMap();
    private String batchId = "-1";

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

}
