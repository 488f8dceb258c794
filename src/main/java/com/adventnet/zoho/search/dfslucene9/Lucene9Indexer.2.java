package com.adventnet.zoho.search.dfslucene9;
import com.adventnet.zoho.search.dfs.DFSDataCollectionUtil;
import com.adventnet.zoho.search.dfs.DFSDataCollectionUtil.IndexLogs;
import com.adventnet.zoho.search.dfs.FieldConfigHelperUtil;
import com.adventnet.zoho.search.dfs.IndexerInterface;
import com.adventnet.zoho.search.fs.exception.FSException;
import com.adventnet.zoho.search.index.IndexException;
import com.adventnet.zoho.search.internal.ZSComponent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;
import org.json.JSONException;
import org.json.JSONObject;

public class Lucene9Indexer implements IndexerInterface {
	
	protected int totalOperationCount = 0;
	
	protected int totalDocModifiedCount = 0;
	
	private long totalgetDocTime = 0l;
	private long totalLuceneTime = 0l;
	private long totalCloseTime = 0l;
	private long totalIndexWriterTime = 0l;
	private long totalSearchTime = 0l;
	private long totalStreamReadTime = 0l;
	private long totalFilesCount = 0l;
	private long totalFilesCountInZip = 0l;
	private long totalStreamSize = 0l;
	private long totalFileFieldProcessTime = 0l;
	private long ramBytesUsed = 0l;
	
	protected String operationType = null;
	
	public static final Log LOGGER = LogFactory.getLog(Lucene9Indexer.class.getName());

	protected ArrayList<IndexException> minorExceptionList = new ArrayList<IndexException>(); 
	
	protected HashMap indexDetailsMap = new HashMap();
	
	/**
	 * Fills pkVsDocument with the stored documents matched by the query, keyed by their
	 * pk_fieldName value. A later match with the same key replaces an earlier one, and a document
	 * without that field is stored under a null key.
	 */
	private void getDocuments(String pk_fieldName, Query query, IndexSearcher searcher, HashMap<String,Document> pkVsDocument) throws Exception {
		try {
			// maxDoc also counts deleted documents, so the collector is sized for every document
			// id the reader can report.
			int size = searcher.getIndexReader().maxDoc();
			ZohoIndexCollector collector = new ZohoIndexCollector(size);
			StoredFields storedFields = searcher.storedFields();
			searcher.search(query,collector);
			// With no hits, the bitset is not walked.
			if(collector.count != 0) {
				for(int i= collector.bitset.nextSetBit(0);i >= 0;i = collector.bitset.nextSetBit(i+1)) {
					// The document id is taken as the collector size minus the set bit index.
					Document document = storedFields.document(collector.size - i);
					String ldIdVal = document.get(pk_fieldName);
					pkVsDocument.put(ldIdVal, document);
				}
			}
		} catch(Exception e) {
			// Every failure while searching or reading stored fields becomes FSException code 54,
			// and the cause is only logged.
			LOGGER.fatal("Exception while getting document from index : ",e);
			throw new FSException("Exception while getting document from index : ",54);
		}
	}
	
