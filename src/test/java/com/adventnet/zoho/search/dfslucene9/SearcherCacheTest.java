/*
 * Exercises the searcher caches through searches and through direct calls on the caches that
 * SearcherCacheFactory hands out: type 1 with a service for searches and type 2 for the indexer,
 * plus MQSearcherCache and SharingCache. Each test indexes two hello documents into its own chunk.
 * It then checks each searcher's state, its reference count and whether its IndexSearcher is still
 * open. restore puts back any system property a test changed through set. Every searcher taken
 * from a cache is returned before the test ends, so no count is left over in the path-keyed
 * caches.
 */
package com.adventnet.zoho.search.dfslucene9;

import static com.adventnet.zoho.search.dfslucene9.HostCalls.*;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.zoho.dfslucene9.OPLucene9Indexer;
import com.adventnet.zoho.dfslucene9.OPLucene9Searcher;
import com.adventnet.zoho.search.dfslucenecommon.DFSSearcherCache;
import com.adventnet.zoho.search.dfslucenecommon.MQSearcherCache;
import com.adventnet.zoho.search.dfslucenecommon.SearcherCache;
import com.adventnet.zoho.search.dfslucenecommon.SearcherCacheFactory;
import com.adventnet.zoho.search.dfslucenecommon.SharingCache;
import com.adventnet.zoho.search.dfslucenecommon.ZohoIndexSearcher;

import java.io.File;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Searches served from the searcher caches, warming and dropping cached searchers, and the guarded
 * paths. Each test indexes two documents with "hello" in a fresh chunk; the caches are keyed by
 * the chunk's path, so tests do not meet each other's searchers.
 */
class SearcherCacheTest {

	@TempDir
	Path chunk;

	/**
	 * The chunk as a File, which is the key the caches are looked up by.
	 */
	private File file;
	/**
	 * Holds each changed property's value from before the test, or null when it was unset.
	 */
	private final Map<String, String> saved = new HashMap<>();

	@BeforeEach
	void indexTwo() throws Exception {
		file = chunk.toFile();
		bulk(chunk, batch(properties(), change(INDEX, 1, blob("mail_1", "title", "Hello world")), change(INDEX, 2, blob("mail_2", "title", "Second hello"))));
	}

	/**
	 * The settings are read at each call (ENABLE_SEARCHER_CACHE_FOR_INDEXING_SRO when an indexer is
	 * made), so setting them for one test and restoring them after is enough.
	 */
	private void set(String key, String value) {
		// putIfAbsent keeps the value from before the first set, so setting the same key twice in
		// one test still restores the original value.
		saved.putIfAbsent(key, System.getProperty(key));
		System.setProperty(key, value);
	}

	@AfterEach
	void restore() {
		saved.forEach((key, value) -> {
			// A property that had no value before is cleared, since setProperty rejects a null
			// value.
			if (value == null) {
				System.clearProperty(key);
			} else {
				System.setProperty(key, value);
			}
		});
	}

	private void addThird() throws Exception {
		bulk(chunk, batch(properties(), change(INDEX, 3, blob("mail_3", "title", "Third hello"))));
	}

	private int hits(JSONObject request) throws Exception {
		// Both indexed documents contain hello, so res_count is 2 until addThird runs.
		return search(chunk, "title:hello", request.put("noOfResults", 10)).getInt("res_count");
	}

	@Test
	void defaultCacheServesSearchesUntilRefreshed() throws Exception {
		assertEquals(2, hits(new JSONObject()));
		assertEquals(DFSSearcherCache.class, SearcherCacheFactory.getInstance(1, "mail").getClass());
		addThird();
		assertEquals(2, hits(new JSONObject()), "the cached reader is kept for REFRESH_SEARCHER_DELAY");
		// refreshSearcherCache makes this search open a new reader, which sees the third document.
		assertEquals(3, hits(new JSONObject().put("refreshSearcherCache", true)));
		set("REFRESH_SEARCHER_DELAY", "0");
		// This second addThird indexes another hello document. With the delay at 0 the next search
		// sees it without a refresh, giving 4 hits.
		addThird();
		assertEquals(4, hits(new JSONObject()));
	}

