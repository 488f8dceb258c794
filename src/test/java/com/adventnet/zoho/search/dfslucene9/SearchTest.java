/*
 * Tests the plain search path and holds the helpers that the other search test classes import
 * statically. index loads the bulk request in examples/search-index.json into a temporary chunk.
 * request builds a search body from the example's analyzer settings plus the caller's key value
 * pairs, and find hands that body to HostCalls.search. results and ids then unpack the response.
 * The tests cover paging and stored fields, the filter kinds, merged OR filter batches, count-only
 * responses, error codes and searchReturnDocId.
 */
package com.adventnet.zoho.search.dfslucene9;

import static com.adventnet.zoho.search.dfslucene9.HostCalls.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.zoho.search.fs.exception.FSException;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Search, its filters and errors, and searchReturnDocId, on the index that
 * examples/search-index.json builds. The other search tests share the helpers here.
 */
class SearchTest {

	static {
		// Keeps any key the JVM was started with. The static block runs before EXAMPLE is read and
		// before any index is built.
		System.setProperty("search.ear.master.key", System.getProperty("search.ear.master.key", "search-test-key"));
	}

	/**
	 * Read once, when the class loads; a missing or malformed file fails class initialisation
	 * through read's IllegalStateException.
	 */
	static final JSONObject EXAMPLE = read("examples/search-index.json");

	@TempDir
	Path chunk;