	/**
	 * Applies the change data to an already loaded document and re-adds it under its primary key.
	 * It returns the size change reported by the remove-and-add step plus post-indexing. Resources
	 * collected in cleanUpProps are closed on every exit.
	 */
	private long updateIndexNew(JSONObject metaIndexObj, IndexWriter writer, Map propertiesMap, Map perFieldAnalyzerDataMap, Map multiValuedFieldsMap, Map numericOprFieldsMap, Document document, String serviceName, String storeName) throws Exception{
		long changeObjSize = 0L	;	
		Properties cleanUpProps = new Properties();
		try {
			Map propObj = getPropertiesMap(propertiesMap, metaIndexObj);
			String uniqueLuceneIdName = metaIndexObj.getString("pk_field");
			String ldstr = metaIndexObj.getString(uniqueLuceneIdName); 
			long docTime = System.currentTimeMillis();
			
			document = updateLuceneDocument(ldstr, document, metaIndexObj, propObj, cleanUpProps, perFieldAnalyzerDataMap, serviceName, multiValuedFieldsMap, numericOprFieldsMap);
			this.addDocumentTime(operationType,(System.currentTimeMillis() - docTime));
			
			try {
				changeObjSize = removeAndAddToIndexNew(storeName, serviceName, uniqueLuceneIdName, document, writer, ldstr,true,propObj);
			}
			catch(Exception e) {
				LOGGER.error("In updateIndex Method of Indexer : Exception happened storeName-"+storeName+" service-"+serviceName+" pkId-"+ldstr, e);
				throw e;
				
			}
			changeObjSize += handlePostIndexing(writer, serviceName, storeName,operationType, ldstr, metaIndexObj, propObj, cleanUpProps,perFieldAnalyzerDataMap,multiValuedFieldsMap,numericOprFieldsMap);
			// Minor exceptions gathered while building and post-processing the document are raised
			// only after the write and the post-indexing calls have completed.
			if(minorExceptionList.size() > 0 ) {
				throwMinorException();
			}
		}
		catch (JSONException jsonEx) {
			LOGGER.fatal("JSON Exception : ", jsonEx);
			throw new FSException("JSON Exception : ", 80);
		} catch (Exception e) {
			throw e;
		} finally {
			closeResources(cleanUpProps);
		}
		return changeObjSize;
	}
	
	/**
	 * This overload logs without a result object.
	 */
	protected void addToIndexLog(String serviceName, String operationtype, String chunkID, long timeTaken, long changesCount, long operCount, long docModifiedCount, long changeObjSize, String storeName) {
		addToIndexLog(serviceName, operationtype, chunkID, timeTaken, changesCount, operCount, docModifiedCount, changeObjSize, storeName, null);
	}
	
	/**
	 * The totals accumulate over every call on this instance. resultJSON receives the running
	 * modified total, not this call's count.
	 */
	protected void addToIndexLog(String serviceName, String operationtype, String chunkID, long timeTaken, long changesCount, long operCount, long docModifiedCount, long changeObjSize, String storeName, JSONObject resultJSON) {
    	this.totalOperationCount += operCount;
    	this.totalDocModifiedCount += docModifiedCount;
    	this.ramBytesUsed += changeObjSize;
    	if(resultJSON != null) {
    		resultJSON.put("DOCS_MODIFIED_COUNT", this.totalDocModifiedCount);
    	}
		DFSDataCollectionUtil.addToZSIndexLogs(storeName, serviceName, operationtype, chunkID, timeTaken, operCount, changesCount, docModifiedCount, changeObjSize, indexDetailsMap);
	}
	
	protected void addDocumentTime(String operationType,long getDocTime) {
		this.totalgetDocTime += getDocTime;
		DFSDataCollectionUtil.addDocumentTime(operationType, IndexLogs.getDocTime, getDocTime,this.indexDetailsMap);
	}
	
	protected void addLuceneTime(String operationType,long luceneTime) {
		this.totalLuceneTime += luceneTime;
		DFSDataCollectionUtil.addDocumentTime(operationType, IndexLogs.luceneTime, luceneTime,this.indexDetailsMap);
	}
	
	protected void addCloseTime(String operationType,long closeTime) {
		this.totalCloseTime += closeTime;
		DFSDataCollectionUtil.addDocumentTime(operationType, IndexLogs.closeTime, closeTime,this.indexDetailsMap);
	}
	
	protected void addIndexWriterTime(String operationType, long writerTime) {
		this.totalIndexWriterTime += writerTime;
		DFSDataCollectionUtil.addDocumentTime(operationType, IndexLogs.indexWriterTime, writerTime,this.indexDetailsMap);
	}
	
	protected void addSearchTime(String operationType, long searchTime) {
		this.totalSearchTime += searchTime;
		DFSDataCollectionUtil.addDocumentTime(operationType, IndexLogs.searchTime, searchTime,this.indexDetailsMap);
	}
	
