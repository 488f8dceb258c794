/*
 * Upgrades one chunk's index by having worker tasks write per-thread sub-indexes and then merging
 * them into a single "newDirectory" index under the chunk path. Subclasses supply the worker
 * callables through getCallableist. Those workers can use populateLuceneDocIdsAndDFSBlockIds to
 * group change data by DFS block, and updateDocuments to fan out one MultipleDocCallable per
 * block. Each MultipleDocCallable streams the block's files through BlockReadImpl, which builds
 * documents with getLuceneDocument and adds them to a shared IndexWriter. setThreadCount must be
 * called with a non-negative count before consume, because the status array and the sub-index
 * directory array are sized from it. DFS read throttling (FSException code 137) is handled at
 * three levels with 10 s sleeps and retries.
 */
package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.codec.Lucene910NoFieldCompressionCodec;
import com.adventnet.zoho.search.dfs.FieldConfigHelperUtil;
import com.adventnet.zoho.search.dfs.SearchProperties;
import com.adventnet.zoho.search.dfs.upgrade.MigrationChangeData;
import com.adventnet.zoho.search.dfs.upgrade.TargetIndexer;
import com.adventnet.zoho.search.dfs.upgrade.l4tol9upgrade.LiveStatus;
import com.adventnet.zoho.search.dfslucenecommon.PerFieldSimilarityHelper;
import com.adventnet.zoho.search.dfslucenecommon.SearchLuceneHelper;
import com.adventnet.zoho.search.fs.exception.FSException;
import com.adventnet.zoho.search.fs.handler.FSBlockReader;
import com.adventnet.zoho.search.fs.handler.FSClient;
import com.adventnet.zoho.search.internal.ZSComponent;
import com.adventnet.zoho.search.util.LuceneIndexConstants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.ConcurrentMergeScheduler;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.similarities.PerFieldSimilarityWrapper;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NIOFSDirectory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract upgrade target. The concrete indexing work comes from getCallableist, and this class
 * owns merging, writer lifecycle, retries and timing and status reporting.
 */
public abstract class L9TargetIndexer extends Lucene9Indexer implements TargetIndexer {

   /**
    * Request JSON. Its "service", "store_name" and "tempPathToUpgrade" entries are read with
    * getString, which throws JSONException when an entry is absent.
    */
   final JSONObject metaIndex;
   /**
    * Installed as the FS method client's thread-local data on whichever thread runs call(), and
    * removed again afterwards.
    */
   final HashMap dfsThreadLocal;
   /**
    * Stays -1 until setThreadCount runs. It sizes the LiveStatus array and both directory arrays,
    * so a negative value makes those array allocations throw.
    */
   protected int threadCount = -1;
   /**
    * Set by signalStopProcess and only acted on when checkForStopProcessSignal is called.
    */
   protected boolean stopProcess = false;
   
   protected final String serviceName;
   protected final String storeName;
   protected final String metaDetails;
   /**
    * The FS method client's current path at construction time. It is the parent of the merged
    * "newDirectory" and the prefix of the per-thread "newDirectoryN" paths.
    */
   protected final String chunkID;

   /**
    * Null until consumeAndIndexDocs builds one LiveStatus per thread. getAllThreadStatus returns
    * null while it is unset.
    */
   private LiveStatus[] liveStatuses;
   /**
    * Per-instance timings reported by getUpgradeTimingStats. Each stays 0 until the matching step
    * of consumeAndIndexDocs completes.
    */
   private long mergeTimeMs = 0;
   private long writerCloseTimeMs = 0;
   private long consumeTimeMs = 0;


   /**
    * Returns the tasks run together by a single executor.invokeAll. Each task receives the shared
    * LiveStatus array for progress reporting. The merge step then opens
    * getDirectoryPath(threadCount) and adds those directories, so the tasks are expected to leave
    * their sub-indexes at those paths.
    */
   protected abstract ArrayList getCallableist(String serviceName, String storeName, JSONObject result, Map perFieldAnalyzerDataMap, Map perFieldSimilarityDataMap, Map customAnalyzerMap, Map propertiesFieldMap, LiveStatus[] liveStatuses) throws Exception;

   /**
    * Reads the identity fields eagerly, so a metaIndex without "service" or "store_name" fails
    * here rather than later during consume.
    */
   public L9TargetIndexer(JSONObject metaIndex, HashMap dfsThreadLocal) throws Exception {
      this.metaIndex = metaIndex;
      this.dfsThreadLocal = dfsThreadLocal;
      this.chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
      this.serviceName = metaIndex.getString("service");
      this.storeName = metaIndex.getString("store_name");   
      // Prefix for log lines. For example, service "s", store "t" and chunk "/c" give
      // "Upgrade_s_t_/c  ".
      this.metaDetails = "Upgrade_"+serviceName +"_"+storeName+"_"+chunkID+"  ";
      this.liveStatuses = null;
   }

   /**
    * Entry point when this indexer itself runs as a Callable on an executor thread.
    */
   public Object call() throws Exception {
      try
      {
         // Must happen before consume so that FS calls made on this pooled thread see the parent's
         // DFS context.
         ZSComponent.getFSMethodClient().setThreadLocalForChildThread(dfsThreadLocal);
         return consume();
      }
      finally
      {
         // Runs on success and on failure, so the next task on this thread does not inherit this
         // DFS context.
         ZSComponent.getFSMethodClient().setThreadLocalForChildThread(null);
      }
   }

   /**
    * Runs the upgrade with operation type 19 and no force merge. On success, the result holds
    * STATUS=SUCCESS plus whatever consumeAndIndexDocs and addToIndexLog added to it.
    */
   public JSONObject consume() throws Exception 
   {
      String serviceName = null;
      String storeName = null;
      JSONObject resultJSON = new JSONObject();
      try {
         Map propertiesMap = getDefaultFieldProperties(metaIndex);
         serviceName = ""+metaIndex.get("service");
         storeName = ""+metaIndex.get("store_name");
         
         // Passing 19 makes operationType "updateIndexBasedOnCriteria19", the key under which all
         // timings of this run are accumulated.
         consumeAndIndexDocs(metaIndex, propertiesMap, serviceName, 19, false, storeName, resultJSON);
         resultJSON.put("STATUS", "SUCCESS");
         return resultJSON;
      } 
      catch (FSException ex) 
      {
         // Renders the full stack trace to a string so that it can travel inside the failure JSON.
         StringWriter sw = new StringWriter();
         PrintWriter pw = new PrintWriter(sw);
         ex.printStackTrace(pw);
         LOGGER.error("FSException while refreshIndex: " + ex.getMessage(), ex);
         resultJSON.put("STATUS", "FAILURE");
         resultJSON.put("ERROR_CODE", ex.getErrorCode());
         // Only for error code 99, the DFS build version is extracted from the exception and added
         // when the helper finds one.
         if (ex.getErrorCode() == 99) {
            String buildVersionInDFS = FieldConfigHelperUtil.getBuildVersionInDFS(ex);
            if (buildVersionInDFS != null) {
               resultJSON.put("BUILD_VERSION_IN_DFS", buildVersionInDFS);
            }
         }
         resultJSON.put("EXCEPTION_MESSAGE", sw.toString());
         // Callers receive a new FSException whose message is the JSON text holding
         // STATUS=FAILURE, ERROR_CODE and the trace.
         throw new FSException(resultJSON.toString());
      }
      catch (Exception e) 
      {
         // Non-FS failures are only logged and rethrown unchanged, with no status JSON built for
         // them.
         LOGGER.error("Exception while refreshIndex: " + e.getMessage(), e);
         throw e;
      }
   }

