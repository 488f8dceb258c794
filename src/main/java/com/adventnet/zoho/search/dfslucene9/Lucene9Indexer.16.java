package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.codec.Lucene910NoFieldCompressionCodec;
import com.adventnet.zoho.search.dfs.DFSDataCollectionUtil;
import com.adventnet.zoho.search.dfs.IndexerInterface;
import com.adventnet.zoho.search.dfs.SearchProperties;
import com.adventnet.zoho.search.dfslucenecommon.Lucene4to9Interface;
import com.adventnet.zoho.search.dfslucenecommon.PerFieldSimilarityHelper;
import com.adventnet.zoho.search.dfslucenecommon.SearchLuceneHelper;
import com.adventnet.zoho.search.fs.exception.FSException;
import com.adventnet.zoho.search.fs.handler.FSClient;
import com.adventnet.zoho.search.fs.object.BlockInfo;
import com.adventnet.zoho.search.internal.ZSComponent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.similarities.PerFieldSimilarityWrapper;
import org.json.JSONObject;

/**
 * Copies a chunk's index files into the DFS, either file by file or as one zip, and holds a
 * reusable Lucene IndexWriter for bulk operations.
 */
public class Lucene9Indexer implements IndexerInterface
{
  protected int totalDocModifiedCount = 0;
  public static final Log LOGGER = LogFactory.getLog("com.adventnet.zoho.search.dfslucene9.Lucene9Indexer");
  private SecureRandom r = new SecureRandom();
  private int blkReceiveDelay = 100;
  protected IndexWriter bulkIndexWriter = null;
  private boolean batchMode = false;
  private String batchId = "-1";
  protected Lucene4to9Interface lucene4to9Interface = new Lucene9Impl();

  /**
   * A "gridName" key in metaIndex overrides the grid passed here.
   */
  public void doZipRemoteBlockCopy(String metaIndex) throws Exception {
    try {
      zipCopyBlock(metaIndex,"NNRSB1:",3);
    }
    catch(Exception e) {
      LOGGER.info("In Remoteblockcopy Method of Indexer : Exception happened",e);
      throw e;
    }

  }

  /**
   * Copy Block for additional DFS.
   */
  public void doZipRemote2BlockCopy(String metaIndex) throws Exception {
    try {
      zipCopyBlock(metaIndex,"NNG:",10);
    }
    catch(Exception e) {
      LOGGER.info("In Remote2blockcopy Method of Indexer : Exception happened",e);
      throw e;
    }
  }

  /**
   * Returns No Of Files in Index Folder.
   */
  public JSONObject getNoOfIndexFiles(String metaIndex) throws Exception {
    JSONObject resultJSON = new JSONObject();
    int noOfFiles = -1;
    try {
      JSONObject metaIndexObj = new JSONObject(metaIndex);
      File chunkForRefreshIndex = getChunkForRefreshIndex(metaIndexObj);
      LOGGER.info("FilePath => "+chunkForRefreshIndex.getPath());
      File[] filesList = getFileList(chunkForRefreshIndex);
      if( filesList != null ) {
        noOfFiles = filesList.length;
      }
      resultJSON.put("STATUS","SUCCESS");
      resultJSON.put("NO_OF_FILES",noOfFiles);
      return resultJSON;
    }
    catch(Exception e) {
      resultJSON.put("STATUS","FAILURE");
      LOGGER.info("In getNoOfIndexFiles Method of Indexer : Exception happened",e);
      throw e;
    }
  }

  public void doZipBlockCopy( String metaIndex) throws Exception {
    try {
      zipCopyBlock(metaIndex,"NN_Search:",1);
    }catch(Exception e) {
      LOGGER.info("In blockCopy Method of Indexer : Exception happened",e);
      throw e;
    }
  }

