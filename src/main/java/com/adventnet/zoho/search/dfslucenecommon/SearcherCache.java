/*
 * Hands out ZohoIndexSearcher instances for an index directory and a version string, with optional
 * forced refresh and a refresh delay in the fuller overloads. Searchers taken through getFromCache
 * are handed back through returnToCache with the same version. Other methods drop a path's
 * searcher or move searchers between the LRU queues and a map of old searchers.
 */
package com.adventnet.zoho.search.dfslucenecommon;

import java.io.File;

public interface SearcherCache {
  ZohoIndexSearcher getFromCache(File absPath, String version) throws Exception;

  ZohoIndexSearcher getFromCache(File absPath, String version, int refreshSearcherDelay) throws Exception;

  ZohoIndexSearcher getFromCache(File absPath, boolean forceRefreshSearcher, String version, int refreshSearcherDelay) throws Exception;

  ZohoIndexSearcher getFromCache(File absPath, boolean forceRefreshSearcher, String version) throws Exception;

  ZohoIndexSearcher getSearcherIfCached(File absPath, boolean forceRefreshSearcher, String version, int refreshSearcherDelay);

  ZohoIndexSearcher getSearcherIfCached(File absPath, boolean forceRefreshSearcher, String version);

  void returnToCache(ZohoIndexSearcher searcher, String version);

  void removeFromCache(File path, String version);

  ZohoIndexSearcher removeSearcherFromLRUQueues(String absPath);

  void removeSearcherFromOldSearcherMap(String serviceName, String absolutePath);

  void addSearcherToOldSearcherMap(String path, ZohoIndexSearcher zohoSearcher);
}