	protected void addStreamReadTime(String operationType, long streamReadTime) {
		this.totalStreamReadTime += streamReadTime;
		DFSDataCollectionUtil.addDocumentTime(operationType, IndexLogs.streamReadTime, streamReadTime,this.indexDetailsMap);
	}
	
	protected void addFilesCount(String operationType, long filesCount) {
		this.totalFilesCount += filesCount;
		DFSDataCollectionUtil.addDocumentTime(operationType, IndexLogs.filesCount, filesCount,this.indexDetailsMap);
	}
	
	protected void addFilesCountInZip(String operationType, long filesCountInZip) {
		totalFilesCountInZip += filesCountInZip;
		DFSDataCollectionUtil.addDocumentTime(operationType, IndexLogs.filesCountInZip, filesCountInZip,this.indexDetailsMap);
	}
	
	protected void addStreamSize(String operationType, long streamSize) {
		totalStreamSize += streamSize;
		DFSDataCollectionUtil.addDocumentTime(operationType, IndexLogs.streamSize, streamSize,this.indexDetailsMap);
	}
	
	private void addFileFieldProcessTime(String operationType,long fileFieldProcessTime) {
		totalFileFieldProcessTime += fileFieldProcessTime;
		DFSDataCollectionUtil.addDocumentTime(operationType, IndexLogs.fileFieldProcessTime, fileFieldProcessTime,this.indexDetailsMap);
	}
	
	/**
	 * Returns 0 when the writer is null or when reading its RAM usage fails, so a failure never
	 * interrupts indexing.
	 */
	protected long getRamBytesUsed(IndexWriter indexWriter) {
		long changeObjSize = 0L;
		if(indexWriter != null) {
			try {
				changeObjSize = indexWriter.ramBytesUsed();
			} catch(Exception e) {
				LOGGER.warn("Exception in getRamBytesUsed",e);
			}
		}
		return changeObjSize;
	}
	
	public long getTotalGetDocTime(){
		return totalgetDocTime;
	}
	
	public long getTotalLuceneTime() {
		return totalLuceneTime;
	}
	
	public long getTotalStreamReadTime() {
		return totalStreamReadTime;
	}
	