   /**
    * Only raises the flag. Work stops when running code next calls checkForStopProcessSignal.
    */
   public void signalStopProcess()
   {
      this.stopProcess = true;
   }
   
   /**
    * Converts a pending stop request into a plain Exception, which unwinds whatever loop called
    * this.
    */
   protected void checkForStopProcessSignal() throws Exception
   {
      if (this.stopProcess) {
         triggerStopProcess();
      }
   }

   /**
    * Must run before consume, because consumeAndIndexDocs, getDirectoryPath and
    * getLiveStatusObjects all size their arrays from this value.
    */
   public void setThreadCount(int count)
   {
      this.threadCount = count;
   }

   private void triggerStopProcess() throws Exception
   {
      throw new Exception("Stop Process Signalled");
   }
   
   /**
    * The upgraded index is always written to a new directory and never refreshed in place.
    */
   @Override
   protected boolean isRefreshInNewDirectory(JSONObject metaChangeObj) throws JSONException 
   {
      return true;
   }
   
   /**
    * Runs the workers, merges their sub-indexes into chunkID/newDirectory, optionally
    * force-merges, and always closes the writer before recording timings and counts. A failure
    * rolls the writer back and is rethrown after the writer close in the finally block.
    */
   protected void consumeAndIndexDocs(JSONObject metaIndex, Map propertiesMap, String serviceName, int chunkOpType, boolean forceMerge, String storeName, JSONObject resultJSON) throws Exception 
   {
      // Start of the whole run; used to compute consumeTimeMs.
      long startTime = System.currentTimeMillis();
      long  changeObjSize =0L;
      // changesCount and operCount stay at 1. modifiedDocsCount is only filled in after the merge,
      // from the per-thread completed counts.
      int changesCount = 1, operCount = 1, modifiedDocsCount = 0;
      IndexWriter writer = null;
      // operationType is an inherited field and serves as the accumulator key for close, stream,
      // document and Lucene timings.
      operationType = "updateIndexBasedOnCriteria"+chunkOpType;
      try
      {
         Map analyzerPerFieldDataMap = getMergedMigrationPerfieldAnalyzerMap(metaIndex, propertiesMap);
         Map perFieldSimilarityDataMap = getIndexSimilarityPerFieldData(propertiesMap);
         // The custom analyzer config is stored under the key "cu_a_c" and may be null if that
         // entry is absent.
         Map customAnalyzerMap = (Map) propertiesMap.get("cu_a_c");

         LOGGER.info(" UpgradeIndex via UpdateCriteria serviceName "+serviceName+" storeName "+storeName+" resultCount "+modifiedDocsCount);
         // Target of the final merged index. The per-thread sub-indexes are its siblings with an
         // index number appended to the name.
         String writeChunkId = new File(chunkID, "newDirectory").getAbsolutePath();
         
         long start = System.currentTimeMillis();
         // Fresh statuses are created per run, so counts from a previous run are not summed again.
         liveStatuses = getLiveStatusObjects();
         ArrayList callableList = getCallableist(serviceName, storeName, resultJSON, analyzerPerFieldDataMap, perFieldSimilarityDataMap, customAnalyzerMap, propertiesMap, liveStatuses);
         if(LOGGER.isDebugEnabled())
         {
            LOGGER.debug(metaDetails+" Invoking "+callableList.size()+" consumer callables");
         }
         // invokeAll blocks until every worker finishes. Calling get on each future in list order
         // rethrows the first failure it meets, wrapped in ExecutionException, and the writer is
         // still null at that point.
         List allresultlist = executor.invokeAll(callableList);
         for(int k=0;k<allresultlist.size();k++)
         {   
            Future future = (Future) allresultlist.get(k);
            future.get();
         }   
         long consumerElapsedMs = (System.currentTimeMillis()-start);
         LOGGER.info("Overall File to index Time "+consumerElapsedMs);

         long chunkMergeStartTime = System.currentTimeMillis(); 
         // Opens the writer at writeChunkId the first time, with isReindex false. Later calls
         // return the cached bulkIndexWriter and ignore their arguments.
         writer = getWriter(writeChunkId, storeName, false, analyzerPerFieldDataMap, perFieldSimilarityDataMap, serviceName, customAnalyzerMap);
         if(LOGGER.isDebugEnabled()){
            LOGGER.debug(metaDetails+" Merge writer opened at: "+writeChunkId+" maxDoc="+writer.getDocStats().maxDoc+" numDocs="+writer.getDocStats().numDocs);
         }
         // Baseline RAM usage, later subtracted so that changeObjSize reports only the growth
         // caused by the merge.
         changeObjSize = getRamBytesUsed(writer);

         // One Directory per worker thread, in the same order as getDirectoryPath.
         Directory[] dir = new Directory[this.threadCount];
         int itr = 0;
         for(String dirPath : getDirectoryPath(this.threadCount)){
            dir[itr] = NIOFSDirectory.open(Paths.get(dirPath));
            itr++;
         }
         try{
            long indexMergeStart = System.currentTimeMillis();
            // addIndexes copies the existing segments of every sub-directory into the writer's
            // directory without re-analyzing documents. The workers' writers must already have
            // released those directories for this to succeed.
            writer.addIndexes(dir);
            mergeTimeMs = (System.currentTimeMillis() - indexMergeStart);
            LOGGER.info("Sub Index Merge Time for "+dir.length+" dirs: "+mergeTimeMs+"ms. Post-merge writerMaxDoc="+writer.getDocStats().maxDoc+" writerNumDocs="+writer.getDocStats().numDocs);
         }finally{
           // Closes every opened sub-directory even if addIndexes failed. A close failure is only
           // logged, so the remaining directories still get closed.
           for (Directory d : dir) {
             if (d != null)
             {
                try
                {
                   d.close();
                }
                catch (Exception ex)
                {
                   LOGGER.info("Exception during dir close in L9TargetIndexer. Merge End Time "+(System.currentTimeMillis() - chunkMergeStartTime));
                }
             }
           }
         }
         LOGGER.info("Chunk Merge End Time "+(System.currentTimeMillis() - chunkMergeStartTime));

         // consume always passes false here. When true, forceMerge(1) rewrites the index down to a
         // single segment before closing.
         if (forceMerge) {
            long mergeStart = System.currentTimeMillis();
            LOGGER.info("forceMerging Index inside updateBased On criteria ");
            writer.forceMerge(1);
            long mergeTime = System.currentTimeMillis() - mergeStart;
            LOGGER.info("Force Merging Time " + mergeTime);
         }

         // For example, 1,000 bytes before the merge and 5,000 after give changeObjSize = 4,000.
         changeObjSize = getRamBytesUsed(writer) - changeObjSize;
         
      } catch (Exception e) {
         // Logs the writer's state before rollback, because rollback closes the writer and its doc
         // stats are no longer available afterwards.
         LOGGER.error(metaDetails+" Exception in consumeAndIndexDocs before rollback: writerIsNull="+(writer == null)+(writer != null ? " writerMaxDoc="+writer.getDocStats().maxDoc : "")+" error="+e.getMessage(), e);
         rollBackIndexWriter(writer);  // Hard cancel — discard uncommitted writes
         LOGGER.error("Exception while updateIndexBasedOnCriteria: " + e.getMessage(), e);
         throw e;
      } finally {
         if(LOGGER.isDebugEnabled()){
            LOGGER.debug(metaDetails+" Pre-final-close: writerIsNull="+(writer == null)+(writer != null ? " maxDoc="+writer.getDocStats().maxDoc+" numDocs="+writer.getDocStats().numDocs : ""));
         }
         long start = System.currentTimeMillis();
         // Runs on both success and failure. closeIndexWriter also receives resultJSON, and the
         // close time is charged under operationType.
         closeIndexWriter(writer, serviceName, resultJSON);
         writerCloseTimeMs = (System.currentTimeMillis() - start);
         addCloseTime(operationType, writerCloseTimeMs);
         LOGGER.info("Final Writer Closure Time "+writerCloseTimeMs);

         // DEBUG: Verify merged directory after close
         if(LOGGER.isDebugEnabled()){
            // Debug-only check that opens a reader on the merged directory to log live docs, max
            // docs and segment count. Any failure here is reduced to a debug line, so it never
            // replaces the real outcome.
            try{
               String newDirPath = new File(chunkID, "newDirectory").getAbsolutePath();
               java.nio.file.Path newPath = java.nio.file.Paths.get(newDirPath);
               if(java.nio.file.Files.exists(newPath)){
                  org.apache.lucene.store.Directory verifyDir = org.apache.lucene.store.NIOFSDirectory.open(newPath);
                  org.apache.lucene.index.DirectoryReader verifyReader = org.apache.lucene.index.DirectoryReader.open(verifyDir);
                  int liveDocs = verifyReader.numDocs();
                  int maxDocs = verifyReader.maxDoc();
                  int segments = verifyReader.leaves().size();
                  verifyReader.close();
                  verifyDir.close();
                  LOGGER.debug(metaDetails+" Post-close merged dir="+newDirPath+" liveDocs="+liveDocs+" maxDocs="+maxDocs+" segments="+segments);
               }else{
                  LOGGER.debug(metaDetails+" Post-close merged dir="+newDirPath+" DOES NOT EXIST");
               }
            }catch(Exception docEx){
               LOGGER.debug(metaDetails+" Post-close getDocCount FAILED: "+docEx.getMessage());
            }
         }
      }
      // Only reached when no exception escaped, so a failed run leaves consumeTimeMs at 0 and
      // writes no index log entry.
      consumeTimeMs = (System.currentTimeMillis() - startTime);
      // The documents of all threads, lines skipped on resume included, become DOCS_MODIFIED_COUNT.
      for (LiveStatus status : liveStatuses) modifiedDocsCount += status.getCompletedCount();
      // Records one log entry for the chunk with the fixed change and operation counts of 1, the
      // summed document count and the RAM growth.
      addToIndexLog(serviceName, operationType, chunkID, consumeTimeMs, changesCount, operCount, modifiedDocsCount, changeObjSize, storeName, resultJSON);
   }

