/*
 * Keeps one shared index searcher per index directory, with a background thread that evicts idle
 * ones. Callers take a searcher with getFromCache, which may refresh or create it, and hand it
 * back with returnToCache, which lowers its reference count. Searchers that leave the cache while
 * still referenced move to oldSearchersMap. They are released by returnToCache or by the
 * background loop once their count reaches zero. Work on one path is serialized on a lock object
 * from keyMap, while the loop in run holds this object's monitor; signalShutDown ends the loop,
 * which then releases the searchers still cached.
 */
package com.adventnet.zoho.search.dfslucenecommon;

import com.adventnet.zoho.search.dfs.DFSDataCollectionUtil;
import com.adventnet.zoho.search.dfs.SearchProperties;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DFSSearcherCache extends Thread implements SearcherCache {

    public static final Log LOGGER = LogFactory.getLog(DFSSearcherCache.class.getName());

    /**
     * Set only by signalShutDown under this object's monitor; run reads it through isShutDown
     * inside the same monitor.
     */
    private boolean shutDown;

    // Cached searchers, keyed by the absolute index path.
    private final ConcurrentHashMap<String, ZohoIndexSearcher> cacheMap = new ConcurrentHashMap<>();

    // Searchers taken out of the cache while still referenced; released once no longer in use.
    private ConcurrentHashMap<ZohoIndexSearcher, String> oldSearchersMap = new ConcurrentHashMap<ZohoIndexSearcher, String>();

    // The same path must always map to the same lock object.
    private final ConcurrentHashMap<String, String> keyMap = new ConcurrentHashMap<>();

    /**
     * The eviction loop in run starts as soon as an instance is constructed.
     */
    public DFSSearcherCache() {
        this.start();
    }

    /**
     * Holding the monitor makes notify legal, and notify wakes run from its timed wait, so
     * shutdown does not have to wait out WAIT_INTERVAL.
     */
    public synchronized void signalShutDown() {
        shutDown = true;
        notify();
    }

    public boolean isShutDown() {
        return shutDown;
    }

    @Override
    public ZohoIndexSearcher getFromCache(File absPath, String luceneVersion) throws Exception {
        return getFromCache(absPath, false, luceneVersion, -1);
    }

    @Override
    public ZohoIndexSearcher getFromCache(File absPath, String luceneVersion, int refreshInterval) throws Exception {
        return getFromCache(absPath, false, luceneVersion, refreshInterval);
    }

    @Override
    public ZohoIndexSearcher getSearcherIfCached(File absPath, boolean forceRefreshSearcher, String luceneVersion) {
        return getSearcherIfCached(absPath, forceRefreshSearcher, luceneVersion, -1);
    }

    @Override
    public ZohoIndexSearcher getSearcherIfCached(File absPath, boolean forceRefreshSearcher, String luceneVersion, int refreshInterval) {
        return null;
    }

    @Override
    public ZohoIndexSearcher getFromCache(File absPath, boolean forceRefreshSearcher, String luceneVersion) throws Exception {
        return getFromCache(absPath, forceRefreshSearcher, luceneVersion, -1);
    }

    @Override
    public ZohoIndexSearcher getFromCache(File absPath, boolean forceRefreshSearcher, String luceneVersion, int refreshInterval) throws Exception {
        // keyMap gives back one canonical String per path: putIfAbsent keeps the first instance
        // stored and get returns it, so threads working on the same path lock the same object
        // while different paths proceed in parallel.
        String key = absPath.getAbsolutePath();
        keyMap.putIfAbsent(key, key);
        String syncKeyObj = keyMap.get(key);
        synchronized (syncKeyObj) {
            ZohoIndexSearcher oldZohoSearcher = null;
            // While the entry is out of the map, the background loop, which does not take this
            // lock, finds nothing to evict for this path; each branch below either puts a searcher
            // back or leaves the path uncached.
            oldZohoSearcher = cacheMap.remove(key);
            if (oldZohoSearcher != null) {
                // A refreshInterval of zero or less falls back to REFRESH_SEARCHER_DELAY, which is
                // 60000 by default.
                int timeDelay = (refreshInterval > 0) ? refreshInterval : Integer.parseInt(SearchProperties.getSearchSystemProperty("REFRESH_SEARCHER_DELAY", "60000"));
                ZohoIndexSearcher newZohoSearcher = null;
                // Refreshes when forced or when the last refresh is at least timeDelay old: with a
                // delay of 60000, a last refresh at 100000 and now at 170000, 100000 <= 110000, so
                // refreshSearcher is called.
                if (forceRefreshSearcher || oldZohoSearcher.getLastRefreshSearcherTime() <= System.currentTimeMillis() - timeDelay) {
                    newZohoSearcher = oldZohoSearcher.refreshSearcher();
                }
                // A null result or the same instance means nothing changed, so the old searcher is
                // served as a cache hit.
                if (newZohoSearcher != null && oldZohoSearcher != newZohoSearcher) {
                    // The replaced searcher is released at once only if nobody holds it; otherwise
                    // it waits in oldSearchersMap until returnToCache or run sees its count reach
                    // zero.
                    if (oldZohoSearcher.getRefCount() == 0) {
                        LOGGER.trace("Searcher released while refreshing, the directory is: " + absPath);
                        oldZohoSearcher.release();
                    } else {
                        oldSearchersMap.put(oldZohoSearcher, key);
                        LOGGER.debug("Searcher added to oldSearcherMap in getFromCache(), the directory is: " + absPath);
                    }
                    newZohoSearcher.setSearcherState(2);
                    cacheMap.put(key, newZohoSearcher);
                    return newZohoSearcher;
                } else {
                    LOGGER.debug("Searcher obtained from cache, the directory is: " + absPath);
                    oldZohoSearcher.setSearcherState(1);
                    // Reference count and access time drive later release: returnToCache lowers
                    // the count, and run evicts only searchers whose access time is older than
                    // WARM_INTERVAL.
                    oldZohoSearcher.increaseRefCount();
                    oldZohoSearcher.setAccessTime();
                    cacheMap.put(key, oldZohoSearcher);
                    return oldZohoSearcher;
                }
            } else {
                // The searcher is built while only the path lock is held, so its construction does
                // not block other paths.
                ZohoIndexSearcher newZohoIndexSearcher = new ZohoIndexSearcher(absPath, false, luceneVersion);
                int cacheMapSize = Integer.parseInt(SearchProperties.getSearchSystemProperty("CACHE_MAP_SIZE", "200"));
                // Locking cacheMap makes the size check and the insert one step, so concurrent
                // misses on different paths cannot together push the cache past CACHE_MAP_SIZE.
                synchronized (cacheMap) {
                    if (cacheMap.size() < cacheMapSize) {
                        LOGGER.debug("Adding to cache the new block:" + absPath);
                        newZohoIndexSearcher.setSearcherState(0);
                        cacheMap.putIfAbsent(key, newZohoIndexSearcher);
                        try {
                            DFSDataCollectionUtil.miDFSCacheAvgCount(cacheMap.size());
                        } catch (Exception e) {
                            LOGGER.warn("Exception while send stats to mi", e);
                        }
                    } else {
                        //Stand alone searcher, has not been added to any of the list
                        LOGGER.debug("Stand alone searcher is created, the directory is : " + absPath);
                        // At the limit, for example 200 entries with the default size, the
                        // searcher is handed out uncached; returnToCache releases it once its
                        // count drops to zero, because cacheMap does not hold it.
                        newZohoIndexSearcher.setSearcherState(3);
                    }
                }
                return newZohoIndexSearcher;
            }
        }
    }

    @Override
    public void returnToCache(ZohoIndexSearcher searcher, String luceneVersion) {
        if (searcher == null) {
            return;
        }
        String key = searcher.getPath();
        keyMap.putIfAbsent(key, key);
        String syncKeyObj = keyMap.get(key);
        synchronized (syncKeyObj) {
            searcher.decreaseRefCount();
            searcher.resetSearcherState();
            // A searcher still in cacheMap stays cached even at count zero; only old searchers and
            // stand-alone ones are released here. containsValue scans every cache entry.
            if (oldSearchersMap.containsKey(searcher) && searcher.getRefCount() == 0) {
                LOGGER.debug("Old searcher released in returnToCache(), the directory is: " + syncKeyObj);
                oldSearchersMap.remove(searcher);
                searcher.release();
            } else if (!cacheMap.containsValue(searcher) && searcher.getRefCount() == 0) {
                LOGGER.debug("Stand alone searcher released, the directory is: " + syncKeyObj);
                searcher.release();
            }
        }
    }

    @Override
    public void removeFromCache(File absPath, String luceneVersion) {
        String key = absPath.getAbsolutePath();
        keyMap.putIfAbsent(key, key);
        String syncKeyObj = keyMap.get(key);
        synchronized (syncKeyObj) {
            ZohoIndexSearcher zohoIndexSearcher = cacheMap.remove(key);
            if (zohoIndexSearcher != null) {
                // With references outstanding the searcher cannot be released yet, so it is parked
                // in oldSearchersMap for later release.
                if (zohoIndexSearcher.getRefCount() == 0) {
                    LOGGER.info("Searcher removed from cache , the directory is: " + absPath);
                    zohoIndexSearcher.release();
                } else {
                    oldSearchersMap.put(zohoIndexSearcher, key);
                    LOGGER.debug("Searcher added to oldSearcherMap in removeFromCache(), the directory is: " + absPath);
                }
            }
        }
    }

    @Override
    public ZohoIndexSearcher removeSearcherFromLRUQueues(String absolutePath) {
        // The searcher is returned without being released or parked, so the caller takes over its
        // lifetime; the result is null when the path is not cached.
        if (cacheMap.containsKey(absolutePath)) {
            return cacheMap.remove(absolutePath);
        }
        return null;
    }

    @Override
    public void removeSearcherFromOldSearcherMap(String serviceName, String absolutePath) {
        // Scans every old searcher, because the map is keyed by searcher rather than by path;
        // serviceName is used only in the log message.
        for (ZohoIndexSearcher indexSearcher : oldSearchersMap.keySet()) {
            if (oldSearchersMap.get(indexSearcher).equals(absolutePath)) {
                // The entry is dropped only when the searcher is released, so after the exception
                // below this searcher is still tracked in oldSearchersMap.
                if (indexSearcher.getRefCount() == 0) {
                    oldSearchersMap.remove(indexSearcher);
                    indexSearcher.release();
                    LOGGER.info("Removed the searcher cache for service " + serviceName + "for the path " + absolutePath);
                } else {
                    throw new UncheckedIOException(new IOException("Searcher has a reference count. So retrying"));
                }
            }
        }
    }

    @Override
    public void addSearcherToOldSearcherMap(String absolutePath, ZohoIndexSearcher searcher) {
        // Hands a searcher over for deferred release by returnToCache or run once its count
        // reaches zero.
        oldSearchersMap.put(searcher, absolutePath);
        LOGGER.debug("Searcher added to oldSearcherMap in addSearcherToOldSearcherMap(), the directory is: " + absolutePath);
    }

    @Override
    public void run() {
        LOGGER.info("Timer thread for index searcher cache started...");
        // This local flag shadows the field and ends the loop once isShutDown reports true.
        boolean shutDown = false;
        while (!shutDown) {
            synchronized (this) {
                if (!isShutDown()) {

                    long now = System.currentTimeMillis();
                    long waitInterval = Long.parseLong(SearchProperties.getSearchSystemProperty("WAIT_INTERVAL", "20000"));
                    long until = waitInterval + now;
                    // The check skips the wait when WAIT_INTERVAL is zero or negative, since
                    // wait(0) would block until notified and a negative timeout throws
                    // IllegalArgumentException; with 0, until equals now and the loop goes
                    // straight to eviction.
                    if (until > now) {
                        try {
                            // signalShutDown() wakes this wait early
                            wait(until - now);
                        } catch (InterruptedException e) {
                            LOGGER.fatal("Interrupted exception: ", e);
                        }
                    }
                }
                shutDown = isShutDown();
                if (!shutDown) {
                    long warmInterval = Long.parseLong(SearchProperties.getSearchSystemProperty("WARM_INTERVAL", "60000"));
                    Iterator cacheIte = cacheMap.values().iterator();
                    int cacheMapSize = Integer.parseInt(SearchProperties.getSearchSystemProperty("CACHE_MAP_SIZE", "200"));
                    LOGGER.debug("Scheduler started, size of cacheMap: " + cacheMap.size() + " threshold value: " + (cacheMapSize / 2));
                    // Cached searchers are evicted only above half the limit: with the default of
                    // 200, eviction runs once more than 100 entries are cached.
                    if (cacheMap.size() > cacheMapSize / 2) {
                        while (cacheIte.hasNext()) {
                            ZohoIndexSearcher pointedSearcher = (ZohoIndexSearcher) cacheIte.next();
                            if (pointedSearcher.getAccessTime() <= System.currentTimeMillis() - warmInterval) {
                                // Removing by path returns null when another thread has taken the
                                // entry first, such as getFromCache holding it out during its
                                // work.
                                ZohoIndexSearcher retrivedSearcher = cacheMap.remove(pointedSearcher.getPath());
                                if (retrivedSearcher != null) {

                                    // Rechecked with a fresh clock. A searcher touched in between,
                                    // or still referenced, goes to oldSearchersMap instead of
                                    // being released.
                                    if (retrivedSearcher.getAccessTime() < System.currentTimeMillis() - warmInterval && retrivedSearcher.getRefCount() == 0) {
                                        LOGGER.debug("Searcher is released by scheduler, the  directory is: " + retrivedSearcher.getPath());
                                        retrivedSearcher.release();
                                    } else {
                                        LOGGER.debug("Searcher added to oldSearcherMap in scheduler, the  directory is: " + retrivedSearcher.getPath());
                                        oldSearchersMap.put(retrivedSearcher, retrivedSearcher.getPath());
                                    }
                                }
                            }
                        }
                    }

                    // ConcurrentHashMap iterators are weakly consistent, so removing entries while
                    // iterating raises no ConcurrentModificationException.
                    Iterator iteUsed = oldSearchersMap.keySet().iterator();
                    while (iteUsed.hasNext()) {
                        ZohoIndexSearcher oldSearcher = (ZohoIndexSearcher) iteUsed.next();
                        // Old searchers are released once idle and no longer referenced.
                        if (oldSearcher.getAccessTime() < System.currentTimeMillis() - warmInterval && oldSearcher.getRefCount() == 0) {
                            LOGGER.debug("Old searcher released in scheduler, the directory is: " + oldSearcher.getPath());
                            oldSearchersMap.remove(oldSearcher);
                            oldSearcher.release();
                        }
                    }
                }
            }
        }
        // After shutdown each searcher still in cacheMap is released and the map is emptied.
        for (ZohoIndexSearcher indexSearcher : cacheMap.values()) {
            indexSearcher.release();
        }
        cacheMap.clear();
    }

}
