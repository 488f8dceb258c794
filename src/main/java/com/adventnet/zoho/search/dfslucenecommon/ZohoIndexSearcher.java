package com.adventnet.zoho.search.dfslucenecommon;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;

/**
 * Wraps an IndexSearcher with access and refresh timestamps, a reference count, and cache
 * bookkeeping (queue index, expiry, frequency).
 */
public class ZohoIndexSearcher
{

  private IndexSearcher indexSearcher;
  private long accessTime;
  private long refreshTime;
  private final AtomicInteger refCount = new AtomicInteger(0);                 // it is to make sure that synchronization happens
  private String indexPath;
  private boolean isSharedIndex = false;
  private int queueIndex;
  private long expireTime;
  private long frequency;

  public static final Log LOGGER = LogFactory.getLog("com.adventnet.zoho.search.dfslucenecommon.ZohoIndexSearcher");
  /**
   * One ThreadLocal per instance, so each thread keeps its own state for this searcher.
   * getSearcherState reports -1 until the thread sets a state, and again after resetSearcherState.
   */
  public ThreadLocal<Integer> searcherState = new ThreadLocal<Integer>(); // -1 when not set
  
  public ZohoIndexSearcher(IndexSearcher indexSearcherObj, String absPath, boolean isShared,int queueIndex,long expireTime,long frequency) {
    long time = System.currentTimeMillis();
    indexPath = absPath;
    indexSearcher = indexSearcherObj;
    accessTime=time;
    refreshTime=time;
    // Both full constructors start refCount at 1, counting the creator as a holder. The
    // IndexSearcher-only constructor leaves it at 0, with no path and zero times.
    this.increaseRefCount();
    isSharedIndex = isShared;
    this.queueIndex=queueIndex;
    this.expireTime = expireTime;
    this.frequency = frequency;
  }

  /**
   * Hook for warming up the searcher with commonly used queries.
   * Does nothing by default; subclasses may override it.
   */
  public void doWarmUp() throws Exception
  {
    //Nothing to do 
  }
  /**
   * Creates a new ZohoIndexSearcher for given directory <code>dirPath</code>, marks the 
   * index as shared index based on the parameter <code>isSharedIdx</code>, 
   * increments the reference count of newly created ZohoIndexSearcher
   * 
   * @param dirPath the index directory
   * @param isSharedIdx marks the index as shared
   * @param luceneVersion the Lucene version used to open the index
   * @throws Exception 
   */
  public ZohoIndexSearcher(File dirPath, boolean isSharedIdx,String luceneVersion) throws Exception {
    long time = System.currentTimeMillis();
    Lucene4to9Interface luceneInterface = Lucene4to9Interface.getInstance(luceneVersion);
    IndexReader dirReader = luceneInterface.getMMapDirectoryReader(dirPath.getAbsolutePath()); // Open a DirectoryReader over an MMapDirectory
    indexSearcher = new IndexSearcher(dirReader); // Create IndexSearcher over the MMapDirectory reader
    indexPath = dirPath.getAbsolutePath();
    this.accessTime = time;
    this.refreshTime = time;
    // A searcher opened from a directory starts with expireTime equal to its creation time,
    // frequency 0 and queueIndex -1.
    this.expireTime = (time) ;
    this.isSharedIndex = isSharedIdx;
    this.frequency = 0;
    this.queueIndex=-1;
    this.increaseRefCount();
  }
  
  public ZohoIndexSearcher(IndexSearcher indexSearcherObj)
  {
      this.indexSearcher = indexSearcherObj;
  }


  public IndexSearcher getIndexSearcher() {
    return indexSearcher;
  }

  
  public void setAccessTime() {
    accessTime = System.currentTimeMillis();
  }

  public long getAccessTime() {
    return accessTime;
  }
  public long getLastRefreshSearcherTime() {
    return refreshTime;
  }
  /*
   * Increase the reference of ZohoIndexSearcher objects safely. Other threads don't
   * have to wait for this method to return
   */
  public void increaseRefCount() {
    refCount.incrementAndGet();
  }

  /*
   * Decrease the reference of ZohoIndexSearcher objects safely. Other threads don't
   * have to wait for this method to return
   */
  public void decreaseRefCount() {
    // There is no lower bound here, so unmatched calls take the count below zero.
    refCount.decrementAndGet();
  }
  
  /*
   * Returns the reference count of the ZohoIndexSearcher
   */
  public int getRefCount() {
    return refCount.get();
  }
  
  public String getPath()
  {
    return indexPath;
  }
  
  public int getQueueIndex(){
      return queueIndex;
  }
  
  public void setQueueIndex(int queueIndex){
      this.queueIndex=queueIndex;
  }
  
  public long getExpireTime(){
      return expireTime;
  }
  
  public void setExpireTime(long expireTime){
      this.expireTime=expireTime;
  }
  
  public long getFrequency(){
      return frequency;
  }
  
  public void setFrequency(long frequency){
      this.frequency=frequency;
  }
  
  public boolean isSharedIndex()
  {
      return isSharedIndex;
  }

    public void setSearcherState(int state){
        searcherState.set(state);
    }

    public int getSearcherState(){
        Integer state=searcherState.get();
        if(state==null){
            return -1;
        }
        return state;
    }

    public void resetSearcherState(){
        searcherState.set(null);
    }
    
    /**
     * Returns this when the index has not changed since the reader was opened. Otherwise it
     * returns a new instance with refCount 1 and fresh timestamps, carrying over path, shared
     * flag, queue index, expiry and frequency.
     */
    public synchronized ZohoIndexSearcher refreshSearcher() throws IOException {
        // Throws ClassCastException if the searcher was built over a reader that is not a
        // DirectoryReader.
        DirectoryReader oldDirectoryReader = (DirectoryReader) this.indexSearcher.getIndexReader();
        DirectoryReader newDirectoryReader = DirectoryReader.openIfChanged(oldDirectoryReader);
        // The old reader is not closed here; it stays open until release is called on this
        // instance.
        if(newDirectoryReader!=null) {
            IndexSearcher newSearcher = new IndexSearcher(newDirectoryReader);
            return new ZohoIndexSearcher(newSearcher, this.getPath(), this.isSharedIndex(),queueIndex,this.expireTime,this.frequency);
        }
        else {
            return this;
        }
    }
    
    /**
     * Closes the reader without checking refCount. The searcher is nulled even when closing fails,
     * so a second call does nothing and never retries the close.
     */
    public synchronized void release() {
        if(indexSearcher!=null)
        {
            try
            {
              indexSearcher.getIndexReader().close();
              indexSearcher = null;
            }
            catch (Exception e) 
            {
              LOGGER.fatal("Index Searcher not closed propely", e);
              indexSearcher = null;
            }
          }
    }

}