   /**
    * Builds one status per thread, named by index. For example, threadCount 3 gives
    * UpgradeThread-0, UpgradeThread-1 and UpgradeThread-2.
    */
   private LiveStatus[] getLiveStatusObjects()
   {
      LiveStatus[] liveStatuses = new LiveStatus[this.threadCount];
      for(int i=0 ; i<this.threadCount; i++)
      {
         liveStatuses[i] = new LiveStatus("UpgradeThread-"+i);
      }
      return liveStatuses;
   }

   /**
    * Caches the writer in bulkIndexWriter, so the merge and any other caller in the same run share
    * one IndexWriter. Only the first call's arguments take effect.
    */
   @Override
   protected IndexWriter getWriter(String chunkID, String storeName, boolean isReindex, Map perFieldAnalyzerData, Map perFieldSimilarityData, String serviceName, Map customAnalyzerMap) throws Exception 
   {
      if (this.bulkIndexWriter == null) {
         this.bulkIndexWriter = openWriter(serviceName, perFieldAnalyzerData, storeName, customAnalyzerMap, perFieldSimilarityData, isReindex, chunkID);
         return this.bulkIndexWriter;
      }
      return this.bulkIndexWriter;
   }

   protected int getThreadCount()
   {
      return this.threadCount;
   }

   /**
    * Module id lookup for the upgrade format. It requires CHANGE_DATA.module_id, and missing keys
    * throw JSONException.
    */
   @Override
   protected String getModuleID(JSONObject metaIndexObj) 
   {
      return metaIndexObj.getJSONObject("CHANGE_DATA").getString("module_id");
   }

   /**
    * Looks for IDX_CONF first in allFieldsObject and otherwise in metaIndexObj. From that object
    * it returns the moduleId entry if present, else the "default" entry, and getJSONObject throws
    * if "default" is also absent. It returns null when neither source has IDX_CONF.
    */
   @Override
   protected JSONObject formCustomConfigMetaObject(String moduleId, JSONObject metaIndexObj, JSONObject allFieldsObject) 
   {
      JSONObject customConfigMetaObj = null;
      if (allFieldsObject.has("IDX_CONF")) {
         // remove both reads and deletes the entry, so after this call allFieldsObject no longer
         // carries IDX_CONF among its fields.
         customConfigMetaObj = (JSONObject) allFieldsObject.remove("IDX_CONF");
      } else if (metaIndexObj.has("IDX_CONF")) {
         customConfigMetaObj = metaIndexObj.getJSONObject("IDX_CONF");
      }
      if (customConfigMetaObj != null) {
         if (customConfigMetaObj.has(moduleId)) {
            return customConfigMetaObj.getJSONObject(moduleId);
         } else {
            return customConfigMetaObj.getJSONObject("default");
         }
      } else {
         return customConfigMetaObj;
      }
   }
   /**
    * Opens a new index writer at the given location.
    */
   protected IndexWriter openWriter(String serviceName, Map perFieldAnalyzerData, String storeName, Map customAnalyzerMap, Map perFieldSimilarityData, boolean isReindex, String chunkID) throws Exception {
      long startTime = System.currentTimeMillis();
      // The analyzer is built from the per-field analyzer data and the custom analyzers for this
      // service and store, using the Lucene 9 implementation.
      Analyzer analyzer = new SearchLuceneHelper(serviceName).getAnalyzer(perFieldAnalyzerData, storeName, true, true, customAnalyzerMap, new Lucene9Impl());
       // Similarity is chosen per field from perFieldSimilarityData and set on the writer config
       // below.
       PerFieldSimilarityWrapper similarity = new PerFieldSimilarityHelper(perFieldSimilarityData, lucene4to9Interface);

      IndexWriterConfig iwc = getIndexWriterConfig(analyzer);
      if (isReindex) {
         int ramBuffSize = Integer.parseInt(SearchProperties.getSearchSystemProperty("LUCENE_RAM_BUFFER_SIZE", "16"));
         iwc.setRAMBufferSizeMB(ramBuffSize);
      }
      iwc.setSimilarity(similarity);
      LOGGER.debug(" Setting perField similarity -->:" + perFieldSimilarityData);
      // CREATE_OR_APPEND appends to an index already at the path, or creates a new one if none
      // exists.
      iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
      // Every segment written by this writer uses the no-field-compression codec.
      iwc.setCodec(new Lucene910NoFieldCompressionCodec());
      iwc.setRAMBufferSizeMB(16);

      // Background merges are capped at 3 concurrent merges using 3 threads.
      ConcurrentMergeScheduler concurrentMergeScheduler = new ConcurrentMergeScheduler();
      concurrentMergeScheduler.setMaxMergesAndThreads(3,3);
      iwc.setMergeScheduler(concurrentMergeScheduler);

      // The writer holds the write lock on this directory until it is closed or rolled back.
      IndexWriter indexWriter = new IndexWriter(NIOFSDirectoryOpen(chunkID), iwc);
      long timeTaken = System.currentTimeMillis() - startTime;
      LOGGER.debug("GetWriter," + chunkID + "," + timeTaken);
      return indexWriter;
   }

