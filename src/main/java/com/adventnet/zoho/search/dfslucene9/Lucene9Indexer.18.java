package com.adventnet.zoho.search.dfslucene9;
import com.adventnet.zoho.search.dfs.DFSClientWriter;
import com.adventnet.zoho.search.dfs.DFSIndexMigrationUtil;
import com.adventnet.zoho.search.dfs.FieldConfigHelperUtil;
import com.adventnet.zoho.search.dfs.IndexerInterface;
import com.adventnet.zoho.search.dfslucenecommon.Analyzers;
import com.adventnet.zoho.search.dfslucenecommon.FieldPreprocessor;
import com.adventnet.zoho.search.dfslucenecommon.Lucene4to9Interface;
import com.adventnet.zoho.search.dfslucenecommon.SearchLuceneHelper;
import com.adventnet.zoho.search.fs.exception.FSException;
import com.adventnet.zoho.search.internal.ZSComponent;
import com.adventnet.zoho.search.util.LuceneIndexConstants;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.VectorSimilarityFunction;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.MMapDirectory;
import org.json.JSONArray;
import org.json.JSONObject;

public class Lucene9Indexer implements IndexerInterface {

    protected Set<String> updateIgnoreFields = Collections.EMPTY_SET;
    public static final Log LOGGER = LogFactory.getLog(Lucene9Indexer.class);
    
    protected Lucene4to9Interface lucene4to9Interface = new Lucene9Impl();
    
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
        FieldType idx = new FieldType();
        if (store.equals(Field.Store.YES)) {
            idx.setStored(true);
        }
        else {
            idx.setStored(false);
        }
        if (indexedNotAnalyzed == 2) {
            idx.setTokenized(false);
            idx.setIndexOptions(IndexOptions.DOCS);
            idx.setOmitNorms(false);
            return new Field(key, value, idx);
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
        int size = totalHits > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) totalHits;
        return size;
    }
    
    protected static float[] getVectorAsFloat(String vector) throws IOException {
        // Decodes standard Base64 to raw bytes; a 16-byte payload yields a 4-element vector, and
        // an empty string yields an empty array.
        byte[] vectorQuery = Base64.getDecoder().decode(vector);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(vectorQuery);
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
        int length = in.available()/4;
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

        byte[] bytesData = byteArrayOutputStream.toByteArray();

        return new ByteArrayInputStream(bytesData);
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