	public void deleteAndIndex(JSONObject metaIndexObj, Map propertiesMap) throws Exception {
		long startTime = System.currentTimeMillis();
		Properties cleanUpProps = new Properties();
		String serviceName = null;
  		// The chunk path and store name are read before the try block. A JSONException from the
  		// store name lookup is therefore not mapped to code 80, and any failure here skips the
  		// index log.
  		String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
  		String storeName = ""+metaIndexObj.get("store_name");
  		// operationType is an instance field. It is overwritten on each call and used as the key
  		// for every timing entry that follows.
  		operationType = "DeletAndAdd";
		long changeObjSize = 0L;
		IndexWriter writer = null;
		int changesCount = 1;
		int operCount = 1;
		int modifiedDocsCount = 1;
		String ldstr = null;
		try {
			Map propObj = getPropertiesMap(propertiesMap, metaIndexObj);
			// get throws JSONException for a missing key. The string concatenation turns any other
			// value type into its text form.
			String uniqueLuceneIdName = ""+metaIndexObj.get("pk_field");
			ldstr = ""+metaIndexObj.get(uniqueLuceneIdName);
			serviceName = ""+metaIndexObj.get("service");
			
			Map perFieldAnalyzerData = this.getMergedMigrationPerfieldAnalyzerMap(metaIndexObj, propertiesMap);
			Map perFieldSimilarityData = this.getIndexSimilarityPerFieldData(propertiesMap);
			Map customAnalyzerMap = (Map)propertiesMap.get("cu_a_c");
			long start = System.currentTimeMillis();
			writer = getWriter(chunkID, storeName, false, perFieldAnalyzerData, perFieldSimilarityData, serviceName, customAnalyzerMap);
			this.addIndexWriterTime(operationType, (System.currentTimeMillis() - start));
			changeObjSize = getRamBytesUsed(writer);
			long luceneTime = System.currentTimeMillis();
			Directory dir = NIOFSDirectoryOpen(chunkID);
			// Deletion by primary key runs only when the directory already holds an index; a chunk
			// with no index yet has nothing to delete, so only the add runs.
			boolean indexExists = DirectoryReader.indexExists(dir);
			if(indexExists) {
				deleteDocument(writer, uniqueLuceneIdName, ldstr,FieldConfigHelperUtil.isNewFieldModel(propObj));
			}
			this.addLuceneTime(operationType,(System.currentTimeMillis() - luceneTime));
			Map multiValuedFieldsMap = getMultiValuedFields(propertiesMap);
			Map numericOprFieldsMap = getNumericOprFields(propertiesMap);
			long docTime = System.currentTimeMillis();
			Document document = getLuceneDocument(ldstr, metaIndexObj,propObj, cleanUpProps, perFieldAnalyzerData,multiValuedFieldsMap,numericOprFieldsMap);
			this.addDocumentTime(operationType,(System.currentTimeMillis() - docTime));
			try {
				long writerTime = System.currentTimeMillis();
				writer.addDocument(document);
				this.addLuceneTime(operationType,(System.currentTimeMillis() - writerTime));
			}
			catch(Exception e) {
				LOGGER.error("In deleteAndIndex Method of Indexer : Exception happened storeName-"+storeName+" service-"+serviceName+" pkId-"+ldstr, e);
				throw e;
			}
			// The RAM figure logged is the growth of the writer's buffer across the delete and
			// add, not its total size. For example, 1,000 bytes before and 1,600 after gives 600.
			changeObjSize = getRamBytesUsed(writer) - changeObjSize;
			changeObjSize += handlePostIndexing(writer, serviceName, storeName,operationType, ldstr, metaIndexObj, propObj, cleanUpProps,perFieldAnalyzerData,multiValuedFieldsMap,numericOprFieldsMap);
			if(minorExceptionList.size() > 0 ) {
				throwMinorException();
			}
		} catch (JSONException jsonEx) {
			LOGGER.fatal("JSON Exception : ", jsonEx);
			FSException newEx = new FSException();
			newEx.setErrorCode(80);
			throw newEx;
		} catch(Exception e) {
			throw e;
		} finally {
			closeResources(cleanUpProps);
			// This log entry is written on success and on failure alike, with the per-call counts
			// fixed at 1 and whatever size was gathered before the exit.
			this.addToIndexLog(serviceName, operationType, chunkID, (System.currentTimeMillis()-startTime), changesCount, operCount, modifiedDocsCount, changeObjSize, storeName);
		}
  	}
	
	/**
	 * The map stored under "a" is returned itself, not a copy. An empty map is returned when the
	 * key is absent.
	 */
	private Map getPerFieldAnalyzerData(Map propertiesMap) throws JSONException {
		Map perFieldAnalyzerDataMap = new HashMap();
		if(propertiesMap.containsKey("a")) {
			perFieldAnalyzerDataMap = (Map)propertiesMap.get("a");
		}
		return perFieldAnalyzerDataMap ;
	}
	
	/**
	 * The map stored under "sim" is returned itself, and an empty map is returned when the key is
	 * absent.
	 */
	protected Map getIndexSimilarityPerFieldData(Map propertiesMap) throws JSONException {
		Map perFieldSimilarityData = new HashMap();
		if(propertiesMap.containsKey("sim")) {
			perFieldSimilarityData = (Map)propertiesMap.get("sim");
		}
		return perFieldSimilarityData;
	}
	
	/**
	 * Unlike the analyzer and similarity lookups, this returns null when the key is absent, so
	 * callers must accept null.
	 */
	protected Map getNumericOprFields(Map propertiesMap) {
		Map fieldsMap = null;
		if(propertiesMap.containsKey("num_op")) {
			fieldsMap = (Map)propertiesMap.get("num_op");
		}
		return fieldsMap;
	}
	