   /**
    * Per-module properties. Returns null when propertiesMap has no entry for moduleID.
    */
   protected Map getPropertiesMap(Map propertiesMap, String moduleID) throws Exception
   {
      return (Map)propertiesMap.get(moduleID);
   }

   /**
    * update the list with luceneDocid and MetachangeObj and dfsBlockIdVsFileNameList
    *
    * @throws Exception
    */
   protected void populateLuceneDocIdsAndDFSBlockIds(MigrationChangeData[] changeDataArr, ConcurrentHashMap<String, MigrationChangeData> ldIdVsChangeObj, HashMap<String, MigrationChangeData> ldIdWithoutFilesVsChangeObj, HashMap<String, ArrayList> dfsBlockIdVsFileNameList, HashMap<String, HashSet<String>> fileNameVsLdIds, String uniqueLuceneIdName, HashMap<String, String> blockIdVsDFSSubDirMap, HashMap<String, String> blockIdVsFileStoreName) throws Exception {
      // Sorts each change entry into one of two groups. Entries without a usable block id go into
      // ldIdWithoutFilesVsChangeObj. Entries with a block id go into ldIdVsChangeObj, and their
      // file name is appended to that block's list, together with the optional sub-directory and
      // file store name.
      ArrayList<String> dfsFileNameList = new ArrayList<String>();
      for (MigrationChangeData migrationChangeData : changeDataArr) {
         JSONObject fieldSelectorFields = migrationChangeData.getMetaIndexObj().getJSONObject("fieldSelectorFields");
         String dfsBlockIdOld = null;
         String dfsBlockId = null;
         // The old-key block id wins when both keys are present. The new key is consulted only
         // when the old one is missing.
         if(fieldSelectorFields.has(LuceneIndexConstants.Field.DFS_BLOCK_ID.oldKey)) {
            dfsBlockIdOld = fieldSelectorFields.getString(LuceneIndexConstants.Field.DFS_BLOCK_ID.oldKey);
         }
         dfsBlockId = dfsBlockIdOld != null ? dfsBlockIdOld : (fieldSelectorFields.has(LuceneIndexConstants.Field.DFS_BLOCK_ID.newKey) ? fieldSelectorFields.getString(LuceneIndexConstants.Field.DFS_BLOCK_ID.newKey) : null) ;

         String uniqueLuceneIdValue = migrationChangeData.getLdId();
         // Validate ldId is not null/empty to prevent corrupted Lucene IDs
         if (uniqueLuceneIdValue == null || uniqueLuceneIdValue.isEmpty()) {
            // Throwing here aborts the whole batch, and the output maps keep whatever earlier
            // entries already added.
            throw new Exception("Document has null/empty ldId. uniqueLuceneIdName=" + uniqueLuceneIdName + " dfsBlockId=" + dfsBlockId + " metaDetails=" + metaDetails);
         }
         // A null id, a blank id, or the literal text "null" in any letter case all count as
         // having no file.
         if(dfsBlockId == null || "".equals(dfsBlockId.trim()) || "null".equalsIgnoreCase(dfsBlockId)){
            ldIdWithoutFilesVsChangeObj.put(uniqueLuceneIdValue, migrationChangeData);
         }else{
            String dfsFileName;
            // With an explicit file name, the ldId is also indexed under that name, so one file
            // read can feed several ldIds. Otherwise the name comes from getDFSFileName and is not
            // recorded, and BlockReadImpl then derives the ldId from the file name.
            if(fieldSelectorFields.has("_zs_dfs_file_name") && fieldSelectorFields.get("_zs_dfs_file_name") != null) {
               dfsFileName = fieldSelectorFields.getString("_zs_dfs_file_name");
               if(fileNameVsLdIds.containsKey(dfsFileName)){
                  fileNameVsLdIds.get(dfsFileName).add(uniqueLuceneIdValue);
               }else{
                  // Anonymous HashSet subclass whose instance initializer adds the first ldId for
                  // this file name.
                  fileNameVsLdIds.put(dfsFileName, new HashSet<String>(){
                     {
                        add(uniqueLuceneIdValue);
                     }
                  });
               }
            } else {
               dfsFileName = getDFSFileName(uniqueLuceneIdValue);
            }
            
            // A repeated ldId overwrites its earlier change data. Its file name is still appended
            // again to the block's list, which is later deduped in updateDocuments.
            ldIdVsChangeObj.put(uniqueLuceneIdValue, migrationChangeData);
            // Keeps one list per block in input order. Repeats are kept here and removed only when
            // the callables are built.
            if (dfsBlockIdVsFileNameList.containsKey(dfsBlockId)) {
               dfsFileNameList = dfsBlockIdVsFileNameList.get(dfsBlockId);
               dfsFileNameList.add(dfsFileName);
            } else {
               dfsFileNameList = new ArrayList<String>();
               dfsFileNameList.add(dfsFileName);
               dfsBlockIdVsFileNameList.put(dfsBlockId, dfsFileNameList);
            }
            // When several entries of the same block carry a sub-directory, the last one seen
            // wins.
            if(fieldSelectorFields.has("_zs_dfs_sub_dir")) {
               String subDir = fieldSelectorFields.getString("_zs_dfs_sub_dir");
               blockIdVsDFSSubDirMap.put(dfsBlockId, subDir);
            }
            // Unlike the sub-directory, the first file store name seen for a block is kept and
            // later ones are ignored.
            if (!blockIdVsFileStoreName.containsKey(dfsBlockId) && fieldSelectorFields.has("file_storename") && fieldSelectorFields.get("file_storename") != null) {
               blockIdVsFileStoreName.put(dfsBlockId, fieldSelectorFields.getString("file_storename"));
            }
         }
      }
      if(LOGGER.isDebugEnabled()){
         LOGGER.debug(metaDetails+" populateLuceneDocIds: inputCount="+changeDataArr.length+" withFiles="+ldIdVsChangeObj.size()+" withoutFiles="+ldIdWithoutFilesVsChangeObj.size()+" dfsBlocks="+dfsBlockIdVsFileNameList.size());
      }
      // Same counts as the previous debug line plus the block-to-store map. Counts are map sizes,
      // so repeated ldIds or blocks are counted once.
      if(LOGGER.isDebugEnabled()){
         LOGGER.debug(metaDetails+" UpgradeLog populateLuceneDocIds summary: inputCount="+changeDataArr.length+" withFiles="+ldIdVsChangeObj.size()+" withoutFiles="+ldIdWithoutFilesVsChangeObj.size()+" dfsBlocks="+dfsBlockIdVsFileNameList.size()+" blockIdVsFileStoreName="+blockIdVsFileStoreName);
      }
   }

