/*
 * Evicts an index path's searcher from the indexer-side cache before a destructive operation and
 * keeps that path uncached until it is released. checkAndRemoveSearcherInCache marks the path in a
 * static set. It then releases an idle searcher, or parks a busy one and throws so the caller
 * retries. isSearcherCacheNeedToEnable refuses caching for marked paths, and
 * removePathInNewSearcherList clears the mark.
 */
package com.adventnet.zoho.dfslucene9;

import com.adventnet.zoho.search.dfslucene9.Lucene9Indexer;
import com.adventnet.zoho.search.dfslucenecommon.SearcherCache;
import com.adventnet.zoho.search.dfslucenecommon.SearcherCacheFactory;
import com.adventnet.zoho.search.dfslucenecommon.ZohoIndexSearcher;
import com.zoho.conf.Configuration;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OPLucene9Indexer extends Lucene9Indexer {

    private static final Log LOGGER =  LogFactory.getLog(OPLucene9Indexer.class.getName());

    private static Set<String> pathForCreateNewSearcher = ConcurrentHashMap.newKeySet();

    public void checkAndRemoveSearcherInCache(HashMap removeCacheMap) throws Exception {
        String serviceName = (String) removeCacheMap.get("service");
        String absolutePath = (String)removeCacheMap.get("dfs_absolute_path");
        // Interned strings are shared across the JVM, so every caller locking the same path text,
        // here or in the searcher class, waits on one monitor.
        synchronized (absolutePath.intern()){
            File file = new File(absolutePath);
            // A path with no file on disk is left unmarked and untouched.
            if(file != null && file.exists()){
                SearcherCache searcherCache = SearcherCacheFactory.getInstance(2, serviceName);
                ZohoIndexSearcher searcher = searcherCache.removeSearcherFromLRUQueues(absolutePath);
                // The path is marked before the refcount check, so the mark survives the throw
                // below. On the retry the searcher is no longer in the LRU queues, so the else
                // branch drops it from the old-searcher map.
                pathForCreateNewSearcher.add(absolutePath);
                if (searcher != null) {
                    if (searcher.getRefCount() == 0) {
                        searcher.release();
                        LOGGER.info("Removed the searcher cache for service " + serviceName + " for the path " + absolutePath);
                    }
                    else{
                        searcherCache.addSearcherToOldSearcherMap(absolutePath, searcher);
                        throw new UncheckedIOException(new IOException("Searcher has a reference count. So retrying"));
                    }
                }
                else{
                    SearcherCacheFactory.getInstance(2, serviceName).removeSearcherFromOldSearcherMap(serviceName, absolutePath);
                }
            }
        }
    }

    @Override
    protected boolean isSearcherCacheNeedToEnable(String chunkId) throws Exception {

        // Defaults to true; false turns caching off for every path.
        boolean isCache = Configuration.getBoolean("is.searcher.cache.enable", "true");
        chunkId = new File(chunkId).getCanonicalPath();
        if (isCache && (!pathForCreateNewSearcher.contains(chunkId))) {
            return true;
        }
        return false;
    }

    public void removePathInNewSearcherList(HashMap removeCacheMap) throws Exception {
        String serviceName = (String) removeCacheMap.get("service");
        String absolutePath = (String)removeCacheMap.get("dfs_absolute_path");
        // Matches only the exact string that was added, with no canonical conversion.
        pathForCreateNewSearcher.remove(absolutePath);
        LOGGER.info("Removed the path in New Searcher List for serviceName " + serviceName + " for the path " + absolutePath);
    }

}