	@Test
	void refreshReleasesAReplacedSearcherAtItsLastReturn() throws Exception {
		SearcherCache cache = SearcherCacheFactory.getInstance(1, "mail");
		// The first get opens a searcher with state 0. A second get on the same path returns that
		// same searcher with state 1 and a reference count of 2.
		ZohoIndexSearcher held = cache.getFromCache(file, "l9");
		assertEquals(0, held.getSearcherState());
		assertSame(held, cache.getFromCache(file, "l9"));
		assertEquals(1, held.getSearcherState());
		assertEquals(2, held.getRefCount());
		// One return leaves the searcher held once, so the refresh below cannot release it yet.
		cache.returnToCache(held, "l9");
		addThird();
		// The true argument forces a new searcher over the index, which now holds three documents.
		ZohoIndexSearcher fresh = cache.getFromCache(file, true, "l9");
		assertNotSame(held, fresh);
		assertEquals(3, fresh.getIndexSearcher().getIndexReader().numDocs());
		assertNotNull(held.getIndexSearcher(), "still held once");
		cache.returnToCache(held, "l9");
		// The last return of the replaced searcher closes its IndexSearcher, while fresh, which is
		// still cached, stays open at count 0.
		assertNull(held.getIndexSearcher());
		cache.returnToCache(fresh, "l9");
		assertEquals(0, fresh.getRefCount());
		assertNotNull(fresh.getIndexSearcher(), "a cached searcher stays open at count 0");
	}

	/**
	 * The sweep takes idle searchers out of a cache over half full, but releases none that is still
	 * held.
	 */
	@Test
	void sweepKeepsAHeldSearcherOpen() throws Exception {
		set("WAIT_INTERVAL", "20");
		set("WARM_INTERVAL", "0");
		set("CACHE_MAP_SIZE", "1");
		// A cache of the test's own rather than the factory's, so the 20 ms wait, zero warm
		// interval and one-entry map apply only here.
		DFSSearcherCache cache = new DFSSearcherCache();
		try {
			ZohoIndexSearcher held = cache.getFromCache(file, "l9");
			// 300 ms spans many 20 ms waits, which gives the sweep time to run while held is still
			// taken.
			Thread.sleep(300);
			assertNotNull(held.getIndexSearcher(), "held past the warm interval");
			cache.returnToCache(held, "l9");
		} finally {
			// Shuts this cache down even when an assertion fails, so it does not outlive the test.
			cache.signalShutDown();
		}
	}

	@Test
	void mqCacheServesSearchesWhenEnabled() throws Exception {
		set("ENABLE_MQ_CACHE", "true");
		assertEquals(2, hits(new JSONObject()));
		SearcherCache cache = SearcherCacheFactory.getInstance(1, "mail");
		assertInstanceOf(MQSearcherCache.class, cache);
		// The search left its searcher in the MQ cache. Finding it gives state 1 and a count of 1,
		// which is this call's own hold, so the search gave its searcher back.
		ZohoIndexSearcher cached = cache.getSearcherIfCached(file, false, "l9");
		assertEquals(1, cached.getSearcherState());
		assertEquals(1, cached.getRefCount());
		cache.returnToCache(cached, "l9");
	}

