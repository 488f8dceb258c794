package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.dfs.FieldConfigHelperUtil;
import com.adventnet.zoho.search.dfs.IndexerInterface;
import com.adventnet.zoho.search.fs.exception.FSException;
import com.adventnet.zoho.search.fs.handler.FSBlockReader;
import com.adventnet.zoho.search.fs.handler.FSClient;
import com.adventnet.zoho.search.internal.ZSComponent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.json.JSONObject;

public class Lucene9Indexer implements IndexerInterface{

	public static final Log LOGGER = LogFactory.getLog(Lucene9Indexer.class.getName());
	/**
	 * The pool is static and shared by every instance. With 10 tasks per batch, four calls can
	 * each run a full batch at the same time.
	 */
	protected static ExecutorService executor = Executors.newFixedThreadPool(40);
	protected int noOfParallelBlocksCopyThread = 10;

	private static void ensureInside(String base, String path) throws IOException {
		Path basePath = new File(base).getCanonicalFile().toPath();
		Path target = new File(path).getCanonicalFile().toPath();
		// Canonical paths resolve "..", "." and symlinks before the check. The base itself is
		// refused too, so an empty or "." name that would land on the base directory fails.
		if (!target.startsWith(basePath) || target.equals(basePath)) {
			throw new IOException("Path " + path + " is outside of " + base);
		}
	}

	private void copyBlocksToThisNode(HashMap mergeObject) throws Exception {
		String storeName = null;
		String dfsPathName = null;
		String chunk = null;
		long start = System.currentTimeMillis();
		try {
			storeName = (String) mergeObject.get("storeName");
			dfsPathName = (String) mergeObject.get("dfsPathName");
			// An empty "blockToBeMerged" still yields one empty id. Its directory resolves to the
			// chunk itself, so ensureInside throws.
			String[] blockToBeMerged = ((String) mergeObject.get("blockToBeMerged")).split(",");
			chunk = ZSComponent.getFSMethodClient().getCurrentPath();
			LOGGER.info("CopyBlocksToThisNode started for storeName-" + storeName + " dfsPathName-" + dfsPathName + " noOfBlocksToBeMerged-" + blockToBeMerged.length );
			// Copy the blocks in batches of noOfParallelBlocksCopyThread parallel tasks
			for(int i=0; i<blockToBeMerged.length; i += noOfParallelBlocksCopyThread){
				List callableList = new ArrayList();
				for(int j=i; j<i+noOfParallelBlocksCopyThread && j< blockToBeMerged.length; j++) {
					String blockId = blockToBeMerged[j];
					Callable callable = new ParallelBlockCopy(storeName, dfsPathName, blockId, chunk);
					callableList.add(callable);
				}
				// invokeAll waits for every task in the batch. get() then rethrows the first task
				// failure, which stops the remaining batches. Directories already copied stay on
				// disk.
				List<Future> resultList = executor.invokeAll(callableList);
				for ( Future response :resultList) {
					response.get();
				}
			}
			LOGGER.info("CopyBlocksToThisNode done for storeName-" + storeName + " dfsPath-" + dfsPathName + " timeTaken-" + (System.currentTimeMillis() - start) + " ms" );
		} catch(Exception e) {
			LOGGER.error("Exception while copying blocks to this node for storeName-" + storeName + " dfsPath-" + dfsPathName + " chunkID-" + chunk, e);
			throw e;
		}
	}
	
	class ParallelBlockCopy implements Callable {

		private String storeName;
		private String dfsPathName;
		private String blockId;
		private String chunk;

		public ParallelBlockCopy(String storeName, String dfsPathName, String blockID, String chunk) {
			this.storeName = storeName;
			this.dfsPathName = dfsPathName;
			this.blockId = blockID;
			this.chunk = chunk;
		}

		@Override
		public Void call() throws Exception {
			FSClient dfsClient = null;
			try {
				dfsClient = ZSComponent.getFSClient(storeName, dfsPathName, blockId);
				// Colons become underscores in the directory name. merge() applies the same
				// mapping to find these directories again.
				String blockIdWithOutColon = blockId.replace(":", "_");
				String NewDirectory = chunk + File.separator + blockIdWithOutColon;
				ensureInside(chunk, NewDirectory);
				File file = new File(NewDirectory);
				// An existing directory is reused, and files written into it overwrite any of the
				// same name.
				if (!file.exists()) {
					// mkdir creates only the last level, so the chunk directory must already
					// exist.
					if (file.mkdir()) {
						LOGGER.info("Directory  created " + NewDirectory);
					} else {
						LOGGER.warn("Directory not created " + storeName);
						throw new Exception("Directory not created " +storeName);
					}
				}
				IndexBlockReadImpl blockReadImpl = new IndexBlockReadImpl(NewDirectory);
				dfsClient.readFullBlock("",blockId, ".*",blockReadImpl, false);
			} finally {
				if(dfsClient!=null) {
					dfsClient.close();
				}
			}
			return null;
		}
	}
	
