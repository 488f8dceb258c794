/*
 * Each test pushes a field config into the indexer's cache under a level name of its own, then
 * sends a batch that has no properties and names that level, the mail service, module 100 and a
 * build version, so the config can only come from the cache. A level used by one test never serves
 * another, which keeps the cached entries apart however the tests are ordered. Failures arrive as
 * an FSException whose message is itself a JSON status object, which failure parses.
 */
package com.adventnet.zoho.search.dfslucene9;

import static com.adventnet.zoho.search.dfslucene9.HostCalls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.zoho.search.fs.exception.FSException;

import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A batch without inline properties takes the field config pushed for its service, module list
 * and build version; each test pushes to a cache level of its own.
 */
class FieldConfigCacheTest {

	@TempDir
	Path chunk;

	@Test
	void pushedConfigServesTheBatch() throws Exception {
		// The push reports SUCCESS, and both changes of the batch then index. Only mail_1's title
		// holds "world", so the search finds exactly one document.
		assertEquals("SUCCESS", new Lucene9Indexer().updateFieldConfigCache(push("plain", 5).toString()).getString("STATUS"));
		assertEquals(2, bulk(chunk, cachedBatch("plain", 5)).getInt("DOCS_MODIFIED_COUNT"));
		assertEquals(1, search(chunk, "title:world").getInt("res_count"));
	}

	@Test
	void compressedPushServesTheBatch() throws Exception {
		// The gzip bytes go to the byte-array overload. Its reply is not checked; the proof is
		// that the batch afterwards finds the config at level gzip.
		new Lucene9Indexer().updateFieldConfigCache(gzip(push("gzip", 5).toString()));
		assertEquals(2, bulk(chunk, cachedBatch("gzip", 5)).getInt("DOCS_MODIFIED_COUNT"));
	}

	/**
	 * Another build version fails with 99 and names the pushed one; a level never pushed names
	 * none.
	 */
	@Test
	void otherBuildVersionFailsWith99() throws Exception {
		new Lucene9Indexer().updateFieldConfigCache(push("version", 5).toString());
		JSONObject failure = failure(cachedBatch("version", 6));
		assertEquals(99, failure.getInt("ERROR_CODE"));
		assertEquals("5", failure.getString("BUILD_VERSION_IN_DFS"));
		failure = failure(cachedBatch("never-pushed", 5));
		assertEquals(99, failure.getInt("ERROR_CODE"));
		assertFalse(failure.has("BUILD_VERSION_IN_DFS"));
	}

	private static JSONObject push(String level, long buildVersion) {
		// The level name sits at the top of the push, and under each service key sit build_version
		// and the same properties the inline batches use.
		return new JSONObject().put("DFSFieldCacheLevel", level).put("mail", new JSONObject().put("build_version", buildVersion).put("properties", properties()));
	}

	private static JSONObject cachedBatch(String level, long buildVersion) {
		JSONObject batch = batch(properties(), change(INDEX, 101, blob("mail_1", "title", "Hello world")), change(INDEX, 102, blob("mail_2", "title", "Second hello")));
		// Dropping the inline properties forces the cache lookup. module_list "100" matches the
		// module key in properties(), and the level must equal the pushed one.
		batch.remove("properties");
		return batch.put("service", "mail").put("module_list", new JSONArray().put("100")).put("build_version", buildVersion).put("DFSFieldCacheLevel", level);
	}

	private JSONObject failure(JSONObject batch) {
		// bulkIndexOperations must throw rather than return. The message has to parse as JSON and
		// carry STATUS FAILURE, or this helper fails the test itself.
		FSException e = assertThrows(FSException.class, () -> bulk(chunk, batch));
		JSONObject failure = new JSONObject(e.getMessage());
		assertEquals("FAILURE", failure.getString("STATUS"));
		return failure;
	}
}