  /**
   * Creates dummy file for a specified size at index folder.
   */
  public void createDummyFile(String metaindex) throws Exception
  {
    long start = System.currentTimeMillis();
    RandomAccessFile rf = null;
    try
    {
      JSONObject metaIndexObj = new JSONObject(metaindex);
      long size = metaIndexObj.getLong("size_required");
      String fileName = ""+metaIndexObj.get("file_name");
      String path = ZSComponent.getFSMethodClient().getCurrentPath();
      String fpath = path+"/"+fileName;
      File baseDir = new File(path+"/").getCanonicalFile();
      File target = new File(fpath).getCanonicalFile();
      // Rejects a file name that resolves outside the current path (for example through "../") or
      // to the current path itself. A name like "a/../b" still passes because it resolves inside.
      if(!target.toPath().startsWith(baseDir.toPath()) || target.equals(baseDir))
      {
        throw new FSException("Invalid file name : "+fileName, 61);
      }
      rf = new RandomAccessFile(fpath,"rw");
      // Seeking to size-1 and writing one byte extends the file to exactly size bytes without
      // writing the rest. For example, size 1048576 gives a 1 MiB file whose last byte is "0". A
      // size below 1 makes the seek fail, which surfaces as the FSException below.
      rf.seek(size-1);
      byte[] array = "0".getBytes();
      rf.write(array);
    }
    catch(Exception e)
    {
      // Every failure, including a rejected name, reaches the caller as this same FSException with
      // code 61.
      throw new FSException("Exception while creating dummy file : ", 61);
    }
    finally
    {
      try
      {
        if(rf != null)
        {
          rf.close();
        }
      }
      catch(Exception e)
      {
        LOGGER.info("error while closing Random Access file ",e);
      }
    }
    LOGGER.debug("Time taken for creating Dummy file is" + (System.currentTimeMillis() - start) );
  }

  /**
   * Copies the block backup into the DFS.
   */
  private void copyBlock(String metaIndex,String gridName,int clientType) throws FSException , Exception
  {
    // "service" wins over "serviceName", and "storeName" over "storename"; if neither store key
    // exists, get throws. dfsPathName defaults to the service name, which stays null when neither
    // service key is given. A "gridName" in metaIndex replaces the gridName argument.
    String storeName = null,dfsPathName = null,serviceName=null;
    boolean deleteReadPath = false;
    File indexDirectory = null;
    boolean enableAtomicWrite = true;
    JSONObject metaIndexObject = new JSONObject(metaIndex);
    if(metaIndexObject.has("service"))
    {
      serviceName= ""+metaIndexObject.get("service");
    }else if(metaIndexObject.has("serviceName")){
      serviceName = ""+metaIndexObject.get("serviceName");
    }
    if(metaIndexObject.has("storeName")){
      storeName = ""+metaIndexObject.get("storeName");
    }else{
      storeName = ""+metaIndexObject.get("storename");
    }
    if(metaIndexObject.has("dfsPathName")){
      dfsPathName = ""+metaIndexObject.get("dfsPathName");
    }else{
      dfsPathName = serviceName;
    }
    if(metaIndexObject.has("enableAtomicWrite"))
    {
      // parseBoolean takes any value, so anything other than "true" (ignoring case) turns atomic
      // write off.
      enableAtomicWrite = Boolean.parseBoolean(""+metaIndexObject.get("enableAtomicWrite"));
    }
    if(metaIndexObject.has("deleteCopyPath") )
    {
      // getBoolean is stricter here and throws JSONException for a value that is not a boolean or
      // "true"/"false".
      deleteReadPath = metaIndexObject.getBoolean("deleteCopyPath");
    }
    if(metaIndexObject.has("gridName"))
    {
      gridName = ""+metaIndexObject.get("gridName");
    }

    short replication = getNumberOfReplications(storeName,dfsPathName,gridName,clientType,metaIndexObject);
    indexDirectory = getChunkForRefreshIndex(metaIndexObject);

    copyBlock(serviceName,storeName,dfsPathName,deleteReadPath,gridName,replication,indexDirectory,enableAtomicWrite);
  }