	private void merge(HashMap mergeObject) throws Exception {
		String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
		String storeName = (String)mergeObject.get("storeName");
		JSONObject analyzerPerFieldData = null;
		JSONObject perFieldSimilarityData = null;
		long start = System.currentTimeMillis();
		if(mergeObject.containsKey("a")){
			analyzerPerFieldData = new JSONObject((String)mergeObject.get("a"));
		}
		if(mergeObject.containsKey("sim")){
			perFieldSimilarityData = new JSONObject((String)mergeObject.get("sim"));
		}
		String serviceName = (String)mergeObject.get("service");
		String[] blockToBeMerged = ((String) mergeObject.get("blockToBeMerged")).split(",");
		LOGGER.info("MergeBlocks started for storeName-" + storeName + " service-" + serviceName + " blockToBeMerged " + mergeObject.get("blockToBeMerged"));
		IndexWriter indexWriter = null;
		IndexReader[] indexReaders = null;
		try {
			ArrayList<String> blocksToBeMergedList = new ArrayList<>();
			// An index already present in the chunk directory is merged first, together with the
			// copied blocks.
			if(DirectoryReader.indexExists(NIOFSDirectoryOpen(chunkID)) ) {
				blocksToBeMergedList.add(chunkID);
			}
			for (int i = 0; i <blockToBeMerged.length; i++) {
				String blockId = blockToBeMerged[i];
				String blockIdWithOutColon  = blockId.replace(":", "_");
				String dir = chunkID + File.separator + blockIdWithOutColon;
				ensureInside(chunkID, dir);
				// A block directory without an index is skipped without error.
				if (DirectoryReader.indexExists(NIOFSDirectoryOpen(dir)) ) {
					blocksToBeMergedList.add(dir);
				}
			}
			indexReaders = new IndexReader[blocksToBeMergedList.size()];
			for (int i = 0; i < blocksToBeMergedList.size(); i++) {
				String blockId = blocksToBeMergedList.get(i);
				LOGGER.info("blockToBeMerged " + blockId);
				indexReaders[i] = getIndexReaders(blocksToBeMergedList.get(i));
			}
			JSONObject customAnalyzerJson = new JSONObject();
			if(mergeObject.get("cu_a_c") != null) {
				customAnalyzerJson = new JSONObject(mergeObject.get("cu_a_c").toString());
			}
			// The merged result goes into the "newDirectory" subfolder of the chunk, not into the
			// chunk itself.
			String writeChunkId = new File(chunkID, "newDirectory").getAbsolutePath();
			indexWriter = getWriter(writeChunkId, storeName, false, analyzerPerFieldData.toMap(), perFieldSimilarityData.toMap(), serviceName, FieldConfigHelperUtil.convertJSONMaptoJMap(customAnalyzerJson));
			addIndexesToIndexWriter(indexWriter, indexReaders);
			LOGGER.info("MergeBlocks completed for storeName-" + storeName + " MergedChunkId-" +chunkID + " time taken-" + (System.currentTimeMillis() - start) + " ms");
		} catch (Exception e) {
			LOGGER.error("Exception while Merge blocks for storeName" + storeName + " chunkID" +chunkID, e);
			throw e;
		} finally {
			closeIndexWriter(indexWriter);
			// Slots can still be null if opening a reader failed partway through the loop.
			if (indexReaders != null) { 
				for (int i = 0; i < indexReaders.length; i++) {
					if (indexReaders[i] != null) {
						indexReaders[i].close();
					}
				}
			}
		}
	}

	class IndexBlockReadImpl implements FSBlockReader {
		
		String newDirectory = null;
		public IndexBlockReadImpl(String newDirectory) {
			this.newDirectory = newDirectory;
		}
	
		public void consumeBytes(InputStream inputStream,String fileName) throws IOException {
			try {
		// These names are not written to disk, but their stream is still drained below.
		if (!fileName.equals("zsdummyfile.txt") && !fileName.equals("zsdummyfile1.txt") && !fileName.equals("VERSION")) {
					OutputStream outPutStream = null;
					try {
						String targetPath = newDirectory+File.separator+fileName;
						// File names come from the block stream and may not escape the block
						// directory.
						ensureInside(newDirectory, targetPath);
						outPutStream = new BufferedOutputStream(new FileOutputStream(new File(targetPath)));
						int c = 0;
						int BUFFER_LENGTH = 4096;
						byte[] buffer = new byte[BUFFER_LENGTH];
						while ((c = inputStream.read(buffer, 0, BUFFER_LENGTH)) != -1) {
							outPutStream.write(buffer, 0, c);
						}
					} finally {
						if (outPutStream != null) {
							outPutStream.close();
						}
					}
				}
		   if(inputStream != null) {
				   skipFile(inputStream);
			   }
		   } catch (Exception ex) {
			   // Any failure is wrapped so that it fits the IOException signature of the reader
			   // callback.
			   throw new IOException("Exception while block read ",ex);
		   }
		}

	}

