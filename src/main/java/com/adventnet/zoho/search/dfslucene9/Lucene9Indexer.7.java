package com.adventnet.zoho.search.dfslucene9;
import com.adventnet.zoho.search.dfs.FieldConfigHelperUtil;
import com.adventnet.zoho.search.dfs.IndexerInterface;
import com.adventnet.zoho.search.dfs.SearchProperties;
import com.adventnet.zoho.search.fs.exception.FSException;
import com.adventnet.zoho.search.fs.handler.FSBlockReader;
import com.adventnet.zoho.search.fs.handler.FSClient;
import com.adventnet.zoho.search.index.IndexException;
import com.adventnet.zoho.search.internal.ZSComponent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lucene9Indexer implements IndexerInterface
{
	protected String operationType = null;
	public static final Log LOGGER = LogFactory.getLog(Lucene9Indexer.class.getName()); //No I18N
	protected HashMap<String, ByteArrayInputStream> contentMap = null;
	protected InputStream dfsInputStream = null;
	protected ArrayList<IndexException> minorExceptionList = new ArrayList<IndexException>();

	class MultipleDocCallable implements Callable<Void>
	{
		IndexSearcher searcher;
		ConcurrentHashMap<String, Integer> ldIdVsDocumentIdMap;
		ConcurrentHashMap<String, JSONObject> ldIdVsMetaIndex;
		String blockId;
		String[] files;
		String metaIndex;
		Map propertiesMap;
		Map perFieldAnalyzerData;
		IndexWriter writer = null;
		int chunkOpType;
		String subDir;
		String fileStoreName;
		HashMap<String, HashSet<String>> fileNameVsLdIds;
		public MultipleDocCallable(IndexSearcher searcher, String metaIndex, String subDir, String fileStoreName,Map propertiesMap, Map perFieldAnalyzerData,ConcurrentHashMap<String, Integer> ldIdVsDocumentIdMap, ConcurrentHashMap<String, JSONObject> ldIdVsMetaIndex , HashMap<String, HashSet<String>> fileNameVsLdIds, String blockId, String[] files,IndexWriter writer, int chunkOpType) throws Exception
		{
			this.searcher = searcher;
			this.metaIndex = metaIndex;
			this.propertiesMap = propertiesMap;
			this.perFieldAnalyzerData = perFieldAnalyzerData;
			this.ldIdVsDocumentIdMap = ldIdVsDocumentIdMap;
			this.ldIdVsMetaIndex = ldIdVsMetaIndex;
			this.blockId = blockId;
			this.files = files;
			this.writer = writer;
			this.chunkOpType = chunkOpType;
			this.subDir  = subDir;
			this.fileNameVsLdIds = fileNameVsLdIds;
			this.fileStoreName = fileStoreName;
		}
		@Override
		public Void call() throws Exception 
		{
			FSClient dfsClient = null;
			try{
				JSONObject metaJSON = new JSONObject(metaIndex);
				String storeName = ""+metaJSON.get("store_name");
				String dfsServiceName = ""+metaJSON.get("dfs_service_name");
				String serviceName = ""+metaJSON.get("service");
				if(metaJSON.has("file_storename"))
				{
					fileStoreName = ""+metaJSON.get("file_storename");
				}
				// A file_storename in the meta index overrides the constructor value, and
				// store_name is the fallback when neither is set.
				fileStoreName = fileStoreName == null ? storeName : fileStoreName;
				metaJSON.put("dfs_block_id", blockId);
				// The sub directory is appended only when it is non-blank.
				if(subDir !=null && subDir.trim().length() >0){
					dfsServiceName = dfsServiceName+"/"+subDir;
				}

				dfsClient = ZSComponent.getFSClient(fileStoreName, dfsServiceName, blockId);
				BlockReadImpl blockReadImpl = new BlockReadImpl(metaJSON.toString(),propertiesMap,perFieldAnalyzerData,chunkOpType, writer, searcher, ldIdVsDocumentIdMap, ldIdVsMetaIndex, fileNameVsLdIds, serviceName, storeName);
				// Type 5 reads every file in the block whose name matches the service regex; all
				// other types read only the listed files.
				if(chunkOpType == 5)
				{
					long start = System.currentTimeMillis();
					String regex = getSearchDFSFilesRegex(serviceName);
					dfsClient.readFullBlock("", blockId, regex ,blockReadImpl, false);
					addStreamReadTime(operationType, System.currentTimeMillis() - start);
				}else{
					long start = System.currentTimeMillis();
					dfsClient.readMultipleFile("", blockId, files, blockReadImpl, true, false);
					addStreamReadTime(operationType, System.currentTimeMillis() - start);
				}
			}catch(Exception e){
				LOGGER.info("MultipleDocCallable : Exception happened "+blockId, e);
				throw e;
			}finally{
				// Close failures are only logged, so they never hide the exception rethrown above.
				try{
					if(dfsClient != null)
					{
						dfsClient.close();
					}
				}catch(Exception e){
					LOGGER.debug("exception while closing ", e);
				}
			}
			return null;
		}
	}

	/**
	 * For service "crm" this yields "^(search_crm_).*$". The service name is not quoted, so regex
	 * metacharacters in it keep their meaning.
	 */
	private String getSearchDFSFilesRegex(String serviceName)
	{
		String prefix = "^(search_";
		String suffix = ").*$";
		String regex = new StringBuilder(prefix).append(serviceName).append("_").append(suffix).toString();
		LOGGER.debug("regex " + regex);
		return regex;
	} 
	
	class BlockReadImpl implements FSBlockReader{
		String metaIndex;
		Map propertiesMap;
		Map perFieldAnalyzerData;
		int chunkOpType;
		IndexWriter writer = null;
		IndexSearcher searcher = null;
		ConcurrentHashMap<String, Integer> ldIdVsDocumentIdMap;
		ConcurrentHashMap<String, JSONObject> ldIdVsMetaIndex;
		String serviceName;
		String storeName;
		HashMap<String, HashSet<String>> fileNameVsLdIds;
		public BlockReadImpl(String metaIndex, Map propertiesMap, Map perFieldAnalyzerData,int chunkOpType, IndexWriter writer, IndexSearcher searcher, ConcurrentHashMap<String, Integer> ldIdVsDocumentIdMap, ConcurrentHashMap<String, JSONObject> ldIdVsMetaIndex, HashMap<String, HashSet<String>> fileNameVsLdIds, String serviceName, String storeName)
		{
			this.metaIndex = metaIndex;
			this.propertiesMap = propertiesMap;
			this.perFieldAnalyzerData = perFieldAnalyzerData;
			this.chunkOpType = chunkOpType;
			this.writer = writer;
			this.searcher = searcher;
			this.ldIdVsDocumentIdMap = ldIdVsDocumentIdMap;
			this.ldIdVsMetaIndex = ldIdVsMetaIndex;
			this.serviceName = serviceName;
			this.storeName = storeName;
			this.fileNameVsLdIds = fileNameVsLdIds;
		}
		@Override
		public void consumeBytes(InputStream dfsInputStream, String dfsFileName) throws Exception 
		{
			// contentMap is cleared so field content from an earlier file is not carried into this
			// one.
			Lucene9Indexer	indexer = getIndexerInstance();
			indexer.contentMap = null;
			Properties cleanUpProps = new Properties();
			try
			{ 
				if(fileNameVsLdIds != null && fileNameVsLdIds.containsKey(dfsFileName))
				{
					for(String ldId : fileNameVsLdIds.get(dfsFileName))
					{
						// The same file content is indexed once per ldId, so the cached field
						// streams are rewound before each pass. On the first pass contentMap is
						// still null from above and nothing is reset.
						resetContentStream(indexer.contentMap);
						indexFileContentDocuments(dfsInputStream,ldId,dfsFileName,indexer,cleanUpProps);
					}
				}else{
					// With no mapping, the ldId is everything after the first underscore, e.g.
					// "a_b_c" gives "b_c". A name without an underscore is used whole, since
					// indexOf returns -1.
					String ldId = dfsFileName.substring(dfsFileName.indexOf("_") + 1);
					indexFileContentDocuments(dfsInputStream,ldId,dfsFileName,indexer,cleanUpProps);
				}
			}
			finally
			{
				closeResources(cleanUpProps);
			}
		}

		private void resetContentStream(HashMap<String, ByteArrayInputStream> contentMap) {
			if(contentMap == null)
			{
				return;
			}
			for(String fieldName : contentMap.keySet())
			{
				contentMap.get(fieldName).reset();
			}
		}
        private void indexFileContentDocuments(InputStream dfsInputStream, String ldId, String dfsFileName,Lucene9Indexer indexer,Properties cleanUpProps) throws Exception
       {
		       long getDocTime = 0;
		       long luceneTime = 0;
		       try
		       {
			       LOGGER.debug("Document fileName ="+dfsFileName + "& ldid="+ldId);
			       Map multiValuedFieldsMap = getMultiValuedFields(propertiesMap);
			       Map numericOprFields = getNumericOprFields(propertiesMap);
			       if(chunkOpType ==7){
				       // Removing the entry means a later file with the same ldId finds nothing
				       // and is only logged, not indexed twice.
				       JSONObject metaIndexObj = ldIdVsMetaIndex.remove(ldId);
				       if( metaIndexObj != null){
					       Map propObj = getPropertiesMap(propertiesMap,metaIndexObj );
					       indexer.dfsInputStream = dfsInputStream;
					       getDocTime = System.currentTimeMillis();
					       Document doc = indexer.getLuceneDocument(ldId,metaIndexObj,propObj,cleanUpProps,perFieldAnalyzerData, multiValuedFieldsMap , numericOprFields );
					       getDocTime = System.currentTimeMillis() - getDocTime;
					       luceneTime = System.currentTimeMillis();
					       writer.addDocument(doc);
				               luceneTime = System.currentTimeMillis() - luceneTime;
					       indexer.handlePostIndexing(writer, serviceName, storeName, operationType, ldId, metaIndexObj, propObj ,cleanUpProps, perFieldAnalyzerData, multiValuedFieldsMap, numericOprFields);
				       }
				       else
				       {
					       LOGGER.debug("meta index not available for ldid= "+ldId + " while bulkIndex");
				       }
			       }else if(chunkOpType ==5 || chunkOpType ==4 || chunkOpType ==15)
			       {
				       Integer docId = ldIdVsDocumentIdMap.remove(ldId);
				       StoredFields storedFields = searcher.storedFields();
				       if(docId != null){
					       // For these types every document takes its metadata from the shared
					       // meta index, not from a per-ldId entry.
					       JSONObject metaIndexObj = new JSONObject(metaIndex);
					       Document document = storedFields.document(docId.intValue());
					       indexer.dfsInputStream = dfsInputStream;
					       getDocTime = System.currentTimeMillis();
					       document = indexer.updateLuceneDocument(ldId,document,metaIndexObj,getPropertiesMap(propertiesMap,metaIndexObj),cleanUpProps,perFieldAnalyzerData, serviceName, multiValuedFieldsMap, numericOprFields);
					       getDocTime = System.currentTimeMillis() - getDocTime;
					       luceneTime = System.currentTimeMillis();
					       writer.addDocument(document);
		                               luceneTime = System.currentTimeMillis() - luceneTime;
					       indexer.handlePostIndexing(writer, serviceName, storeName, operationType, ldId, metaIndexObj, getPropertiesMap(propertiesMap,metaIndexObj), cleanUpProps, perFieldAnalyzerData, multiValuedFieldsMap, numericOprFields);
				       }else{
					       LOGGER.debug("Document not available ldid="+ldId);
				       }

			       }else if(chunkOpType==11)
			       {
				       Integer docId = ldIdVsDocumentIdMap.remove(ldId);
				       JSONObject metaIndexObj = ldIdVsMetaIndex.remove(ldId);
				       StoredFields storedFields = searcher.storedFields();
				       // Both entries are removed before the check, so if only one of them exists,
				       // it is dropped as well.
				       if(docId != null && metaIndexObj != null)
				       {
					       Document document = storedFields.document(docId.intValue());
					       indexer.dfsInputStream = dfsInputStream;
					       getDocTime = System.currentTimeMillis();
					       document = indexer.updateLuceneDocument(ldId,document,metaIndexObj,getPropertiesMap(propertiesMap,metaIndexObj),cleanUpProps,perFieldAnalyzerData, serviceName, multiValuedFieldsMap, numericOprFields);
					       getDocTime = System.currentTimeMillis() - getDocTime;
					       luceneTime = System.currentTimeMillis();
					       writer.addDocument(document);
		                               luceneTime = System.currentTimeMillis() - luceneTime;

				       }else{
					       LOGGER.info("meta index or document not available for ldid= "+ldId + " while bulkIndex");
				       }
			       }else{
				       throw new Exception("StoreName: "+storeName + " Service: "+serviceName + " chunkOpType = "+chunkOpType +" not defined in BlockReadImpl class.");
			       }
			       if( dfsInputStream != null)
			       {
				       indexer.skipFile(dfsInputStream);
			       }
			       // Read on every file with a default of 5 ms; zero or negative disables the
			       // pause. A non-numeric value throws here and ends up wrapped as an IOException
			       // below.
			       int perDocDelay = Integer.parseInt(SearchProperties.getSearchSystemProperty("PER_FILE_READ_DELAY_IN_BULK_CALL","5"));
			       if(perDocDelay > 0)
			       {
				       try{
					       // An interrupt during the pause is logged and swallowed, and the file
					       // is still counted as done.
					       Thread.sleep(perDocDelay);
				       }catch(Exception e){
					       LOGGER.info("Exception in thread sleep for perdoc delay for BlockReadImpl ", e);
				       }
			       }
		       }catch(IOException ioe)
		       {
			       LOGGER.info("BlockReadImpl : Exception happened while reading "+dfsFileName, ioe);
			       throw ioe;
		       }
		       catch(Exception e){
			       LOGGER.info("BlockReadImpl : Exception happened while reading "+dfsFileName, e);
			       throw new IOException("Exception while update based on criteria ",e);
		       }
		       finally
		       {
			       // The block read time added in call() covers this whole callback, so per-file
			       // work is subtracted again. If the block took 1000 ms and this file spent 200
			       // ms building the document and 100 ms in Lucene, the net stream time is 700 ms.
			       addDocumentTime(operationType, getDocTime);
			       addLuceneTime(operationType, luceneTime);
			       // document and lucene time are not part of the stream read time
			       addStreamReadTime(operationType, (getDocTime + luceneTime) * -1);
		       }
	       }
	}
	/**
	 * Inline "properties" win over the cached field config and are removed from changeObject,
	 * which changes the caller's object. Without them, module_list and build_version are required,
	 * and a version mismatch fails with error code 99 carrying the build version held in DFS.
	 */
	protected Map getDefaultFieldProperties(JSONObject changeObject) throws Exception
	{
		Map propertiesMap = null;
		if( changeObject.has("properties") )
		{
			JSONObject properties = (JSONObject)changeObject.remove("properties");
			if( properties.has("module_list") )
			{
				propertiesMap = FieldConfigHelperUtil.convertJSONMaptoJMap(properties);
				JSONArray moduleList = (JSONArray)properties.remove("module_list");
				return FieldConfigHelperUtil.getPropertiesObject(propertiesMap, moduleList);
			}
			return FieldConfigHelperUtil.convertJSONMaptoJMap(properties);
		}
		String serviceName = ""+changeObject.get("service");
		JSONArray moduleList = changeObject.getJSONArray("module_list");
		long buildVersion = changeObject.getLong("build_version");
		String dfsFieldCacheLevel = changeObject.has("DFSFieldCacheLevel") ? ""+changeObject.get("DFSFieldCacheLevel") : null; //No I18N
		if( !FieldConfigHelperUtil.isVersionMismatch( buildVersion, serviceName, dfsFieldCacheLevel ))
		{
			propertiesMap = FieldConfigHelperUtil.getPropertiesObject(serviceName, moduleList,dfsFieldCacheLevel);
			return propertiesMap;
		}
		String buildVersionInDFS = FieldConfigHelperUtil.getBuildVersion(dfsFieldCacheLevel,serviceName);
		JSONObject mismatchDetails = new JSONObject();
		mismatchDetails.put("STATUS","FAILURE");
		mismatchDetails.put("MESSAGE","Field details not available");  //No I18N
		mismatchDetails.put("BUILD_VERSION_IN_DFS",buildVersionInDFS);
		mismatchDetails.put("ERROR_CODE", 99);
		throw new FSException(mismatchDetails.toString(), 99);

	}

	/**
	 * Returns null when the module id has no entry; a missing module_id throws JSONException.
	 */
	protected Map getPropertiesMap( Map propertiesMap,JSONObject metaIndexObj ) throws Exception{
			String moduleId = ""+metaIndexObj.get("module_id");
			Map propObj = (Map)propertiesMap.get(moduleId);
			return propObj;
	}

	/**
	 * Deletes one document, keyed by the pk_field value, from the index in the current path.
	 * Nothing is deleted and the modified count stays 0 when no index exists there.
	 */
	public void removeIndex(JSONObject metaIndexObj, Map propertiesMap ) throws Exception {

		long startTime = System.currentTimeMillis();
		// chunk id corresponds to the folder holding the index
		String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
		String serviceName = null;
		// "-1" is logged when the meta index carries no store name.
		String storeName = "-1";
		// operationType is an instance field that also drives the timing buckets used by the
		// nested readers.
		operationType = "Delete";

		long changeObjSize = 0;
		int changesCount = 1;
		int operCount = 1;
		int modifiedDocsCount = 0;
		try {
			
			String uniqueLuceneIdName = ""+metaIndexObj.get("pk_field");
			if( metaIndexObj.has("store_name") )
			{
				storeName = ""+metaIndexObj.get("store_name");
			}
			String ldstr=""+ metaIndexObj.get(uniqueLuceneIdName); // lucene document id to be deleted

			serviceName = ""+metaIndexObj.get("service");

			Map analyzersPerFieldData = getMergedMigrationPerfieldAnalyzerMap(metaIndexObj,propertiesMap);
			Map perFieldSimilarityData = getIndexSimilarityPerFieldData(propertiesMap);

			IndexWriter writer =null;	
			try{
				Directory dir = this.NIOFSDirectoryOpen( chunkID);
				boolean indexExists = DirectoryReader.indexExists(dir);	
				if( indexExists ){
					long start = System.currentTimeMillis();
					writer=this.getWriter(chunkID, storeName,  false,analyzersPerFieldData,perFieldSimilarityData,serviceName, (Map)propertiesMap.get("cu_a_c") );
					this.addIndexWriterTime(operationType, System.currentTimeMillis() - start);
					// RAM use is sampled before and after the delete; 1000 bytes before and 1400
					// after records a change size of 400.
					changeObjSize = getRamBytesUsed (writer) ;
					start = System.currentTimeMillis();
					deleteDocument(writer, uniqueLuceneIdName, ldstr, FieldConfigHelperUtil.isNewFieldModel(getPropertiesMap(propertiesMap,metaIndexObj)));
					this.addLuceneTime(operationType, System.currentTimeMillis() - start);
					modifiedDocsCount = 1;	
				}
				changeObjSize = getRamBytesUsed (writer) - changeObjSize;
			} catch (Exception ae) {
				// Any failure while writing, JSON errors included, rolls back pending changes and
				// is reported as FSException code 53 with the stack trace in the message. The
				// writer is still closed in the finally block.
				rollBackIndexWriter(writer);
				String message = "Exception while removing from Index "+" serviceName: "+serviceName + " "+" storeName: "+storeName+" "+" documentId: "+ldstr;
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				ae.printStackTrace(pw);
				LOGGER.fatal(message+" ",ae);
				throw new FSException(message+" "+sw.toString(),53);
			}finally{
				long start = System.currentTimeMillis();
				closeIndexWriter(writer);
				this.addCloseTime(operationType, System.currentTimeMillis() - start);
			}
			// Minor exceptions are raised only after the writer has been closed.
			if(minorExceptionList.size() > 0){
				throwMinorException();
			}
		} catch (JSONException jsonEx) {
			LOGGER.fatal("JSON Exception : ",jsonEx);
			throw new FSException("JSON Exception : ",80 );
		} finally {
			// The index log entry is written on success and on failure alike.
			addToIndexLog(serviceName, operationType, chunkID, System.currentTimeMillis() - startTime, changesCount, operCount, modifiedDocsCount, changeObjSize,storeName);

		}
	}


}
