/*
 * Exercises the kNN search paths end to end. indexFruit puts three fruit documents with 4-float
 * vectors into the temporary chunk folder through Lucene9VectorIndexer. Each test then runs
 * searches against that folder and compares the ld_ids of the hits in rank order. Vectors travel
 * as Base64 text made by vector, and ids flattens a response into one string for comparison. The
 * chunk test instead writes a gzipped zip block under the store root for Lucene9ChunkIndexer to
 * read.
 */
package com.adventnet.zoho.search.dfslucene9;

import static com.adventnet.zoho.search.dfslucene9.HostCalls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Vector search with cosine similarity over documents the vector and chunk indexers indexed.
 */
class VectorSearchTest {

	@TempDir
	Path chunk;
	/**
	 * Only the chunk test uses this folder, as the root that the block file is written under.
	 */
	@TempDir
	Path store;

	/**
	 * Base64 of the big-endian floats.
	 */
	static String vector(float... values) {
		// Each float takes four bytes in ByteBuffer's default big-endian order, so a 4-dimension
		// vector is 16 bytes, or 24 Base64 characters.
		ByteBuffer bytes = ByteBuffer.allocate(Float.BYTES * values.length);
		for (float value : values) {
			bytes.putFloat(value);
		}
		return Base64.getEncoder().encodeToString(bytes.array());
	}

	static JSONObject vectorProperties() {
		JSONObject properties = properties();
		// The only change from properties() is an emb entry in the field_properties of entry 100.
		properties.getJSONObject("100").getJSONObject("field_properties").put("emb", im("t", 12, "vst", 2));
		return properties;
	}

	/**
	 * Red apple (0.6, 0.8), Green pear (0, 0, 0.8, 0.6) and Red cherry (0.8, 0.6) through the
	 * vector indexer.
	 */
	private void indexFruit() throws Exception {
		setPath(chunk);
		JSONObject batch = batch(vectorProperties(), change(INDEX, 1, blob("apple", "title", "Red apple", "emb", vector(0.6f, 0.8f, 0, 0))),
				change(INDEX, 2, blob("pear", "title", "Green pear", "emb", vector(0, 0, 0.8f, 0.6f))), change(INDEX, 3, blob("cherry", "title", "Red cherry", "emb", vector(0.8f, 0.6f, 0, 0))));
		// Each test calls this first, so a failed index fails here rather than showing up as a
		// wrong search result.
		assertEquals(3, new Lucene9VectorIndexer().bulkIndexOperations(batch.toString()).getInt("DOCS_MODIFIED_COUNT"));
	}

	/**
	 * The ld_ids of the hits, best first.
	 */
	static String ids(JSONObject response) {
		Object results = response.get("results");
		// A response with a single hit may hold it as a lone object rather than an array, so it is
		// wrapped to be iterated the same way.
		JSONArray hits = results instanceof JSONArray ? (JSONArray) results : new JSONArray().put(results);
		StringBuilder ids = new StringBuilder();
		for (Object hit : hits) {
			ids.append(((JSONObject) hit).getString("ld_id")).append(' ');
		}
		return ids.toString().trim();
	}

	private JSONObject knn(String query, int n, JSONObject vectorQueryObj, String vectorValue) throws Exception {
		// org.json drops a key that is put with a null value, so a null vectorValue leaves
		// vectorStringValue out of the request, as the module form relies on.
		return search(chunk, query, new JSONObject().put("noOfResults", n).put("fieldsListForService", new JSONArray().put("ld_id")).put("vectorQueryObj", vectorQueryObj)
				.put("vectorStringValue", vectorValue));
	}

