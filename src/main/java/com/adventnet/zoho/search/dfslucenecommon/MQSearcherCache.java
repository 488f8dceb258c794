/*
 * Wraps DFSSearcherCache with a map from each absolute path to the searcher the cache last gave
 * out for it. getFromCache records that searcher, or drops the entry for a stand-alone searcher.
 * getSearcherIfCached consults the map, discards entries whose searcher has been released, and
 * otherwise calls getFromCache again. removeFromCache and removeSearcherFromLRUQueues drop the map
 * entry before the parent's removal, so the map never hands out a searcher the parent has let go.
 */
package com.adventnet.zoho.search.dfslucenecommon;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A named searcher cache (search, index, or one service's search) that keeps, refreshes and
 * sweeps its searchers with DFSSearcherCache's logic. Unlike DFSSearcherCache it answers
 * getSearcherIfCached: it notes which searcher each path got from the cache, and when that
 * searcher is still open it is taken through getFromCache (refreshed when asked, its reference
 * count raised), so it must be given back through returnToCache.
 */
public class MQSearcherCache extends DFSSearcherCache {

	private static final Log LOGGER = LogFactory.getLog(MQSearcherCache.class.getName());

	/**
	 * The searcher last handed out from the cache for each absolute path. A searcher the sweeper
	 * has released since is dropped at the next lookup.
	 */
	private final ConcurrentHashMap<String, ZohoIndexSearcher> cachedSearchers = new ConcurrentHashMap<>();

	public MQSearcherCache(String cacheName, int cacheType) {
		this(cacheName, cacheType, null);
	}

	public MQSearcherCache(String cacheName, int cacheType, String serviceName) {
		// cacheType and serviceName are used only in this log line.
		setName(cacheName);
		LOGGER.info("Searcher cache " + cacheName + " of type " + cacheType + " started" + (serviceName == null ? "" : " for service " + serviceName));
	}

	@Override
	public ZohoIndexSearcher getFromCache(File absPath, boolean forceRefreshSearcher, String luceneVersion, int refreshInterval) throws Exception {
		ZohoIndexSearcher searcher = super.getFromCache(absPath, forceRefreshSearcher, luceneVersion, refreshInterval);
		// State 3 is a stand-alone searcher, left out of the full cache.
		if (searcher.getSearcherState() == 3) {
			// The path's entry is removed, so getSearcherIfCached returns null for it rather than
			// an older full-cache searcher.
			cachedSearchers.remove(absPath.getAbsolutePath());
		} else {
			// Replaces any earlier searcher for the path, so only the latest one handed out is
			// remembered.
			cachedSearchers.put(absPath.getAbsolutePath(), searcher);
		}
		return searcher;
	}

	@Override
	public ZohoIndexSearcher getSearcherIfCached(File absPath, boolean forceRefreshSearcher, String luceneVersion, int refreshInterval) {
		String key = absPath.getAbsolutePath();
		ZohoIndexSearcher cached = cachedSearchers.get(key);
		if (cached == null) {
			return null;
		}
		// A searcher whose index searcher is null has been released.
		if (cached.getIndexSearcher() == null) {
			// The two-argument remove deletes the entry only if it still maps to this searcher, so
			// a newer searcher another thread has just put stays.
			cachedSearchers.remove(key, cached);
			return null;
		}
		try {
			// Going through getFromCache raises the reference count and updates the map entry
			// again, so every non-null result must be given back through returnToCache.
			return getFromCache(absPath, forceRefreshSearcher, luceneVersion, refreshInterval);
		} catch (Exception e) {
			// A failure is logged and reported as a cache miss, so the caller can open the
			// searcher another way.
			LOGGER.warn("Cached searcher could not be taken, the directory is: " + absPath, e);
			return null;
		}
	}

	@Override
	public void removeFromCache(File absPath, String luceneVersion) {
		// The map entry goes first, so a concurrent getSearcherIfCached cannot pick up the
		// searcher while the parent removes it.
		cachedSearchers.remove(absPath.getAbsolutePath());
		super.removeFromCache(absPath, luceneVersion);
	}

	@Override
	public ZohoIndexSearcher removeSearcherFromLRUQueues(String absolutePath) {
		cachedSearchers.remove(absolutePath);
		return super.removeSearcherFromLRUQueues(absolutePath);
	}
}