	/**
	 * Returns null, not an empty map, when "mvfn" is absent.
	 */
	protected Map getMultiValuedFields(Map propertiesMap) throws JSONException{
		Map multiValuedFields = null;
		if(propertiesMap.containsKey("mvfn")) {
			multiValuedFields = (Map)propertiesMap.get("mvfn");
		}
		return multiValuedFields;
	}
	
	/**
	 * Every value under "nf" must be an Integer; any other numeric type fails the cast with
	 * ClassCastException. A missing "nf" yields an empty map.
	 */
	private HashMap getNumericFieldsMap(JSONObject criteriaObj) throws JSONException {
		HashMap numericFieldsMap = new HashMap();
		if(criteriaObj.has("nf")) {
			JSONObject numericFields = criteriaObj.getJSONObject("nf");
			Iterator iter = numericFields.keys();
			while(iter.hasNext()) {
				String fieldName = (String)iter.next();
				Integer fieldType = (Integer)numericFields.get(fieldName);
				numericFieldsMap.put(fieldName, fieldType);
			}			
		}
		return numericFieldsMap;
	}
	
	public void index(JSONObject metaIndexObj, Map propertiesMap) throws Exception {
		long startTime = System.currentTimeMillis();
		Properties cleanUpProps = new Properties();
		String serviceName = null;
		String storeName = null;
		operationType = "Add";
		long changeObjSize = 0L;
		int changesCount = 1;
		int operCount = 1;
		int modifiedDocsCount = 1;
		String ldstr = null;
		try {
			Map propObj = getPropertiesMap(propertiesMap, metaIndexObj);
			String uniqueLuceneIdName = ""+metaIndexObj.get("pk_field");
			Map perFieldAnalyzerData = getMergedMigrationPerfieldAnalyzerMap(metaIndexObj, propertiesMap);
			Map perFieldSimilarityData = getIndexSimilarityPerFieldData(propertiesMap);
			ldstr = ""+metaIndexObj.get(uniqueLuceneIdName);
			serviceName = ""+metaIndexObj.get("service");
			storeName = ""+metaIndexObj.get("store_name");
			Map multiValuedFields = getMultiValuedFields(propertiesMap);
			Map numericOprFieldsMap = getNumericOprFields(propertiesMap);
			Map customAnalyzerMap = (Map)propertiesMap.get("cu_a_c");
			String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
			long start = System.currentTimeMillis();
			IndexWriter writer = getWriter(chunkID, storeName, false, perFieldAnalyzerData, perFieldSimilarityData, serviceName, customAnalyzerMap);
			this.addIndexWriterTime(operationType, (System.currentTimeMillis() - start));
			long docTime = System.currentTimeMillis();
			Document document = getLuceneDocument(ldstr, metaIndexObj, propObj, cleanUpProps, perFieldAnalyzerData, multiValuedFields,numericOprFieldsMap);
			this.addDocumentTime(operationType, (System.currentTimeMillis() - docTime));
			try {
				// false marks a fresh add, as opposed to the update path below.
				changeObjSize = removeAndAddToIndex(writer,ldstr,document,false,uniqueLuceneIdName,storeName,serviceName,propObj);
			}
			catch(Exception e) {
				LOGGER.error("In index Method of Indexer : Exception happened storeName-"+storeName+" service-"+serviceName+" pkId-"+ldstr, e);
				throw e;
			}
			changeObjSize += handlePostIndexing(writer, serviceName, storeName,operationType, ldstr, metaIndexObj, propObj, cleanUpProps,perFieldAnalyzerData, multiValuedFields,numericOprFieldsMap);
			if(minorExceptionList.size() > 0 ) {
				throwMinorException();
			}
		} catch (JSONException jsonEx) {
			LOGGER.fatal("JSON Exception : ", jsonEx);
			FSException newEx = new FSException();
			newEx.setErrorCode(80);
			throw newEx;
        } catch(Exception e) {
        	throw e;
		}
		finally {
			closeResources(cleanUpProps);
			// The chunk path is read again because the copy inside the try block is not in scope
			// here.
			String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
			this.addToIndexLog(serviceName, operationType, chunkID, (System.currentTimeMillis()-startTime), changesCount, operCount, modifiedDocsCount, changeObjSize, storeName);
		}
	}
	
