package com.adventnet.zoho.search.dfslucene9;
import com.adventnet.zoho.search.compressor.handler.CompressorClient;
import com.adventnet.zoho.search.dfs.FieldConfigHelperUtil;
import com.adventnet.zoho.search.dfs.IndexerInterface;
import com.adventnet.zoho.search.dfs.SearchProperties;
import com.adventnet.zoho.search.dfslucenecommon.Analyzers;
import com.adventnet.zoho.search.dfslucenecommon.FieldPreprocessor;
import com.adventnet.zoho.search.dfslucenecommon.SearcherCache;
import com.adventnet.zoho.search.dfslucenecommon.SearcherCacheFactory;
import com.adventnet.zoho.search.dfslucenecommon.ZohoIndexSearcher;
import com.adventnet.zoho.search.fs.exception.FSException;
import com.adventnet.zoho.search.fs.handler.FSClient;
import com.adventnet.zoho.search.fs.object.BlockInfo;
import com.adventnet.zoho.search.internal.ZSComponent;
import com.adventnet.zoho.search.lucene.l9.Lucene9BooleanQuery;
import com.adventnet.zoho.search.lucene.luceneinterface.BooleanQueryInterface;
import com.zoho.conf.Configuration;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.classic.ClassicAnalyzer;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.index.CodecReader;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.util.Version;
import org.json.JSONException;
import org.json.JSONObject;

public class Lucene9Indexer implements IndexerInterface
{
    /**
     * This is an immutable empty set, so no field is ignored unless a subclass assigns another
     * set.
     */
    protected Set<String> updateIgnoreFields = Collections.EMPTY_SET;

    public static final Log LOGGER= LogFactory.getLog(Lucene9Indexer.class);
    private SecureRandom r = new SecureRandom();

    protected IndexWriter bulkIndexWriter=null;
    private boolean batchMode=false;
    private FacetsConfig facetsConfig=null;

    /**
     * Read once per instance. SearchProperties.isCacheEnabledForIndexing can still enable caching
     * per chunk.
     */
    private boolean enableCacheForIndexing = Boolean.parseBoolean(SearchProperties.getSearchSystemProperty("ENABLE_SEARCHER_CACHE_FOR_INDEXING_SRO", "false"));
    private ZohoIndexSearcher zohoIndexSearcher = null;
    private IndexReader indexReader=null;
    private int searcherState;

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
        boolean batchMode = false;
        closeSearcher(batchMode,serviceName,chunkId);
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
            int temp = metaIndexJSON.getInt("numReplica");
            replication = (short) temp;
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
            BlockInfo fileInfo = dfsClient.getBlockForWrite("/"+r.nextLong()+"_"+System.currentTimeMillis());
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
        int methKey=(builder.toString().hashCode());
        return methKey;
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
                codecReaders[i] = (CodecReader) ((LeafReaderContext) directoryReader.leaves().get(i)).reader();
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
        FieldType idx=new FieldType();
        if (store.equals(Field.Store.YES)) {
            idx.setStored(true);
        }
        else {
            idx.setStored(false);
        }
        if(type==1) {
            idx.setTokenized(true);
            idx.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
            return new Field(field, value, idx);
        }
        else if(type==2) {
            idx.setTokenized(false);
            idx.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
            idx.setOmitNorms(false);
            return new Field(field, value, idx);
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
}
