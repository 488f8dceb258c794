/*
 * Runs search requests against the Lucene index at the file-system client's current path and
 * returns the hits as JSON. A request goes from search(String) to searchInternal, which counts
 * in-flight calls per path and per node and may reject them. It then reaches the private search
 * method, which opens a cached or fresh searcher, parses the XML, JSON or classic query, and
 * builds sorts and filters before handing off to searchAndPopulateResults and the batch search. A
 * searcher taken from a cache must go back to that cache, and a freshly opened reader must be
 * closed; both happen in finally blocks.
 */
package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.dfs.lucene.l9jsonquerybuilders.JSONQueryParser;
import com.adventnet.dfs.lucene.l9xmlquerybuilders.ExtendedCoreParser;
import com.adventnet.dfs.lucene.l9xmlquerybuilders.PayloadQueryFields;
import com.adventnet.dfs.lucene.l9xmlquerybuilders.SynonymFieldProcessor;
import com.adventnet.zoho.search.SearchQryObjMarshaller;
import com.adventnet.zoho.search.SearchQueryObject;
import com.adventnet.zoho.search.SearchQueryType;
import com.adventnet.zoho.search.SortConfig;
import com.adventnet.zoho.search.ZSSortField;
import com.adventnet.zoho.search.aggregations.Aggregator;
import com.adventnet.zoho.search.dfs.DFSDataCollectionUtil;
import com.adventnet.zoho.search.dfs.EARUtil;
import com.adventnet.zoho.search.dfs.FieldConfigCache;
import com.adventnet.zoho.search.dfs.FieldConfigHelperUtil;
import com.adventnet.zoho.search.dfs.SearchProperties;
import com.adventnet.zoho.search.dfs.SearcherInterface;
import com.adventnet.zoho.search.dfs.SpecialCategoriesUtil;
import com.adventnet.zoho.search.dfs.SummaryUtil;
import com.adventnet.zoho.search.dfs.VectorLogsParams;
import com.adventnet.zoho.search.dfslucene9.aggregations.AggregatorSearchParams;
import com.adventnet.zoho.search.dfslucene9.aggregations.AnalyticsPhase;
import com.adventnet.zoho.search.dfslucene9.vectorsearch.VectorQueryUtil;
import com.adventnet.zoho.search.dfslucenecommon.Analyzers;
import com.adventnet.zoho.search.dfslucenecommon.CategorySearchResult;
import com.adventnet.zoho.search.dfslucenecommon.ExpressionsHelper;
import com.adventnet.zoho.search.dfslucenecommon.FieldPreprocessor;
import com.adventnet.zoho.search.dfslucenecommon.Lucene4to9Interface;
import com.adventnet.zoho.search.dfslucenecommon.NodeMetrics;
import com.adventnet.zoho.search.dfslucenecommon.SearchLuceneHelper;
import com.adventnet.zoho.search.dfslucenecommon.SearcherCacheFactory;
import com.adventnet.zoho.search.dfslucenecommon.SharingCache;
import com.adventnet.zoho.search.dfslucenecommon.SimilarityType;
import com.adventnet.zoho.search.dfslucenecommon.ZohoIndexSearcher;
import com.adventnet.zoho.search.endecrypt.handler.EnDecryptClient;
import com.adventnet.zoho.search.fs.exception.EarlyTerminationException;
import com.adventnet.zoho.search.fs.exception.FSException;
import com.adventnet.zoho.search.internal.ZSComponent;
import com.adventnet.zoho.search.lucene.luceneinterface.BooleanQueryInterface;
import com.adventnet.zoho.search.statistics.StatisticsInput;
import com.adventnet.zoho.search.stats.handler.StatsClient;
import com.adventnet.zoho.search.stats.object.MIStatsENUM;
import com.adventnet.zoho.search.util.LuceneIndexConstants;
import com.adventnet.zoho.search.util.SearchDFSConstants;
import com.zoho.conf.Configuration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

import javax.crypto.Cipher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.LatLonDocValuesField;
import org.apache.lucene.document.LatLonPoint;
import org.apache.lucene.expressions.Expression;
import org.apache.lucene.expressions.SimpleBindings;
import org.apache.lucene.expressions.js.JavascriptCompiler;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.ReaderUtil;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.queries.function.FunctionScoreQuery;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.queryparser.xml.CoreParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.DoubleValues;
import org.apache.lucene.search.DoubleValuesSource;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.L9ResolverTermQuery;
import org.apache.lucene.search.Matches;
import org.apache.lucene.search.MatchesIterator;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TotalHits;
import org.apache.lucene.search.Weight;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.spatial.query.SpatialArgs;
import org.apache.lucene.spatial.query.SpatialOperation;
import org.apache.lucene.store.Directory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.locationtech.spatial4j.context.SpatialContext;
import org.locationtech.spatial4j.distance.DistanceUtils;
import org.locationtech.spatial4j.shape.Point;

/**
 * Per-request data travels through method parameters and a SearchTimeStats object. The only
 * instance field is the lucene9 helper, while the throttling map and the shared-cache flag are
 * static and so are shared by every instance in the JVM.
 */
public class Lucene9Searcher implements SearcherInterface {

    private static final Log LOGGER = LogFactory.getLog(Lucene9Searcher.class.getName());

    /**
     * Charset name handed to URLEncoder.encode for every field name and value written into
     * results. It is read once, at class load, from the JVM's file.encoding property, so result
     * encoding follows the JVM default charset rather than a fixed one.
     */
    private static String encoding = System.getProperty("file.encoding");

    /**
     * Process-wide switch for the shared searcher cache. A search uses the shared cache only when
     * the request asks for it and this flag is true. search repeats the same test when returning
     * the searcher in its finally block, so acquisition and release must see the same answer.
     */
    public static boolean sharedIndexCache = true;
    /**
     * In-flight searchInternal calls per chunk path. Each call adds one on entry and removes one
     * in finally, and an entry is deleted when its count drops to zero, so the map holds only
     * paths with running searches. LinkedHashMap is not thread-safe, so every read and write
     * happens inside synchronized (searchBlockCounter).
     */
    private static LinkedHashMap<String,Integer> searchBlockCounter = new LinkedHashMap<>();

    /**
     * Builds analyzers, query parsers and boolean queries, and reads total-hit counts, for the
     * rest of the class. Because it is protected and non-final, a subclass can assign another
     * Lucene4to9Interface implementation.
     */
    protected Lucene4to9Interface lucene9 = new Lucene9Impl();

    static {
        // Runs once when the class is loaded, ahead of the clause limit below.
        LuceneInitializer.init();
        // The limit comes from site configuration with a default of 5000. A value that is not an
        // integer makes Integer.parseInt throw, which fails class initialization and leaves the
        // class unusable.
        int booleanMaxClause = Integer.parseInt(SearchProperties.getHadoopSiteConf("search.max.boolean.clause.count", "5000"));

        // BooleanQuery.setMaxClauseCount is a JVM-wide static, so this affects every BooleanQuery
        // built in the process. search later caps the OR-filter batch size at this same value.
        BooleanQuery.setMaxClauseCount(booleanMaxClause);
    }

    /**
     * Returns the ld_id of every hit, falling back to the new-model key for documents without
     * ld_id. The exact count of matches sizes the search that fetches them. A
     * missing index gives null, and no hits give an empty array. The reader is closed on exit.
     */
    public String[] searchReturnDocId(String queryString) throws Exception {
        Analyzer classicAnalyzer = lucene9.getClassicAnalyzer(new StringReader(""));
        // Bare terms go to ld_id, so the string 123 becomes ld_id:123. The query is parsed before
        // the index is checked, so a malformed string throws ParseException even when the chunk
        // has no index.
        QueryParser parser = new QueryParser("ld_id",classicAnalyzer);        
	    Query query = parser.parse(queryString);
	
	    // The index location comes from the path the file-system client is currently on, not from
	    // the arguments.
	    String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
        Directory dir = getIndexDirectory(chunkID);
        if(dir == null) {
            return null;
        }
        try (IndexReader dirReader = DirectoryReader.open(dir) ){
            IndexSearcher searcher = new IndexSearcher(dirReader);
            TopDocs topDocs;
            // count and search run on the same point-in-time reader, so the number counted here
            // equals the number of hits search returns. That lets the loop below read scoreDocs up
            // to size.
            int size = searcher.count(query);

            String[] results = new String[size];
            StoredFields storedFields = searcher.storedFields();
            // With zero matches the fetch is skipped and the empty array is returned, which is
            // distinct from the null returned for a missing index.
            if(size > 0) {
                topDocs = searcher.search(query, size);
                // Only the two id fields are loaded per document, rather than every stored field.
                HashSet<String> fieldSelectorWithldid = new HashSet<>();
                fieldSelectorWithldid.add("ld_id");
                fieldSelectorWithldid.add(LuceneIndexConstants.Field.LD_ID.newKey);
                for (int i=0; i<size; i++) {
                    Document doc = storedFields.document(topDocs.scoreDocs[i].doc, fieldSelectorWithldid);
                    String ldId = doc.get("ld_id");
                    // A document stored under the new field model has no ld_id field, so the
                    // new-model key supplies its id. If neither field is stored, the slot stays
                    // null.
                    results[i] =  ldId == null ? doc.get(LuceneIndexConstants.Field.LD_ID.newKey) : ldId;
                }
            }
            return results;
        }
    }

    /**
     * Opens the chunk path as a Lucene NIOFS directory and returns it only when an index is
     * present there; null tells callers there is nothing to search.
     */
    private Directory getIndexDirectory(String chunkID) throws Exception {
        Directory dir = lucene9.NIOFSDirectoryOpen(chunkID);
        if (DirectoryReader.indexExists(dir)) {
            return dir;
        }
        return null;
    }

    /**
     * Same existence test as getIndexDirectory, but returns the path as a File, which is the form
     * the searcher caches take to identify an index. null means there is no index at the path.
     */
    protected File getIndexFile(String chunkID) throws Exception {
        Directory dir = lucene9.NIOFSDirectoryOpen(chunkID);
        if (DirectoryReader.indexExists(dir)) {
            return new File(chunkID);
        }
        return null;
    }

    /**
     * Drops the searcher for the index at the current path from the shared cache only; per-service
     * caches are not touched. The service and store name in the map serve only the log line, and a
     * path without an index does nothing.
     */
    public void removeFromSharedCache(HashMap removeCacheMap) throws Exception {
        String service = (String) removeCacheMap.get("service");
        String storeName = (String) removeCacheMap.get("store_name");
        LOGGER.info("Removing from shared cache for service "+service+" for storename "+storeName);
        String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
        File file = getIndexFile(chunkID);

        if(file != null){
            SharingCache.getInstance().removeFromCache(file);
        }
    }

    /**
     * Pulls a searcher for the current path through the same cache a search would use, runs a
     * one-hit search to warm it when its state is 0, and reports the searcher state and elapsed
     * time. A path without an index returns before any cache is touched. The finally block hands
     * the searcher back to the cache it came from.
     */
    public void warmSearcher(HashMap warmObject) throws Exception {
        String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
        File file = getIndexFile(chunkID);
        if(file == null) {
            return;
        }

        ZohoIndexSearcher zohoIndexSearcher = null;
        String serviceName = null;
        try {
            long searcherWarmingTime = System.currentTimeMillis();
            // isSharedIndex must be present, because unboxing a missing key throws
            // NullPointerException. refreshInterval is optional and stays -1 when absent.
            boolean isSharedIndex = (boolean) warmObject.get("isSharedIndex");
            int refreshInterval = -1;
            if (warmObject.containsKey("refreshInterval")) {
                refreshInterval = (int) warmObject.get("refreshInterval");
            }
            serviceName = (String) warmObject.get("service");
            if(isSharedIndex){
                zohoIndexSearcher = SharingCache.getInstance().getFromCache(file, "l9", refreshInterval);
            }else{
                zohoIndexSearcher = SearcherCacheFactory.getInstance(1, serviceName).getFromCache(file, "l9", refreshInterval);
            }
            // The state is captured before warming so the statistics record the searcher's state
            // on arrival.
            long searcherState = zohoIndexSearcher.getSearcherState();
            // Only a searcher whose state is 0 gets the warming query; any other state skips it
            // but still reports timing. Without a query key, nothing is searched either.
            if(zohoIndexSearcher.getSearcherState() == 0){
                IndexSearcher indexSearcher = zohoIndexSearcher.getIndexSearcher();
                if(warmObject.containsKey("query")){
                    String queryString = (String) warmObject.get("query");
                    String sortField = (String) warmObject.get("sortfield");
                    boolean isNewFieldModel = false;
                    // n_fld is compared through its string form, so Integer 1, Long 1 and the
                    // string "1" all select the new field model. A value such as 1.0 makes
                    // Integer.valueOf throw.
                    if(warmObject.containsKey("n_fld") && Integer.valueOf(""+warmObject.get("n_fld"))==1){
                        isNewFieldModel = true;
                    }
                    String allFieldsKey = LuceneIndexConstants.get(LuceneIndexConstants.Field.ALL_FIELDS, isNewFieldModel);
                    // The analyzer is built with no per-field or store configuration, so the
                    // warming query is analyzed with the helper's defaults for the service.
                    QueryParser parser = lucene9.getQueryParser(allFieldsKey, new SearchLuceneHelper(serviceName).getAnalyzer(null, null, false, false, null, lucene9));
                    Query query = parser.parse(queryString);
                    Sort sort;
                    // A given sort field is read as a LONG sort; without one, index order avoids
                    // any sorting work. Either way only one hit is requested and the result is
                    // discarded.
                    if(sortField != null){
                        sort = new Sort(new SortField(sortField, SortField.Type.LONG));
                    }else{
                        sort = Sort.INDEXORDER;
                    }
                    indexSearcher.search(query,1,sort);
                }
            }
            searcherWarmingTime = System.currentTimeMillis() - searcherWarmingTime;
            DFSDataCollectionUtil.miSearcherWarmingStats(serviceName,searcherState,searcherWarmingTime);
        }finally {
            // The return target follows the searcher's own isSharedIndex flag, not the request
            // flag used to obtain it.
            if (zohoIndexSearcher != null && zohoIndexSearcher.isSharedIndex()) {
                SharingCache.getInstance().returnToCache(zohoIndexSearcher);
            } else {
                SearcherCacheFactory.getInstance(1, serviceName).returnToCache(zohoIndexSearcher, "l9");
            }
        }
    }