	static JSONObject read(String file) {
		try {
			return new JSONObject(Files.readString(Path.of(file)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void index(Path chunk) throws Exception {
		// bulk returns a status object, and any status other than SUCCESS fails the calling test
		// at setup.
		assertEquals("SUCCESS", bulk(chunk, EXAMPLE).getString("STATUS"));
	}

	/**
	 * n documents m0..m(n-1), each with title "note".
	 */
	static void index(Path chunk, int n) throws Exception {
		JSONObject[] changes = new JSONObject[n];
		for (int i = 0; i < n; i++) {
			// Every document has the title note, so title:note matches all n of them; n = 3 gives
			// m0, m1 and m2.
			changes[i] = change(INDEX, 1000 + i, blob("m" + i, "title", "note"));
		}
		// DOCS_MODIFIED_COUNT must equal n, so each of the n changes has to take effect.
		assertEquals(n, bulk(chunk, batch(properties(), changes)).getInt("DOCS_MODIFIED_COUNT"));
	}

	/**
	 * A request with the example index's analyzers that returns ld_id of up to 10 hits; the key
	 * value pairs add or replace keys.
	 */
	static JSONObject request(Object... keyValues) {
		JSONObject properties = EXAMPLE.getJSONObject("properties");
		// By default only ld_id is fetched, for at most 10 hits; callers override
		// fieldsListForService or noOfResults through the pairs.
		JSONObject request = new JSONObject().put("a", properties.get("a")).put("cu_a_c", properties.get("cu_a_c")).put("fieldsListForService", new JSONArray().put("ld_id")).put("noOfResults", 10);
		// Pairs are read two at a time. An odd count throws ArrayIndexOutOfBoundsException, a key
		// that is not a String throws ClassCastException, and a later pair overwrites an earlier
		// or default key.
		for (int i = 0; i < keyValues.length; i += 2) {
			request.put((String) keyValues[i], keyValues[i + 1]);
		}
		return request;
	}

	static JSONObject find(Path chunk, String query, Object... keyValues) throws Exception {
		return search(chunk, query, request(keyValues));
	}

	static List<JSONObject> results(JSONObject response) {
		Object results = response.opt("results");
		// The response may hold results as an array, as a single object, or not at all; a missing
		// entry or any other type gives an empty list.
		JSONArray array = results instanceof JSONArray ? (JSONArray) results : new JSONArray();
		if (results instanceof JSONObject) {
			array.put(results);
		}
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	/**
	 * The decoded ld_id of each hit, in order.
	 */
	static List<String> ids(JSONObject response) {
		// ld_id comes back URL-encoded, as the raw title Apple+pie+recipe below shows, so it is
		// decoded as UTF-8 before comparing.
		return results(response).stream().map(hit -> URLDecoder.decode(hit.getString("ld_id"), StandardCharsets.UTF_8)).toList();
	}

	static List<String> ids(Path chunk, String query, Object... keyValues) throws Exception {
		return ids(find(chunk, query, keyValues));
	}

	static int code(Executable call) {
		// Fails the test unless the call throws FSException, then gives that exception's error
		// code.
		return assertThrows(FSException.class, call).getErrorCode();
	}

	@Test
	void storedFieldsComePageByPage() throws Exception {
		index(chunk);
		JSONArray fields = new JSONArray(List.of("ld_id", "title", "tags", "secret"));
		// startVal 1 with noOfResults 2 skips the first of three hits and returns the next two,
		// while res_count still counts all three; with tags in mvfn, tags comes back as an array.
		JSONObject page = find(chunk, "title:apple OR title:banana", "fieldsListForService", fields, "mvfn", new JSONObject().put("tags", 0), "startVal", 1, "noOfResults", 2);
		assertEquals(3, page.getInt("res_count"));
		List<JSONObject> hits = results(page);
		// These ld_ids are compared as returned, without the decoding that ids applies.
		assertEquals(List.of("doc3", "doc1"), hits.stream().map(hit -> hit.getString("ld_id")).toList());
		JSONObject doc1 = hits.get(1);
		assertEquals("Apple+pie+recipe", doc1.getString("title"));
		assertEquals(Set.of("red", "blue"), Set.copyOf(doc1.getJSONArray("tags").toList()));
		assertEquals("alpha", doc1.getString("secret"));
		assertFalse(doc1.has("amount"));
		// An empty field list returns every stored field, amount included.
		assertTrue(results(find(chunk, "title:apple", "fieldsListForService", new JSONArray())).get(0).has("amount"));
	}

	@Test
	void filtersNarrowTheHits() throws Exception {
		index(chunk);
		String query = "title:apple OR title:banana";
		assertEquals(List.of("doc3"), ids(chunk, query, "servicesFilter", new JSONArray().put("docs")));
		assertEquals(List.of("doc3"), ids(chunk, query, "ANDFilters", new JSONObject().put("status", List.of("open")), "NOTFilters", new JSONObject().put("tags", List.of("blue", "green"))));
		// ANDORFilters needs one of the listed tags together with the open status, while ORFilters
		// below needs only one of the listed tags.
		assertEquals(List.of("doc1"), ids(chunk, query, "ANDORFilters", new JSONObject().put("tags", List.of("green", "blue")).put("status", List.of("open"))));
		assertEquals(List.of("doc2", "doc1"), ids(chunk, query, "ORFilters", new JSONObject().put("tags", List.of("green", "blue"))));
	}

	@Test
	void orFilterBatchesMergeInSortOrderWithoutDuplicates() throws Exception {
		index(chunk);
		JSONObject filters = new JSONObject().put("tags", List.of("red", "green", "blue"));
		JSONObject byStatusThenPrice = new JSONObject("{\"sorts\":[{\"sortCriteria\":3,\"sortFields\":[{\"field\":\"status\",\"fieldType\":3}]},{\"sortCriteria\":7,\"sortFields\":[{\"field\":\"price\",\"fieldType\":7,\"desc\":true}]}]}");
		// batchSize 1 runs the OR filter in batches of one value. The hits of the batches are
		// merged in the requested sort order, each document appears once, and res_count stays 3.
		JSONObject response = find(chunk, "title:apple OR title:banana", "ORFilters", filters, "batchSize", 1, "sortConfig", byStatusThenPrice);
		assertEquals(List.of("doc2", "doc1", "doc3"), ids(response));
		assertEquals(3, response.getInt("res_count"));
		assertEquals(List.of("doc3", "doc2", "doc1"), ids(chunk, "title:apple OR title:banana", "ORFilters", filters, "batchSize", 1, "sortConfig", new JSONObject("{\"sorts\":[{\"sortCriteria\":1,\"desc\":true}]}")));
		assertEquals(List.of("doc2", "doc3", "doc1"), ids(chunk, "title:apple OR title:banana", "ORFilters", filters, "batchSize", 2));
	}

	@Test
	void onlyTheCountWhenMoreHitsThanFetched() throws Exception {
		index(chunk);
		// When there are more hits than noOfResults and returnOnlyCountIfMoreResults is set, only
		// res_count comes back; asking for all three returns the hits.
		JSONObject counted = find(chunk, "title:apple OR title:banana", "returnOnlyCountIfMoreResults", true, "noOfResults", 2);
		assertEquals(3, counted.getInt("res_count"));
		assertFalse(counted.has("results"));
		assertEquals(3, ids(chunk, "title:apple OR title:banana", "returnOnlyCountIfMoreResults", true, "noOfResults", 3).size());
	}

	@Test
	void errorsCarryTheirCodes(@TempDir Path empty) throws Exception {
		index(chunk);
		// The codes belong, in order, to startVal 3 on title:apple, a query with an unbalanced
		// parenthesis, and a chunk that holds no index.
		assertEquals(183, code(() -> find(chunk, "title:apple", "startVal", 3)));
		assertEquals(180, code(() -> find(chunk, "title:(apple")));
		assertEquals(182, code(() -> find(empty, "title:apple")));
	}

	@Test
	void searchReturnDocIdListsEveryMatch(@TempDir Path empty) throws Exception {
		index(chunk, 1100);
		setPath(chunk);
		// 1100 distinct ids shows that searchReturnDocId returns every match, not one page of
		// them.
		String[] ids = new Lucene9Searcher().searchReturnDocId("title:note");
		assertEquals(1100, Set.of(ids).size());
		// A bare term finds m7 alone.
		assertArrayEquals(new String[] {"m7"}, new Lucene9Searcher().searchReturnDocId("m7"));
		setPath(empty);
		// On a chunk with no index it returns null rather than throwing.
		assertNull(new Lucene9Searcher().searchReturnDocId("m7"));
	}
}
