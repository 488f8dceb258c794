package com.adventnet.zoho.search.dfslucenecommon;

import com.adventnet.zoho.search.dfs.SearchProperties;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides instances of the searcher caches.
 */
public class SearcherCacheFactory {

    private static final Log LOGGER = LogFactory.getLog(SearcherCacheFactory.class.getName());

    private static final SearcherCache INSTANCE_FOR_SEARCH_OLD_FLOW;
    private static final SearcherCache INSTANCE_FOR_SEARCH;
    private static final SearcherCache INSTANCE_FOR_INDEX;
    /**
     * Filled only in the static block and only read afterwards.
     */
    private static HashMap<String, SearcherCache> separateSearchCacheMap = new HashMap<>();

    static {
        INSTANCE_FOR_SEARCH = new MQSearcherCache("CacheForSearch", 1);
        LOGGER.info("MQ Searcher Cache Instance for search created...");
        INSTANCE_FOR_SEARCH_OLD_FLOW = new DFSSearcherCache();
        LOGGER.info("DFSSearcher Cache Instance for search created...");
        INSTANCE_FOR_INDEX = new MQSearcherCache("CacheForIndex", 2);
        LOGGER.info("MQ Searcher Cache Instance for index created...");
        String servicesName = SearchProperties.getSearchSystemProperty("SEPARATE_SEARCH_CACHED_SERVICES", "");
        // Entries are used exactly as split, without trimming, so "a, b" registers a cache under "
        // b".
        String[] separateSearchCachedServices = servicesName.split(",");
        for (String serviceName : separateSearchCachedServices) {
            String cacheName = "CacheFor" + serviceName + "Search";
            int cacheType = 4;
            separateSearchCacheMap.put(serviceName,new MQSearcherCache(cacheName,cacheType,serviceName));
            LOGGER.info("MQ Searcher Cache Instance for " + serviceName + " search created...");
        }
    }

    /**
     * Not to be instantiated
     */
    private SearcherCacheFactory() {
    }

    /**
     * Get SearcherCache instance
     * @param searcherUsedFor About the searcher usage type (SEARCH/INDEX)
     * @return Searcher Cache instance
     */
    public static SearcherCache getInstance(int searcherUsedFor) {
        return getInstance(searcherUsedFor, null);
    }

    /**
     * Get SearcherCache instance
     * @param searcherUsedFor About the searcher usage type (SEARCH/INDEX)
     * @param serviceName service name
     * @return Searcher Cache instance
     */
    public static SearcherCache getInstance(int searcherUsedFor, String serviceName) {
        // 1 stands for search usage, anything else gets the index cache
        if (searcherUsedFor == 1) {
            if ((serviceName != null) && separateSearchCacheMap.containsKey(serviceName)) {
                LOGGER.debug("Getting from separate cache for service : " + serviceName);
                return separateSearchCacheMap.get(serviceName);
            }
            LOGGER.debug("Getting from searcher cache, service : " + serviceName);
            boolean isNewModelSearcherCache = Boolean.parseBoolean(SearchProperties.getSearchSystemProperty("ENABLE_MQ_CACHE", "false"));
            return isNewModelSearcherCache ? INSTANCE_FOR_SEARCH : INSTANCE_FOR_SEARCH_OLD_FLOW;
        }
        // Index usage ignores serviceName.
        return INSTANCE_FOR_INDEX;
    }

    /**
     * Check if Searcher cache for index enabled
     * @return True if searcher cache for index enabled
     */
    public static boolean isSearcherCacheEnabledForIndex() {
        // INSTANCE_FOR_INDEX is assigned in the static block, so this is true once the class has
        // loaded.
        return INSTANCE_FOR_INDEX != null;
    }
}