	/**
	 * SEPARATE_SEARCH_CACHED_SERVICES is read once, when SearcherCacheFactory loads, so the search
	 * runs in a class loader of its own that loads the project's classes afresh.
	 */
	@Test
	void separateServiceCacheIsReadAtFactoryLoad() throws Exception {
		set("SEPARATE_SEARCH_CACHED_SERVICES", "mail");
		URL classes = SearcherCacheFactory.class.getProtectionDomain().getCodeSource().getLocation();
		// Loads project classes child first: names under com.adventnet.zoho.search. are defined by
		// this loader from the same location, while everything else, such as JUnit and org.json,
		// comes from the test's loader.
		try (URLClassLoader fresh = new URLClassLoader(new URL[] {classes}, getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// The per-name lock stops two threads from defining the same class twice in this
				// loader.
				synchronized (getClassLoadingLock(name)) {
					Class<?> loaded = findLoadedClass(name);
					if (loaded == null && name.startsWith("com.adventnet.zoho.search.")) {
						try {
							loaded = findClass(name);
						} catch (ClassNotFoundException e) {
							// not a project class
						}
					}
					// findClass fails for project classes that are not at that location, and those
					// fall back to the parent loader.
					return loaded != null ? loaded : super.loadClass(name, resolve);
				}
			}
		}) {
			// The fresh classes have statics of their own, so the chunk path is set by reflection
			// through the fresh ZSComponent; setPath would reach only the test loader's copy.
			Object pathClient = fresh.loadClass("com.adventnet.zoho.search.internal.ZSComponent").getMethod("getFSMethodClient").invoke(null);
			pathClient.getClass().getMethod("setCurrentPath", String.class).invoke(pathClient, chunk.toString());
			Object searcher = fresh.loadClass(Lucene9Searcher.class.getName()).getConstructor().newInstance();
			String request = new JSONObject().put("serviceName", "mail").put("searchQuery", "title:hello").toString();
			assertEquals(2, new JSONObject((String) searcher.getClass().getMethod("search", String.class).invoke(searcher, request)).getInt("res_count"));
			Object cache = fresh.loadClass(SearcherCacheFactory.class.getName()).getMethod("getInstance", int.class, String.class).invoke(null, 1, "mail");
			// With mail listed in the property, the factory gives mail a cache thread of its own,
			// named after the service.
			assertEquals("CacheFormailSearch", ((Thread) cache).getName());
			assertNotNull(cache.getClass().getMethod("getSearcherIfCached", File.class, boolean.class, String.class).invoke(cache, file, false, "l9"));
		}
	}

	@Test
	void sharedCacheServesRequestsThatAskForIt() throws Exception {
		assertEquals(2, hits(new JSONObject().put("sharedCache", true)));
		// The shared cache holds the searcher that the sharedCache search opened: it has state 1
		// and is flagged as a shared index.
		ZohoIndexSearcher shared = SharingCache.getInstance().getFromCache(file, "l9", -1);
		assertEquals(1, shared.getSearcherState());
		assertTrue(shared.isSharedIndex());
		SharingCache.getInstance().returnToCache(shared);
	}

	@Test
	void disabledCacheOpensTheIndexDirectly() throws Exception {
		set("is.searcher.cache.enable", "false");
		assertEquals(2, hits(new JSONObject()));
		addThird();
		// No reader is cached, so the third document is seen without any refresh.
		assertEquals(3, hits(new JSONObject()));
		ZohoIndexSearcher searcher = SearcherCacheFactory.getInstance(1, "mail").getFromCache(file, "l9");
		assertEquals(0, searcher.getSearcherState(), "no search put a searcher in the cache");
		SearcherCacheFactory.getInstance(1, "mail").returnToCache(searcher, "l9");
	}

	@Test
	void indexerKeepsItsSearcherInTheIndexCache() throws Exception {
		set("ENABLE_SEARCHER_CACHE_FOR_INDEXING_SRO", "true");
		// With the setting on, the update leaves its searcher in the type 2 index cache.
		bulk(chunk, batch(properties(), change(UPDATE_INDEX, 3, blob("mail_1", "title", "Hello again"))));
		ZohoIndexSearcher cached = SearcherCacheFactory.getInstance(2).getSearcherIfCached(file, false, "l9");
		assertEquals(1, cached.getRefCount(), "the indexer gave its searcher back");
		SearcherCacheFactory.getInstance(2).returnToCache(cached, "l9");
		// The single hit for title:again is the updated mail_1.
		assertEquals(1, search(chunk, "title:again").getInt("res_count"));
	}

	@Test
	void warmedSearchersGoBackToTheirCache() throws Exception {
		// A mutable map, because isSharedIndex is added and then changed between the two warm
		// calls.
		HashMap<String, Object> warm = new HashMap<>(Map.of("service", "mail", "query", "title:hello"));
		setPath(chunk);
		warm.put("isSharedIndex", false);
		// Not shared: warming puts the searcher in the service's cache, where it is found with
		// state 1.
		new Lucene9Searcher().warmSearcher(warm);
		ZohoIndexSearcher warmed = SearcherCacheFactory.getInstance(1, "mail").getFromCache(file, "l9");
		assertEquals(1, warmed.getSearcherState());
		SearcherCacheFactory.getInstance(1, "mail").returnToCache(warmed, "l9");
		warm.put("isSharedIndex", true);
		// Shared: this time warming goes to SharingCache.
		new Lucene9Searcher().warmSearcher(warm);
		assertEquals(2, hits(new JSONObject().put("sharedCache", true)), "the shared searcher is still open");
	}

	@Test
	void removeFromSharedCacheDropsThePathsSearcher() throws Exception {
		assertEquals(2, hits(new JSONObject().put("sharedCache", true)));
		ZohoIndexSearcher held = SharingCache.getInstance().getFromCache(file, "l9", -1);
		setPath(chunk);
		// Drops the chunk's searcher from the shared cache, but a searcher that is held stays open
		// until its last return.
		new Lucene9Searcher().removeFromSharedCache(new HashMap<>(Map.of("service", "mail", "store_name", "store1")));
		assertNotNull(held.getIndexSearcher(), "a held searcher waits for its return");
		SharingCache.getInstance().returnToCache(held);
		assertNull(held.getIndexSearcher());
		ZohoIndexSearcher next = SharingCache.getInstance().getFromCache(file, "l9", -1);
		// State 0 shows that the next get opens a new searcher rather than finding the dropped
		// one.
		assertEquals(0, next.getSearcherState());
		SharingCache.getInstance().returnToCache(next);
	}

	/**
	 * Searches through OPLucene9Searcher with the chunk set as the current path; the guard tests
	 * check this path for refusal.
	 */
	private int guardedSearch() throws Exception {
		setPath(chunk);
		String request = new JSONObject().put("serviceName", "mail").put("searchQuery", "title:hello").toString();
		return new JSONObject(new OPLucene9Searcher().search(request)).getInt("res_count");
	}

	@Test
	void guardedPathRefusesSearchesUntilReleased() throws Exception {
		HashMap<String, Object> guard = new HashMap<>(Map.of("service", "mail", "dfs_absolute_path", chunk.toRealPath().toString()));
		assertEquals(2, guardedSearch());
		ZohoIndexSearcher cached = SearcherCacheFactory.getInstance(1, "mail").getFromCache(file, "l9");
		SearcherCacheFactory.getInstance(1, "mail").returnToCache(cached, "l9");
		// No one holds the cached searcher, so the call releases it and marks the path. After
		// that, searches fail with a Destructive operation message until
		// removePathInNewSearcherList clears the mark.
		new OPLucene9Searcher().checkAndRemoveSearcherInCache(guard);
		assertNull(cached.getIndexSearcher(), "an unused searcher is released at once");
		Exception refused = assertThrows(Exception.class, this::guardedSearch);
		assertTrue(refused.getMessage().startsWith("Destructive operation"));
		new OPLucene9Searcher().removePathInNewSearcherList(guard);
		assertEquals(2, guardedSearch());
	}

	@Test
	void guardWaitsForAHeldSearcher() throws Exception {
		HashMap<String, Object> guard = new HashMap<>(Map.of("service", "mail", "dfs_absolute_path", chunk.toRealPath().toString()));
		SearcherCache cache = SearcherCacheFactory.getInstance(1, "mail");
		ZohoIndexSearcher held = cache.getFromCache(file, "l9");
		for (int retry = 0; retry < 3; retry++) {
			// While the searcher is held, each call throws UncheckedIOException, and repeating the
			// call does not change that.
			assertThrows(UncheckedIOException.class, () -> new OPLucene9Searcher().checkAndRemoveSearcherInCache(guard), "refused while the searcher is held");
		}
		assertThrows(Exception.class, this::guardedSearch, "the path is marked even so");
		cache.returnToCache(held, "l9");
		assertNull(held.getIndexSearcher(), "released at its last return");
		// Once the held searcher is released the call succeeds, and removing the mark lets
		// searches run again.
		new OPLucene9Searcher().checkAndRemoveSearcherInCache(guard);
		new OPLucene9Searcher().removePathInNewSearcherList(guard);
		assertEquals(2, guardedSearch());
	}

	@Test
	void guardedPathKeepsTheIndexerOffTheIndexCache() throws Exception {
		set("ENABLE_SEARCHER_CACHE_FOR_INDEXING_SRO", "true");
		HashMap<String, Object> guard = new HashMap<>(Map.of("service", "mail", "dfs_absolute_path", chunk.toRealPath().toString()));
		SearcherCache indexCache = SearcherCacheFactory.getInstance(2);
		JSONObject update = batch(properties(), change(UPDATE_INDEX, 3, blob("mail_1", "title", "Hello again")));
		setPath(chunk);
		// With the setting on, OPLucene9Indexer leaves its searcher in the index cache.
		new OPLucene9Indexer().bulkIndexOperations(update.toString());
		ZohoIndexSearcher cached = indexCache.getSearcherIfCached(file, false, "l9");
		indexCache.returnToCache(cached, "l9");
		// The guard releases the returned searcher and marks the path for the indexer as well.
		new OPLucene9Indexer().checkAndRemoveSearcherInCache(guard);
		assertNull(cached.getIndexSearcher());
		setPath(chunk);
		new OPLucene9Indexer().bulkIndexOperations(update.toString());
		// While the path is marked, the indexer's update opens the index without the cache.
		assertNull(indexCache.getSearcherIfCached(file, false, "l9"), "the indexer opened the index directly");
		new OPLucene9Indexer().removePathInNewSearcherList(guard);
		setPath(chunk);
		new OPLucene9Indexer().bulkIndexOperations(update.toString());
		// With the mark removed, the indexer's searcher is found in the index cache again and is
		// returned at once.
		indexCache.returnToCache(indexCache.getSearcherIfCached(file, false, "l9"), "l9");
	}
}