   /**
    * Adds throttle handling around the base document build. Only FSException code 137 is retried;
    * every other failure propagates unchanged.
    */
   @Override
   protected Document getLuceneDocument(String ldId, JSONObject metaIndexObj, Map propMap, Properties cleanUpProps, Map perFieldAnalyzerDataMap, Map multiValuedFieldsMap, Map numericOprFieldsMap) throws Exception {
      // Debug-only dump of the fields that decide how file content is fetched. Absent keys print
      // NOT_SET, or -1 for the format.
      if(LOGGER.isDebugEnabled()){
         // Log key fields of the document
         String fsnTop = metaIndexObj.has("file_storename") ? metaIndexObj.getString("file_storename") : "NOT_SET";
         String sn = metaIndexObj.has("store_name") ? metaIndexObj.getString("store_name") : "NOT_SET";
         String enc = metaIndexObj.has("is_encrypted") ? String.valueOf(metaIndexObj.get("is_encrypted")) : "NOT_SET";
         String blk = metaIndexObj.has("dfs_block_id") ? String.valueOf(metaIndexObj.get("dfs_block_id")) : "NOT_SET";
         String dfsFn = metaIndexObj.has("_zs_dfs_file_name") ? metaIndexObj.getString("_zs_dfs_file_name") : "NOT_SET";
         int ff = metaIndexObj.has("file_format") ? metaIndexObj.getInt("file_format") : -1;
         boolean hasFileFields = propMap != null && propMap.containsKey("file_fields");
         // Also check fieldSelectorFields for file_storename
         String fsnInSelector = "N/A";
         if(metaIndexObj.has("fieldSelectorFields")) {
            JSONObject fs = metaIndexObj.getJSONObject("fieldSelectorFields");
            fsnInSelector = fs.has("file_storename") ? fs.getString("file_storename") : "NOT_SET";
         }
         LOGGER.debug(metaDetails+" UpgradeLog Consumer getLuceneDocument: ldId="+ldId+" storeName="+sn+" fsnTopLevel="+fsnTop+" fsnInSelector="+fsnInSelector+" isEncrypted="+enc+" dfsBlockId="+blk+" dfsFileName="+dfsFn+" fileFormat="+ff+" hasDfsInputStream="+(dfsInputStream != null)+" hasFileFieldsInPropMap="+hasFileFields);
      }
      try{
         Document doc = super.getLuceneDocument(ldId, metaIndexObj, propMap, cleanUpProps, perFieldAnalyzerDataMap, multiValuedFieldsMap, numericOprFieldsMap);
         if(LOGGER.isDebugEnabled()){
            LOGGER.debug(metaDetails+" UpgradeLog Consumer getLuceneDocument DONE: ldId="+ldId+" docFieldCount="+(doc != null ? doc.getFields().size() : 0)+" hasContents="+(doc != null && doc.getField("contents") != null));
         }
        return doc;
      }catch(Exception ex){
         if (ex instanceof FSException) {
            FSException fsException = (FSException) ex;
            // Up to 10 retries follow, each after a 10 s sleep, so up to about 100 s of waiting in
            // total. A retry failing with a different FSException code, or any non-FS exception,
            // escapes at once.
            if(fsException.getErrorCode() == 137){
               // due to dfs read throttle , we will get this exception. sleep and try again
               for(int i=0; i< 10; i++){
                  LOGGER.info(metaDetails+" Sleep for 10s due to DFSFileReadThrottle 1");
                  Thread.sleep(10000); //sleep for 10sec
                  try{
                     return super.getLuceneDocument(ldId, metaIndexObj, propMap, cleanUpProps, perFieldAnalyzerDataMap, multiValuedFieldsMap, numericOprFieldsMap);
                  } catch(FSException fsEx) {
                     if (fsEx.getErrorCode() != 137) throw fsEx;
                  }
               }
               // All 10 retries were throttled again, so the first exception is rethrown.
               throw ex;
            } else {
               throw ex;
            }
         }else{
            throw ex;
         }
      }
   }

   /**
    * Indexes the files of each DFS block through parallel callables,
    * retrying after a DFS read throttle.
    *
    * @throws Exception
    */
   protected void updateDocuments(HashMap<String, ArrayList> dfsBlockIdVsFileNameList, String metaIndex, Map propertiesMap, Map perFieldAnalyzerData, ConcurrentHashMap<String, MigrationChangeData> ldIdVsDocumentIdMap,ConcurrentHashMap<String, JSONObject> ldIdVsMetaChangeForIndex, HashMap<String, HashSet<String>> fileNameVsLdIds, IndexWriter writer, HashMap<String, String> blockIdVsDFSSubDirMap, HashMap<String, String> blockIdVsFileStoreName, Set<String> blockMissingLdIds) throws Exception {
      // Builds one MultipleDocCallable per block and runs them on the executor. Each group of
      // callables is waited on before the method continues, and any failure surfaces through
      // future.get.
      try
      {
         Iterator iter = dfsBlockIdVsFileNameList.keySet().iterator();
         int size = dfsBlockIdVsFileNameList.size();
         // With at least noOfParallelUpdates blocks, the blocks run in waves of that size, each
         // wave finishing before the next starts. For example, 7 blocks at 3 per wave run as 3, 3
         // and 1. With fewer blocks, every callable goes into a single invokeAll.
         if (size >= this.noOfParallelUpdates) {
            int j = 0;
            while (iter.hasNext()) {
               List callableList = new ArrayList();
               // i only bounds the wave size. Blocks are actually taken from the shared iterator,
               // which continues across waves.
               for (int i = j; i < (j + this.noOfParallelUpdates); i++) {
                  if (!iter.hasNext()) {
                     break;
                  }
                  String blockId = (String) iter.next();
                  // Copying into a HashSet removes the repeated file names that
                  // populateLuceneDocIdsAndDFSBlockIds may have appended.
                  HashSet<String> dfsFileNameList = new HashSet<String>(dfsBlockIdVsFileNameList.get(blockId));
                  String[] files = dfsFileNameList.toArray(new String[dfsFileNameList.size()]);
                  // update directly by preparing a callable
                  String subDir = blockIdVsDFSSubDirMap.get(blockId);

                  LOGGER.info("updateIndexBasedOnCriteriaNew dfsblockid " + blockId + " fileLength " + files.length);
                  Callable call = new MultipleDocCallable(metaIndex, subDir, blockIdVsFileStoreName.get(blockId), propertiesMap, perFieldAnalyzerData, ldIdVsDocumentIdMap, ldIdVsMetaChangeForIndex, fileNameVsLdIds, blockId, files, writer,blockMissingLdIds);
                  callableList.add(call);
               }
               // The wave must complete before the next one starts. future.get rethrows the first
               // failure found in list order.
               List allresultlist = executor.invokeAll(callableList);

               for (int k = 0; k < allresultlist.size(); k++) {
                  Future future = (Future) allresultlist.get(k);
                  future.get();
               }
               j = j + this.noOfParallelUpdates;
            }
         } else {
            List callableList = new ArrayList();
            while (iter.hasNext()) {
               String blockId = (String) iter.next();
               HashSet<String> dfsFileNameList = new HashSet<String>(dfsBlockIdVsFileNameList.get(blockId));
               String[] files = dfsFileNameList.toArray(new String[dfsFileNameList.size()]);
               // update directly by preparing a callable
               String subDir = blockIdVsDFSSubDirMap.get(blockId);
               String[][] outputFilesArray;
               // In this branch, each block's files go through splitFiles with 1, and one callable
               // is created per returned sub-array.
               outputFilesArray = splitFiles(files, 1);

               for (int i =0; i< outputFilesArray.length; i++) {

                  Callable call = new MultipleDocCallable(metaIndex, subDir, blockIdVsFileStoreName.get(blockId), propertiesMap, perFieldAnalyzerData, ldIdVsDocumentIdMap, ldIdVsMetaChangeForIndex, fileNameVsLdIds, blockId, outputFilesArray[i], writer,blockMissingLdIds);
                  callableList.add(call);
               }
            }
            List allresultlist = executor.invokeAll(callableList);
            for (int j = 0; j < allresultlist.size(); j++) {
               Future future = (Future) allresultlist.get(j);
               future.get();
            }
         }
      }
      catch (Exception ex)
      {
         // Throttle recovery: after a 10 s sleep, every block is resubmitted with the meta-change
         // map set to null. Documents already written were removed from ldIdVsDocumentIdMap by
         // BlockReadImpl, so on the retry they are logged as unavailable and not added again.
         if (ex instanceof FSException) {
            FSException fsException = (FSException) ex;
            if(fsException.getErrorCode() == 137){
               LOGGER.info(metaDetails+" Sleep for 10s due to DFSFileReadThrottle 2 in MultiDocCallable flow");
               Thread.sleep(10000); //sleep for 10sec

               // retry with ldIdVsMetaChangeForIndex passed as null
               updateDocuments(dfsBlockIdVsFileNameList, metaIndex.toString(), propertiesMap, perFieldAnalyzerData, ldIdVsDocumentIdMap, null, fileNameVsLdIds, writer, blockIdVsDFSSubDirMap, blockIdVsFileStoreName, blockMissingLdIds);
            } else {
               throw ex;
            }
         } else {
            throw ex;
         }
      }
   }