  protected void copyBlock(String serviceName,String storeName,String dfsPathName,boolean deleteReadPath,String gridName,short replication,File indexDirectory, boolean enableAtomicWrite) throws FSException , Exception
  {
    long start = System.currentTimeMillis();
    FSClient dfsCl = null;
    String chunkID = null;
    long fileSize = 0;
    try
    {
      dfsCl = ZSComponent.getFSClientForWrite(storeName,dfsPathName,gridName,replication);

      String chunkLogicalName = storeName+"/"+dfsPathName+"/";
      // A random long plus the current millis keeps block names from colliding between concurrent
      // copies.
      String fName = (""+r.nextLong())+"_"+System.currentTimeMillis();
      String filePath = "/"+fName;
      BlockInfo fInfo =  dfsCl.getBlockForWrite(filePath);
      fInfo.setFileName(fName);
      fInfo.setAbsolutePath(chunkLogicalName);
      LOGGER.debug("blockId" + fInfo.getBlockId());
      File[] filesList =  getFileList(indexDirectory);
      // When the directory is missing or holds no eligible files, the method returns without
      // writing. The finally block still runs, but no DoCopyBlock entry is logged.
      if(filesList == null || filesList.length == 0) //no need to create empty block
      {
        LOGGER.info("Block Copy Failure due to empty block :: " + filesList + " for block " + fInfo.getBlockId() );
        return ;
      }
      // Atomic writes are limited to 50 files. A larger set is refused before anything is written,
      // and the catch below turns it into the code-28 FSException.
      if(enableAtomicWrite && filesList.length > 50)
      {
        String expMsg = "CopyBlock :: Exception for "+storeName+" for chunkID "+chunkID+" :: fileCount is more than 50";
        throw new FSException(expMsg,28);
      }
      if(LOGGER.isDebugEnabled()) {
        LOGGER.debug("File"+Arrays.asList(filesList));
      }
      ArrayList<File> fileList= new ArrayList<File>();
      for(int l =0;l<filesList.length ;l++)
      {
        fileList.add(filesList[l]);
      }
      chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
      LOGGER.info("copyBlock - "+chunkID+" storeName-"+storeName+" fileList length-"+fileList.size());
      byte[] buf = new byte[8192];
      int count = 0;
      if(enableAtomicWrite && ! fileList.isEmpty()){
        // The atomic write is opened with the first file's name and the total file count. It is
        // ended after all files are written, or rolled back in the catch.
        dfsCl.startAtomicWrite(fileList.get(0).getName(),fileList.size());
      }
      for(int fileCnt=0;fileCnt<fileList.size();fileCnt++){
        OutputStream fos = null;
        File file = fileList.get(fileCnt);
        LOGGER.info("Indexer ::  block transfer back up file  "+file+" size is "+file.length());
        long filelen = file.length();
        String fileName = file.getName();
        DataInputStream din = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("filePath",fileName);
        jsonObject.put("overwrite",false);
        jsonObject.put("replicationCount",replication);
        jsonObject.put("gzipWrite",false);
        fos = dfsCl.write(jsonObject);
        int tempTotalBytes = 0;
        try{
          // Each read asks for at most one buffer or the remaining length. A file that grows
          // during the copy is cut at the length read before copying began.
          while (filelen > 0) {
            int bytesRead = din.read(buf, 0,(int)Math.min(filelen, buf.length) );
            fos.write(buf,0,bytesRead);
            filelen -= bytesRead;
            tempTotalBytes += bytesRead ;
            // Throttle: once 10485760 bytes (the 10 MB default) have been written for one file,
            // the thread sleeps COPY_BLOCK_WRITE_SLEEP ms (default 100) and the counter restarts.
            // Both properties are read again for every buffer, so a change takes effect during a
            // copy. A non-numeric value throws and fails the whole copy.
            if(tempTotalBytes >= Long.parseLong(SearchProperties.getSearchSystemProperty("COPY_BLOCK_WRITE_THROTTLE_SIZE","10485760")) ) {       // default 10MB size
              Thread.sleep(Integer.parseInt( SearchProperties.getSearchSystemProperty("COPY_BLOCK_WRITE_SLEEP","100") ));   // default wait of 100ms
              tempTotalBytes = 0;
            }
          }
        }finally {
          din.close();
          fos.close();
        }
        // Every 100 files the copy also pauses for blkReceiveDelay ms. An interrupt only ends that
        // pause early.
        if(++count == 100){
          try {
            Thread.sleep(blkReceiveDelay);
          } catch(InterruptedException e){}
          count = 0;
        }
        fileSize = fileSize + file.length();
      }
      if(enableAtomicWrite && dfsCl.isAtomicWriteAlive())
      {
        dfsCl.endAtomicWrite();
      }
      LOGGER.info("BlockCopy block- "+chunkID+" storeName-"+storeName+" timetaken-"+(System.currentTimeMillis() - start));
    }catch(Exception e) {
      try
      {
        // On any failure the atomic write is rolled back when enabled. Rollback errors are only
        // logged, so the FSException below still reaches the caller.
        if(enableAtomicWrite && dfsCl != null)
        {
          dfsCl.rollbackAtomicWrite();
        }
      }
      catch(Exception ex)
      {
        LOGGER.info("Exception while rollbackAtomic ",ex);
      }
      String expMsg = "CopyBlock : Exception while doCopyBlock for storename"+storeName+" service "+serviceName+" chunkID "+chunkID;
      LOGGER.fatal(expMsg,e);
      LOGGER.info("Exception while rollbackAtomic ",e);
      throw new FSException(expMsg,28);
    }finally {
      // Runs after success, failure and the empty-directory return alike.
      if( deleteReadPath && indexDirectory != null ){
        indexDirectory.delete();

      }
      try {
        LOGGER.debug("Returning DFS client in Block Copy Code");
        if(dfsCl!= null)
          dfsCl.close();
        
      }
      catch(Exception ex)
      {
        LOGGER.info("Exception while returning dfs client ",ex);
      } 
    }
    // Reached only after a successful copy; fileSize is the sum of the copied file lengths.
    DFSDataCollectionUtil.addToBulkIndexLog(batchId,storeName, serviceName, "DoCopyBlock",chunkID, System.currentTimeMillis() - start, 1, 1, 1, fileSize, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0);
  }

