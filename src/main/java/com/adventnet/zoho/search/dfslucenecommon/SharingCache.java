package com.adventnet.zoho.search.dfslucenecommon;

import com.adventnet.zoho.search.dfs.DFSDataCollectionUtil;
import com.adventnet.zoho.search.dfs.SearchProperties;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * The cacheMap acts as a pool for storing the searchers related to the index
 * directories corresponding to the shared block. Searchers replaced while still
 * in use are kept aside and released by this thread once they are unused or stale.
 * The number of searchers in the cache is limited by SHARING_CACHE_MAP_SIZE.
 */
public class SharingCache extends Thread {

    public static final Log LOGGER = LogFactory.getLog(SharingCache.class.getName());
    private boolean shutDown;

    private final ConcurrentHashMap<String,ZohoIndexSearcher> cacheMap = new ConcurrentHashMap<>();
    /**
     * Creating the instance starts the sweep thread, so loading this class starts it.
     */
    private final static SharingCache INSTANCE = new SharingCache();

    /**
     * Searchers replaced or removed while still referenced, mapped to their key. They are released
     * when the last returnToCache brings refCount to 0, or by the sweep.
     */
    private ConcurrentHashMap<ZohoIndexSearcher,String> oldSearchersMap = new ConcurrentHashMap<>();
    /**
     * Holds one String per path so every thread locks the same object. Equal strings from separate
     * getAbsolutePath calls are different objects.
     */
    private final ConcurrentHashMap<String,String> keyMap = new ConcurrentHashMap<>();


    private SharingCache() {
        this.start();
    }

    /**
     * To signal the shutdown of the cache notify is sent to wake the thread's wait
     * and shutDown variable made to true causing the thread to exit.
     */
    public synchronized void signalShutDown() {
        shutDown = true;
        this.notify();
    }

    /**
     * To check whether shutDown has been signaled.
     */
    public boolean isShutDown() {
        return shutDown;
    }

    /**
     * To get the instance of the shared cache
     * @return instance
     */
    public static SharingCache getInstance() {
        return INSTANCE;
    }

    /**
     * If the searcher related to the path is present in the cache
     * then it is refreshed or its refCount is incremented, otherwise a new
     * searcher is opened and added to the map if there is room.
     * @param absPath path
     * @return Searcher
     */
    public ZohoIndexSearcher getFromCache(File absPath, String version, int refreshSearcherDelay) throws Exception {
        String key = absPath.getAbsolutePath();
        keyMap.putIfAbsent(key, key);
        String syncKeyObj = keyMap.get(key);
        synchronized (syncKeyObj) {
            ZohoIndexSearcher oldZohoSearcher = cacheMap.get(key);
        if (null != oldZohoSearcher) {
              // A non-numeric property value throws NumberFormatException.
              int timeDelay = refreshSearcherDelay > 0 ? refreshSearcherDelay : Integer.parseInt(SearchProperties.getSearchSystemProperty("SHARING_REFRESH_SEARCHER_DELAY", "60000"));
                ZohoIndexSearcher newZohoSearcher = null;
              /*
                    * Refresh only when the last refresh is older than the delay
                    * */
                if(oldZohoSearcher.getLastRefreshSearcherTime() <= System.currentTimeMillis()- timeDelay) {
                    newZohoSearcher = oldZohoSearcher.refreshSearcher();
                }
                // refreshSearcher may hand back the same instance, which counts as no refresh.
                if (null != newZohoSearcher && oldZohoSearcher != newZohoSearcher) {//reference check
                    // An unreferenced old searcher is closed now. A referenced one is parked with
                    // its access time so the sweep can release it later.
                    if(oldZohoSearcher.getRefCount() == 0) {
                        LOGGER.trace("Shared Searcher released while refreshing, the directory is: "+absPath);
                        oldZohoSearcher.release();
                    } else {
                        LOGGER.debug("Shared Searcher added to oldSearcherMap in getFromCache(), the directory is: "+absPath);
                        oldZohoSearcher.setAccessTime();
                        oldSearchersMap.put(oldZohoSearcher, key);
                    }
                    newZohoSearcher.setSearcherState(2);
                    cacheMap.put(key,newZohoSearcher);
                    return newZohoSearcher;
                } else {
                    LOGGER.debug("Shared Searcher obtained from cache, the index directory is: "+absPath);
                    oldZohoSearcher.setSearcherState(1);
                    oldZohoSearcher.increaseRefCount();
                    return oldZohoSearcher;
                }
            }
            // Opened before checking for room. When the map is full it stays standalone and is
            // released on its last return, since it is not in cacheMap.
            ZohoIndexSearcher newZohoIndexSearcher = new ZohoIndexSearcher(absPath, true, version);
            int cacheMapSize = Integer.parseInt(SearchProperties.getSearchSystemProperty("SHARING_CACHE_MAP_SIZE","40"));
            // Per-path locks do not cover the size check across different paths, so this lock
            // keeps check and insert together.
            synchronized (cacheMap) {
                if (cacheMap.size() < cacheMapSize) {
                    LOGGER.info("Adding to cache the new shared block:" + absPath);
                    newZohoIndexSearcher.setSearcherState(0);
                    cacheMap.putIfAbsent(key, newZohoIndexSearcher);
                    try {
                        DFSDataCollectionUtil.miSharingCacheAvgCount(cacheMap.size());
                    }catch(Exception e) {
                        LOGGER.debug("Exception while send stats to mi",e);
                    }
                } else {
                    LOGGER.debug("Stand alone searcher is created for shared index, the directory is : "+absPath);
                    newZohoIndexSearcher.setSearcherState(3);
                }
            }
            return newZohoIndexSearcher;
        }
    }

