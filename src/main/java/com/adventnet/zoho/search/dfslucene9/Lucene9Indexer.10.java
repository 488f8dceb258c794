package com.adventnet.zoho.search.dfslucene9;
import com.adventnet.zoho.search.dfs.DFSDataCollectionUtil;
import com.adventnet.zoho.search.dfs.DFSEARUtil;
import com.adventnet.zoho.search.dfs.FieldConfigHelperUtil;
import com.adventnet.zoho.search.dfs.IndexerInterface;
import com.adventnet.zoho.search.dfs.SearchProperties;
import com.adventnet.zoho.search.fs.exception.FSException;
import com.adventnet.zoho.search.fs.handler.FSClient;
import com.adventnet.zoho.search.internal.ZSComponent;
import com.adventnet.zoho.search.util.SearchDFSConstants;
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
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lucene9Indexer implements IndexerInterface{
	protected String operationType=null;
	public static final Log LOGGER = LogFactory.getLog(com.adventnet.zoho.search.dfslucene9.Lucene9Indexer.class.getName());	
	protected HashMap<String, ByteArrayInputStream> contentMap = null;
	public int noOfParallelUpdates =  10;
	public int noOfParallelMetaUpdates = 2;
	/**
	 * A single fixed pool of 40 threads, shared by every instance. All invokeAll calls in this
	 * class compete for it.
	 */
	protected static ExecutorService executor = Executors.newFixedThreadPool(40);
	protected HashMap indexDetailsMap = new HashMap();
	private String batchId = "-1";
	
	public JSONObject bulkInsert(String metaChange) throws Exception
	{
		long startTime = System.currentTimeMillis();
		IndexWriter writer = null;
		String serviceName = null;
		String storeName = "-1";
		operationType = "bulkInsert";
		JSONObject resultJSON = new JSONObject();
		String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
		long changeObjSize = 0;
		int changesCount = 0;
		int operCount = 1;
		int modifiedDocsCount = 0;
		try
		{	
			JSONObject metaChangeObj = new JSONObject(metaChange);
			Map propertiesMap	= getDefaultFieldProperties(metaChangeObj);
			LOGGER.info("bulkInsert metaIndexObj "+metaChangeObj);
			storeName = ""+metaChangeObj.get("store_name");
			serviceName = ""+metaChangeObj.get("service");
			String uniqueLuceneIdName = ""+metaChangeObj.get("pk_field");
			String indexChangeDFSPath =  ""+metaChangeObj.get("index_change_dfs_path");
			// remove() also strips the block list from metaChangeObj before it is passed on. If
			// the key is absent, this is null, and the keys() call below fails into the generic
			// catch with STATUS FAILURE.
			JSONObject metaChangeFileForIndexVsBlock = (JSONObject) metaChangeObj.remove("dfs_block_id_list");
			Map analyzersPerFieldDataMap = getMergedMigrationPerfieldAnalyzerMap(metaChange, propertiesMap);
			HashMap<String, String> blockIdVsDFSSubDirMap =  new HashMap<String, String>();
			HashMap<String, String> blockIdVsFileStoreName =  new HashMap<String, String>();
			HashMap<String,HashSet<String>> fileNameVsLdIds = new HashMap<String, HashSet<String>>();
			Map perFieldSimilarityDataMap = getIndexSimilarityPerFieldData(propertiesMap);
			String dfsServiceName = ""+metaChangeObj.get("dfs_service_name");
			boolean isGzipFormat = isGzipFormatEnabled(metaChangeObj);
			ConcurrentHashMap <String,JSONObject>  ldIdVsMetaChangeForIndex = new ConcurrentHashMap <String,JSONObject> ();
			HashMap  <String,ArrayList> dfsBlockIdVsFileNameList = new HashMap <String,ArrayList>();
			long start = System.currentTimeMillis();
			writer = getWriter(chunkID, storeName, true, analyzersPerFieldDataMap, perFieldSimilarityDataMap, serviceName, (Map)propertiesMap.get("cu_a_c"));
			addIndexWriterTime(operationType, (System.currentTimeMillis() - start));
			// Baseline RAM usage of the writer. Only on success is it replaced by the growth
			// during this call, for example 10 MB before and 14 MB after reports 4 MB. On failure
			// the baseline value is logged.
			changeObjSize = getRamBytesUsed(writer);
			if(metaChangeObj.has("criteria"))
			{
				removeIndexBasedOnCriteria(metaChangeObj, propertiesMap, chunkID);
			}
			int batchCount = Integer.parseInt(SearchProperties.getSearchSystemProperty("BULK_INSERT_BATCH_COUNT", "500")); 
			Iterator metaChangeFileItr =metaChangeFileForIndexVsBlock.keys();
			while(metaChangeFileItr.hasNext())
			{
				String metaChangeFileName  = ""+metaChangeFileItr.next();
				String blockIdForMetaChangeFile = ""+metaChangeFileForIndexVsBlock.get(metaChangeFileName);
				FSClient dfsClient = null;
				try
				{
					dfsClient = ZSComponent.getFSClient(storeName, indexChangeDFSPath, blockIdForMetaChangeFile);
					InputStream in = dfsClient.read(metaChangeFileName, blockIdForMetaChangeFile, false, isGzipFormat);
					in = DFSEARUtil.getCompatibleInputStream(storeName, in);
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					try {
						JSONObject singleMetaChangeForIndex = null;
						// An empty change file reads null here and produces no batch.
						String line = reader.readLine();
						while(line !=null)
						{
							// Collect up to batchCount changes, then index the batch
							for (int i=0; i< batchCount && line != null; i++, line = reader.readLine())
							{
								try
								{
									JSONObject obj = new JSONObject(line);
									if(obj.has("CHANGE_DATA_BLOB"))
									{
										singleMetaChangeForIndex = (JSONObject) obj.get("CHANGE_DATA_BLOB");
									}
									else
									{
										singleMetaChangeForIndex = getReindexChangeObject(storeName, metaChangeObj, obj);
									}
								}
								catch(JSONException e)
								{
									LOGGER.info("batchIndexing json exception ",e);
									continue;
								}
								iterateAndAddIndexDetails(singleMetaChangeForIndex, ldIdVsMetaChangeForIndex, dfsBlockIdVsFileNameList, blockIdVsDFSSubDirMap, blockIdVsFileStoreName, fileNameVsLdIds, uniqueLuceneIdName);
								changesCount++;
								modifiedDocsCount++;
							}
							// Order matters. insertMetaOnly adds one document for every entry
							// still in ldIdVsMetaChangeForIndex, so it must run only after
							// doBulkInsert's file-based callables have all finished with the
							// shared map.
							doBulkInsert(writer, storeName, dfsServiceName, ldIdVsMetaChangeForIndex, dfsBlockIdVsFileNameList, blockIdVsDFSSubDirMap, blockIdVsFileStoreName, fileNameVsLdIds, propertiesMap, analyzersPerFieldDataMap);
							insertMetaOnly(writer, ldIdVsMetaChangeForIndex, propertiesMap, analyzersPerFieldDataMap);
							// Fresh maps for each batch, so the next batch never indexes entries
							// from the previous one again.
							dfsBlockIdVsFileNameList = new HashMap  <String,ArrayList>();
							blockIdVsDFSSubDirMap =  new HashMap<String, String>();
							blockIdVsFileStoreName =  new HashMap<String, String>();
							fileNameVsLdIds = new HashMap<String, HashSet<String>>();
							ldIdVsMetaChangeForIndex = new ConcurrentHashMap <String,JSONObject> ();
						}
					} catch (Exception e) {
						// Exceptions from the parallel callables reach here wrapped in
						// ExecutionException, so their cause is the callable's own exception. Only
						// an FSException cause with a code listed in getMinorExceptions is
						// swallowed. That drops the rest of this file, and the loop goes on to the
						// next file. Anything else propagates and fails the whole bulk insert.
						if(e.getCause() instanceof FSException)
						{
							int errorCode =  ((FSException)e.getCause()).getErrorCode();
							if(SearchDFSConstants.getMinorExceptions().contains(""+errorCode))
							{
								LOGGER.warn("bulkInsert minor exception ",e);
							}
							else
							{
								throw e;
							}
						}
						else
						{
							throw e;
						}
					}
				}
				finally
				{
					try
					{
						if(dfsClient != null)
						{
							dfsClient.close();
						}
					}
					catch(Exception e)
					{
						LOGGER.info("Exception in returning DFSClient. ",e);
					}
				}
			}
			
			resultJSON.put("STATUS", "SUCCESS");
			changeObjSize = getRamBytesUsed(writer) - changeObjSize;
		}
		catch (FSException ex) 
		{
			rollBackIndexWriter(writer);
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			resultJSON.put("STATUS", "FAILURE");
			resultJSON.put("ERROR_CODE", ex.getErrorCode());
			// For error code 99, the build version reported by DFS is attached when it can be
			// extracted.
			if(ex.getErrorCode() == 99)
			{
				String buildVersionInDFS = FieldConfigHelperUtil.getBuildVersionInDFS(ex);
				if(buildVersionInDFS != null)
				{
					resultJSON.put("BUILD_VERSION_IN_DFS", buildVersionInDFS);
				}
			}
			resultJSON.put("EXCEPTION_MESSAGE", sw.toString());
			// The result JSON travels as the exception message. The finally block still closes the
			// writer and logs the FAILURE status.
			throw new FSException(resultJSON.toString());
		}
		catch (Exception ex) 
		{
			// Roll back before the finally block closes the writer, so that a failed run discards
			// the pending changes.
			rollBackIndexWriter(writer);
			LOGGER.info("Exception in bulkInsert method .", ex);
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			resultJSON.put("STATUS", "FAILURE");
			resultJSON.put("EXCEPTION_MESSAGE", sw.toString());
			throw new FSException(resultJSON.toString());
		}
		finally
		{
			// Runs on success and failure alike. writer may still be null if getWriter failed.
			long start = System.currentTimeMillis();
			closeIndexWriter(writer, serviceName, resultJSON);
			addCloseTime(operationType, (System.currentTimeMillis() - start));
			addToIndexLog(serviceName, operationType, chunkID, (System.currentTimeMillis() - startTime), changesCount, operCount, modifiedDocsCount, changeObjSize, storeName, resultJSON);
			DFSDataCollectionUtil.addToIndexLogsDetails(batchId,indexDetailsMap, operationType);
		}
		return resultJSON;
	}
	
	private JSONObject getReindexChangeObject(String storeName, JSONObject metaObj, JSONObject changeObj) throws Exception {
		JSONObject offlineChangeObj = new JSONObject();
		JSONObject changeDataObj = changeObj.getJSONObject("CHANGE_DATA");
		offlineChangeObj.put("store_name", storeName);
		offlineChangeObj.put("module_id", changeObj.get("MODULE_ID"));
		offlineChangeObj.put("service", ""+metaObj.get("service"));
		offlineChangeObj.put("file_format",metaObj.get("file_format"));
		// These routing keys are moved out of CHANGE_DATA to the top level, which mutates the
		// change object read from the line.
		if(changeDataObj.has("dfs_block_id")){
			String blockID = ""+changeDataObj.remove("dfs_block_id");
			offlineChangeObj.put("dfs_block_id", blockID);
		}
		if(changeDataObj.has("_zs_dfs_file_name")){
			String dfsFileName = ""+changeDataObj.remove("_zs_dfs_file_name");
			offlineChangeObj.put("_zs_dfs_file_name", dfsFileName);
		}
		if(changeDataObj.has("file_storename")){
			String dfsFileName = ""+changeDataObj.remove("file_storename");
			offlineChangeObj.put("file_storename", dfsFileName);
		}
		if(changeDataObj.has("is_encrypted")){
			boolean  isEncrypted = Boolean.parseBoolean(""+changeDataObj.remove("is_encrypted"));
			offlineChangeObj.put("is_encrypted", isEncrypted);
		}
		if(changeDataObj.has("DFS_SUB_DIR_PATH"))
		{
			String subDirPath = ""+changeDataObj.remove("DFS_SUB_DIR_PATH");
			offlineChangeObj.put("DFS_SUB_DIR_PATH", subDirPath);
		}
		// A dfs_service_name inside the change takes precedence over the one in the request
		// metadata.
		if(changeDataObj.has("dfs_service_name"))
		{
			String dfsServiceName = (String) changeDataObj.remove("dfs_service_name");
			offlineChangeObj.put("dfs_service_name", dfsServiceName);
		}
		else if(metaObj.has("dfs_service_name"))
		{
			offlineChangeObj.put("dfs_service_name", ""+metaObj.get("dfs_service_name"));
		}
		
		String uniqueKeyInIndex = ""+metaObj.get("pk_field");
		String uniqueKeyID = ""+metaObj.get("UNIQUE_KEY_ID");
		// The indexed unique value is the service joined to the record's key value, for example
		// service "mail" and key value 42 give "mail_42". A missing key throws JSONException, and
		// the caller then skips the line.
		String uniqueValueID = metaObj.get("service")+"_"+changeObj.get(uniqueKeyID);
		JSONArray pkFields =metaObj.getJSONArray("PK_FIELDS");
		for(int i = 0; i < pkFields.length(); i++)
		{
			String fieldName = ""+pkFields.get(i);
			// A PK field is copied into CHANGE_DATA only when present, not JSON null, and not
			// empty. JSONObject.NULL.equals(null) is true, so explicit nulls are excluded.
			if(changeObj.has(fieldName) && !changeObj.get(fieldName).equals(null) && !"".equalsIgnoreCase(""+changeObj.get(fieldName)))
			{
				changeDataObj.put(fieldName,changeObj.get(fieldName));
			}
		}
		if(changeObj.has("IDX_CONF"))
		{
			JSONObject idxObj = (JSONObject) changeObj.remove("IDX_CONF");
			changeDataObj.put("IDX_CONF", idxObj);
		}
		offlineChangeObj.put("CHANGE_DATA", changeDataObj);
		offlineChangeObj.put(uniqueKeyInIndex, uniqueValueID);
		offlineChangeObj.put("pk_field", metaObj.get("pk_field"));
		return offlineChangeObj;
	}
	
	/**
	 * Submits metadata-only documents in groups of noOfParallelMetaUpdates and waits for each
	 * group before starting the next. With the default of 2, five entries run as 2, 2 and 1. The
	 * first failed future aborts the rest.
	 */
	private void insertMetaOnly(IndexWriter writer, ConcurrentHashMap<String,JSONObject> ldIdVsMetaIndex, Map propertiesMap, Map perFieldAnalyzerData) throws Exception
	{
		List callableList = null;
		List allresultlist = null;
		Future future = null;
		Iterator iter = ldIdVsMetaIndex.keySet().iterator();
		int j = 0;
		while(iter.hasNext()) 
		{
			callableList =  new ArrayList();
			for(int i = j; i < (j+noOfParallelMetaUpdates) && iter.hasNext();i++)
			{
				String ld_Id = (String) iter.next();
				LOGGER.debug("bulkInsert without files ld_Id "+ld_Id);
				JSONObject metaChangeObj = ldIdVsMetaIndex.get(ld_Id);
				Callable call = new InsertMetaOnlyCallable( ld_Id, metaChangeObj, writer, propertiesMap, perFieldAnalyzerData);
				callableList.add(call);
			}
			allresultlist = executor.invokeAll(callableList);
			for(int k=0; k< allresultlist.size();k++)
			{
				future = (Future) allresultlist.get(k);
				future.get();
			}
			j=j+noOfParallelMetaUpdates;
		}	
	}
	
class InsertMetaOnlyCallable implements Callable
	{
		String ldId = null;
		JSONObject metaIndex = null;
		IndexWriter writer = null;
		Map propertiesMap = null;
		Map perFieldAnalyzerData = null;
		
		public InsertMetaOnlyCallable(String ldId, JSONObject metaChangeObj, IndexWriter writer, Map propertiesMap, Map perFieldAnalyzerData) throws Exception
		{
			this.ldId = ldId;	
			metaIndex = metaChangeObj;
			this.writer = writer;
			this.propertiesMap =propertiesMap;
			this.perFieldAnalyzerData = perFieldAnalyzerData;
		}

		@Override
		public Void call() throws Exception
		{
			Lucene9Indexer indexer = getIndexerInstance();
			indexer.contentMap = null;
			// Collects resources opened while building the document, and the finally block closes
			// them even when building or adding fails.
			Properties cleanUpProps = new Properties();
			try
			{
				Map multiValuedFields = getMultiValuedFields(propertiesMap);
				Map numericOprFields = getNumericOprFields(propertiesMap);
				long docTime = System.currentTimeMillis();
				Document document = indexer.getLuceneDocument(ldId, metaIndex, getPropertiesMap(propertiesMap, metaIndex), cleanUpProps, perFieldAnalyzerData, multiValuedFields, numericOprFields);
				addDocumentTime(operationType, (System.currentTimeMillis() - docTime));
				long writerTime = System.currentTimeMillis();
				writer.addDocument(document);
				addLuceneTime(operationType, (System.currentTimeMillis() - writerTime));
			}
			catch (Exception e) 
			{
				LOGGER.info("In InsertMetaOnlyCallable Method of Indexer : Exception happened",e);
				throw e;
			}
			finally
			{
				closeResources(cleanUpProps);
			}
			return null;
		}
	}
	
	
	/**
	 * Only entries with a dfs_block_id are grouped for file loading. Every entry is stored in
	 * ldIdVsMetaIndex, and a later line with the same id replaces the earlier metadata.
	 */
	private void iterateAndAddIndexDetails(JSONObject singleMetaIndex, ConcurrentHashMap <String,JSONObject> ldIdVsMetaIndex, HashMap  <String,ArrayList> dfsBlockIdVsFileNameList, HashMap<String, String> blockIdVsDFSSubDirMap, HashMap<String, String> blockIdVsFileStoreName, HashMap<String,HashSet<String>> fileNameVsLdIds, String uniqueLuceneIdName) throws Exception
	{
		String ld_id = ""+singleMetaIndex.get(uniqueLuceneIdName);
		String dfsFileNameInMetaIndex ;
		if(singleMetaIndex.has("_zs_dfs_file_name"))
		{
			dfsFileNameInMetaIndex = singleMetaIndex.getString("_zs_dfs_file_name");
			if(fileNameVsLdIds.containsKey(dfsFileNameInMetaIndex))
			{
				fileNameVsLdIds.get(dfsFileNameInMetaIndex).add(ld_id);
			}
			else
			{
				fileNameVsLdIds.put(dfsFileNameInMetaIndex, new HashSet<String>(){{add(ld_id);}});
			}
		}
		else
		{
			dfsFileNameInMetaIndex = getDFSFileName(ld_id);
		}
		ldIdVsMetaIndex.put(ld_id, singleMetaIndex); 
		String blockId = null;
		if(singleMetaIndex.has("dfs_block_id"))
		{
			blockId = ""+singleMetaIndex.get("dfs_block_id");
		}
		if(blockId != null)
		{
			if(dfsBlockIdVsFileNameList.containsKey(blockId))
			{
				ArrayList dfsFileNameList = dfsBlockIdVsFileNameList.get(blockId);
				dfsFileNameList.add(dfsFileNameInMetaIndex);
			}
			else
			{
				ArrayList dfsFileNameList =  new ArrayList();
				dfsFileNameList.add(dfsFileNameInMetaIndex);
				dfsBlockIdVsFileNameList.put(blockId, dfsFileNameList);
				// The sub-directory, like the file store name below, is taken from the first entry
				// seen for a block. Later entries do not change it.
				if(singleMetaIndex.has("DFS_SUB_DIR_PATH"))
				{
					blockIdVsDFSSubDirMap.put(blockId, ""+singleMetaIndex.get("DFS_SUB_DIR_PATH"));
				}
			}
		}
		if(!blockIdVsFileStoreName.containsKey(blockId) && singleMetaIndex.has("file_storename"))
		{
			blockIdVsFileStoreName.put(blockId, ""+singleMetaIndex.get("file_storename"));
		}
	}

	
	private void doBulkInsert(IndexWriter writer, String storeName, String dfsServiceName, ConcurrentHashMap <String,JSONObject> ldIdVsMetaIndex, HashMap  <String,ArrayList> dfsBlockIdVsFileNameList, HashMap<String, String> blockIdVsDFSSubDirMap, HashMap<String, String> blockIdVsFileStoreName, HashMap<String,HashSet<String>> fileNameVsLdIds, Map propertiesMap, Map perFieldAnalyzerData) throws Exception
	{
		List callableList = null;
		List allResultList = null;
		Future future = null;
		Iterator blockItr = dfsBlockIdVsFileNameList.keySet().iterator();
		int size = dfsBlockIdVsFileNameList.size();
		int j = 0;
		int noOfParallelInsertInSingleBlock =1;
		// With noOfParallelInsertInSingleBlock at 1, the threshold equals noOfParallelUpdates.
		// From 10 blocks upward, one callable per block runs in groups of noOfParallelUpdates, so
		// 25 blocks run as 10, 10 and 5. Fewer blocks are submitted together in a single
		// invokeAll.
		if(size >= (noOfParallelUpdates/noOfParallelInsertInSingleBlock))
		{   
			while(blockItr.hasNext()) 
			{
				callableList =  new ArrayList();
				for(int i = j; i < (j+noOfParallelUpdates) && blockItr.hasNext();i++)
				{
					String dfsServiceFullPath = dfsServiceName;
					String block = (String) blockItr.next();
					ArrayList<String> dfsFileNameListForIndex = dfsBlockIdVsFileNameList.get(block);
					String [] files = dfsFileNameListForIndex.toArray(new String[dfsFileNameListForIndex.size()]);
					if(blockIdVsDFSSubDirMap.containsKey(block))
					{
						dfsServiceFullPath = dfsServiceName +"/"+blockIdVsDFSSubDirMap.get(block);
					}
					// Blocks without their own file store name read from the request's store.
					String fileStoreName = blockIdVsFileStoreName.getOrDefault(block, storeName);
					LOGGER.info("bulkInsert dfsblockid "+block+" fileLength "+files.length);
					Callable call = new BulkInsert(writer, fileStoreName, dfsServiceFullPath, block, files, ldIdVsMetaIndex, fileNameVsLdIds, propertiesMap, perFieldAnalyzerData);
					callableList.add(call);
				}
				// Waits for the whole group. future.get rethrows the first failure, and no later
				// group is started.
				allResultList = executor.invokeAll(callableList);
				for(int k=0; k< allResultList.size();k++)
				{
					future = (Future) allResultList.get(k);
					future.get();
				}
				j=j+noOfParallelUpdates;
			}
		} else {
			callableList = new ArrayList();
			for (String block : dfsBlockIdVsFileNameList.keySet()) {
				String dfsServiceFullPath = dfsServiceName;
				ArrayList<String> dfsFileNameListForIndex = dfsBlockIdVsFileNameList.get(block);
				String[] files = dfsFileNameListForIndex.toArray(new String[dfsFileNameListForIndex.size()]);
				if (blockIdVsDFSSubDirMap.containsKey(block)) {
					dfsServiceFullPath = dfsServiceName + "/" + blockIdVsDFSSubDirMap.get(block);
				}
				String fileStoreName = blockIdVsFileStoreName.getOrDefault(block, storeName);

				final String[][] outputFilesArray = splitFiles(files, noOfParallelInsertInSingleBlock);

				LOGGER.info("bulkInsert dfsblockid " + block + " fileLength " + files.length);

				for (int i = 0; i < outputFilesArray.length; i++) {
					Callable call = new BulkInsert(writer, fileStoreName, dfsServiceFullPath, block, outputFilesArray[i], ldIdVsMetaIndex, fileNameVsLdIds, propertiesMap, perFieldAnalyzerData);
					callableList.add(call);
				}
			}

			allResultList = executor.invokeAll(callableList);
			for (int k = 0; k < allResultList.size(); k++) {
				future = (Future) allResultList.get(k);
				future.get();
			}
		}
	}
}
