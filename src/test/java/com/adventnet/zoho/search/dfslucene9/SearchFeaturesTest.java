/*
 * Each test builds SearchTest's example index in its own chunk, runs one search option through
 * SearchTest's find, ids and results helpers, and checks the hit ids or fields. A failing search
 * is checked by the error code that code() returns. The threshold test builds an index with 1100
 * matching documents instead of the example one. The last test pushes a field config without a
 * level and shows that the searcher applies it only when the request names the same build version.
 */
package com.adventnet.zoho.search.dfslucene9;

import static com.adventnet.zoho.search.dfslucene9.HostCalls.search;
import static com.adventnet.zoho.search.dfslucene9.SearchTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Summaries, matched fields and explain, chunk de-duplication, offset search, thresholds and
 * the field-config refresh.
 */
class SearchFeaturesTest {

	@TempDir
	Path chunk;

	@Test
	void summariesHighlightTheMatches() throws Exception {
		index(chunk);
		// With one summary field, _zs_summary is a plain string with the match wrapped in the
		// default <b> tags.
		JSONObject single = results(find(chunk, "title:apple", "fetchSummary", true, "fetchSummaryFields", new JSONArray().put("title"))).get(0);
		assertEquals("<b>Apple</b> juice", single.getString("_zs_summary"));
		JSONObject tag = new JSONObject().put("preTag", "[").put("postTag", "]");
		// multiFieldSummary makes _zs_summary an object keyed by field, and highlightTag swaps in
		// bracket tags. fetchSummaryQuery replaces the query used for highlighting, so "pie" is
		// marked and "Apple" is not, even though the search itself was title:apple.
		JSONObject multi = results(find(chunk, "title:apple", "fetchSummary", true, "fetchSummaryFields", new JSONArray().put("title").put("tags"), "multiFieldSummary", true, "highlightTag", tag, "fetchSummaryQuery", "title:pie OR tags:red")).get(1);
		assertEquals("Apple [pie] recipe", multi.getJSONObject("_zs_summary").getString("title"));
	}

	@Test
	void matchedFieldsAndExplain() throws Exception {
		index(chunk);
		JSONObject hit = results(find(chunk, "secret:alpha OR title:pie", "findMatchedFields", true, "explain", true)).get(0);
		JSONArray matched = hit.getJSONArray("_zs_match_qry");
		Set<String> terms = new HashSet<>();
		for (int i = 0; i < matched.length(); i++) {
			// Each entry of _zs_match_qry holds a field and value. They are collected into a set
			// so the check ignores their order.
			terms.add(matched.getJSONObject(i).getString("field") + ":" + matched.getJSONObject(i).getString("value"));
		}
		assertEquals(Set.of("secret:alpha", "title:pie"), terms);
		assertTrue(hit.getString("explain").contains("title:pie"), hit.getString("explain"));
	}

	@Test
	void chunksOfOneParentAreTrimmed() throws Exception {
		index(chunk);
		String query = "title:cake^3 OR title:jam";
		// The boost on cake puts all three chunks of post first when no trimming is asked for.
		assertEquals(List.of("post$$1", "post$$2", "post$$3"), ids(chunk, query, "noOfResults", 3));
		JSONObject trimmed = find(chunk, query, "noOfResults", 2, "chunkReturnType", 2, "chunkSearchRetryInDfs", true, "numOfChunksToReturn", 1, "maxNumOfChunkResultsToFetchFromDFS", 10, "numOfChunkSearchRetriesInDFS", 3);
		// When only one chunk per parent is returned, post$$2 and post$$3 drop out and jam$$1
		// takes the second place. res_count counts the trimmed page.
		assertEquals(List.of("post$$1", "jam$$1"), ids(trimmed));
		assertEquals(2, trimmed.getInt("res_count"));
	}

	@Test
	void offsetSearchSkipsTheFirstMatches() throws Exception {
		index(chunk);
		// An offset of 1 skips doc1, the first match, and the page of two holds doc2 and doc3.
		JSONObject page = find(chunk, "title:apple OR title:banana OR title:cherry", "offSetSearch", true, "offsetToStartCollect", 1, "noOfResults", 2);
		assertEquals(List.of("doc2", "doc3"), ids(page));
		assertEquals(2, page.getInt("res_count"));
	}

	@Test
	void thresholdsStopTheSearch() throws Exception {
		index(chunk, 1100);
		String query = "title:note";
		assertEquals(1100, find(chunk, query, "checkSearchThershold", true, "thresholdResultCount", 1100, "thresholdSearchTime", 60000).getInt("res_count"));
		// A result count equal to the threshold, 1100, passes. A threshold one lower fails the
		// search with code 92.
		assertEquals(92, code(() -> find(chunk, query, "checkSearchThershold", true, "thresholdResultCount", 1099, "thresholdSearchTime", 60000)));
		// The time is checked every 1024 hits and adds up over the OR-filter batches.
		JSONObject everyDoc = new JSONObject().put("service", Collections.nCopies(500, "mail"));
		// Five hundred "mail" values with batchSize 1 make five hundred filter batches, and with a
		// time limit of 1 ms the search fails with code 89.
		assertEquals(89, code(() -> find(chunk, query, "ORFilters", everyDoc, "batchSize", 1, "checkSearchThershold", true, "thresholdResultCount", 2000, "thresholdSearchTime", 1)));
	}

	@Test
	void fieldConfigIsLoadedBeforeSearch() throws Exception {
		index(chunk);
		JSONObject properties = new JSONObject("{\"a\":{\"secret\":4,\"rev\":100},\"100\":{\"nf\":{\"amount\":1}}}").put("cu_a_c", EXAMPLE.getJSONObject("properties").get("cu_a_c"));
		// The config is pushed for the mail service with build version 7 and no
		// DFSFieldCacheLevel.
		new Lucene9Indexer().updateFieldConfigCache(new JSONObject().put("mail", new JSONObject().put("build_version", 7).put("properties", properties)).toString());
		JSONObject request = new JSONObject().put("fieldsListForService", new JSONArray().put("ld_id")).put("moduleId", 100).put("perFieldAnalSet", true).put("numericFieldMapSet", true);
		// Without a buildVersion the cached config is not applied and the query finds nothing.
		// With version 7 the same query finds doc1.
		assertEquals(List.of(), ids(search(chunk, "secret:alpha AND amount:10 AND rev:hello", new JSONObject(request.toString()))));
		assertEquals(List.of("doc1"), ids(search(chunk, "secret:alpha AND amount:10 AND rev:hello", new JSONObject(request.toString()).put("buildVersion", 7))));
		// A build version the cache does not hold fails with 99, as it does on the indexing side.
		assertEquals(99, code(() -> search(chunk, "secret:alpha", request.put("buildVersion", 8))));
	}
}
