/*
 * Does the same eviction as the indexer for the searcher-side cache, and also blocks queries on
 * paths under a destructive operation. checkAndRemoveSearcherInCache marks a path in a static set
 * and releases or parks its cached searcher. While the path is marked, search throws for it and
 * isSearcherCacheNeedToEnable refuses to cache it. removePathInNewSearcherList clears the mark.
 */
package com.adventnet.zoho.dfslucene9;

import com.adventnet.zoho.search.dfslucene9.Lucene9Searcher;
import com.adventnet.zoho.search.dfslucenecommon.SearcherCache;
import com.adventnet.zoho.search.dfslucenecommon.SearcherCacheFactory;
import com.adventnet.zoho.search.dfslucenecommon.ZohoIndexSearcher;
import com.adventnet.zoho.search.internal.ZSComponent;
import com.zoho.conf.Configuration;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OPLucene9Searcher extends Lucene9Searcher {

    private static final Log LOGGER =  LogFactory.getLog(OPLucene9Searcher.class.getName());

    /**
     * This set is separate from the indexer's, so each side is marked and cleared on its own.
     */
    private static Set<String> pathForCreateNewSearcher = ConcurrentHashMap.newKeySet();

    public OPLucene9Searcher() {
    }

    @Override
    public String search(String searchQueryJsonStr) throws Exception {
        // The path checked comes from the file-system client rather than from the query JSON, and
        // is made canonical before the lookup.
        String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
        chunkID = new File(chunkID).getCanonicalPath();
        // A marked path fails fast with a checked Exception instead of reaching a searcher that
        // may have been released or parked.
        if (pathForCreateNewSearcher.contains(chunkID)) {
            LOGGER.fatal("Destructive operation like delete, rename or restore happens. So,search failed. Search will work after the operation.");
            throw new Exception("Destructive operation like delete, rename or restore happens. So,search failed. Search will work after the operation.");
        }
        return super.search(searchQueryJsonStr);
    }

    public void checkAndRemoveSearcherInCache(HashMap removeCacheMap) throws Exception {
        String serviceName = (String)removeCacheMap.get("service");
        String absolutePath = (String)removeCacheMap.get("dfs_absolute_path");
        // Interning makes every thread that uses the same path text, in this class or the indexer
        // class, share one lock.
        synchronized (absolutePath.intern()){
            File file = new File(absolutePath);
            if (file != null && file.exists()) {
                SearcherCache searcherCache = SearcherCacheFactory.getInstance(1, serviceName);
                ZohoIndexSearcher searcher = searcherCache.removeSearcherFromLRUQueues(absolutePath);
                // Marking before the refcount check keeps the path blocked even when the busy case
                // throws. The retry then finds no LRU entry and clears the parked searcher from
                // the old-searcher map instead.
                pathForCreateNewSearcher.add(absolutePath);
                if(searcher != null){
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
                    SearcherCacheFactory.getInstance(1, serviceName).removeSearcherFromOldSearcherMap(serviceName, absolutePath);
                }
            }
        }
    }

    @Override
    protected boolean isSearcherCacheNeedToEnable(String chunkId) throws Exception {

        // Defaults to true; false disables caching for every path.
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
        // This is an exact string match, so the argument must be the same text that was marked.
        pathForCreateNewSearcher.remove(absolutePath);
        LOGGER.info("Removed the path in New Searcher List for serviceName " + serviceName + " for the path " + absolutePath);
    }

}