  private void zipCopyBlock(String metaIndex,String gridName,int clientType) throws FSException , Exception
  {
    String storeName = null,dfsPathName = null,serviceName=null;
    boolean deleteReadPath = false;
    File indexDirectory = null;
    boolean enableAtomicWrite = true;
    JSONObject metaIndexObject = new JSONObject(metaIndex);
    if(metaIndexObject.has("service"))
    {
      serviceName= ""+metaIndexObject.get("service");
    }else if(metaIndexObject.has("serviceName")){
      serviceName = ""+metaIndexObject.get("serviceName");
    }
    if(metaIndexObject.has("storeName")){
      storeName = ""+metaIndexObject.get("storeName");
    }else{
      storeName = ""+metaIndexObject.get("storename");
    }
    if(metaIndexObject.has("dfsPathName")){
      dfsPathName = ""+metaIndexObject.get("dfsPathName");
    }else{
      dfsPathName = serviceName;
    }
    if(metaIndexObject.has("enableAtomicWrite"))
    {
      enableAtomicWrite = Boolean.parseBoolean(""+metaIndexObject.get("enableAtomicWrite"));
    }
    if(metaIndexObject.has("deleteCopyPath") )
    {
      deleteReadPath = metaIndexObject.getBoolean("deleteCopyPath");
    }
    if(metaIndexObject.has("gridName"))
    {
      gridName = ""+metaIndexObject.get("gridName");
    }

    short replication = getNumberOfReplications(storeName,dfsPathName,gridName,clientType,metaIndexObject);
    indexDirectory = getChunkForRefreshIndex(metaIndexObject);

    zipCopyBlock(serviceName,storeName,dfsPathName,deleteReadPath,gridName,replication,indexDirectory,enableAtomicWrite);
  }