   /**
    * Reads one block's set of files from DFS and indexes each file into the shared writer through
    * a BlockReadImpl. An unavailable block is handled by collecting the affected ldIds instead of
    * failing.
    */
   class MultipleDocCallable implements Callable {
      ConcurrentHashMap<String, MigrationChangeData> ldIdVsDocumentIdMap;
      ConcurrentHashMap<String, JSONObject> ldIdVsMetaIndex;
      String blockId;
      String files[];
      String metaIndex;
      Map propertiesMap;
      Map perFieldAnalyzerData;
      /**
       * The same IndexWriter is shared by every callable. Lucene's IndexWriter allows concurrent
       * addDocument calls.
       */
      IndexWriter writer = null;
      String subDir;
      String fileStoreName;
      HashMap<String, HashSet<String>> fileNameVsLdIds;
      /**
       * Receives the ldIds whose block could not be read, for the caller to handle after the
       * callables finish.
       */
      Set<String> blockMissingLdIds;


      public MultipleDocCallable(String metaIndex, String subDir, String fileStoreName, Map propertiesMap, Map perFieldAnalyzerData, ConcurrentHashMap<String, MigrationChangeData> ldIdVsDocumentIdMap, ConcurrentHashMap<String, JSONObject> ldIdVsMetaIndex, HashMap<String, HashSet<String>> fileNameVsLdIds, String blockId, String[] files, IndexWriter writer, Set<String> blockMissingLdIds) throws Exception {
         this.metaIndex = metaIndex;
         this.propertiesMap = propertiesMap;
         this.perFieldAnalyzerData = perFieldAnalyzerData;
         this.ldIdVsDocumentIdMap = ldIdVsDocumentIdMap;
         this.ldIdVsMetaIndex = ldIdVsMetaIndex;
         this.blockId = blockId;
         this.files = files;
         this.writer = writer;
         this.subDir = subDir;
         this.fileNameVsLdIds = fileNameVsLdIds;
         this.fileStoreName=fileStoreName;
         this.blockMissingLdIds = blockMissingLdIds;
      }

      @Override
      public Void call() throws Exception {
         // Kept outside the retry loop so that the outer finally can close a client in case one is
         // still set.
         FSClient dfsClient = null;
         try {
            // Each callable parses its own copy of the meta JSON, so adding dfs_block_id below
            // does not touch other callables' data.
            JSONObject metaJSON = new JSONObject(metaIndex);
            String storeName = ""+metaJSON.get("store_name");
            String dfsServiceName = ""+metaJSON.get("dfs_service_name");
            String serviceName = ""+metaJSON.get("service");
            // A file_storename in the meta JSON overrides the per-block value. If both are null,
            // the store name is used; for example, store "t" with no file store name reads from
            // "t".
            if(metaJSON.has("file_storename")){
               fileStoreName = ""+metaJSON.get("file_storename");
            }
            fileStoreName = fileStoreName ==null?storeName:fileStoreName;
            if(LOGGER.isDebugEnabled()){
               LOGGER.debug(metaDetails+" UpgradeLog MultipleDocCallable: blockId="+blockId+" filesCount="+files.length+" fileStoreName="+fileStoreName+" storeName="+storeName+" subDir="+subDir+" metaJSONhasFileStoreName="+metaJSON.has("file_storename"));
            }
            metaJSON.put("dfs_block_id", blockId);
            // A non-blank sub-directory is appended to the DFS service path. For example, "svc"
            // with sub-directory "2" becomes "svc/2".
            if (subDir != null && subDir.trim().length() > 0) {
               dfsServiceName = dfsServiceName+"/"+subDir;
            }
            // Retry the block read up to 10 times on throttle (error 137)
            int maxRetries = 10;
            int retryCount = 0;
            long start = System.currentTimeMillis();
            BlockReadImpl blockReadImpl = null;
            // Attempt 0 plus up to 10 retries makes at most 11 reads, each retry preceded by a 10
            // s sleep. Each attempt uses a new client and a new BlockReadImpl, so the per-batch
            // timings count only the last attempt.
            for(int attempt = 0; attempt <= maxRetries; attempt++){
               if(attempt > 0){
                  retryCount++;
                  LOGGER.info(metaDetails+" Sleep for 10s due to DFSFileReadThrottle 3, attempt="+(attempt)+"/"+maxRetries);
                  Thread.sleep(10000);
               }
               try{
                  dfsClient = ZSComponent.getFSClient(fileStoreName, dfsServiceName, blockId);
                  blockReadImpl = new BlockReadImpl(metaJSON.toString(), propertiesMap, perFieldAnalyzerData, writer, ldIdVsDocumentIdMap, ldIdVsMetaIndex, fileNameVsLdIds, serviceName, storeName);
                  // readMultipleFile calls back into blockReadImpl.consumeBytes for the block's
                  // files. Documents added before a throttle stay in the writer, and their ldIds
                  // are already gone from the map when the read is retried.
                  dfsClient.readMultipleFile("", blockId, files, blockReadImpl, true, false);
                  break; // success
               }catch(Exception ex){
                  // Only a throttle with retries remaining is swallowed. Any other error, or a
                  // throttle on the last attempt, leaves the loop.
                  if(ex instanceof FSException && ((FSException) ex).getErrorCode() == 137 && attempt < maxRetries){
                     LOGGER.warn(metaDetails+" DFS throttle (error 137) on blockId="+blockId+", will retry");
                  } else {
                     throw ex; // re-throw non-throttle errors or if max retries exhausted
                  }
               }finally{
                  // Close each attempt's client to release resources
                  checkAndCloseDFSClient(dfsClient);
                  // Nulling the reference keeps the outer finally from closing the same client a
                  // second time.
                  dfsClient = null;
               }
            }
            // This span covers the whole read, including document building and writing.
            // BlockReadImpl later subtracts those two parts from the stream-read accumulator.
            long batchReadTimeMs = (System.currentTimeMillis() - start);
            addStreamReadTime(operationType, batchReadTimeMs);
            logFileReadStats(serviceName, storeName, blockId, files.length, batchReadTimeMs, blockReadImpl != null ? blockReadImpl.batchGetDocTimeMs : 0, blockReadImpl != null ? blockReadImpl.batchLuceneWriteTimeMs : 0, retryCount);
         } catch(Exception e){
            // A missing block does not fail the run. Its ldIds come from fileNameVsLdIds when the
            // file is known there, or else from the text after the first "_" of the file name (for
            // example, "a_b" gives "b"). The callable then returns normally.
            if(isBlockNotAvailableException(e)){
               LOGGER.warn(metaDetails+" MultipleDocCallable: Block not available for blockId="+blockId+" files="+files.length+". Docs will be indexed with _zs_file_missing=1. Error: "+e.getMessage());
               try{
                  for(String file : files){
                     if(file != null){
                        if(fileNameVsLdIds != null && fileNameVsLdIds.containsKey(file)){
                           HashSet<String> ldIds = fileNameVsLdIds.get(file);
                           if(ldIds != null){
                              blockMissingLdIds.addAll(ldIds);
                           }
                        }else if(file.contains("_")){
                           blockMissingLdIds.add(file.substring(file.indexOf("_") + 1));
                        }
                     }
                  }
               }catch(Exception collectEx){
                  LOGGER.warn(metaDetails+" MultipleDocCallable: Failed to collect blockMissingLdIds for blockId="+blockId+": "+collectEx.getMessage());
               }
               // Don't throw - allow other blocks to continue processing
               return null;
            }
            // Any other failure propagates and makes future.get throw in updateDocuments.
            LOGGER.error("MultipleDocCallable : Exception happened "+blockId+": "+e.getMessage(), e);
            throw e;
         }finally{
            checkAndCloseDFSClient(dfsClient);
            dfsClient = null;
         }
         return null;
      }
   }