	public void mergeIndex(HashMap mergeObject) throws Exception {
		String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
		String storeName = (String)mergeObject.get("storeName");
		JSONObject analyzerPerFieldData = null;
		JSONObject perFieldSimilarityData = null;
		long start = System.currentTimeMillis();
		if(mergeObject.containsKey("a")){
			analyzerPerFieldData = new JSONObject((String)mergeObject.get("a"));
		}
		if(mergeObject.containsKey("sim")){
			perFieldSimilarityData = new JSONObject((String)mergeObject.get("sim"));
		}
		LOGGER.info("Force Merge started for storeName-" + storeName + " chunkID-" + chunkID );
		int maxSegments  = 1;
		// The value must be stored as an Integer, or the cast throws. The default of 1 merges down
		// to a single segment.
		if(mergeObject.containsKey("maxSegment")) {
			maxSegments = (Integer)mergeObject.get("maxSegment");
		}
		String serviceName = (String) mergeObject.get("service");
		JSONObject customAnalyzerJson = new JSONObject();
		if(mergeObject.get("cu_a_c") != null) {
			customAnalyzerJson = new JSONObject(mergeObject.get("cu_a_c").toString());
		}
		IndexWriter indexWriter = getWriter(chunkID, storeName, false, analyzerPerFieldData.toMap(), perFieldSimilarityData.toMap(), serviceName, FieldConfigHelperUtil.convertJSONMaptoJMap(customAnalyzerJson));
		try {
			indexWriter.forceMerge(maxSegments);
			LOGGER.info("Force merge completed for storeName-" + storeName + " chunkID-" + chunkID  + " Time taken-" + (System.currentTimeMillis() - start) + " ms");
		} catch (Exception e) {
			LOGGER.error("Exception while force merge for storeName-" + storeName + " chunkID-" + chunkID , e);
			throw e;
		} finally {
			closeIndexWriter(indexWriter);
		}
	}
	
	
	public void initialSyncContentUpdate(String metaIndex) throws Exception {
		try {
			JSONObject metaIndexObject = new JSONObject(metaIndex);
			Map propertiesMap = getDefaultFieldProperties(metaIndexObject);
			String uniqueLuceneIdName = ""+metaIndexObject.get("pk_field");
			String serviceName = ""+metaIndexObject.get("service");
			// Removing "criteria" keeps it out of the metaIndex string that is passed on below.
			JSONObject criteriaObj = (JSONObject)metaIndexObject.remove("criteria");
			String criteria = ""+criteriaObj.get("update_criteria");
			HashMap numericFieldsMap = getNumericFieldsMap(criteriaObj);
			String storeName = ""+metaIndexObject.get("store_name");
			LOGGER.debug("query is "+criteria);
			updateIndexBasedOnCriteria(metaIndexObject.toString(), propertiesMap, criteria, numericFieldsMap, serviceName, 5,uniqueLuceneIdName, false, false, false, storeName, -1);
		} catch (FSException ex) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			JSONObject resultJSON =  new JSONObject();
			resultJSON.put("STATUS", "FAILURE");
			resultJSON.put("ERROR_CODE",ex.getErrorCode());
			// Only error code 99 adds the build version to the failure payload.
			if(ex.getErrorCode()==99){
				String buildVersionInDFS = FieldConfigHelperUtil.getBuildVersionInDFS(ex);
				if(buildVersionInDFS!=null){
					resultJSON.put("BUILD_VERSION_IN_DFS",buildVersionInDFS);
				}
			}
			resultJSON.put("EXCEPTION_MESSAGE",sw.toString());
			// The FSException is rethrown with a JSON body carrying status, error code and stack
			// trace in place of the original message.
			throw new FSException(resultJSON.toString());
		}
		catch (Exception e) {
			LOGGER.info("Exception while refreshIndex ",e);
			throw e;
		}

	}
	
	private void updateIndexBasedOnCriteria(String metaIndex, Map propertiesMap, String criteria, HashMap numericFieldsMap,String serviceName,int chunkOpType, String uniqueLuceneIdName, boolean forceMerge, boolean isNewDirectory, boolean isCopyIndexInTempDirectory, String storeName, int bulkUpdateLimit)  throws Exception{
		// Same call with null as the extra trailing argument.
		updateIndexBasedOnCriteria(metaIndex, propertiesMap, criteria, numericFieldsMap, serviceName, chunkOpType, uniqueLuceneIdName, forceMerge, isNewDirectory, isCopyIndexInTempDirectory, storeName, bulkUpdateLimit, null);
	}

}