  protected void zipCopyBlock(String serviceName,String storeName,String dfsPathName,boolean deleteReadPath,String gridName,short replication,File indexDirectory, boolean enableAtomicWrite) throws FSException , Exception
  {
    long start = System.currentTimeMillis();
    long fileSize = 0;
    FSClient dfsCl = null;
    String chunkID = null;
    try
    {
      dfsCl = ZSComponent.getFSClientForWrite(storeName,dfsPathName,gridName,replication);

      String chunkLogicalName = storeName+"/"+dfsPathName+"/";
      String fName = (""+r.nextLong())+"_"+System.currentTimeMillis();
      String filePath = "/"+fName;
      BlockInfo fInfo =  dfsCl.getBlockForWrite(filePath);
      fInfo.setFileName(fName);
      fInfo.setAbsolutePath(chunkLogicalName);
      LOGGER.debug("blockId" + fInfo.getBlockId());
      File[] filesList =  getFileList(indexDirectory);
      if(enableAtomicWrite  && filesList != null && filesList.length > 0)
      {
        // The count is 1 because only the single zip file is written, although it is named after
        // the first index file.
        dfsCl.startAtomicWrite(filesList[0].getName(),1);
      }
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("filePath","tmp.zip");
      jsonObject.put("overwrite",false);
      jsonObject.put("replicationCount",replication);
      jsonObject.put("gzipWrite",false);
      OutputStream fos = dfsCl.write(jsonObject);
      ZipOutputStream zipOutputStream = new ZipOutputStream(fos);
      // Level 0 stores entries without deflating, so each entry holds the file's exact bytes and
      // no compression work is done.
      zipOutputStream.setLevel(0);
      try {
        for (File file : filesList) {
          ZipEntry zipEntry = new ZipEntry(file.getName());
          zipOutputStream.putNextEntry(zipEntry);
          Files.copy(file.toPath(), zipOutputStream);
          zipOutputStream.closeEntry();
          fileSize = fileSize + file.length();
        }
      }finally {
        // Closing the zip writes its central directory and also closes the DFS output stream. The
        // atomic write is ended only after that.
        zipOutputStream.close();
      }
      if(LOGGER.isDebugEnabled()) {
        LOGGER.debug("File"+Arrays.asList(filesList));
      }
      if(filesList == null || filesList.length == 0) //no need to create empty block
      {
        LOGGER.info("Block Copy Failure due to empty block :: " + filesList + " for block " + fInfo.getBlockId() );
        return ;
      }

      if(enableAtomicWrite && dfsCl.isAtomicWriteAlive())
      {
        dfsCl.endAtomicWrite();
      }
      // chunkID is set only on success, so a failure message shows it as null.
      chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
      LOGGER.info("BlockCopy block- "+chunkID+" storeName-"+storeName+" timetaken-"+(System.currentTimeMillis() - start));
    }catch(Exception e) {
      try
      {
        if(enableAtomicWrite && dfsCl != null)
        {
          dfsCl.rollbackAtomicWrite();
        }
      }
      catch(Exception ex)
      {
        LOGGER.info("Exception while rollbackAtomic ",ex);
      }
      String expMsg = "ZipCopyBlock : Exception while doCopyBlock for storename"+storeName+" service "+serviceName+" chunkID "+chunkID;
      LOGGER.fatal(expMsg,e);
      throw new FSException(expMsg,28);
    }finally {
      if( deleteReadPath && indexDirectory != null ){
        indexDirectory.delete();

      }
      try {
        LOGGER.debug("Returning DFS client in Block Copy Code");
        if(dfsCl!= null)
          dfsCl.close();
        
      }
      catch(Exception ex)
      {
        LOGGER.info("Exception while returning dfs client ",ex);
      } 
    }
    DFSDataCollectionUtil.addToBulkIndexLog(batchId,storeName, serviceName, "DoZipCopy",chunkID, System.currentTimeMillis() - start, 1, 1, 1, fileSize, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0);
  }

  private void deleteInnerDirectoriesAlone(String filePath)
  {
    File dir = new File(filePath);
    File[] fileList = dir.listFiles();
    if( fileList == null )
    {
      return;
    }

    for(File file : fileList)
    {
      if(file.isDirectory())
      {
        deleteDirectory(file);
        file.delete();
      }
    }
  }

  // Recursively deletes the contents of the given directory
  private void deleteDirectory(File dir)
  {
    LOGGER.info("Deleting directory");
    File[] fileList = dir.listFiles();
    if( fileList == null )
    {
      return;
    }

    // Children are emptied before they are deleted, because a directory is removed only when
    // empty. dir itself is left for the caller to delete.
    for(File file : fileList)
    {
      if(file.isDirectory())
      {
        deleteDirectory(file);
      }
      file.delete();
    }
  }