   /**
    * Tolerates a null client. A failure while closing is logged and never propagated, so it cannot
    * replace the read's own exception.
    */
   private void checkAndCloseDFSClient(FSClient dfsClient) {
      try{
         if (dfsClient != null) {
            dfsClient.close();
         }
      }catch(Exception e){
         LOGGER.error("Exception while closing DFSClient: "+e.getMessage(), e);
      }
   }

   /**
    * Checks if the exception (or any of its causes) reports that the
    * block is not available.
    */
   private boolean isBlockNotAvailableException(Throwable ex)
   {
      // Walks the cause chain and matches the text "No Block available" anywhere in a message, so
      // a wrapped cause counts as well.
      while(ex != null)
      {
         String msg = ex.getMessage();
         if(msg != null && msg.contains("No Block available"))
         {
            return true;
         }
         ex = ex.getCause();
      }
      return false;
   }

   /**
    * DFS read callback that turns each file's stream into one or more Lucene documents for the
    * shared writer, and records per-batch timings.
    */
   class BlockReadImpl implements FSBlockReader {
      String metaIndex;
      Map propertiesMap;
      Map perFieldAnalyzerData;
      IndexWriter writer = null;
      ConcurrentHashMap<String, MigrationChangeData> ldIdVsDocumentIdMap;
      ConcurrentHashMap<String, JSONObject> ldIdVsMetaIndex;
      String serviceName;
      String storeName;
      HashMap<String, HashSet<String>> fileNameVsLdIds;
      /**
       * The two batch counters cover only this reader's files and are passed to logFileReadStats
       * by MultipleDocCallable.
       */
      long batchGetDocTimeMs = 0;
      long batchLuceneWriteTimeMs = 0;

      public BlockReadImpl(String metaIndex, Map propertiesMap, Map perFieldAnalyzerData, IndexWriter writer, ConcurrentHashMap<String, MigrationChangeData> ldIdVsDocumentIdMap, ConcurrentHashMap<String, JSONObject> ldIdVsMetaIndex, HashMap<String, HashSet<String>> fileNameVsLdIds, String serviceName, String storeName) {
         this.metaIndex = metaIndex;
         this.propertiesMap = propertiesMap;
         this.perFieldAnalyzerData = perFieldAnalyzerData;
         this.writer = writer;
         this.ldIdVsDocumentIdMap = ldIdVsDocumentIdMap;
         this.ldIdVsMetaIndex = ldIdVsMetaIndex;
         this.serviceName = serviceName;
         this.storeName = storeName;
         this.fileNameVsLdIds = fileNameVsLdIds;
      }

      public void consumeBytes(InputStream dfsInputStream, String dfsFileName) throws Exception {
         // contentMap is nulled first, so no content cached from an earlier file is rewound for
         // this file's first document.
         Lucene9Indexer indexer = getIndexerInstance();
         indexer.contentMap = null;
         // Collects resources opened while building this file's documents, and the finally block
         // closes them after every ldId of the file.
         Properties cleanUpProps = new Properties();
         try {
            // A file known from populate is indexed once per ldId that shares it. Otherwise the
            // ldId is the text after the first "_" of the file name, or the whole name when there
            // is no "_", because indexOf returns -1 and -1 + 1 is 0.
            if (fileNameVsLdIds != null && fileNameVsLdIds.containsKey(dfsFileName)) {
               for (String ldId : fileNameVsLdIds.get(dfsFileName)) {
                  // Several ldIds can share one DFS file. The cached content streams are rewound
                  // before each later document so it reads the same bytes again. contentMap is
                  // nulled at the start of consumeBytes, so the first document never rewinds
                  // leftover content.
                  if (indexer.contentMap != null) {
                     resetContentStream(indexer.contentMap);
                  }
                  indexFileContentDocuments(dfsInputStream, ldId, dfsFileName, indexer, cleanUpProps);
               }
            }else{
               String ldId = dfsFileName.substring(dfsFileName.indexOf("_") + 1);
               indexFileContentDocuments(dfsInputStream, ldId, dfsFileName, indexer, cleanUpProps);
            }
         }finally{
            closeResources(cleanUpProps);
         }
      }

      /**
       * Builds and adds one document for ldId from the file stream, then moves the stream past the
       * file and applies the per-file delay.
       */
      private void indexFileContentDocuments(InputStream dfsInputStream, String ldId, String dfsFileName, Lucene9Indexer indexer, Properties cleanUpProps) throws Exception {
         long getDocTime = 0;
         long luceneTime = 0;
         try {
            LOGGER.debug("Document fileName =" + dfsFileName + "& ldid="+ldId);
            // A missing entry means the ldId was already indexed or never belonged to this batch,
            // so the file is skipped without error.
            MigrationChangeData migrationChangeData = ldIdVsDocumentIdMap.get(ldId);
            if (migrationChangeData != null)
            {
               // getLuceneDocument reads the file content from this stream field of the indexer.
               indexer.dfsInputStream = dfsInputStream;
               JSONObject migObj = migrationChangeData.getMetaIndexObj();
               if(LOGGER.isDebugEnabled()){
                  LOGGER.debug(metaDetails+" UpgradeLog BlockReadImpl pre-getLuceneDoc: ldId="+ldId+" dfsFileName="+dfsFileName+" fsnTopLevel="+(migObj.has("file_storename") ? migObj.getString("file_storename") : "NOT_SET")+" isEncrypted="+(migObj.has("is_encrypted") ? migObj.get("is_encrypted") : "NOT_SET")+" dfsBlockId="+(migObj.has("dfs_block_id") ? migObj.get("dfs_block_id") : "NOT_SET")+" storeName="+storeName+" hasDfsIS="+(dfsInputStream != null));
               }
               getDocTime = System.currentTimeMillis();
               // The module id in CHANGE_DATA picks the property set, while the multi-valued and
               // numeric field maps come from the whole propertiesMap.
               Document document = indexer.getLuceneDocument(migrationChangeData.getLdId(), migObj, getPropertiesMap(propertiesMap, migObj.getJSONObject("CHANGE_DATA").getString("module_id")), cleanUpProps, perFieldAnalyzerData, getMultiValuedFields(propertiesMap), getNumericOprFields(propertiesMap));
               getDocTime = System.currentTimeMillis() - getDocTime;
               luceneTime = System.currentTimeMillis();
               // addDocument always appends. Removing the ldId from the shared map right after is
               // what stops retries and shared files from adding it twice.
               writer.addDocument(document);
               luceneTime = System.currentTimeMillis() - luceneTime;
               // mark ldId as processed
               ldIdVsDocumentIdMap.remove(ldId);
            }else{
               // Skip missing change data instead of throwing - gracefully handle data mismatch
               LOGGER.info(metaDetails+"MigrationChangeData not available for ldId=" + ldId + " file=" + dfsFileName + " (already processed or data mismatch)");
            }
            // The stream is moved past this file whether or not a document was built.
            if(dfsInputStream != null) indexer.skipFile(dfsInputStream);
            // Delay in milliseconds per file, 5 by default. A non-numeric property value throws
            // NumberFormatException, which the catch below wraps in an IOException.
            int perDocDelay = Integer.parseInt(SearchProperties.getSearchSystemProperty("PER_FILE_READ_DELAY_IN_BULK_CALL","5"));
            if (perDocDelay > 0) {
               try {
                  Thread.sleep(perDocDelay);
               } catch (Exception e) {
                  LOGGER.error("Exception in thread sleep for perdoc delay for BlockReadImpl: "+ e.getMessage(), e);
               }
            }
         } catch(IOException ioe){
            LOGGER.error("BlockReadImpl : Exception happened while reading "+dfsFileName+": "+ioe.getMessage(), ioe);
            throw ioe;
         } catch(Exception e){
            LOGGER.error("BlockReadImpl : Exception happened while reading "+dfsFileName+": "+e.getMessage(), e);
            throw new IOException("Exception while update based on criteria ", e);
         }finally{
            // Timings are accumulated even on failure. A skipped ldId adds zero to every counter.
            batchGetDocTimeMs += getDocTime;
            batchLuceneWriteTimeMs += luceneTime;
            addDocumentTime(operationType, getDocTime);
            addLuceneTime(operationType, luceneTime);
            // Adding the negative of the doc-building and write time offsets it out of the batch
            // read time added in MultipleDocCallable.call, because that batch time spans the
            // whole readMultipleFile call, which runs this method for every file. For example, a
            // 500 ms batch with 120 ms building and 30 ms writing leaves a net 350 ms counted as
            // stream reading.
            long streamReadTime = (getDocTime+luceneTime) * -1;
            addStreamReadTime(operationType, streamReadTime);
         }
      }