    /**
     * Parses an XML query with ExtendedCoreParser, whose default field is the all-fields key for
     * the chosen field model, then applies the service filter. noOfResultsToFetch is the caller's
     * start plus page size, passed on to the parser. The string is turned into bytes with the JVM
     * default charset before parsing. The catch block rethrows unchanged, so parse errors reach
     * search, which reports them as code 180.
     */
    private Query parseQueryInXMLFormat(String xmlQryStr, Analyzer analyzer, QueryParser parser, int noOfResultsToFetch, ArrayList servicesToFilter, Map numericFieldsMap, FieldPreprocessor fieldPreprocessor, PayloadQueryFields payloadQueryFields, boolean isNewFieldModel, VectorLogsParams vectorLogsParams, SynonymFieldProcessor synonymFieldProcessor) throws Exception {
            try {
                String allFieldsKey = LuceneIndexConstants.get(LuceneIndexConstants.Field.ALL_FIELDS, isNewFieldModel);
                CoreParser xmlParser = new ExtendedCoreParser(allFieldsKey, analyzer, parser, noOfResultsToFetch, numericFieldsMap, fieldPreprocessor, payloadQueryFields, synonymFieldProcessor, vectorLogsParams);
                InputStream inputStream = new ByteArrayInputStream(xmlQryStr.getBytes());
                Query query = xmlParser.parse(inputStream);
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Parsed xmlQuery = " + query);
                }
                return checkAndAddServiceFilter(servicesToFilter, isNewFieldModel, query);
            } catch (Exception e) {
                throw e;
            }
    }

    /**
     * Parses a JSON query with JSONQueryParser and applies the same service filter as the XML
     * path. numericFieldsMap is cast to HashMap, so another Map type throws ClassCastException
     * here.
     */
    private Query parseQueryInJSONFormat(String jsonQueryString, Analyzer analyzerWrapper, Map numericFieldsMap,
                                           boolean isNewFieldModel, ArrayList servicesToFilter, FieldPreprocessor fieldPreprocessor) throws Exception {
        JSONObject inputJSONQueryObj = new JSONObject(jsonQueryString);
        JSONQueryParser jsonQueryParser = new JSONQueryParser((HashMap) numericFieldsMap, analyzerWrapper, fieldPreprocessor);
        Query query = jsonQueryParser.parse(inputJSONQueryObj);
        return checkAndAddServiceFilter(servicesToFilter, isNewFieldModel, query);
    }

    /**
     * Restricts a query to documents whose service field holds any of the listed names. The test
     * is a FILTER clause, so it does not change scores: for services [a, b] the result is +query
     * #(service:a service:b). An empty list returns the query untouched. Each service is one
     * clause, so the list is bounded by the JVM-wide clause limit.
     */
    private Query checkAndAddServiceFilter(ArrayList servicesToFilter, boolean isNewFieldModel, Query query)
        throws Exception {
        String serviceFieldKey = LuceneIndexConstants.get(LuceneIndexConstants.Field.SERVICE, isNewFieldModel);
        if(servicesToFilter.size() > 0) {
            BooleanQueryInterface serviceFilterQuery = lucene9.getBooleanQuery();
            for (int i = 0; i < servicesToFilter.size(); i++) {
                serviceFilterQuery.add(new TermQuery(new Term(serviceFieldKey, (String) servicesToFilter.get(i))), BooleanClause.Occur.SHOULD);
            }
            BooleanQueryInterface finalQuery = lucene9.getBooleanQuery();
            finalQuery.add(query, BooleanClause.Occur.MUST);
            finalQuery.add(serviceFilterQuery.getQuery(), BooleanClause.Occur.FILTER);

            return finalQuery.getQuery();
        } else {
            return query;
        }
    }

    /**
     * Text counterpart of checkAndAddServiceFilter for classic syntax. Services [a, b] turn qryStr
     * into ( qryStr ) AND(  svc:a svc:b ), and the whole string is parsed once. The service terms
     * are joined by the parser's default operator and, unlike on the XML and JSON paths, are
     * ordinary clauses that take part in scoring. Names are inserted as they are, so they pass
     * through query syntax and analysis.
     */
    private Query parseQueryInStringFormat(String qryStr, QueryParser parser, ArrayList servicesToFilter, boolean isNewFieldModel)
            throws ParseException {
        String serviceFilterQuery = "";
        String serviceFieldKey = LuceneIndexConstants.get(LuceneIndexConstants.Field.SERVICE, isNewFieldModel);
        for(int i=0; i < servicesToFilter.size(); i++) {
            serviceFilterQuery = serviceFilterQuery + " "+ serviceFieldKey +":"+servicesToFilter.get(i);
        }
        String finalQuery;
        if(!"".equals(serviceFilterQuery)) {
            finalQuery = "( "+qryStr+" ) AND( "+serviceFilterQuery+" )";
        } else {
            finalQuery = qryStr;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(" query === "+finalQuery);
        }
        return parser.parse(finalQuery);
    }

    /**
     * Picks the parser by query type. XML and JSON have their own parsers; every other type,
     * including a missing one, is read as classic query syntax.
     */
    private Query parseQueryAndAddServicesToFilter(String qryStr, Analyzer analyzer, QueryParser parser, int noOfResultsToFetch, ArrayList servicesToFilter,
                                                   SearchQueryType searchQueryType, Map numericFieldsMap, FieldPreprocessor fieldPreprocessor,
                                                   PayloadQueryFields payloadQueryFields, boolean isNewFieldModel, VectorLogsParams vectorLogsParams, SynonymFieldProcessor synonymFieldProcessor) throws Exception {
        if(searchQueryType == SearchQueryType.XML_QUERY) {
            return parseQueryInXMLFormat(qryStr, analyzer, parser, noOfResultsToFetch, servicesToFilter, numericFieldsMap, fieldPreprocessor, payloadQueryFields, isNewFieldModel, vectorLogsParams, synonymFieldProcessor);
        } else if(searchQueryType == SearchQueryType.JSON_QUERY) {
            return parseQueryInJSONFormat(qryStr, analyzer, numericFieldsMap, isNewFieldModel, servicesToFilter, fieldPreprocessor);
        } else {
            return parseQueryInStringFormat(qryStr, parser,servicesToFilter, isNewFieldModel);
        }
    }

    /**
     * Entry point for a JSON request: unmarshals it, runs the search and returns the result JSON
     * as text. The search log is written only when the query length is positive and a file object
     * was recorded, which search does only on the cached-searcher path. The vector log also needs
     * per-segment timings.
     */
    @Override
    public String search(String searchQueryJsonStr) throws Exception {
        SearchQryObjMarshaller sqom = new SearchQryObjMarshaller();
        SearchQueryObject searchQueryObj = sqom.toObject(searchQueryJsonStr);
        SearchTimeStats searchTimeStats = new SearchTimeStats();
        JSONObject rootObject = searchInternal(searchQueryObj, searchTimeStats);

        String resultString = rootObject.toString();
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("results object is " + resultString);
        }
        if(searchTimeStats.getQueryLength() > 0 && searchTimeStats.getFileObject()!=null) {
            // res_count is read back as an int from the root object; the chunk retry path may have
            // lowered it after removing duplicates.
            int noOfResults = (int) rootObject.get("res_count");
            long resultLen = resultString.length();
            DFSDataCollectionUtil.addToSearchLog(searchQueryObj.getStoreName(), searchQueryObj.getServiceName(), searchTimeStats.getFileObject(), searchTimeStats.getSearcherState(), searchTimeStats.getSearchTime(), searchQueryObj.getStartVal(), searchQueryObj.getNoOfResults(), noOfResults, searchTimeStats.getSearcherTime(), searchTimeStats.getSearchTimeAlone(), searchTimeStats.getSearchFetchFieldsTime(), searchTimeStats.getOldCategoryTime(), searchTimeStats.getNewCategoryTime(), searchQueryObj.getFetchCategories(), resultLen, searchTimeStats.getQueryLength(), searchTimeStats.getBulkQueryLength(), searchQueryObj.getZuid(), searchQueryObj.getSearchQueryType(), searchTimeStats.getQueryParsingTime(), searchQueryObj.getCategCountToFetch());
            if (!searchTimeStats.getVectorLogsParams().getSegVsSearchTime().isEmpty()) {
                DFSDataCollectionUtil.addToVectorLog(searchQueryObj.getStoreName(), searchQueryObj.getServiceName(), searchTimeStats.getFileObject(), searchTimeStats.getSearcherState(), searchTimeStats.getSearchTime(), searchQueryObj.getStartVal(), searchQueryObj.getNoOfResults(), noOfResults, searchTimeStats.getSearcherTime(), searchTimeStats.getSearchTimeAlone(), searchTimeStats.getSearchFetchFieldsTime(), searchTimeStats.getOldCategoryTime(), searchTimeStats.getNewCategoryTime(), searchQueryObj.getFetchCategories(), resultLen, searchTimeStats.getQueryLength(), searchTimeStats.getBulkQueryLength(), searchQueryObj.getZuid(), searchQueryObj.getSearchQueryType(), searchTimeStats.getQueryParsingTime(), searchQueryObj.getCategCountToFetch(), searchTimeStats.getVectorLogsParams());
            }
        }
        return resultString;
    }

    /**
     * Counts this call per node and per chunk path, rejects it with FSException code 95 when a
     * limit is exceeded and throttling is on, loads field configuration, then runs the search.
     * With throttling off, an exceeded limit is only recorded as a metric and the search proceeds.
     */
    protected JSONObject searchInternal(SearchQueryObject searchQueryObj, SearchTimeStats searchTimeStats) throws Exception {
        String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
        try{
            LOGGER.debug("searchnew1 method ");
            // The node counter is raised inside the try so that the finally block always lowers
            // it, including when this call is rejected.
            NodeMetrics.incrementCurrentSearchRequestCount();
            // Every call locks the shared counter map, whatever its chunk path. The
            // counter is raised before the limit check, so it already counts the current call.
            // Example: with a per-block limit of 4, the fifth concurrent call sees 5 and is over
            // the limit.
            synchronized (searchBlockCounter){
                int blockCount = searchBlockCounter.getOrDefault(chunkID,0);
                searchBlockCounter.put(chunkID, ++blockCount );
                if(blockCount > searchQueryObj.getParallelSearchCallsPerBlockInNode()){
                    DFSDataCollectionUtil.miSearchLimitPerBlockInNodeReached();
                    if(searchQueryObj.doThrottleSearchCalls()){
                        LOGGER.debug("search thread limit reached for block");
                        throw new RejectedExecutionException("search thread limit reached for block");
                    }                    
                }               
            }           
           
            // As with the block counter, the node count already includes this call. With
            // throttling on, a limit of 10 lets ten calls run and rejects the eleventh.
            if(NodeMetrics.getCurrentSearchRequestCount() > searchQueryObj.getParallelSearchCallsPerNode()) {
                DFSDataCollectionUtil.miSearchLimitPerNodeReached();
                if (searchQueryObj.doThrottleSearchCalls()){
                    LOGGER.debug("search thread limit reached ");
                    throw new RejectedExecutionException("search thread limit reached");
                }
            }
            // Field configuration is loaded before searching because it may replace the analyzer,
            // numeric and multi-valued field maps on searchQueryObj that search reads. A
            // build-version mismatch throws FSException 99 instead.
            loadFieldConfigData(searchQueryObj);
            return search(searchQueryObj, chunkID, searchTimeStats);
        } catch(RejectedExecutionException e) {
            LOGGER.debug("thread not available", e);
            // A RejectedExecutionException from either limit leaves as FSException code 95.
            throw new FSException("Thread not available",95);
        }finally {          
            NodeMetrics.decrementCurrentSearchRequestCount();
            // Undoes the increment made on entry, even when the limit check threw. A count of 1
            // drops to 0 and removes the entry; a count of 3 drops to 2 and is stored back.
            synchronized (searchBlockCounter){                
                int blockCount = searchBlockCounter.getOrDefault(chunkID,0);
                if(--blockCount <= 0){
                    searchBlockCounter.remove(chunkID);
                }else {
                    searchBlockCounter.put(chunkID,blockCount);
                }                
            }           
        }
    }

    /**
     * Does the per-request work. It builds the analyzer and field helpers, opens a searcher,
     * parses the query, configures similarity and sorting, combines the filter lists and calls
     * searchAndPopulateResults, then records timing for the search log. A cached searcher goes
     * back to its cache and a directly opened reader is closed in finally. Errors leave as
     * FSException with their original code, as code 92 or 89 for threshold stops, or as a wrapped
     * Exception.
     */
    private JSONObject search(SearchQueryObject searchQueryObj, String chunkId, SearchTimeStats searchTimeStats) throws Exception {
        // Defaults used in log messages if a failure happens before the request values are read.
        String serviceNameToLog = "NA";
        String serviceName = "";
        String storeName = "-1";
        ZohoIndexSearcher ZISearcher = null;
        IndexReader dirReader = null;

        try {
            VectorLogsParams vectorLogsParams = new VectorLogsParams();

            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("search query object "+searchQueryObj);
            }
            Map notAnalyzedStringFieldMap = searchQueryObj.getNotAnalyzedStringFieldsMap();
            Map perFieldAnalyzerDataMap = searchQueryObj.getPerFieldAnalyzerDataMap();
            Map numericFieldsMap = searchQueryObj.getNumericFieldsMap();
            JSONObject scoringDataObj = searchQueryObj.getScoringDataObj();
            SortConfig sortConfig = searchQueryObj.getSortConfig();

            int moduleId = searchQueryObj.getModuleId();
            storeName = searchQueryObj.getStoreName();
            serviceName = searchQueryObj.getServiceName();
            Map customAnalyzerMap=searchQueryObj.getCustomAnalyzerConfig().toMap();
            long startTime = System.currentTimeMillis();
            SearchLuceneHelper searchLuceneHelper = new SearchLuceneHelper(serviceName);
            Analyzer analyzer;
            // A keyword search takes the whole text as one token and ignores per-field analyzer
            // settings. The field preprocessor and synonym processor below are still built from
            // those settings.
            if(searchQueryObj.isKeywordSearch()) {
                analyzer = new KeywordAnalyzer();
            } else {
                analyzer = searchLuceneHelper.getAnalyzer(notAnalyzedStringFieldMap, perFieldAnalyzerDataMap, storeName, false, false, customAnalyzerMap, lucene9);
            }
            FieldPreprocessor fieldPreprocessor = new FieldPreprocessor(searchLuceneHelper, perFieldAnalyzerDataMap, storeName);
            PayloadQueryFields payloadQueryFields = new PayloadQueryFields(scoringDataObj, perFieldAnalyzerDataMap, moduleId);
            SynonymFieldProcessor synonymFieldProcessor = new SynonymFieldProcessor(searchQueryObj.getSynonymData(), perFieldAnalyzerDataMap, notAnalyzedStringFieldMap, analyzer);
            ArrayList servicesToFilter = searchQueryObj.getServicesFilter();
            // Names the service in log lines: an element of the services filter, or the request's
            // service when the filter is empty.
            serviceNameToLog = servicesToFilter.stream().findAny().orElse(serviceName).toString();
            boolean isNewFieldModel = searchQueryObj.isNewFieldModel();
            String allFieldsKey = LuceneIndexConstants.get(LuceneIndexConstants.Field.ALL_FIELDS, isNewFieldModel);
            //Index Searcher part
            File fileObject=null;
            Directory dir=null;
            IndexSearcher searcher =null;
            long searcherTime = System.currentTimeMillis();
           
            // Cached path: the searcher comes from the shared or per-service cache, keyed by the
            // index file, and a missing index gives FSException 182. The reader taken from a
            // cached searcher belongs to the cache, which is why finally does not close it on this
            // path.
            if (isSearcherCacheNeedToEnable(chunkId)) {
                  fileObject = getIndexFile(chunkId);

                if(fileObject == null) {
                    throw new FSException("Index not found in Cache",182);
                }

                // The shared cache needs both the request flag and the static switch. The finally
                // block repeats this exact test to return the searcher to the same cache.
                if(searchQueryObj.isSharedCache() && sharedIndexCache) {
                    ZISearcher = SharingCache.getInstance().getFromCache(fileObject, "l9", searchQueryObj.getSearcherCacheRefreshInterval());
                    searcher=ZISearcher.getIndexSearcher(); 
                }else{
                    ZISearcher = SearcherCacheFactory.getInstance(1, serviceName).getFromCache(fileObject, searchQueryObj.isRefreshSearcherCache(), "l9", searchQueryObj.getSearcherCacheRefreshInterval());
                    searcher=ZISearcher.getIndexSearcher();
                }
                dirReader = searcher.getIndexReader();
                LOGGER.debug(" index directory is "+fileObject);
            }else{
                // Direct path: the reader opened here is owned by this call and is closed in
                // finally. A missing index gives FSException 182 here as well.
                dir = getIndexDirectory(chunkId);

                if(dir == null) {
                    throw new FSException("Directory not found/unavailable",182);
                }
                dirReader = DirectoryReader.open(dir);
                searcher=new IndexSearcher(dirReader);  
                LOGGER.debug(" index directory is "+dir);
            }
            // queryParsingTime starts as a timestamp and becomes a duration once parsing finishes.
            long queryParsingTime = System.currentTimeMillis();
            ExtendedQueryParser parser=new ExtendedQueryParser(allFieldsKey, analyzer, numericFieldsMap, searchQueryObj.getPerFieldAnalyzerDataMap(), scoringDataObj,moduleId, fieldPreprocessor);
            // The fuzzy prefix length comes from a constant. Leading wildcards are allowed only
            // when the enable-leading-wildcard system property is true, which it is not by
            // default.
            parser.setFuzzyPrefixLength(SearchDFSConstants.fuzzyConstantPrefixLength);
            parser.setAllowLeadingWildcard(java.lang.Boolean.parseBoolean(SearchProperties.getSearchSystemProperty("enable-leading-wildcard", "false")));
            Query parsedQuery;
            try {
                int start = searchQueryObj.getStartVal();
                int noOfResults = searchQueryObj.getNoOfResults();
                // The parser is given start plus page size, because a page needs every hit ranked
                // above it: start 20 with 10 results asks for 30.
                int resultsToFetch = start+noOfResults;

                // The segment count is recorded before parsing because the vector query builders
                // receive the same log object.
                vectorLogsParams.setSegmentCount(searcher.getIndexReader().leaves().size());
                parsedQuery = parseQueryAndAddServicesToFilter(searchQueryObj.getSearchQuery(), analyzer, parser,resultsToFetch,servicesToFilter, searchQueryObj.getSearchQueryType(), numericFieldsMap, fieldPreprocessor, payloadQueryFields, isNewFieldModel, vectorLogsParams, synonymFieldProcessor);
                queryParsingTime = System.currentTimeMillis() - queryParsingTime;
                LOGGER.debug("Query time alone ---->"+queryParsingTime);
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug(" query after parsing == "+parsedQuery.toString());
                }
            }catch (Exception e){
                // Any parse failure, whatever its type, becomes FSException 180 carrying the
                // service, store and query text.
                String message = "Invalid Query ::: "+ "Query parsing failed : " + " ServiceName : "+serviceNameToLog+"  StoreName : "+storeName + "Query : " +searchQueryObj.getSearchQuery();
                LOGGER.info(message,e);
                throw new FSException(message, e,180);
            }
            // A nonzero similarity code installs the matching Similarity; 0 keeps the searcher's
            // current one. Payload scoring data is applied afterwards, so when both are present
            // CustomPayloadSimilarity wins.
            int similarityCode=sortConfig.getSimilarityType();
            if(similarityCode != 0){
                Similarity similarity = SimilarityType.getSimilarity(similarityCode).getSimilarity(lucene9);
                searcher.setSimilarity(similarity);
                LOGGER.debug("Simsimlarity"+similarity);
            }
            if(scoringDataObj != null) {
                LOGGER.debug("CustomPayloadSimilarity initialized");
                searcher.setSimilarity(new CustomPayloadSimilarity());
            }
            // searcherTime runs from before the searcher was obtained, so it also covers query
            // parsing and similarity setup.
            searcherTime = System.currentTimeMillis() - searcherTime;
            LOGGER.debug("time taken for searcher opening "+searcherTime);
            // Holds the distance filter from the last radial sort with a positive radius; each
            // such sort overwrites the previous one.
            Query spatialQuery = null;
            // Maps each indexed geo field to the radial sorts on it, so fetchFromIndex can write
            // one distance per sort for a hit.
            Map<String, List<SpatialObject>> fieldVsSpatialMap = new HashMap<>();
            // Starts empty and is handed to the category and facet code; getFacetsByIteration adds
            // the main query to it as a MUST clause.
            BooleanQueryInterface boolFilter = lucene9.getBooleanQuery();

            com.adventnet.zoho.search.Sort[] sorts = sortConfig.getSorts();
            ArrayList<SortField> sortFields = new ArrayList<>();
            Sort sort = null;
            // Stays null unless some sort asks for its expression or record-boost value to be
            // returned. fetchResults then writes one value per entry, in list order.
            List<DoubleValuesSource> exprReturnSourceList = null;

            for (int sortId = 0; sortId < sorts.length; sortId++) {
                com.adventnet.zoho.search.Sort sortItr = sorts[sortId];
                int sortCriteriaInt = sortItr.getSortCriteria();
                JSONObject radialDataObj = sortItr.getRadialDataObj();
                double latitude = 0.0, longitude = 0.0;
                // The default geo field is used unless the radial data names another field. A
                // field loc is searched as _zs_geo_loc, while srcGeoField keeps loc for naming the
                // distance in results.
                String geoFieldKey = LuceneIndexConstants.get(LuceneIndexConstants.Field.GEO, isNewFieldModel);
                String srcGeoField = geoFieldKey;
                if(radialDataObj != null && radialDataObj.length() > 0) {
                    if (radialDataObj.has("field")) {
                        String radialField = radialDataObj.getString("field");
                        if(!radialField.equals(geoFieldKey)) {
                            geoFieldKey = "_zs_geo_"+radialField;
                            srcGeoField = radialField;
                        }
                    }
                    latitude = radialDataObj.getDouble("latitude");
                    longitude = radialDataObj.getDouble("longitude");
                    SpatialArgs args;
                    // Radius is in kilometres. The Lucene distance query takes metres, so 5
                    // becomes 5000, while the spatial4j circle takes degrees, converted with the
                    // mean Earth radius. Without a positive radius only a point is built; it
                    // serves as the centre for result distances and adds no filter.
                    if (radialDataObj.has("radius") && radialDataObj.getInt("radius") > 0) {
                        int radius = radialDataObj.getInt("radius");
                        args = new SpatialArgs(SpatialOperation.Intersects, SpatialContext.GEO.getShapeFactory().circle(longitude, latitude, DistanceUtils.dist2Degrees(radius, DistanceUtils.EARTH_MEAN_RADIUS_KM)));
                        spatialQuery = LatLonPoint.newDistanceQuery(geoFieldKey, latitude, longitude, radius*1000);
                    } else {
                        org.locationtech.spatial4j.shape.Point point = SpatialContext.GEO.getShapeFactory().pointXY(longitude, latitude);
                        args = new SpatialArgs(SpatialOperation.Intersects, point);
                    }

                    // The sort index is stored so that two radial sorts on one field get distinct
                    // result names.
                    SpatialObject spatialObject = new SpatialObject(args, srcGeoField, sortId);

                    List<SpatialObject> spatialObjectList = fieldVsSpatialMap.get(geoFieldKey);
                    if (spatialObjectList == null) {
                        spatialObjectList = new ArrayList<>();
                        fieldVsSpatialMap.put(geoFieldKey, spatialObjectList);
                    }
                    spatialObjectList.add(spatialObject);
                }

                ZSSortField[] zsSortFields = sortItr.getSortFields();
                // The order of the cases matters. Explicit sort fields win for every criterion
                // except 4; criterion 3 with radial data and no fields sorts by distance; 4 builds
                // a scoring expression; anything else becomes a fieldless sort built from the
                // criterion code.
                if (zsSortFields != null && sortCriteriaInt != 4) {
                    sortFields.addAll(Arrays.asList(getSortFields(zsSortFields, searchQueryObj.isEnableOptimizeSort())));
                } else if (sortCriteriaInt == 3 && radialDataObj != null && radialDataObj.length() > 0) {
                    sortFields.add(LatLonDocValuesField.newDistanceSort(geoFieldKey, latitude, longitude));
                    // The geo field is added to the request's field list so the stored point is
                    // loaded and fetchFromIndex can compute the distance.
                    searchQueryObj.getFieldsListForService().add(geoFieldKey);
                } else if (sortCriteriaInt == 4) {
                    boolean isVectorSearch = searchQueryObj.getVectorQueryObj() != null;
                    try {
                        FunctionScoreQuery givenExpressionQuery = null;
                        String expressionStr = sortItr.getScoringExpr();
                        // An expression needs both a non-blank string and sort fields, because the
                        // sort fields provide its variables; a record boost needs a non-empty
                        // boost object. If neither holds, the exception below is caught and the
                        // sort falls back to relevance. The break then stops reading later sorts
                        // and discards the fields gathered so far.
                        boolean expression = expressionStr != null && !expressionStr.trim().isEmpty()
                                && sortItr.getSortFields() != null && sortItr.getSortFields().length > 0;
                        boolean recordBoost = searchQueryObj.getRecordBoostObj() != null && searchQueryObj.getRecordBoostObj().length() > 0;
                        if (!expression && !recordBoost) {
                            throw new Exception("Invalid Case to proceed with sortcriteria 4");
                        }
                        DoubleValuesSource givenExpressionSource = null;
                        if (expression) {
                            String[] variables = new String[zsSortFields.length];
                            SimpleBindings simpleBindings = new SimpleBindings();
                            int i = 0;
                            // Each sort field is bound under its own name, so an expression such
                            // as price * 2 reads the price doc values. A non-numeric field type
                            // makes getDocValueSource throw, which also triggers the relevance
                            // fallback.
                            for (ZSSortField zsSortField : zsSortFields) {
                                simpleBindings.add(zsSortField.getField(), getDocValueSource(zsSortField.getFieldType(), zsSortField.getField()));
                                variables[i] = zsSortField.getField();
                                i++;
                            }

                            Expression scoringExpression;
                            com.adventnet.zoho.search.Sort.ExpressionType expressionType = sortItr.getExpressionType();
                            // NEW_CUSTOM_SCORING uses the custom expression class; every other
                            // type is compiled as a Lucene JavaScript expression with the default
                            // functions plus currTime.
                            if (expressionType == com.adventnet.zoho.search.Sort.ExpressionType.NEW_CUSTOM_SCORING) {
                                scoringExpression = new CustomScoringExpression(expressionStr, variables);
                            } else {
                                Map<String, Method> functions = new HashMap(
                                        JavascriptCompiler.DEFAULT_FUNCTIONS);
                                functions.put("currTime", ExpressionsHelper.class.getMethod("getTime"));
                                if(!sortItr.isReturnExprValue()) {
                                    // When the value is not returned, the expression becomes a
                                    // percentage boost. An expression value of 50 gives 50 / 100 +
                                    // 1 = 1.5 and 0 gives 1.0, so a zero leaves the score
                                    // unchanged when multiplied in.
                                    expressionStr = "("+expressionStr+") / 100 + 1";
                                }
                                scoringExpression = JavascriptCompiler.compile(expressionStr, functions, this.getClass().getClassLoader());
                            }
                            givenExpressionSource = scoringExpression.getDoubleValuesSource(simpleBindings);
                            // Returned values are collected for fetchResults. With a record boost
                            // present, the expression source is wrapped so the returned value
                            // includes the boost.
                            if(sortItr.isReturnExprValue()) {
                                DoubleValuesSource exprReturnSource = givenExpressionSource;
                                if (recordBoost) {
                                    exprReturnSource = new CustomValueSource(givenExpressionSource, searchQueryObj.getRecordBoostObj(), sortItr.getExprEffectivePercentage(), 2);
                                }
                                if (exprReturnSourceList == null) {
                                    exprReturnSourceList = new ArrayList<>();
                                }
                                exprReturnSourceList.add(exprReturnSource);
                            }
                        } else if (recordBoost && sortItr.isReturnExprValue()) {
                            DoubleValuesSource boostSource = new CustomValueSource(null, searchQueryObj.getRecordBoostObj(), sortItr.getExprEffectivePercentage(), 2);
                            if (exprReturnSourceList == null) {
                                exprReturnSourceList = new ArrayList<>();
                            }
                            exprReturnSourceList.add(boostSource);
                        }

                        // Outside vector search the query is rewritten. Without combining, the
                        // query scores a constant 1 multiplied by the expression, and hits sort by
                        // the expression in the requested direction. With combining, relevance is
                        // multiplied by the expression, merged with any record boost, and hits
                        // sort by score. A record boost alone wraps the query in
                        // FunctionScoreQuery over the boost source. Vector search keeps the query
                        // and sorts by score.
                        if (!isVectorSearch) {
                            if (expression) {
                                if (!sortItr.isCombineWithScore()) {
                                    givenExpressionQuery = FunctionScoreQuery.boostByValue(new ConstantScoreQuery(parsedQuery),
                                            givenExpressionSource);
                                    sortFields.add(givenExpressionSource.getSortField(sortItr.isDesc()));
                                    parsedQuery = givenExpressionQuery;
                                } else if (!(parsedQuery instanceof FunctionScoreQuery) && scoringDataObj == null) {
                                    // This branch runs only while the query is not yet a
                                    // FunctionScoreQuery and no payload scoring is set; otherwise
                                    // the query stays as is and this sort adds no field. Because
                                    // parsedQuery is replaced here, a second criterion-4 sort
                                    // finds a FunctionScoreQuery and does not wrap again.
                                    if (recordBoost) {
                                        givenExpressionSource = new CustomValueSource(givenExpressionSource, searchQueryObj.getRecordBoostObj(), sortItr.getExprEffectivePercentage(), sortItr.getScoreMergeType());
                                    }
                                    givenExpressionQuery = FunctionScoreQuery.boostByValue(parsedQuery, givenExpressionSource);

                                    sortFields.add(SortField.FIELD_SCORE);
                                    parsedQuery = givenExpressionQuery;
                                }
                            }else if (!(parsedQuery instanceof FunctionScoreQuery)) {
                                givenExpressionSource = new CustomValueSource(null, searchQueryObj.getRecordBoostObj(), sortItr.getExprEffectivePercentage(), sortItr.getScoreMergeType());
                                givenExpressionQuery = new FunctionScoreQuery(parsedQuery, givenExpressionSource);

                                sortFields.add(SortField.FIELD_SCORE);
                                parsedQuery = givenExpressionQuery;
                            }
                        } else {
                            sortFields.add(SortField.FIELD_SCORE);
                        }
                    } catch (Exception e) {
                        // Setting relevance sort
                        LOGGER.info("Setting default relevance sort. Exception in sortcriteria 4 ", e);
                        sort = new Sort(new SortField[]{SortField.FIELD_SCORE});
                        break;
                    }
                } else {
                    // Fieldless sort built straight from the criterion code through
                    // getSortCriteriaType, in the requested direction.
                    SortField.Type sortCriteria = getSortCriteriaType(sortCriteriaInt);
                    boolean sortOrder = sortItr.isDesc();
                    SortField sortFieldObj = new SortField(null, sortCriteria, sortOrder);
                    sortFields.add(sortFieldObj);
                }
            }

            // sort is already set only when the criterion-4 fallback fired.
            if (sort == null) {
                sort = new Sort(sortFields.toArray(new SortField[sortFields.size()]));
            }

            LOGGER.debug("Sort Data " + sortConfig.toString());

            JSONObject rootObject = new JSONObject();

            // The inner search measures its elapsed times from this start time.
            long initialTime = System.currentTimeMillis();
            searchTimeStats.setSearchStartTime(initialTime);

            ArrayList<TermQuery> bulkQryList = null;
            // OR filter list, applied to the search in batches
            bulkQryList = parseBulkQry(searchQueryObj.getORFilters(),searchLuceneHelper, perFieldAnalyzerDataMap, searchQueryObj);

            // wrapping AND filter list in andQuery
            Query notQry = null;
            Query andQuery = null;
            // Each AND value is a MUST clause, so all of them must match and they take part in
            // scoring.
            ArrayList<TermQuery> andQueryList = parseBulkQry(searchQueryObj.getANDFilters(),searchLuceneHelper, perFieldAnalyzerDataMap, searchQueryObj);
            if (andQueryList.size()>0){
                andQuery = combineQueries(andQueryList, BooleanClause.Occur.MUST);
            }

            // wrapping NOT filter list in notQuery
            ArrayList<TermQuery> notQueryList = parseBulkQry(searchQueryObj.getNOTFilters(),searchLuceneHelper, perFieldAnalyzerDataMap, searchQueryObj);
            if (notQueryList.size()>0){
                // NOT values are grouped as SHOULD and the group is added as MUST_NOT, so matching
                // any one value excludes the document: NOT {status: [closed, spam]} drops both.
                notQry = combineQueries(notQueryList, BooleanClause.Occur.SHOULD);
            }

            // wrapping ANDOr filter list in OrQuery
            Query andOrQry = parseAndOrQuery(searchQueryObj.getANDORFilters(), searchLuceneHelper, perFieldAnalyzerDataMap, searchQueryObj);

            // The AND-OR filter from parseAndOrQuery gives each key an OR group and ANDs the
            // groups: {a: [1, 2], b: [3]} requires (a:1 or a:2) and b:3. It is null when the map
            // is empty and then adds nothing here.
            BooleanQueryInterface mergedQuery = lucene9.getBooleanQuery();

            // The parsed query is the scoring core and the filters are added around it; the OR
            // bulk terms are attached later, per batch.
            mergedQuery.add(parsedQuery, BooleanClause.Occur.MUST);
            if(andQuery!=null){
                mergedQuery.add(andQuery, BooleanClause.Occur.MUST);
            }
            if(notQry!=null){
                mergedQuery.add(notQry, BooleanClause.Occur.MUST_NOT);
            }
            if(andOrQry!=null){
                mergedQuery.add(andOrQry, BooleanClause.Occur.MUST);
            }

            Query query = mergedQuery.getQuery();

            // OR terms are searched in batches of at most the clause limit, so a batch size of
            // 8000 with a limit of 5000 becomes 5000. The batch count is a ceiling division: 12000
            // terms in batches of 5000 make 3. With no OR terms there is one batch and no OR
            // filter.
            int batchSize = searchQueryObj.getBatchSize();
            if(batchSize > BooleanQuery.getMaxClauseCount()) {
                LOGGER.warn("Filter batch count > BooleanQuery max clause configured");
                batchSize = Math.min(batchSize, BooleanQuery.getMaxClauseCount());
            }
            int noOfBatches = 1;
            if(bulkQryList != null && bulkQryList.size()>0) {
                noOfBatches = bulkQryList.size()/batchSize + (bulkQryList.size()%batchSize>0?1:0);
            }
            // Set before the search so the inner search and the vector builders add to this same
            // log object.
            searchTimeStats.setVectorLogsParams(vectorLogsParams);
            searchAndPopulateResults(searchQueryObj, searchLuceneHelper, analyzer, fieldVsSpatialMap, searcher,
                    noOfBatches, query, bulkQryList, batchSize, spatialQuery,
                    boolFilter, sort, rootObject, searchTimeStats, parser, exprReturnSourceList);

            // A fresh reader has no cache state, so 0 is logged.
            int searcherState = ZISearcher != null ? ZISearcher.getSearcherState() : 0;
            long searchTime = System.currentTimeMillis() - startTime;

            //Setting variables for DataCollection
            if(query!=null && fileObject != null) {
                // Only the cached path records these, which is the condition search(String) checks
                // before logging. The query length is that of the merged query text, and the bulk
                // length is the number of OR terms.
                searchTimeStats.setFileObject(fileObject.toString());
                searchTimeStats.setSearcherState(searcherState);
                searchTimeStats.setSearchTime(searchTime);
                searchTimeStats.setSearcherTime(searcherTime);
                searchTimeStats.setQueryLength(query.toString().length());
                searchTimeStats.setBulkQueryLength(bulkQryList.size());
                searchTimeStats.setQueryParsingTime(queryParsingTime);
                searchTimeStats.setVectorLogsParams(vectorLogsParams);
            }

            rootObject.put("dfsservermetrics", NodeMetrics.getMetrics());

            return rootObject;
        } catch (FSException dfsex) {
            // FSException passes through with its own code, such as 180 for parsing or 182 for a
            // missing index.
            String message = "DFS Exception happened while computing search results ::: "+" ServiceName : "+serviceNameToLog+"  StoreName : "+storeName;
            LOGGER.info(message,dfsex);
            throw dfsex;
        } catch(EarlyTerminationException exp) {
            // Code 92 means the result-count threshold stopped the search; any other early
            // termination is reported as exceeding the time threshold, with code 89.
            if(exp.getErrorCode() == 92) {
                String msg = "Search Result count exceeded the threshold limit = " + searchQueryObj.getThresholdResultCount() + " ::: " + " ServiceName : " + serviceNameToLog + "  StoreName : " + storeName;
                LOGGER.warn(msg, exp);
                throw new FSException(msg, 92);
            } 
            String msg = "Search time exceeded the threshold limit = "+searchQueryObj.getThresholdSearchTime()+" ms ::: " + " ServiceName : "+serviceNameToLog+"  StoreName : "+storeName;
            LOGGER.warn(msg, exp);
            throw new FSException(msg, 89);
        } catch (Exception e) {
            // Other failures are rethrown as a plain Exception with the service and store in the
            // message.
            String message = "Exception while computing search results ::: "+" ServiceName : "+serviceNameToLog+"  StoreName : "+storeName;
            LOGGER.warn(message, e);
            throw new Exception(message, e);
        } finally {
            // A searcher from a cache goes back to it, chosen by the same test used at
            // acquisition. Only a reader opened directly by this call is closed, since closing the
            // reader of a cached searcher would leave that searcher unusable.
            if (ZISearcher != null) {
                if (searchQueryObj.isSharedCache() && sharedIndexCache) {
                    SharingCache.getInstance().returnToCache(ZISearcher);
                } else {
                    SearcherCacheFactory.getInstance(1, serviceName).returnToCache(ZISearcher, "l9");
                }
            } else {
                if (dirReader != null) {
                    dirReader.close();
                }
            }
        }
    }

    /**
     * Reads is.searcher.cache.enable, default true, to choose between the searcher caches and
     * opening a reader per request. chunkId is not consulted here, though an overriding subclass
     * receives it.
     */
    protected boolean isSearcherCacheNeedToEnable(String chunkId) throws Exception {
        return Configuration.getBoolean("is.searcher.cache.enable", "true");       
    }

    /**
     * Runs the search once. For chunk-document searches with chunk retry enabled, it instead runs
     * repeatedly with growing result windows until enough distinct parents remain or a limit is
     * hit. The summed search time is stored in searchTimeStats at the end.
     */
    protected void searchAndPopulateResults(SearchQueryObject searchQueryObj, SearchLuceneHelper searchLuceneHelper,
                                                Analyzer analyzer, Map<String, List<SpatialObject>> fieldVsSpatialMap,
                                                IndexSearcher searcher, int noOfBatches, Query query, ArrayList<TermQuery> bulkQryList,
                                                int batchSize, Query spatialQuery, BooleanQueryInterface boolFilter, Sort sort,
                                                JSONObject rootObject, SearchTimeStats searchTimeStats, ExtendedQueryParser parser,
                                                List<DoubleValuesSource> exprReturnSources) throws Exception {
        long searchTimeAlone=0;
        int chunkRetryCounter = 0, dupCounter = 0;

        String serviceName = searchQueryObj.getServiceName();
        String storeName = searchQueryObj.getStoreName();
        StoredFields storedFields = searcher.storedFields();

        Map perFieldAnalyzerDataMap = searchQueryObj.getPerFieldAnalyzerDataMap();
        Map numericFieldsMap = searchQueryObj.getNumericFieldsMap();
        JSONObject facetObj = searchQueryObj.getFacetObject();

        boolean isFacet = searchQueryObj.getFetchCategories() && facetObj != null && facetObj.length() > 0;

        List<Aggregator> aggregatorList = searchQueryObj.getAggregatorList();
        List<StatisticsInput> statisticsInputList = searchQueryObj.getStatisticsList();
        boolean isAnalytics = (statisticsInputList != null && !statisticsInputList.isEmpty()) || (aggregatorList != null && !aggregatorList.isEmpty());

        int originalStart=searchQueryObj.getOriginalStart();
        int originalNoOfResultsToFetch=searchQueryObj.getOriginalNumOfResultsToFetch();

        int start = searchQueryObj.getStartVal();
        int offsetToStartCollect = searchQueryObj.getOffsetToStartCollect();
        int noOfResultsToFetch = searchQueryObj.getNoOfResults();
        int resultsToFetch = start + noOfResultsToFetch;

        int noOfResults = 0;

        long dedupTime = 0;

        boolean doDocScore = false;
        // Scores are computed only when some sort field sorts by relevance.
        if(isScoreNeeded(sort)){
            doDocScore = true;
        }
        int chunkReturnType = searchQueryObj.getChunkReturnType();
        // A chunk-document search is one whose chunk return type is neither NONE nor ALL.
        boolean isChunkDocSearch = (chunkReturnType != SearchDFSConstants.CHUNK_RETURN_TYPE.NONE.ordinal()) &&  (chunkReturnType != SearchDFSConstants.CHUNK_RETURN_TYPE.ALL.ordinal());

        if (isChunkDocSearch && searchQueryObj.getChunkSearchRetryInDfs()) {

            boolean isSearchRetryNeeded = true;
            // The window limit is tested before the first pass as well, so the first search runs
            // only when start plus page size is within getMaxNumOfChunkResultsToFetchFromDFS.
            while (resultsToFetch <= searchQueryObj.getMaxNumOfChunkResultsToFetchFromDFS() && isSearchRetryNeeded) {

                search(searchQueryObj, searchLuceneHelper, analyzer, fieldVsSpatialMap, searcher,
                        noOfBatches, query, bulkQryList, batchSize, spatialQuery,
                        boolFilter, sort, rootObject, searchTimeStats, parser, resultsToFetch, noOfResultsToFetch,
                        isFacet, facetObj, doDocScore, serviceName, storeName, aggregatorList, statisticsInputList, isAnalytics, numericFieldsMap,
                        offsetToStartCollect,perFieldAnalyzerDataMap, storedFields, exprReturnSources);

                // Each pass overwrites the per-pass time in searchTimeStats, so the times are
                // added up here.
                searchTimeAlone += searchTimeStats.getSearchTimeAlone();

                //Removing chunk duplicate results
                noOfResults = rootObject.getInt("res_count");
                if (noOfResults > 0) {
                    long st = System.currentTimeMillis();
                    // Keeps at most getNumOfChunksToReturn hits per parent document and removes
                    // the rest from the results array.
                    dupCounter = addUniqueChunkResults(searchQueryObj.isNewFieldModel(), rootObject, searchQueryObj.getNumOfChunksToReturn());
                    dedupTime += (System.currentTimeMillis()-st);
                    // res_count is lowered by the duplicates removed in this pass only.
                    rootObject.put("res_count", noOfResults - dupCounter);

                    // Retry with a larger fetch when duplicates were removed, more results are available
                    // and fewer unique results than requested remain, within the retry limit.
                    isSearchRetryNeeded = dupCounter > 0 && noOfResults >= resultsToFetch && rootObject.getJSONArray("results").length() < originalNoOfResultsToFetch &&  chunkRetryCounter <= searchQueryObj.getNumOfChunkSearchRetriesInDFS();
                    if (isSearchRetryNeeded) {
                        // Worked case: page 10, start 0, window 10. Three duplicates leave 7
                        // results and 40 matches exist, so the window grows to 20, the results are
                        // cleared and the search runs again, up to the retry and window limits.
                        resultsToFetch += noOfResultsToFetch;
                        rootObject.remove("results");
                        LOGGER.info("More results need to be fetched due to chunk duplicates. Retrying for the " + ++chunkRetryCounter + " time and Time taken for last search alone was" + searchTimeStats.getSearchTimeAlone());
                    }
                } else {
                    isSearchRetryNeeded = false;
                }
            }

            DFSDataCollectionUtil.addToDFSVectorSearchLog(serviceName, storeName, chunkReturnType,
                    originalStart, originalNoOfResultsToFetch,
                    start, resultsToFetch,
                    noOfResults,noOfResults - dupCounter,
                    chunkRetryCounter, dupCounter, dedupTime, searchTimeAlone,searchQueryObj.getZuid());
        }
        else {
            search(searchQueryObj, searchLuceneHelper, analyzer, fieldVsSpatialMap, searcher,
                    noOfBatches, query, bulkQryList, batchSize, spatialQuery,
                    boolFilter, sort, rootObject, searchTimeStats, parser, resultsToFetch, noOfResultsToFetch,
                    isFacet, facetObj, doDocScore, serviceName, storeName, aggregatorList, statisticsInputList, isAnalytics, numericFieldsMap,
                    offsetToStartCollect,perFieldAnalyzerDataMap, storedFields, exprReturnSources);
            // Single pass: the time is taken straight from that pass.
            searchTimeAlone= searchTimeStats.getSearchTimeAlone();
        }

        searchTimeStats.setSearchTimeAlone(searchTimeAlone);

    }

    /**
     * Runs every OR batch, merges the batch results, then fills rootObject with res_count,
     * category or analytics data, summaries and the page of hits. Each batch query is the merged
     * query with that batch's OR terms as a FILTER, wrapped in any distance filter. When vector
     * search is requested, it is replaced by OR'd vector queries. The page is read from the merged
     * docs, from start up to resultsToFetch.
     */
    private void search(SearchQueryObject searchQueryObj, SearchLuceneHelper searchLuceneHelper, Analyzer analyzer,
                        Map<String, List<SpatialObject>> fieldVsSpatialMap, IndexSearcher searcher, int noOfBatches,
                        Query query, ArrayList<TermQuery> bulkQryList, int batchSize, Query spatialQuery, BooleanQueryInterface boolFilter,
                        Sort sort, JSONObject rootObject, SearchTimeStats searchTimeStats, ExtendedQueryParser parser,int resultsToFetch,
                        int noOfResultsToFetch, boolean isFacet, JSONObject facetObj, boolean doDocScore, String serviceName, String storeName,
                        List<Aggregator> aggregatorList, List<StatisticsInput> statisticsInputList, boolean isAnalytics, Map numericFieldsMap,
                        int offsetToStartCollect, Map perFieldAnalyzerDataMap, StoredFields storedFields, List<DoubleValuesSource> exprReturnSources)
            throws Exception {
        long searchTimeAlone = 0;
        long oldCategoryTime = 0, newCategoryTime = 0;
        int resultCountThreshold = searchQueryObj.getThresholdResultCount();
        long timeoutMillis = searchQueryObj.getThresholdSearchTime();

        boolean checkSearchThershold = searchQueryObj.doCheckSearchThershold();

        // With thresholds on, every search in this method goes through a wrapper that carries the
        // result-count and time limits; the wrapper is local to this call.
        if(checkSearchThershold) {
            searcher = new ThresholdIndexSearcher(searcher, resultCountThreshold, timeoutMillis);
        }

        ArrayList<TopDocs> topDocsList = new ArrayList<>();

        int noOfResults=0;
        for (int batchItr=0; batchItr < noOfBatches; batchItr++) {
            Query finalQry = query;
            if(bulkQryList != null && bulkQryList.size()>0) {
                BooleanQueryInterface blkQryPart = lucene9.getBooleanQuery();
                // The OR part sits in a FILTER clause, and its boost is also set to 0, so the bulk
                // terms carry no score weight.
                blkQryPart.setBoost(0);

                // Batch slice: with batchSize 5000, batch 1 takes terms 5000 to 9999, and the last
                // batch stops at the end of the list.
                for(int blkQryItr = batchItr*batchSize; blkQryItr < bulkQryList.size() && blkQryItr < (batchItr+1)*batchSize; blkQryItr++) {
                    blkQryPart.add(bulkQryList.get(blkQryItr), BooleanClause.Occur.SHOULD);
                }

                BooleanQueryInterface qryWithBulkCriteria = lucene9.getBooleanQuery();
                qryWithBulkCriteria.add(query, BooleanClause.Occur.MUST);
                qryWithBulkCriteria.add(blkQryPart.getQuery(), BooleanClause.Occur.FILTER);

                finalQry = qryWithBulkCriteria.getQuery();
            }

            // The distance filter is a FILTER clause, so it restricts matches without changing
            // scores.
            if(spatialQuery != null){
                BooleanQueryInterface queryWithSpatial = lucene9.getBooleanQuery();
                queryWithSpatial.add(spatialQuery, BooleanClause.Occur.FILTER);
                queryWithSpatial.add(finalQry, BooleanClause.Occur.MUST);
                finalQry = queryWithSpatial.getQuery();
            }

            JSONObject vectorQueryObject = searchQueryObj.getVectorQueryObj();
            // Vector search replaces the batch query with one SHOULD clause per vector field; the
            // batch query is passed to each builder along with resultsToFetch. Field lists come
            // either per module, each with its own vector value, or as a comma-separated
            // vectorField with the request's vector value. A missing vectorQueryExecutionMode
            // means mode 0.
            if(vectorQueryObject != null) {

                VectorLogsParams vectorLogsParams = (searchTimeStats.getVectorLogsParams() != null) ? searchTimeStats.getVectorLogsParams() : new VectorLogsParams();
                vectorLogsParams.setSegmentCount(searcher.getIndexReader().leaves().size());
                BooleanQueryInterface booleanVectorQuery = lucene9.getBooleanQuery();
                int vectorQueryExecutionMode = vectorQueryObject.has("vectorQueryExecutionMode") ? vectorQueryObject.getInt("vectorQueryExecutionMode") : 0 ;

                if (vectorQueryObject.has("modulesWithVectorFields")) {
                    JSONArray modulesWithVectorFields = vectorQueryObject.getJSONArray("modulesWithVectorFields");
                    for (int i =0; i < modulesWithVectorFields.length(); i++) {
                        JSONObject moduleWithVectorFieldJSONObjectObj = modulesWithVectorFields.getJSONObject(i);
                        JSONArray vectorFields = moduleWithVectorFieldJSONObjectObj.getJSONArray("vectorField");
                        String vectorValue = moduleWithVectorFieldJSONObjectObj.getString("vectorStrValue");
                        addVectorQueries(vectorFields, vectorValue, finalQry, resultsToFetch, vectorLogsParams, booleanVectorQuery, vectorQueryExecutionMode);
                    }
                } else {

                    JSONArray vectorFields = new JSONArray(Arrays.asList((vectorQueryObject.getString("vectorField").split(","))));
                    String vectorValue = searchQueryObj.getVectorStringValue();
                    addVectorQueries(vectorFields, vectorValue, finalQry, resultsToFetch, vectorLogsParams, booleanVectorQuery, vectorQueryExecutionMode);
                }

                finalQry = booleanVectorQuery.getQuery();
            }

            TopDocs batchTopDocs;
            // Exactly one collection route runs: category search when facets are requested, the
            // analytics phase, the offset collector, or a plain sorted search. The first three are
            // sized by the page size and the plain search by start plus page size.
            if (isFacet) {
                CategorySearchParams searchParams = new CategorySearchParams(finalQry,noOfResultsToFetch,boolFilter,sort,searcher,facetObj, searchQueryObj.getCategCountToFetch());
                searchParams.setDoDocScore(doDocScore);
                searchParams.setFindMatchingFields(searchQueryObj.isFindMatchedFields());

                CategorySearchResult categorySearchResult;
                if (searchQueryObj.isDrillSidewaysEnabled()) {
                    DrillSidewaysCategorySearch dswSearch = new DrillSidewaysCategorySearch(serviceName, storeName, searchParams);
                    categorySearchResult = dswSearch.getResults();
                } else {
                    DrillDownCategorySearch drillDownSearch = new DrillDownCategorySearch(serviceName, storeName, searchParams);
                    categorySearchResult = drillDownSearch.getResults();
                }

                batchTopDocs = categorySearchResult.getTopDocs();
                // accumulate stores a single batch's category as an object and turns it into an
                // array when a later batch adds another.
                rootObject.accumulate("category",categorySearchResult.getCategory());
                // Category time is measured from the overall search start, so it includes
                // everything before this point.
                newCategoryTime = System.currentTimeMillis() - searchTimeStats.getSearchStartTime();
                DFSDataCollectionUtil.miFacetCollectionTimeNewModel(serviceName,newCategoryTime);
            } else if(isAnalytics){
                AggregatorSearchParams aggregatorSearchParams = new AggregatorSearchParams(finalQry, noOfResultsToFetch, sort, searcher, numericFieldsMap);
                AnalyticsPhase analyticsPhase = new AnalyticsPhase(aggregatorSearchParams);
                batchTopDocs = analyticsPhase.getTopDocs();
                long startTimeVal = System.currentTimeMillis();
                JSONArray analyticsResults = analyticsPhase.getAnalyticsResults(aggregatorList, statisticsInputList);
                LOGGER.debug("TotalTime Taken in Analytics Flow:"+(System.currentTimeMillis()-startTimeVal));
                if(analyticsResults != null){
                    rootObject.put("analytics_results", analyticsResults);
                }
            } else if(searchQueryObj.isOffSetSearch){
                ZohoSearchOffsetCollector collector = new ZohoSearchOffsetCollector(noOfResultsToFetch, offsetToStartCollect );
                searcher.search(finalQry, collector);
                batchTopDocs = collector.topDocs();
            } else {
                if(searchQueryObj.isPrintQuery()) {
                    LOGGER.info("StoreName: " + storeName + "Query: " + finalQry.toString());
                }
                batchTopDocs = searcher.search(finalQry, resultsToFetch, sort, doDocScore);

                HashMap facetMap = searchQueryObj.getFacetFields();

                // Old-style facets are computed per batch, and only on the plain-search route,
                // when categories are requested and a facet field map is present.
                if (searchQueryObj.getFetchCategories() && facetMap != null && !facetMap.isEmpty()) {
                    JSONObject categRoot = new JSONObject();
                    getAndAddFacets(searchQueryObj, categRoot, searcher, finalQry, facetMap, boolFilter, serviceName, searchLuceneHelper, perFieldAnalyzerDataMap, storedFields);
                    rootObject.accumulate("category", categRoot);
                    oldCategoryTime = System.currentTimeMillis() - searchTimeStats.getSearchStartTime();
                    DFSDataCollectionUtil.miFacetCollectionTimeOldModel(serviceName, oldCategoryTime);
                }
            }
            // Each batch adds the time elapsed since the search start, not since the batch began,
            // so batches ending at 100 ms and 250 ms add up to 350.
            searchTimeAlone += System.currentTimeMillis() - searchTimeStats.getSearchStartTime();
            LOGGER.debug("time taken for main search "+searchTimeAlone);
            topDocsList.add(batchTopDocs);
            // Batch totals are summed, so a document matching terms in two batches counts twice
            // here; the merge takes such repeats back out.
            noOfResults += lucene9.getTotalHits(batchTopDocs);
        }

        TopDocs topDocs;
        // Merging multiple search results
        if(topDocsList.size()>1) {
            // Several batches are merged with a comparator that matches the sort; a single batch
            // is used as it is.
            topDocs = mergeTopDocsAndFetchTop(topDocsList, resultsToFetch, noOfResults, searchQueryObj.getSortConfig(), searcher);
        } else {
            topDocs=topDocsList.get(0);
        }
        noOfResults=lucene9.getTotalHits(topDocs);

        int length=0;

        // A start beyond the total gives FSException 183. A start equal to the total is allowed
        // and yields an empty page.
        if (noOfResults < searchQueryObj.getStartVal()) {
            throw new FSException("No of results ::: " + noOfResults + " must be greater than start :::" + searchQueryObj.getStartVal(), 183);
        }

        // Page length: with start 20 and resultsToFetch 30, 25 matches give 5 hits, while 100
        // matches give the full page of 10.
        if (noOfResults <= resultsToFetch) {
            length = noOfResults - searchQueryObj.getStartVal();
        } else {
            length = noOfResultsToFetch;
        }

        rootObject.put("res_count", noOfResults);
        Map<String, String[]> highlightResultMap=new HashMap<>();
        // Highlights use the dedicated summary query when one is set and the main query otherwise;
        // the resulting map is later read by hit position.
        if(searchQueryObj.getFetchSummary()) {
            long summaryInitTime = System.currentTimeMillis();
            String summaryQuery = searchQueryObj.getFetchSummaryQuery();
            if (summaryQuery == null || summaryQuery.trim().isEmpty()) {
                summaryQuery = searchQueryObj.getSearchQuery();
            }
            LuceneSummaryProvider luceneSummaryProvider = new LuceneSummaryProvider(searchQueryObj.getFetchSummary(), searchQueryObj.getFetchSummaryFields(), summaryQuery, searchQueryObj.getHighlightTag());
            highlightResultMap = luceneSummaryProvider.getResult(parser, searcher, analyzer, topDocs);
            DFSDataCollectionUtil.miFetchSummaryTime(serviceName, System.currentTimeMillis() - summaryInitTime);
        }

        long searchFetchFieldsTime =  System.currentTimeMillis();
        // fetchResults receives the merged query, without the batch, distance or vector parts, and
        // uses it for matched fields and explanations.
        fetchResults(searchQueryObj, perFieldAnalyzerDataMap, searcher, fieldVsSpatialMap, topDocs,searchQueryObj.getStartVal(), resultsToFetch, rootObject, noOfResults, length, highlightResultMap, query, storedFields, exprReturnSources);
        searchFetchFieldsTime = System.currentTimeMillis() - searchFetchFieldsTime;
        LOGGER.debug("time taken for processing search results "+searchFetchFieldsTime);

        searchTimeStats.setSearchTimeAlone(searchTimeAlone);
        searchTimeStats.setSearchFetchFieldsTime(searchFetchFieldsTime);
        searchTimeStats.setOldCategoryTime(oldCategoryTime);
        searchTimeStats.setNewCategoryTime(newCategoryTime);
    }

    /**
     * Builds one vector query per field and adds each as SHOULD, so a document found through any
     * field is a hit. Modes 1 and 2 choose the two specialised builders and mode 0 the plain KNN
     * builder. Any other mode also gets the plain builder, after a log line. The fields are
     * recorded on the log object first.
     */
    private void addVectorQueries(JSONArray vectorFields, String vectorValue, Query finalQry,
                                  int resultsToFetch, VectorLogsParams vectorLogsParams,
                                  BooleanQueryInterface booleanVectorQuery, int vectorQueryExecutionMode) throws IOException {
        Query vectorQuery;
        vectorLogsParams.addVectorFields(vectorFields);
        for (int i = 0; i < vectorFields.length(); i++) {

            switch (vectorQueryExecutionMode) {
                case 1:
                    vectorQuery = VectorQueryUtil.getZSKnnFloatVectorQuery(vectorFields.getString(i), vectorValue, finalQry, resultsToFetch, vectorLogsParams);
                    break;

                case 2:
                    vectorQuery = VectorQueryUtil.getZSKnnFloatVectorQueryForExactSearch(vectorFields.getString(i), vectorValue, finalQry, resultsToFetch, vectorLogsParams);
                    break;

                //Normal KNN query for mode 0 and fallback for any invalid mode
                default:
                    if (vectorQueryExecutionMode != 0) {
                        LOGGER.info("Invalid  vectorQueryExecutionMode : " + vectorQueryExecutionMode + " and falling back to normal KNN query");
                    }
                    vectorQuery = VectorQueryUtil.getVectorQuery(vectorFields.getString(i), vectorValue, finalQry, resultsToFetch, vectorLogsParams);
                    break;
            }

            booleanVectorQuery.add(vectorQuery, BooleanClause.Occur.SHOULD);
        }
    }
    
    /**
     * Caps hits per parent document, keeping the first numOfChunksToReturn in result order and
     * removing later ones, and returns how many were removed. With a cap of 2, ids a$$1, a$$2,
     * a$$3, b$$1 lose a$$3 and the method returns 1. Ids are URL-decoded first because
     * fetchFromIndex stores them encoded.
     */
    private int addUniqueChunkResults(boolean isNewFieldModel, JSONObject rootObject, int numOfChunksToReturn) throws Exception {
        HashMap<String, Integer> parentIdVsChunkCount = new HashMap<>();
        List<Integer> removingList = new ArrayList<>();
        Object resultObj = rootObject.opt("results");
        // accumulate leaves a single hit as a bare object rather than an array, so that case is
        // wrapped before the loop.
        JSONArray results = resultObj instanceof JSONArray ? (JSONArray) resultObj : new JSONArray().put(resultObj);
        int duplicateCount=0;
        for(int j = 0; j < results.length(); j++) {
            JSONObject resObj = results.getJSONObject(j);
            String uniqueIdKey = LuceneIndexConstants.get(LuceneIndexConstants.Field.LD_ID, isNewFieldModel);
            String docIdIn = URLDecoder.decode(resObj.getString(uniqueIdKey), StandardCharsets.UTF_8);
            String parentId = getParentId(docIdIn);

            int val = parentIdVsChunkCount.getOrDefault(parentId, 0);
            if(val < numOfChunksToReturn) {
                parentIdVsChunkCount.put(parentId, val+1);
            } else {
                duplicateCount++;
                removingList.add(j);
            }
        }

        // Removal runs from the highest index down so the earlier indices in removingList stay
        // valid.
        for(int k = removingList.size()-1; k>=0; k--) {
            results.remove(removingList.get(k));
        }
        return duplicateCount;
    }

    /**
     * The parent id is the text before the first $$: doc7$$3 gives doc7, and an id without the
     * marker is its own parent.
     */
    protected String getParentId(String docId) {
        if(docId.contains("$$")) {
            return docId.substring(0, docId.indexOf("$$"));
        }
        return docId;
    }

    /**
     * Adds every term with the same occur value; callers pass MUST for AND lists and SHOULD for
     * NOT lists.
     */
    private Query combineQueries(ArrayList<TermQuery> andQueryList, BooleanClause.Occur occur) throws Exception {
		BooleanQueryInterface bq = lucene9.getBooleanQuery();
        for (TermQuery tq: andQueryList){
            bq.add(tq, occur);
        }
        return bq.getQuery();
    }

    /**
     * Builds the comparator the batch merge uses, one per sort in config order, so merged hits
     * follow the order each batch was already sorted in.
     */
    private Comparator getMergeComparator(SortConfig sortConfig, IndexSearcher searcher) throws Exception {
        com.adventnet.zoho.search.Sort[] sorts = sortConfig.getSorts();
        Comparator[] comparators = new Comparator[sorts.length];

        int count = 0;
        for(int sortId = 0 ; sortId < sorts.length ; sortId++ ) {
            com.adventnet.zoho.search.Sort sort = sorts[sortId];
            int sortCriteria = sort.getSortCriteria();
            Comparator comparator;
            // Criteria 0 and 4 merge by score in the reverse of the score comparator's natural
            // order. Index order without sort fields merges by doc id, and every other criterion
            // uses its sort fields.
            if(sortCriteria == 0 || sortCriteria == 4) {
                comparator = Collections.reverseOrder(new ScoreDocComparator.ScoreComparator(searcher));
            } else if (sortCriteria == 1 && sort.getSortFields() == null) {
                comparator = sort.isDesc() ? Comparator.comparingInt((ScoreDoc scoreDoc) -> scoreDoc.doc).reversed() : Comparator.comparingInt((ScoreDoc scoreDoc) -> scoreDoc.doc);
            } else {
                comparator = getComparator(sort.getSortFields(), searcher);
            }
            comparators[count++] = comparator;
        }

        // The chain compares by the first sort and consults the next one only on a tie.
        return new MultiFieldComparator(comparators);
    }

    /**
     * Turns sort fields into typed ScoreDoc comparators chained in field order. Missing-first is
     * set on the comparator itself, and descending fields are flagged and then reversed. Score
     * comparators skip that step because they are already reversed so that higher scores come
     * first.
     */
    private Comparator getComparator(ZSSortField[] sortFields, IndexSearcher searcher) throws Exception {
        Comparator[] comparatorArr = new Comparator[sortFields.length];
        int count = 0;
        for(ZSSortField sortField : sortFields) {
            String field = sortField.getField();
            int sortFieldType = sortField.getFieldType();
            Comparator comparator;
            if(sortFieldType == SearchDFSConstants.sortFieldLong) {
                comparator = new ScoreDocComparator.LongComparator(field, searcher);
            } else if(sortFieldType == SearchDFSConstants.sortFieldInt) {
                comparator = new ScoreDocComparator.IntegerComparator(field, searcher);
            } else if(sortFieldType == SearchDFSConstants.sortFieldDouble) {
                comparator = new ScoreDocComparator.DoubleComparator(field, searcher);
            } else if(sortFieldType == SearchDFSConstants.sortFieldFloat) {
                comparator = new ScoreDocComparator.FloatComparator(field, searcher);
            } else if(sortFieldType == SearchDFSConstants.sortFieldScore) {
                comparator = Collections.reverseOrder(new ScoreDocComparator.ScoreComparator(searcher));
            } else {    // default StringComparator
                comparator = new ScoreDocComparator.StringComparator(field, searcher);
            }
            if(sortField.isMissingFirst()) {
                ((ScoreDocComparator) comparator).setMissingFirst(true);
            }

            if(sortField.isDesc() && sortFieldType != SearchDFSConstants.sortFieldScore) {
                ((ScoreDocComparator) comparator).setDescComparator(true);

                // reverse the comparator
                comparator = comparator.reversed();
            }

            comparatorArr[count++] = comparator;
        }
        return new MultiFieldComparator(comparatorArr);
    }

    /**
     * Chains comparators: the first nonzero result decides, and 0 comes back when every comparator
     * ties or the list is empty.
     */
    class MultiFieldComparator implements Comparator {
        private List comparators = null;
        /**
         * Arrays.asList wraps the array in place, so the chain order is the array order.
         */
        public MultiFieldComparator(Comparator[] comparators) {
            this.comparators = Arrays.asList(comparators);
        }
        public int compare(Object o1, Object o2) {
            int result = 0;
            Iterator iter = comparators.iterator();
            while(iter.hasNext()) {
                Comparator comparator = (Comparator) iter.next();
                result = comparator.compare(o1, o2);
                if(result != 0) {
                    return result;
                }
            }
            return result;
        }
    }

    /**
     * True while any batch still has an unread hit at its cursor.
     */
    private boolean checkAnyResultRemaining(ArrayList<TopDocs> topDocsList, int[] indexes){
        for(int i=0; i<topDocsList.size() ; ++i){
            if(indexes[i] < topDocsList.get(i).scoreDocs.length)
                return true;
        }
        return false;
    }

    /**
     * Merges batch results k ways. Each step compares the current head of every batch and takes
     * the one that sorts first; the earlier batch wins ties, because only a strict greater-than
     * switches. A document already taken is skipped and the total lowered, and merging stops after
     * totResToFetch hits. Batches [d1, d3] and [d3, d5] by score give d1, d3, d5, and a total of 4
     * becomes 3. The total is reported as a lower bound.
     */
    private TopDocs mergeTopDocsAndFetchTop(ArrayList<TopDocs> topDocsList, int totResToFetch, int totalResults, com.adventnet.zoho.search.SortConfig sortConfig, IndexSearcher searcher) throws Exception {
        ArrayList<ScoreDoc> scoreDocs = new ArrayList<>();
        HashSet<Integer> addedDocs = new HashSet<>();
        Comparator comparator = getMergeComparator(sortConfig, searcher);
        int length  = topDocsList.size();
        int[] indexes = new int[length];
        for(int i : indexes) {
            indexes[i] = 0;
        }
        while(checkAnyResultRemaining(topDocsList, indexes) && scoreDocs.size() < totResToFetch) {
            int currentTopIndex = -1;
            for(int i = 0; i < topDocsList.size(); i++) {
                TopDocs topDocs = topDocsList.get(i);
                if(indexes[i] < topDocs.scoreDocs.length) {
                    ScoreDoc scoreDoc = topDocs.scoreDocs[indexes[i]];
                    if (currentTopIndex == -1) {
                        currentTopIndex = i;
                    } else if (comparator.compare(topDocsList.get(currentTopIndex).scoreDocs[indexes[currentTopIndex]], scoreDoc) > 0) {
                        currentTopIndex = i;
                    }
                }
            }

            // The cursor of the chosen batch advances whether its head was kept or skipped as a
            // repeat.
            ScoreDoc result = topDocsList.get(currentTopIndex).scoreDocs[indexes[currentTopIndex]];

            if (!addedDocs.contains(result.doc)) {
                addedDocs.add(result.doc);
                scoreDocs.add(result);
            } else {
                --totalResults;
            }
            ++indexes[currentTopIndex];
        }

        return new TopDocs(new TotalHits(totalResults, TotalHits.Relation.GREATER_THAN_OR_EQUAL_TO), scoreDocs.toArray(new ScoreDoc[scoreDocs.size()]));
    }

    /**
     * Converts request sort fields into Lucene SortFields, reusing the criterion code table for
     * field types. Only string sorts get the optimize-with-indexed-data flag, and a missing value
     * is parsed into the type the sort needs.
     */
    private SortField[] getSortFields(ZSSortField[] zsSortFields, boolean enableOptimizedSort) {
        SortField[] sortarray = new SortField[zsSortFields.length];
        int count = 0;
        for (ZSSortField zsSortField:zsSortFields) {
            SortField.Type type = getSortCriteriaType(zsSortField.getFieldType());
            SortField sortField = new SortField(zsSortField.getField(), type, zsSortField.isDesc());
            if(type == SortField.Type.STRING) {
                sortField.setOptimizeSortWithIndexedData(enableOptimizedSort);
            }
            if(zsSortField.getMissingValue() != null) {
                Object missingValue = getMissingValue(zsSortField, type);
                sortField.setMissingValue(missingValue);
            }

            sortarray[count++] = sortField;
        }
        return sortarray;
    }

    /**
     * True when any sort field sorts by relevance; searches then compute document scores.
     */
    protected boolean isScoreNeeded(Sort sort) {
        SortField[] sortFields = sort.getSort();
        for(SortField sortField:sortFields){
            if(sortField.getType() == SortField.Type.SCORE){
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the page of hits, from start to start plus length, into rootObject. When the request
     * returns only the count for oversized results and the total exceeds resultsToFetch, no
     * results are written, only res_count. A fetch-all request or an empty field list loads whole
     * documents; otherwise only the listed fields are loaded.
     */
    private void fetchResults(SearchQueryObject searchQueryObj, Map perFieldAnalyzerDataMap,
                                  IndexSearcher searcher, Map<String, List<SpatialObject>> fieldVsSpatialObj, TopDocs topDocs,
                                  int start, int resultsToFetch, JSONObject rootObject, int noOfResults, int length,
                                  Map<String, String[]> highlightResultMap, Query query, StoredFields storedFields,
                                  List<DoubleValuesSource> exprReturnSources)throws Exception{
        if(!searchQueryObj.isReturnOnlyCountIfMoreResults() || noOfResults <= resultsToFetch) {
            ArrayList fieldsForServiceList;
            Set<String> fieldsToLoad;

            if (searchQueryObj.isFetchAllFieldsCall()) {
                fieldsForServiceList = null;
                fieldsToLoad = null;
            } else {
                fieldsForServiceList = searchQueryObj.getFieldsListForService();
                fieldsToLoad = new HashSet<>(fieldsForServiceList);
            }

            // Leaves and per-source value arrays are set up only when expression values must be
            // returned.
            java.util.List<org.apache.lucene.index.LeafReaderContext> leaves = (exprReturnSources != null && !exprReturnSources.isEmpty()) ? searcher.getIndexReader().leaves() : null;
            int exprCount = (exprReturnSources != null) ? exprReturnSources.size() : 0;
            DoubleValues[] dvArray = exprCount > 0 ? new DoubleValues[exprCount] : null;
            // Sources that read the score, such as a record boost without an expression, get the
            // score of the current hit.
            float[] hitScore = new float[1];
            // Accepts every document and returns whatever hitScore[0] holds; the loop writes the
            // hit's score there before reading values.
            DoubleValues hitScores = new DoubleValues() {
                @Override
                public double doubleValue() {
                    return hitScore[0];
                }

                @Override
                public boolean advanceExact(int doc) {
                    return true;
                }
            };
            // Track the leaf and doc id of the previous hit so that value iterators are rebuilt
            // only when needed.
            int currentLeafOrd = -1, lastDoc = -1;
            long eachSt, timeTakenForReturnExprCal = 0;

            for (int i = start; i < (start + length); i++) {
                JSONObject resObject = new JSONObject();
                ScoreDoc scoreDoc = topDocs.scoreDocs[i];
                // The hit score is returned as a string, so 1.5 becomes "1.5".
                resObject.put("_zs_score", ("" + scoreDoc.score));

                if (exprCount > 0) {
                    eachSt = System.currentTimeMillis();
                	// Hits are in rank order, not doc-id order, so the leaf can change and the doc
                	// id can go back between hits. Values only move forward, so they are rebuilt
                	// when either happens.
                	int leafOrd = ReaderUtil.subIndex(scoreDoc.doc, leaves);
                	if (leafOrd != currentLeafOrd || scoreDoc.doc < lastDoc) {
                    	currentLeafOrd = leafOrd;
                    	org.apache.lucene.index.LeafReaderContext ctx = leaves.get(leafOrd);
                    	for (int exprIdx = 0; exprIdx < exprCount; exprIdx++) {
                        	dvArray[exprIdx] = exprReturnSources.get(exprIdx).getValues(ctx, hitScores);
                    	}
                	}
                	
                	lastDoc = scoreDoc.doc;
                	// The score is copied before the advanceExact calls so that score-based
                	// sources read this hit's score.
                	hitScore[0] = scoreDoc.score;
                	org.apache.lucene.index.LeafReaderContext ctx = leaves.get(currentLeafOrd);
                	// Value sources work on leaf-local ids: global doc 1050 in a leaf starting at
                	// 1000 is read as 50.
                	int localDoc = scoreDoc.doc - ctx.docBase;
                	for (int exprIdx = 0; exprIdx < exprCount; exprIdx++) {
                    	try {
                        	double exprValue = 0;
                        	if (dvArray[exprIdx].advanceExact(localDoc)) {
                            	exprValue = dvArray[exprIdx].doubleValue();
                        	}
                        	// Keys follow source order, starting at _zs_boosted_expr0. A document
                        	// without a value gets 0, and a failed evaluation only logs and leaves
                        	// its key out.
                        	resObject.put("_zs_boosted_expr" + exprIdx, exprValue);
                    	} catch (Exception ex) {
                        	LOGGER.debug("Expression eval failed for doc " + scoreDoc.doc, ex);
                    	}
                	}
                	timeTakenForReturnExprCal += System.currentTimeMillis() - eachSt; 
				}

                if (highlightResultMap != null && highlightResultMap.size() > 0) {
                    SummaryUtil.populateSummaryInSearchResults(i, searchQueryObj.isMultiFieldSummary(), highlightResultMap, resObject);
                }
                // For matched fields, the weight is built again on every hit and Matches are read
                // for each field name in the hit's segment; the matching leaf queries are then
                // turned into field and value pairs.
                if(searchQueryObj.isFindMatchedFields()) {
                    Weight weight = searcher.createWeight(searcher.rewrite(query), ScoreMode.COMPLETE, 1.0f);
                    if (weight != null) {
                        List<LeafReaderContext> list = searcher.getIndexReader().leaves();
                        int ord = ReaderUtil.subIndex(scoreDoc.doc, list);
                        LeafReaderContext ctx = list.get(ord);
                        Matches matches = weight.matches(ctx, scoreDoc.doc - ctx.docBase);
                        LeafReader leafReader = ctx.reader();
                        FieldInfos fieldInfos = leafReader.getFieldInfos();
                        ArrayList<String> fields = new ArrayList<>();
                        for (FieldInfo field : fieldInfos) {
                            fields.add(field.name);
                        }
                        ArrayList<Query> listOfQueries = new ArrayList<>();
                        for (String field : fields) {
                            MatchesIterator itr = matches.getMatches(field);
                            while (itr != null && itr.next()) {
                                listOfQueries.add(itr.getQuery());
                            }
                        }
                        JSONArray jsonArray = processAndFormMatchQueryData(listOfQueries.toArray(), new JSONArray(), searchQueryObj);
                        resObject.put("_zs_match_qry", jsonArray);
                    }
                }
                Document doc;

                // Loading only the requested fields keeps stored-field reads small; an empty list
                // loads the whole document.
                if (fieldsForServiceList != null && !fieldsForServiceList.isEmpty()) {
                    doc = storedFields.document(scoreDoc.doc, fieldsToLoad);
                } else{
                    doc =  storedFields.document(scoreDoc.doc);
                }

                if(searchQueryObj.getIsExplain()) {
                    // The explanation is for the merged query, not for the batch or vector query
                    // that found the hit.
                    resObject.put("explain", searcher.explain(query, scoreDoc.doc));
                }

                fetchFromIndex(searchQueryObj, perFieldAnalyzerDataMap, fieldVsSpatialObj, fieldsToLoad, resObject, doc);
                // accumulate keeps one hit as an object and turns the results into an array from
                // the second hit on.
                rootObject.accumulate("results", resObject);
            }
            // Expression timing is logged at info level once per page.
            if (exprCount > 0) {                                                                            
                LOGGER.info("Time taken to calculate the expression and recordboost score for matched results is "+timeTakenForReturnExprCal+", Service : "+searchQueryObj.getServiceName()+", storename : "+searchQueryObj.getStoreName()+", NoOfRes : "+(start+length));          
            }           
        }

    }

    /**
     * Flattens matched queries, including nested arrays, into a JSON array of field and value
     * objects. Only term-style queries yield entries; others give null and are skipped. Values on
     * encrypted fields are decrypted with the store's cipher, and the $facets field is left out.
     */
    private JSONArray processAndFormMatchQueryData(Object[] queriesMatched, JSONArray jsonArray, SearchQueryObject searchQueryObject) throws Exception {
        for(Object object: queriesMatched) {
            if(object != null) {
                if(!object.getClass().isArray()) {
                    HashMap queryDetails = getQuery(object);
                    if(queryDetails != null) {
                        String fieldName = (String) queryDetails.get("field");
                        if(isEARField(fieldName, searchQueryObject)) {
                            String value = (String) queryDetails.get("value");
                            Cipher cipher = EARUtil.getDecryptCipher(searchQueryObject.getStoreName());
                            EnDecryptClient enDecryptClient = ZSComponent.getEnDecryptClient();
                            value = enDecryptClient.decrypt(cipher, value);
                            queryDetails.put("value", value);
                        }
                        if(!isFacet(fieldName)) {
                            JSONObject matchQueryData = new JSONObject(queryDetails);
                            jsonArray.put(matchQueryData);
                        }
                    }
                }else{
                    processAndFormMatchQueryData((Object[]) object, jsonArray, searchQueryObject);
                }
            }
        }

        return jsonArray;
    }
    /**
     * Extracts the field and term text from a TermQuery or L9ResolverTermQuery, unwrapping
     * ConstantScoreQuery recursively; any other query gives null. Term bytes are read as UTF-8.
     */
    public static HashMap getQuery(Object query) {
        if(query instanceof TermQuery) {
            String field = ((TermQuery) query).getTerm().field();
            String value = ((TermQuery) query).getTerm().bytes().utf8ToString();
            HashMap queryDetails = new HashMap();
            queryDetails.put("field", field);
            queryDetails.put("value", value);
            return queryDetails;
        } 
        if(query instanceof  L9ResolverTermQuery) {
            String field = ((L9ResolverTermQuery) query).getTerm().field();
            String value = ((L9ResolverTermQuery) query).getTerm().bytes().utf8ToString();
            HashMap queryDetails = new HashMap();
            queryDetails.put("field", field);
            queryDetails.put("value", value);
            return queryDetails;
        }
        
        if(query instanceof ConstantScoreQuery) {
            Query wrappedQuery = ((ConstantScoreQuery) query).getQuery();
            if(wrappedQuery != null) {
                return getQuery(wrappedQuery);
            }
        }
        return null;
    }

    /**
     * Decides whether a matched field's value needs decryption, using the per-field analyzer code.
     * The code is read through its string form, so both Integer and String entries parse.
     */
    private boolean isEARField(String fieldName, SearchQueryObject searchQueryObject) throws JSONException {

        if(LuceneIndexConstants.Field.ENCRYPTED_ALL_FIELDS.equals(fieldName)) {
            return true;
        } else {
            Map perFieldAnalyzerData = searchQueryObject.getPerFieldAnalyzerDataMap();
            if(perFieldAnalyzerData.containsKey(fieldName)) {
                int analyzerDataCode = Integer.parseInt("" + perFieldAnalyzerData.get(fieldName));
                if(Analyzers.isEARAnalyzer(analyzerDataCode)) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Only the exact field name $facets counts.
     */
    private boolean isFacet(String fieldName) {
        if(fieldName.equals("$facets")) { return true;}
        return false;
    }

    /**
     * Copies a stored document into the result object. Geo fields tied to a radial sort produce
     * distances instead of their raw value, encrypted fields are decrypted, multi-valued fields
     * are gathered into arrays, and names and values are URL-encoded. A repeated single-valued
     * field is put again, so its last value remains.
     */
    private void fetchFromIndex(SearchQueryObject searchQueryObj, Map perFieldAnalyzerDataMap,
                                    Map<String, List<SpatialObject>> fieldVsSpatialObj, Set<String> fieldsToLoad, JSONObject resObject,
                                    Document doc) throws Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("fieldsForServiceList..... " + fieldsToLoad);
        }
        Cipher cipher=null;

        Map multiValuedFieldMap = searchQueryObj.getMultiValuedFieldsDataMap();
        HashMap<String, JSONArray> appendFieldData = new HashMap<>();

        List<IndexableField> fieldList = doc.getFields();
        boolean newFieldModel = searchQueryObj.isNewFieldModel();
        String oldGeoFieldKey = LuceneIndexConstants.get(LuceneIndexConstants.Field.GEO, newFieldModel);

        for (IndexableField field : fieldList) {
            String fieldName = field.name();

            if (fieldVsSpatialObj.containsKey(fieldName)) {
                List<SpatialObject> spatialObjectList = fieldVsSpatialObj.get(fieldName);
                for(SpatialObject spatialObject : spatialObjectList) {
                    SpatialArgs args = spatialObject.getSpatialArgs();
                    // The stored geo value is read as a point in spatial4j's format, and its
                    // distance to the sort centre is converted from degrees to kilometres.
                    org.locationtech.spatial4j.shape.Point docPoint = (org.locationtech.spatial4j.shape.Point) SpatialContext.GEO.getFormats().read(doc.get(fieldName));
                    double distDEG = SpatialContext.GEO.calcDistance(args.getShape().getCenter(), docPoint);
                    double distInKM = DistanceUtils.degrees2Dist(distDEG, DistanceUtils.EARTH_MEAN_RADIUS_KM);
                    String resField = "_zs_distance";
                    // Naming: the old model's default geo field writes _zs_distance. Other fields,
                    // or the new model, write _zs_distance_ plus the source field, plus _ and the
                    // sort id when several sorts share the field, for example _zs_distance_loc_2.
                    if(newFieldModel || !fieldName.equals(oldGeoFieldKey)) {
                        resField = "_zs_distance_" + spatialObject.getSrcGeoField();
                        if(spatialObjectList.size() > 1) {
                            resField = resField + "_"+spatialObject.getSortId();
                        }
                    }
                    resObject.put(URLEncoder.encode(resField, encoding), URLEncoder.encode(Double.toString(distInKM), encoding));
                }
                continue;
            }

            String fieldValue = field.stringValue();
            if (perFieldAnalyzerDataMap.containsKey(fieldName) && Analyzers.isEARAnalyzer(Integer.parseInt("" + perFieldAnalyzerDataMap.get(fieldName)))) {
                // The decrypt cipher is fetched once per document, on the first encrypted field.
                if(cipher==null) {
                    cipher = EARUtil.getDecryptCipher(searchQueryObj.getStoreName());
                }
                EnDecryptClient enDecryptClient = ZSComponent.getEnDecryptClient();
                int analyzerCode = Integer.parseInt("" + perFieldAnalyzerDataMap.get(fieldName));
                // Analyzer codes 13 and 14 are decrypted only for documents that store an
                // is_migrated field; other encrypted codes are always decrypted.
                if(analyzerCode == 13 || analyzerCode == 14) {
                    if(doc.getField("is_migrated") != null) {
                        fieldValue = enDecryptClient.decrypt(cipher, fieldValue);
                    }
                } else {
                    fieldValue = enDecryptClient.decrypt(cipher, fieldValue);
                }
            }

            // Fields listed as multi-valued collect every value into one array, and the arrays are
            // written after the loop.
            if(multiValuedFieldMap != null && multiValuedFieldMap.containsKey(fieldName)) {
                JSONArray fieldData = appendFieldData.get(fieldName);
                if(fieldData == null) {
                    fieldData = new JSONArray();
                    appendFieldData.put(fieldName, fieldData);
                }
                fieldData.put(URLEncoder.encode(fieldValue, encoding));
            } else {
                resObject.put(URLEncoder.encode(fieldName, encoding), URLEncoder.encode(fieldValue, encoding));
            }
        }
        if(!appendFieldData.isEmpty()) {
            for(String field : appendFieldData.keySet()) {
                resObject.put(URLEncoder.encode(field, encoding), appendFieldData.get(field));
            }
        }
    }

    /**
     * Turns a field-to-values map into one TermQuery per value, in map order. Values are converted
     * with String.valueOf, so 5 becomes the term 5, and are not analyzed, so they must match
     * indexed terms exactly. Values of encrypted fields are first encrypted with the store's
     * cipher so they compare against the encrypted index terms.
     */
    protected ArrayList<TermQuery> parseBulkQry(HashMap filterMap, SearchLuceneHelper searchLuceneHelper, Map perFieldAnalyzerDataMap, SearchQueryObject searchQueryObj) throws Exception {
            ArrayList<TermQuery>  bulkQryList = new ArrayList<>();

            Iterator iterator = filterMap.keySet().iterator();

            while(iterator.hasNext()) {
                    String key = (String) iterator.next();

                    List valueList = (List) filterMap.get(key);

                    for (int i=0; i<valueList.size(); i++) {
                            String value = String.valueOf(valueList.get(i));

                            if (perFieldAnalyzerDataMap.containsKey(key) && Analyzers.isEARAnalyzer(Integer.parseInt("" + perFieldAnalyzerDataMap.get(key)))) {
                                EnDecryptClient enDecryptClient = ZSComponent.getEnDecryptClient();
                                value = enDecryptClient.encrypt(searchLuceneHelper.getEncryptingCipher(searchQueryObj.getStoreName()), value);
                            }

                            Term term = new Term(key,value);
                            bulkQryList.add(new TermQuery(term));
                    }
            }

            return bulkQryList;
    }
    /**
     * Builds the AND-of-ORs filter: each key gets a SHOULD group of its values, and every group is
     * a FILTER clause, so scores are unaffected. A key with an empty value list adds an empty
     * group, which matches no documents. An empty map gives null.
     */
    protected Query parseAndOrQuery(HashMap filterMap, SearchLuceneHelper searchLuceneHelper, Map perFieldAnalyzerDataMap, SearchQueryObject searchQueryObj) throws Exception {

        if (filterMap.size() == 0) {
            return null;
        }
        Iterator iterator = filterMap.keySet().iterator();
        BooleanQueryInterface andOrQueries= lucene9.getBooleanQuery();

        while(iterator.hasNext()) {
            BooleanQueryInterface orQry= lucene9.getBooleanQuery();
            String key= (String) iterator.next();

            List valueList = (List) filterMap.get(key);

            for (int i=0; i<valueList.size(); i++) {
                LOGGER.debug("adding andor  filter  field is {0} value is {1}" + new Object[]{key, valueList.get(i)});
                String value = String.valueOf(valueList.get(i));

                if (perFieldAnalyzerDataMap.containsKey(key) && Analyzers.isEARAnalyzer(Integer.parseInt("" + perFieldAnalyzerDataMap.get(key)))) {
                    EnDecryptClient enDecryptClient = ZSComponent.getEnDecryptClient();
                    value = enDecryptClient.encrypt(searchLuceneHelper.getEncryptingCipher(searchQueryObj.getStoreName()), value);
                }

                TermQuery tq = new TermQuery(new Term(key, value));
                orQry.add(tq, BooleanClause.Occur.SHOULD);
            }
            andOrQueries.add(orQry.getQuery(), BooleanClause.Occur.FILTER);
        }

        return andOrQueries.getQuery();

    }

    /**
     * Appends one clause per value to boolFilter: SHOULD for OR, MUST for AND and MUST_NOT for
     * NOT; any other type adds nothing. Encrypted fields are encrypted as in parseBulkQry. Returns
     * true when at least one clause was added.
     */
    private static boolean addFilterObject(BooleanQueryInterface boolFilter, HashMap filterMap, String filterType, SearchLuceneHelper searchLuceneHelper, Map perFieldAnalyzerDataMap, SearchQueryObject searchQueryObj) throws Exception {

        Iterator iterator = filterMap.keySet().iterator();
        boolean filterAdded = false;

        while(iterator.hasNext()) {
            String key = (String) iterator.next();

            List valueList = (List) filterMap.get(key);

            for (int i=0; i<valueList.size(); i++) {
                LOGGER.debug("adding {0}  filter field is {1} value is {2}" + new Object[]{filterType, key, valueList.get(i)});
                String value = String.valueOf(valueList.get(i));

                if (perFieldAnalyzerDataMap.containsKey(key) && Analyzers.isEARAnalyzer(Integer.parseInt("" + perFieldAnalyzerDataMap.get(key)))) {
                    EnDecryptClient enDecryptClient = ZSComponent.getEnDecryptClient();
                    value = enDecryptClient.encrypt(searchLuceneHelper.getEncryptingCipher(searchQueryObj.getStoreName()), value);
                }

                Term term = new Term(key,value);
                TermQuery filter = new TermQuery(term);

                if (filterType.equals("OR")) {
                    BooleanClause filterClause = new BooleanClause(filter,BooleanClause.Occur.SHOULD);
                    boolFilter.add(filterClause);
                    filterAdded = true;
                } else if (filterType.equals("AND")) {
                    BooleanClause filterClause = new BooleanClause(filter,BooleanClause.Occur.MUST);
                    boolFilter.add(filterClause);
                    filterAdded = true;
                } else if (filterType.equals("NOT")) {
                    BooleanClause filterClause = new BooleanClause(filter,BooleanClause.Occur.MUST_NOT);
                    boolFilter.add(filterClause);
                    filterAdded = true;
                }
            }
        }

        return filterAdded;
    }

    /**
     * Puts the values of all keys into one SHOULD group, so a document matching any single value
     * of any key passes. The group is added as FILTER only if it holds at least one value. This
     * differs from parseAndOrQuery, which keeps one group per key.
     */
    private boolean addAndOrFilter(BooleanQueryInterface boolFilter, HashMap filterMap, SearchLuceneHelper searchLuceneHelper, SearchQueryObject searchQueryObj, Map perFieldAnalyzerDataMap) throws Exception {

        Iterator iterator = filterMap.keySet().iterator();
        boolean filterAdded = false;
        BooleanQueryInterface orBoolFilter= lucene9.getBooleanQuery();

        while(iterator.hasNext()) {
            String key= (String) iterator.next();

            List valueList = (List) filterMap.get(key);

            for (int i=0; i<valueList.size(); i++) {
                LOGGER.debug("adding andor  filter  field is {0} value is {1}" + new Object[]{key, valueList.get(i)});
                String value = String.valueOf(valueList.get(i));

                if (perFieldAnalyzerDataMap.containsKey(key) && Analyzers.isEARAnalyzer(Integer.parseInt("" + perFieldAnalyzerDataMap.get(key)))) {
                    EnDecryptClient enDecryptClient = ZSComponent.getEnDecryptClient();
                    value = enDecryptClient.encrypt(searchLuceneHelper.getEncryptingCipher(searchQueryObj.getStoreName()), value);
                }

                Term term= new Term(key,value);
                BooleanClause filterClause = new BooleanClause(new TermQuery(term),BooleanClause.Occur.SHOULD);
                orBoolFilter.add(filterClause);
                filterAdded = true;
            }
        }
        if (filterAdded) {
            BooleanClause andOrFilterClause = new BooleanClause(orBoolFilter.getQuery(), BooleanClause.Occur.FILTER);
            boolFilter.add(andOrFilterClause);
        }
        return filterAdded;
    }

    /**
     * Splits the requested facets: those with a field list are counted by one search per field,
     * and the rest by reading stored values of matching documents. Facet parameters look like
     * name$$id$$, with the name before the first $$ and the id between the first and last, so
     * owner$$12$$ gives owner and 12. Both phases report average timings.
     */
    private void getAndAddFacets(SearchQueryObject sqo, JSONObject categRoot, IndexSearcher searcher, Query query,
                                HashMap facetMap, BooleanQueryInterface boolFilter, String serviceName, SearchLuceneHelper searchLuceneHelper,
                                 Map perFieldAnalyzerDataMap, StoredFields storedFields) throws Exception {
        long facetInitialTime = System.currentTimeMillis();
        ArrayList facetByIterationList = new ArrayList();
        Iterator facetNameIterator = facetMap.keySet().iterator();
        while (facetNameIterator.hasNext()) {
            String facetParam = (String) facetNameIterator.next();
            String facetName=null,facetId=null;

            if (facetParam.indexOf("$$") != -1) {
                facetName = facetParam.substring(0, facetParam.indexOf("$$"));
                facetId = facetParam.substring((facetParam.indexOf("$$") + 2), facetParam.lastIndexOf("$$"));
            } else {
                facetName=facetParam;
            }

            ArrayList facetFields = (ArrayList) facetMap.get(facetParam);
            LOGGER.debug("facet param {0} facet name is {1}" + new Object[]{facetParam, facetName});

            if (facetFields != null && !facetFields.isEmpty()) {
                LOGGER.debug("facet by search for facetname {0}" + facetName);
                getFacetsBySearch(sqo,categRoot,searcher, query, facetName, facetId, facetFields, searchLuceneHelper, perFieldAnalyzerDataMap);
            } else {
                facetByIterationList.add(facetParam);
                LOGGER.debug("facet by iteration for facetName {0}" + facetName);
            }
        }
        long currentTime = System.currentTimeMillis();
        StatsClient statsClient = ZSComponent.getStatsClient();
        statsClient.average(MIStatsENUM.ScopeConstants.GLOBAL, "dfs.oldcategory.avg.facets.by.search.time." + serviceName, currentTime, (currentTime - facetInitialTime));

        if (!facetByIterationList.isEmpty()) {
            facetInitialTime = System.currentTimeMillis();
            getFacetsByIteration(query, searcher, categRoot, facetByIterationList, boolFilter,storedFields);
            currentTime = System.currentTimeMillis();
            statsClient.average(MIStatsENUM.ScopeConstants.GLOBAL, "dfs.oldcategory.avg.facets.by.iteration.time." + serviceName, currentTime, (currentTime - facetInitialTime));
        }
    }

    /**
     * Counts each facet field of one facet with its own search. For every field, a fresh filter is
     * built from the request's OR, AND, NOT and AND-OR filters. The field's condition and the main
     * query are added as MUST, and the hit total becomes the count. All counts go into one
     * facet_fields array under the facet id.
     */
    private void getFacetsBySearch(SearchQueryObject searchQueryObj, JSONObject categRoot, IndexSearcher searcher, Query query, String facetName, String facetId,
                                   ArrayList facetFields, SearchLuceneHelper searchLuceneHelper, Map perFieldAnalyzerDataMap) throws Exception {
        long startAll = System.currentTimeMillis();
        HashMap facetFieldMap = new HashMap();
        LOGGER.debug("time taken for creating and adding an element {0}" + (System.currentTimeMillis()-startAll));
        startAll = System.currentTimeMillis();
        JSONArray categArr = new JSONArray();

        for (int i = 0; i < facetFields.size(); i++) {

            long start = System.currentTimeMillis();
            BooleanQueryInterface boolFilter = lucene9.getBooleanQuery();
            addFilterObject(boolFilter, searchQueryObj.getORFilters(), "OR",searchLuceneHelper, perFieldAnalyzerDataMap, searchQueryObj);
            addFilterObject(boolFilter, searchQueryObj.getANDFilters(), "AND", searchLuceneHelper, perFieldAnalyzerDataMap, searchQueryObj);
            addFilterObject(boolFilter, searchQueryObj.getNOTFilters(), "NOT", searchLuceneHelper, perFieldAnalyzerDataMap, searchQueryObj);
            addAndOrFilter(boolFilter, searchQueryObj.getANDORFilters(), searchLuceneHelper, searchQueryObj, perFieldAnalyzerDataMap);


            String facetFieldParam = (String) facetFields.get(i);
            String facetFieldName=null,facetFieldId=null;

            if (facetFieldParam.indexOf("$$") != -1) {

                facetFieldName = facetFieldParam.substring(0, facetFieldParam.indexOf("$$"));
                facetFieldId = facetFieldParam.substring((facetFieldParam.indexOf("$$") + 2), facetFieldParam.lastIndexOf("$$"));
            } else {

                facetFieldName=facetFieldParam;
            }

            // Date categories: this_day becomes day__0, and this_week becomes day__ followed by
            // Calendar's day of week (Sunday 1 to Saturday 7, so a Wednesday gives day__4). The
            // number after __ selects a day list, which is matched as OR terms on the day field.
            if(facetFieldName.toLowerCase().startsWith("day__") || facetFieldName.toLowerCase().startsWith("this_week") || facetFieldName.toLowerCase().startsWith("this_day")) {

                HashMap dayListMap = new HashMap();
                ArrayList daysList = new ArrayList();
                String dayOfWeekStr = "";
                Calendar calendar = Calendar.getInstance();
                if (facetFieldName.toLowerCase().startsWith("this_day")) {
                    facetFieldName = "day__0";
                }
                if (facetFieldName.toLowerCase().startsWith("this_week")) {

                    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                    dayOfWeekStr = "" + dayOfWeek;
                    facetFieldName = "day__" + dayOfWeekStr;
                }

                String daysSubString = facetFieldName.substring(facetFieldName.indexOf("__") + 2);
                int lastNoOfDays = Integer.parseInt(daysSubString);
                daysList = SpecialCategoriesUtil.getDaysList(lastNoOfDays);
                dayListMap.put(LuceneIndexConstants.get(LuceneIndexConstants.Field.DAY, searchQueryObj.isNewFieldModel()), daysList);
                addAndOrFilter(boolFilter, dayListMap, searchLuceneHelper, searchQueryObj, perFieldAnalyzerDataMap);

                JSONObject dayJSONObj = getLastDateFacet(facetName, facetFieldName, facetFieldId, searcher, query, boolFilter, categRoot);
                categArr.put(dayJSONObj);

            } else if(facetFieldName.toLowerCase().startsWith("month__") || facetFieldName.toLowerCase().startsWith("this_month")) {

                HashMap monthListMap = new HashMap();
                ArrayList monthsList = new ArrayList();
                // this_month becomes month__0, and the number after __ picks the month list
                // matched on the month field.
                if (facetFieldName.toLowerCase().startsWith("this_month")) {
                    facetFieldName = "month__0";
                }
                String monthSubString = facetFieldName.substring(facetFieldName.indexOf("__") + 2);
                int lastNoOfMonths = Integer.parseInt(monthSubString);
                monthsList = SpecialCategoriesUtil.getMonthsList(lastNoOfMonths);
                monthListMap.put(LuceneIndexConstants.get(LuceneIndexConstants.Field.MONTH, searchQueryObj.isNewFieldModel()), monthsList);
                addAndOrFilter(boolFilter, monthListMap, searchLuceneHelper, searchQueryObj, perFieldAnalyzerDataMap);

                JSONObject monthJSONObj = getLastDateFacet(facetName, facetFieldName, facetFieldId, searcher, query, boolFilter, categRoot);
                categArr.put(monthJSONObj);

            } else if(facetFieldName.toLowerCase().startsWith("year__") || facetFieldName.toLowerCase().startsWith("this_year") || facetFieldName.toLowerCase().startsWith("last_year")) {

                HashMap yearListMap = new HashMap();
                ArrayList yearsList = new ArrayList();

                // this_year becomes year__0 and last_year becomes year__1; the number after __
                // picks the year list matched on the year field.
                if (facetFieldName.toLowerCase().startsWith("this_year")) {
                    facetFieldName = "year__0";
                }
                if (facetFieldName.toLowerCase().startsWith("last_year")) {
                    facetFieldName = "year__1";
                }

                String yearSubString = facetFieldName.substring(facetFieldName.indexOf("__") + 2);
                int lastNoOfYears = Integer.parseInt(yearSubString);
                yearsList = SpecialCategoriesUtil.getYearsList(lastNoOfYears);
                yearListMap.put(LuceneIndexConstants.get(LuceneIndexConstants.Field.YEAR, searchQueryObj.isNewFieldModel()), yearsList);
                addAndOrFilter(boolFilter, yearListMap, searchLuceneHelper, searchQueryObj, perFieldAnalyzerDataMap);

                JSONObject yearJSONObj = getLastDateFacet(facetName, facetFieldName, facetFieldId, searcher, query, boolFilter, categRoot);
                categArr.put(yearJSONObj);
            } else {

                // Plain category: a MUST term on the facet field with the category text, plus the
                // main query, counted with a single-hit collector.
                JSONObject facetFieldObj = new JSONObject();
                Term term = new Term(facetName, facetFieldName);
                TermQuery filter = new TermQuery(term);
                BooleanClause filterClause = new BooleanClause(filter, BooleanClause.Occur.MUST);
                boolFilter.add(filterClause);

                LOGGER.debug("time taken for creating a filter{0}" + (System.currentTimeMillis() - start));
                ZohoSearchCollector collector = new ZohoSearchCollector(1);
                start = System.currentTimeMillis();

                boolFilter.add(query, BooleanClause.Occur.MUST);

                searcher.search(boolFilter.getQuery(), collector);
                LOGGER.debug("time taken for cluster search is {0}" + (System.currentTimeMillis() - start));

                TopDocs topDocs = collector.topDocs();
                facetFieldObj.put("count", topDocs.totalHits.value);
                facetFieldObj.put("category_id", facetFieldId);

                categArr.put(facetFieldObj);
                LOGGER.debug("Number of resuts for facet name : {0}   category id :   {1}  : facet field    {2}   :  {3} "
                        + new Object[]{facetName, facetFieldId, facetFieldName, topDocs.totalHits});

            }
        }
        JSONObject categObject = new JSONObject();
        categObject.put("facet_fields", categArr);
        categRoot.accumulate(facetId, categObject);
        LOGGER.debug("time taken for one cluster is {0}" + (System.currentTimeMillis() - startAll));
    }

    /**
     * Counts the values of stored facet fields over the hits of the query plus filter. Only
     * parameters containing $$ are counted; each gets a map keyed by its id and seeded with
     * category_id DYNAMIC_ plus the id. Counts come only from the documents the collector returns
     * (it is created with 2000), and blank values are skipped. Output entries hold display_name,
     * count and a category_id of DYNAMIC_, the id, $$ and the value.
     */
    private static void getFacetsByIteration(Query query, IndexSearcher searcher, JSONObject categRoot,
                                             ArrayList facetByIterationList, BooleanQueryInterface boolFilter, StoredFields storedFields) throws Exception {
        LOGGER.debug("in facet by iteration {0}" + facetByIterationList);
        if (facetByIterationList.size() <= 0) {
            return;
        }

        HashMap facetNameMap = new HashMap();
        Set<String> facetNameListSet = new HashSet<>();
        ArrayList facetNameList = new ArrayList(), facetIdList = new ArrayList();
        int noOfFacets = facetByIterationList.size();

        for (int i = 0; i < noOfFacets; i++) {
            String facetNameVal = (String) facetByIterationList.get(i);
            HashMap facetFieldMap = new HashMap();
            LOGGER.trace(" facet name val is {0}" + facetNameVal);

            if (facetNameVal.indexOf("$$") != -1) {
                String facetName = facetNameVal.substring(0, facetNameVal.indexOf("$$"));
                String facetId = facetNameVal.substring((facetNameVal.indexOf("$$") + 2), facetNameVal.lastIndexOf("$$"));
                facetFieldMap.put("category_id", "DYNAMIC_" + facetId);
                facetNameMap.put(facetId, facetFieldMap);

                facetIdList.add(facetId);
                facetNameListSet.add(facetName);
                facetNameList.add(facetName);
            }
        }

        ZohoSearchCollector collector = new ZohoSearchCollector(2000);
        // The main query is added to the caller's boolFilter as MUST, changing that object.
        boolFilter.add(query, BooleanClause.Occur.MUST);
        searcher.search(boolFilter.getQuery(), collector);
        TopDocs topDocs = collector.topDocs();

        int noOfResults = topDocs.scoreDocs.length;

        for (int i = 0; i < noOfResults; i++) {

            // Only the facet fields are loaded from each hit.
            Document doc = storedFields.document(topDocs.scoreDocs[i].doc, facetNameListSet);

            for (int j=0; j<facetNameList.size();j++) {

                String facetName = (String) facetNameList.get(j);
                String facetValue = doc.get(facetName);
                String facetId = (String) facetIdList.get(j);
                HashMap facetCategMap = (HashMap) facetNameMap.get(facetId);

                if ((facetValue == null) || (facetValue.trim().equals(""))) {
                    continue;
                }

                if (!facetCategMap.containsKey(facetValue)) {
                    facetCategMap.put(facetValue, 1);
                } else {
                    facetCategMap.put(facetValue, (Integer) facetCategMap.get(facetValue) + 1);
                }
            }
        }
        LOGGER.debug(" facet Name map is {0}" + facetNameMap);
        LOGGER.trace(" number of facets are {0}" + noOfFacets);
        Iterator iter = facetNameMap.keySet().iterator();

        while (iter.hasNext()) {
            String facetId = (String) iter.next();
            HashMap facetCategMap = (HashMap)facetNameMap.get(facetId);
            Iterator iterator = facetCategMap.keySet().iterator();

            JSONArray categArr = new JSONArray();

            while (iterator.hasNext()) {
                JSONObject facetFieldObj = new JSONObject();
                String facetField = (String)iterator.next();

                // The seeded category_id entry lives in the same map as the counts and is skipped
                // here.
                if (facetField.equals("category_id")) {
                    continue;
                }
                int count = (int) facetCategMap.get(facetField);
                String categoryId = (String) facetCategMap.get("category_id");

                facetFieldObj.put("display_name", facetField);
                facetFieldObj.put("count", count);
                facetFieldObj.put("category_id", categoryId + "$$" + facetField);

                categArr.put(facetFieldObj);
            }

            JSONObject categObject = new JSONObject();
            categObject.put("facet_fields", categArr);
            categRoot.accumulate(facetId, categObject);
        }
        LOGGER.debug(" category root is {0}" + categRoot);
    }

    /**
     * Counts matches of the filter plus the query. A total-hits threshold of Integer.MAX_VALUE
     * makes totalHits exact rather than a lower bound. The query is added to the filter passed in,
     * which each caller builds fresh per facet field.
     */
    private static JSONObject getLastDateFacet(String facetName,String facetFieldName, String facetFieldId, IndexSearcher searcher, Query query, BooleanQueryInterface boolFilter, JSONObject categRoot) throws Exception {
        JSONObject facetFieldObj = new JSONObject();

        boolFilter.add(query, BooleanClause.Occur.MUST);

        TopDocs topDocs = searcher.search(boolFilter.getQuery(), org.apache.lucene.search.TopScoreDocCollector.createSharedManager(1, null, Integer.MAX_VALUE));
        facetFieldObj.put("count",topDocs.totalHits.value);
        facetFieldObj.put("category_id",facetFieldId);

        LOGGER.debug("Number of resuts for facet name: {0}    : facet field   : {1}count    :  {2}" +  new Object[]{facetName, facetFieldName, topDocs.totalHits});

        return facetFieldObj;
    }

    /**
     * Maps codes to Lucene sort types: 0 score, 1 doc order, 3 string, 4 int, 5 float, 6 long, 7
     * double. Code 2 and unknown codes fall back to score. The table serves both sort criteria and
     * sort field types.
     */
    private static SortField.Type getSortCriteriaType(int sortCriteria) {
        SortField.Type sortCriteriaType = null;

        switch(sortCriteria) {
            case 0 : sortCriteriaType = SortField.Type.SCORE;
                break;

            case 1 : sortCriteriaType = SortField.Type.DOC;
                break;

            case 3 : sortCriteriaType = SortField.Type.STRING;
                break;

            case 4 : sortCriteriaType = SortField.Type.INT;
                break;

            case 5 :sortCriteriaType = SortField.Type.FLOAT;
                break;

            case 6 : sortCriteriaType = SortField.Type.LONG;
                break;

            case 7 : sortCriteriaType = SortField.Type.DOUBLE;
                break;

            default: sortCriteriaType = SortField.Type.SCORE;
        }
        return sortCriteriaType;
    }

    /**
     * Parses the missing value into the type of the sort; a bad number throws
     * NumberFormatException. For string sorts, STRING_FIRST puts missing values first and any
     * other text puts them last.
     */
    private Object getMissingValue(ZSSortField sortField, SortField.Type type) {
        if(type == SortField.Type.LONG) {
            return Long.parseLong(sortField.getMissingValue());
        } else if(type == SortField.Type.INT) {
            return Integer.parseInt(sortField.getMissingValue());
        } else if(type == SortField.Type.FLOAT) {
            return Float.parseFloat(sortField.getMissingValue());
        } else if(type == SortField.Type.DOUBLE) {
            return Double.parseDouble(sortField.getMissingValue());
        } else {
            String missingValue = sortField.getMissingValue();
            if(missingValue.equals("STRING_FIRST")) {
                return SortField.STRING_FIRST;
            } else {
                return SortField.STRING_LAST;
            }
        }
    }

    /**
     * A build version of -1 skips field configuration loading. A matching version loads the maps
     * from the cache level named in the request. A mismatch throws FSException 99, whose message
     * is a JSON object carrying the version held here.
     */
    private void loadFieldConfigData(SearchQueryObject searchQueryObj) throws Exception {
        long buildVersion = searchQueryObj.getBuildVersion();
        if(buildVersion == -1L) {
            return;
        }

        if(!FieldConfigHelperUtil.isVersionMismatch(buildVersion, searchQueryObj.getCategoryServiceName(), searchQueryObj.getDfsFieldConfigCacheLevel())) {
            loadFieldConfigFromCache(searchQueryObj, FieldConfigHelperUtil.getFieldConfigCache(searchQueryObj.getDfsFieldConfigCacheLevel()));
            return;
        }

        String buildVersionInDFS = FieldConfigHelperUtil.getBuildVersion(searchQueryObj.getDfsFieldConfigCacheLevel(), searchQueryObj.getCategoryServiceName());
        JSONObject mismatchDetails = new JSONObject();
        mismatchDetails.put("STATUS", "FAILURE");
        mismatchDetails.put("MESSAGE", "Field details not available");
        mismatchDetails.put("BUILD_VERSION_IN_DFS", buildVersionInDFS);
        mismatchDetails.put("ERROR_CODE", 99);
        throw new FSException(mismatchDetails.toString(), 99);
    }

    private void loadFieldConfigFromCache(SearchQueryObject searchQueryObj, FieldConfigCache fieldConfigCache) throws Exception {
        // Numeric and not-analyzed maps are looked up per module, with the id as text such as 5;
        // analyzer and multi-value data are looked up per service.
        int moduleId = searchQueryObj.getModuleId();
        String serviceName = searchQueryObj.getCategoryServiceName();

        // Each map is replaced from the cache only when its flag is set on the query object; the
        // custom analyzers come with the analyzer codes.
        if(searchQueryObj.isPerFieldAnalSet()){
            searchQueryObj.setPerFieldAnalyzerDataMap(fieldConfigCache.getPerFieldAnalyzerData(serviceName));
            searchQueryObj.setCustomAnalyzerConfig(new JSONObject(fieldConfigCache.getCustomAnalyzerData(serviceName)));
        }
        if(searchQueryObj.isMultiValFieldsSet()) {
            searchQueryObj.setMultiValuedFieldsDataMap(fieldConfigCache.getMultiValuedFields(serviceName));
        }
        if(searchQueryObj.isNumericFieldMapSet()) {
            searchQueryObj.setNumericFieldsMap(fieldConfigCache.getNumericFieldObj(serviceName, ""+moduleId));
        }
        if(searchQueryObj.isNotAnalyzedStringFieldsSet()) {
            searchQueryObj.setNotAnalyzedStringFieldsMap(fieldConfigCache.getNotAnalyzedStringFieldsObj(serviceName, ""+moduleId));
        }
    }


    /**
     * Maps a numeric field type to a DoubleValuesSource over its doc values, so the field can be
     * bound as an expression variable. The score type binds SCORES, which lets an expression use
     * relevance.
     */
    private DoubleValuesSource getDocValueSource(int fieldType, String field) throws FSException{
		if(fieldType == SearchDFSConstants.sortFieldLong) {
			return DoubleValuesSource.fromLongField(field);
		} else if(fieldType == SearchDFSConstants.sortFieldInt) {
			return DoubleValuesSource.fromIntField(field);
		} else if(fieldType == SearchDFSConstants.sortFieldFloat) {
			return DoubleValuesSource.fromFloatField(field);
		} else if(fieldType == SearchDFSConstants.sortFieldDouble) {
			return DoubleValuesSource.fromDoubleField(field);
		} else if(fieldType == SearchDFSConstants.sortFieldScore) {
			return DoubleValuesSource.SCORES;
		} else {    // only numeric fields and score are allowed in expressions
			throw new FSException("Sort Fields should be Numeric for Expression Query");
		}    
    }
}