  /**
   * Returns only regular files, skipping VERSION, the two zsdummyfile names and subdirectories.
   * Returns null when the directory is null, missing or not a directory; listFiles can also return
   * null on an I/O error.
   */
  protected File[] getFileList(File directory)
  {
    if(directory != null && directory.exists() && directory.isDirectory()){
      return directory.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        if( name.equals("VERSION") || name.equals("zsdummyfile.txt") || name.equals("zsdummyfile1.txt") || (new File(dir,name)).isDirectory() ){
          return false;
        } else {
          return true;
        }
      }
    });
  }
  else {
    return null;
  }
  }

  private void enableBatchMode()
  {
    batchMode = true;
  }

  protected IndexWriter getWriter(String chunkID, String storeName, boolean isBulkOperation, Map perFieldAnalyzerData, Map perFieldSimilarityData, String serviceName,Map customAnalyzerMap) throws Exception
  {
    long startTime = System.currentTimeMillis();
    // One writer is created lazily, then returned for every later call whatever chunkID is passed,
    // until bulkIndexWriter is reset.
    if(this.bulkIndexWriter == null ){
      this.bulkIndexWriter = getNewWriter(chunkID, storeName, isBulkOperation, perFieldAnalyzerData, perFieldSimilarityData,serviceName,customAnalyzerMap);
      long timeTaken = System.currentTimeMillis() - startTime;
      LOGGER.debug("GetWriter,"+chunkID+","+timeTaken);
      return this.bulkIndexWriter;
    }
    else
    {
      LOGGER.debug("From getWriter Method, Reusing IndexWriter:"+this.bulkIndexWriter+" for chunkID:"+chunkID);
    }
    return this.bulkIndexWriter;
  }

  private IndexWriter getNewWriter(String chunkID, String storeName, boolean isBulkOperation, Map perFieldAnalyzerData, Map perFieldSimilarityData, String serviceName, Map customAnalyzerMap ) throws Exception
  {
    LOGGER.debug(" Creating new IndexWriter for chunkID:"+chunkID);
    Analyzer analyzer1 = new SearchLuceneHelper(serviceName).getAnalyzer(perFieldAnalyzerData ,storeName ,true ,true ,customAnalyzerMap,new Lucene9Impl());
    PerFieldSimilarityWrapper similarity = new PerFieldSimilarityHelper(perFieldSimilarityData,lucene4to9Interface);
    IndexWriterConfig iwc = getIndexWriterConfig(analyzer1);
    if(isBulkOperation){
      // For bulk operations the RAM buffer comes from LUCENE_RAM_BUFFER_SIZE in MB (default 16);
      // otherwise Lucene's own default applies. A non-integer value throws NumberFormatException.
      int ramBuffSize = Integer.parseInt(SearchProperties.getSearchSystemProperty("LUCENE_RAM_BUFFER_SIZE","16"));
      iwc.setRAMBufferSizeMB(ramBuffSize);
    }
    iwc.setSimilarity(similarity);
    LOGGER.debug(" Setting perField similarity -->:"+ perFieldSimilarityData);
    // Opens the existing index in the chunk, or creates one if none exists.
    iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
    iwc.setCodec(new Lucene910NoFieldCompressionCodec());
    return new IndexWriter(NIOFSDirectoryOpen(chunkID), iwc);
  }

  protected void closeIndexWriter(IndexWriter writer)
  {
    closeIndexWriter(writer,null,null);
  }

  protected void closeIndexWriter(IndexWriter writer, String serviceName, JSONObject resultJSON)
  {
    try
    {
      // In batch mode the writer stays open so later getWriter calls keep reusing it. Close errors
      // are logged, not thrown.
      if(writer != null && ! batchMode ){
        populateDocumentCount(serviceName, writer, resultJSON);
        writer.close();
        LOGGER.debug(" Closed Writer:"+ writer);
      }else{
        LOGGER.debug(" Not Closing Writer "+ writer +" with batchMode:"+ batchMode);
      }
    }
    catch(Exception e)
    {
      LOGGER.fatal("Exception in closing IndexWriter ",e);
    }
  }

  private void populateDocumentCount(String serviceName, IndexWriter indexWriter, JSONObject resultJSON){
    try {
      // DOCS_COUNT_ENABLED_SERVICES is a comma-separated list matched exactly, without trimming,
      // and the literal "null" default turns it off. For example, "a,b" matches "b", but "a, b"
      // does not.
      String services = SearchProperties.getSearchSystemProperty("DOCS_COUNT_ENABLED_SERVICES","null");
      if(resultJSON != null && serviceName != null && ! serviceName.trim().isEmpty() && ! services.equals("null") && ! services.trim().isEmpty()) {
        List<String> serviceList = Arrays.asList(services.split(","));
        if (serviceList.contains(serviceName)) {
          // Only listed services trigger this commit and get DOCS_COUNT; every non-null resultJSON
          // still gets DOCS_MODIFIED_COUNT.
          indexWriter.commit();
          resultJSON.put("DOCS_COUNT", getNumDocs(indexWriter));
        }
      }
      if(resultJSON != null){
        resultJSON.put("DOCS_MODIFIED_COUNT", totalDocModifiedCount);
      }
    } catch (Exception ex ){
      // Failures here, including a failed commit, are only logged at debug level, and the caller
      // goes on to close the writer.
      LOGGER.debug(" Exception in committing indexWriter:",ex);
    }

  }
}