      /**
       * ByteArrayInputStream.reset returns each cached stream to its mark, which is the start
       * unless mark was called, so the next ldId reads the same bytes again.
       */
      private void resetContentStream(HashMap<String, ByteArrayInputStream> contentMap)
      {
         if (contentMap == null){
            return;
         }
         for(String fieldName : contentMap.keySet()){
            contentMap.get(fieldName).reset();
         }
      }
   }

   /**
    * Copies chunkID/newDirectory to the "tempPathToUpgrade" location, zipped or as plain files.
    * The replication value -1 is passed through unchanged.
    */
   public void replicateUpgradedBlocks(String serviceName, String storeName, String chunkID, boolean zipTransfer) throws Exception 
   {
      String dfsPathName = getTempPathToReplicate();
      LOGGER.info("Replicating Upgraded Index to Temporary location : "+dfsPathName+" to ChunkID : "+chunkID+"StoreName : "+storeName);
      File indexDirectory = new File(chunkID, "newDirectory");
      short replication = -1;
      if(zipTransfer){
         zipCopyBlock(serviceName, storeName, dfsPathName, false, "NN_Search:", replication, indexDirectory, true);
      }else{
         copyBlock(serviceName, storeName, dfsPathName, false, "NN_Search:", replication, indexDirectory, true);
      }
   }

   /**
    * The stream, document and Lucene totals come from the inherited accumulators. The consume,
    * merge and close times belong to this instance and stay 0 for steps that did not complete.
    */
   public JSONObject getUpgradeTimingStats()
   {
      JSONObject stats = new JSONObject();
      stats.put("consumeTimeMs", this.consumeTimeMs);
      stats.put("streamReadTimeMs", getTotalStreamReadTime());
      stats.put("getDocTimeMs", getTotalGetDocTime());
      stats.put("luceneWriteTimeMs", getTotalLuceneTime());
      stats.put("mergeTimeMs", this.mergeTimeMs);
      stats.put("writerCloseTimeMs", this.writerCloseTimeMs);
      return stats;
   }

   /**
    * Returns null if any per-thread directory is missing or reports 0 documents. Otherwise it
    * returns each directory's totalDocInIndex in thread order. For example, with two threads
    * holding 40 and 0 documents, the result is null.
    */
   public int[] getCompletedDocsCountByEachThread(int threadCount) throws Exception{
      int completedDocCounts[] = new int[threadCount];
      int itr = 0;
      for(String dirPath : getDirectoryPath(threadCount)){
         java.nio.file.Path path = Paths.get(dirPath);
         if(! Files.exists(path)){ 
            return null;           
         }else{
            JSONObject response = getDocCount(dirPath);
            int liveDocs = response.getInt("totalDocInIndex");
            if(liveDocs == 0){
               return null;
            }
            completedDocCounts[itr] = liveDocs;
            itr++;
         }
      }
      return completedDocCounts;
   }

   /**
    * Appends the thread index directly to the name. For example, ".../newDirectory" yields
    * ".../newDirectory0" and ".../newDirectory1", which are siblings of the merged directory.
    */
   public String[] getDirectoryPath(int threadCount){
      String writeChunkId = new File(chunkID, "newDirectory").getAbsolutePath();
      String dir[] = new String[threadCount];
      for(int itr=0;itr<threadCount;itr++){         
         dir[itr] = writeChunkId+itr;
      }
      return dir;
   }
   
   /**
    * getString throws JSONException when metaIndex has no "tempPathToUpgrade".
    */
   public String getTempPathToReplicate(){  
      return this.metaIndex.getString("tempPathToUpgrade");
   }

   /**
    * Counts the entries that getFileList returns for chunkID/newDirectory.
    */
   public int getFileCountInUpgradedIndex(String chunkID) throws Exception {       
      File indexDirectory = new File(chunkID, "newDirectory");
      return getFileList(indexDirectory).length;
   }
   
   /**
    * Returns null before consumeAndIndexDocs has run. Otherwise it returns one entry per thread,
    * keyed by the thread name, holding the state name, the completed and total counts, the start
    * and end times and the error message.
    */
   public JSONObject getAllThreadStatus(){              
      JSONObject result = new JSONObject();
      if(liveStatuses == null)
      {
         return null;
      }
      for(LiveStatus status : liveStatuses)
      {
         JSONObject s = new JSONObject();
         s.put("threadID", status.getThreadName());
         s.put("UpgradeState", status.getState().name());
         s.put("completed", status.getCompletedCount());
         s.put("total", status.getTotalCount());
         s.put("startTime", status.getStartTime());
         s.put("endTime", status.getEndTime());
         s.put("errorMessage", status.getErrorMessage());

         result.put(status.getThreadName(), s);
      }
      return result;
   }
   
   /**
    * Logs the file read stats of a block batch to the stats client.
    */
   private void logFileReadStats(String serviceName, String storeName, String chunkID, int fileCount, long batchReadTimeMs, long getDocTimeMs, long luceneWriteTimeMs, int retryCount)
   {
      try {
         java.util.HashMap<String, Object> stats = new java.util.HashMap<String, Object>();
         stats.put("ip", SearchProperties.localIP);
         stats.put("type", "upgradefileread");
         stats.put("serviceName", serviceName);
         stats.put("storeName", storeName);
         stats.put("chunkID", chunkID);
         stats.put("fileCount", fileCount);
         stats.put("batchReadTimeMs", batchReadTimeMs);
         stats.put("getDocTimeMs", getDocTimeMs);
         stats.put("luceneWriteTimeMs", luceneWriteTimeMs);
         stats.put("retryCount", retryCount);
         ZSComponent.getStatsClient().log("upgradefileread", stats);
      } catch (Exception e) {
         LOGGER.warn("Failed to log fileread stats for chunkID=" + chunkID + ": " + e.getMessage());
      }
   }
}