    public void removeFromCache(File path) throws IOException {
        LOGGER.info("Removing cache from shared cache "+path);
        String key = path.getAbsolutePath();
        String syncKeyObj = keyMap.putIfAbsent(key, key);
        synchronized (syncKeyObj != null ? syncKeyObj : key) {
            String keyPath = this.keyMap.remove(key);
            if (keyPath != null) {
              ZohoIndexSearcher zohoIndexSearcher = this.cacheMap.remove(keyPath);
              if (zohoIndexSearcher != null) {
                // Unused searchers are closed now; in-use ones are parked in oldSearchersMap.
                if (zohoIndexSearcher.getRefCount() == 0) {
                  zohoIndexSearcher.release();
                } else {
                  this.oldSearchersMap.put(zohoIndexSearcher, key);
                }
              }
            }
        }
    }

    /**
     * If the searcher is not in the cache then it is closed
     * If it is in the cache just the refCount is decremented.
     * @param searcher searcher
     */
    public void returnToCache(ZohoIndexSearcher searcher) {
        if(searcher == null) {
            return;
        }
        String key = searcher.getPath();
        keyMap.putIfAbsent(key, key);
        String syncKeyObj = keyMap.get(key);
        synchronized (syncKeyObj) {
            // Decrement first, then release at zero, but only for parked or standalone searchers.
            // A cached searcher stays open at refCount 0.
            searcher.decreaseRefCount();
            if (oldSearchersMap.containsKey(searcher) && (searcher.getRefCount() == 0)) {
                LOGGER.debug("Old shared searcher released in returnToCache()");
                oldSearchersMap.remove(searcher);
                searcher.release();
            } else if (!cacheMap.containsValue(searcher) && (searcher.getRefCount() == 0)) {
                LOGGER.debug("Stand alone shared searcher released");
                searcher.release();
            }
        }
    }

    @Override
    public void run() {
        LOGGER.info("Timer thread for index searcher cache started...");
        // Local copy, refreshed under the monitor, that ends the loop after signalShutDown.
        boolean shutDown = false;
        while (!shutDown) {
            synchronized (this) {
                if (!isShutDown()) {
                    long now = System.currentTimeMillis();
                    // With a non-positive interval, until is not greater than now, so there is no
                    // wait and the sweep repeats without pausing.
                    long waitInterval = Long.parseLong(SearchProperties.getSearchSystemProperty("SHARING_CACHE_WAIT_INTERVAL", "30000"));
                    long until = waitInterval + now;
                    if (until > now) {
                        try {
                            // Waiting releases the monitor, so signalShutDown can notify and wake
                            // this thread early.
                            this.wait(until - now);
                        } catch (InterruptedException e) {
                            LOGGER.error("Exception while shutting down sharing cache", e);
                        }
                    }
                }
                shutDown = isShutDown();
                if (!shutDown) {
                    long sweepInterval = Long.parseLong(SearchProperties.getSearchSystemProperty("SHARING_CACHE_SWEEP_INTERVAL", "180000"));
                    Iterator iteUsed = this.oldSearchersMap.keySet().iterator();
                    while (iteUsed.hasNext()) {
                        ZohoIndexSearcher oldSearcher = (ZohoIndexSearcher) iteUsed.next();
                        // Released when unused, or when last accessed longer ago than the sweep
                        // interval even if still referenced. Example: with 180000 ms, a searcher
                        // parked at t is forced out after t+180000.
                        if ((oldSearcher.getRefCount() == 0) || (oldSearcher.getAccessTime() < System.currentTimeMillis() - sweepInterval)) {
                            // ConcurrentHashMap iterators tolerate removal during iteration.
                            this.oldSearchersMap.remove(oldSearcher);
                            oldSearcher.release();
                            LOGGER.debug("Shared Searcher is released by scheduler");
                        }
                    }
                }
            }
        }
        // On shutdown every cached searcher is released regardless of refCount.
        for(ZohoIndexSearcher indexSearcher : cacheMap.values()) {
            indexSearcher.release();
        }
        cacheMap.clear();
    }

}