	public void updateIndex(JSONObject metaIndexObj, Map propertiesMap) throws Exception {
		long startTime = System.currentTimeMillis();
		Properties cleanUpProps = new Properties();
		String serviceName = null;
		String storeName = null;
		operationType = "Update";
		long changeObjSize = 0L;
		int changesCount = 1;
		int operCount = 1;
		int modifiedDocsCount = 1;
		try {
			Map propObj = getPropertiesMap(propertiesMap, metaIndexObj);
			// getString throws JSONException when a key is absent, which is reported as code 80.
			String uniqueLuceneIdName = metaIndexObj.getString("pk_field");
			JSONObject allFieldsObject = metaIndexObj.getJSONObject("CHANGE_DATA");
			String ldstr = metaIndexObj.getString(uniqueLuceneIdName); 
			serviceName = metaIndexObj.getString("service");
			storeName = metaIndexObj.getString("store_name");
			Map perFieldAnalyzerData = getMergedMigrationPerfieldAnalyzerMap(metaIndexObj, propertiesMap);
			Map perFieldSimilarityData = getIndexSimilarityPerFieldData(propertiesMap);
			Map multiValuedFields = getMultiValuedFields(propertiesMap);
			Map numericOprFields = getNumericOprFields(propertiesMap);
			Map customAnalyzerMap = (Map)propertiesMap.get("cu_a_c");
			// The existing document is loaded with the change data before the writer is opened. A
			// null result means the primary key is not in the index.
			Document document = getDocument(ldstr, allFieldsObject, uniqueLuceneIdName, storeName, perFieldAnalyzerData, perFieldSimilarityData, serviceName, multiValuedFields, numericOprFields, customAnalyzerMap);
			// The modified count is zeroed before throwing so that the log written in finally
			// records no modified document. The failure carries error code 55.
			if(document == null) {
				modifiedDocsCount = 0;
				LOGGER.debug("Document not found in Index.");
				throw new FSException("Document not found in Index",55);
			}
			long docTime = System.currentTimeMillis();
			document = updateLuceneDocument(ldstr, document, metaIndexObj, propObj, cleanUpProps, perFieldAnalyzerData,serviceName,multiValuedFields,numericOprFields);
			this.addDocumentTime(operationType, (System.currentTimeMillis() - docTime));
			String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
			long start = System.currentTimeMillis();
			IndexWriter writer = getWriter(chunkID, storeName, false, perFieldAnalyzerData, perFieldSimilarityData, serviceName, customAnalyzerMap);
			this.addIndexWriterTime(operationType, (System.currentTimeMillis() - start));
			try {
				// true marks this as an update of a loaded document.
				changeObjSize = removeAndAddToIndex(writer, ldstr, document, true,uniqueLuceneIdName,storeName,serviceName,propObj);
			}
			catch(Exception e) {
				LOGGER.info("In updateIndex Method of Indexer : Exception happened", e);
				throw e;
			}
			changeObjSize += handlePostIndexing(writer, serviceName, storeName,operationType, ldstr, metaIndexObj, propObj, cleanUpProps,perFieldAnalyzerData,multiValuedFields,numericOprFields);
			if(minorExceptionList.size() > 0 ) {
				throwMinorException();
			}
		} catch (JSONException jsonEx) {
			LOGGER.fatal("JSON Exception : ", jsonEx);
			throw new FSException("JSON Exception : ", 80);
		} catch (Exception e) {
			throw e;
		} finally {
			closeResources(cleanUpProps);
			String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
			this.addToIndexLog(serviceName, operationType, chunkID, (System.currentTimeMillis()-startTime), changesCount, operCount, modifiedDocsCount, changeObjSize, storeName);
		}
	}
}