	/**
	 * Each mode, with both forms of naming the field, gives the k nearest documents; the text
	 * query becomes the filter the k nearest are taken from.
	 */
	@Test
	void everyModeFindsTheNearestVectorsWithinTheFilter() throws Exception {
		indexFruit();
		String nearCherry = vector(0.9f, 0.1f, 0, 0);
		for (int mode = 0; mode <= 2; mode++) {
			JSONObject byField = new JSONObject().put("vectorQueryExecutionMode", mode).put("vectorField", "emb");
			// Cosine with (0.9, 0.1, 0, 0) is 0.78/0.906 = 0.86 for cherry, 0.62/0.906 = 0.68 for
			// apple and 0 for pear, so the top two are cherry, then apple.
			assertEquals("cherry apple", ids(knn("*:*", 2, byField, nearCherry)), "mode " + mode);
			// Pear would be nearest here (dot product 1.0, against 0.30 for cherry and 0.26 for
			// apple), but title:red excludes it. So only two hits come back, although three were
			// asked for.
			assertEquals("cherry apple", ids(knn("title:red", 3, byField, vector(0.3f, 0.1f, 0.8f, 0.6f))), "mode " + mode);
			JSONObject byModule = new JSONObject().put("vectorQueryExecutionMode", mode)
					.put("modulesWithVectorFields", new JSONArray().put(new JSONObject().put("vectorField", new JSONArray().put("emb")).put("vectorStrValue", nearCherry)));
			// The vector sits in the module entry and vectorStringValue is absent. title:apple
			// leaves apple as the only hit, even though cherry is nearer.
			assertEquals("apple", ids(knn("title:apple", 2, byModule, null)), "mode " + mode);
		}
	}

	/**
	 * KnnVec takes the filter as an XML query or as classic text.
	 */
	@Test
	void xmlKnnVecQueryAppliesItsFilters() throws Exception {
		indexFruit();
		String knn = "<KnnVec KnnVecField=\"emb\"><KnnVecVal>" + vector(0.9f, 0.1f, 0, 0) + "</KnnVecVal>%s</KnnVec>";
		JSONObject request = new JSONObject().put("noOfResults", 2).put("searchQueryType", "XML_QUERY");
		assertEquals("cherry apple", ids(search(chunk, String.format(knn, ""), request)));
		// Pear comes back although its cosine with the query is 0, because the filter leaves it as
		// the only candidate.
		assertEquals("pear", ids(search(chunk, String.format(knn, "<KnnVecStrFilter>title:pear</KnnVecStrFilter>"), request)));
		assertEquals("apple", ids(search(chunk, String.format(knn, "<KnnVecFilter><TermQuery fieldName=\"title\">apple</TermQuery></KnnVecFilter>"), request)));
	}

	/**
	 * The chunk indexer reads the parent's vector and each chunk's vector and text from the
	 * document's block; each chunk is a document of its own.
	 */
	@Test
	void chunkDocumentsAreFoundByTheirOwnVectors() throws Exception {
		System.setProperty("search.store.root", store.toString());
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// Entry names pair with their contents: first the parent's emb vector, then a vector
			// and a content text for each of chunks 1 and 2.
			String[] entries = {"_zs_vector/emb", vector(0.6f, 0.8f, 0, 0), "_zs_chunk_vector/1/emb", vector(1, 0, 0, 0), "_zs_chunk_src/1/content", "first part",
					"_zs_chunk_vector/2/emb", vector(0, 1, 0, 0), "_zs_chunk_src/2/content", "second part"};
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// The zip is gzipped as a whole before it is stored as the block's search_report file.
		try (GZIPOutputStream out = new GZIPOutputStream(file)) {
			out.write(zip.toByteArray());
		}
		// The folder blk1 matches the dfs_block_id given to the blob below.
		Files.write(Files.createDirectories(store.resolve("store1/mail/blk1")).resolve("search_report"), file.toByteArray());
		setPath(chunk);
		JSONObject batch = batch(vectorProperties(), change(DELETE_AND_INDEX, 1, blob("report", "title", "Chunked report").put("dfs_block_id", "blk1")));
		// 3 is the parent plus its two chunks, each indexed as its own document.
		assertEquals(3, new Lucene9ChunkIndexer().bulkIndexOperations(batch.toString()).getInt("DOCS_MODIFIED_COUNT"));

		JSONObject byField = new JSONObject().put("vectorField", "emb");
		// Cosine with (0, 1, 0, 0) is 1 for chunk 2, 0.8 for the parent (0.6, 0.8) and 0 for chunk
		// 1. A chunk's ld_id is the parent's with the chunk number at its end.
		assertEquals("report%24%242 report", ids(knn("*:*", 2, byField, vector(0, 1, 0, 0))));
		JSONObject chunks = knn("doc_type:1", 2, byField, vector(0, 1, 0, 0));
		// doc_type:1 leaves only the two chunks, so chunk 1, with cosine 0, takes the parent's
		// second place.
		assertEquals("report%24%242 report%24%241", ids(chunks));
	}
}
