/*
 * Indexes documents with dense vectors through Lucene9VectorIndexer, and through
 * Lucene9ChunkIndexer, which splits a parent into chunk children read from the parent's store
 * block. run sets the chunk path and sends a batch to bulkIndexOperations. The schema comes from
 * vectorProperties, vectors from vec, and block files from block. The results are read straight
 * from the Lucene index: kNN order with nearest, the field similarity with similarity, and stored
 * fields with documents. Each test gets new chunk and store folders, and block points the store
 * root system property at this class's store.
 */
package com.adventnet.zoho.search.dfslucene9;

import static com.adventnet.zoho.search.dfslucene9.HostCalls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.zoho.search.fs.exception.FSException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.VectorSimilarityFunction;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.KnnFloatVectorQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VectorChunkIndexerTest {

	@TempDir
	Path chunk;

	@TempDir
	Path store;

	@Test
	void vectorDocumentsAreIndexed() throws Exception {
		// Both vectors have four dimensions and length 1; vst 2 gives cosine similarity.
		JSONObject result = run(new Lucene9VectorIndexer(), batch(vectorProperties(2), change(INDEX, 101, blob("mail_1", "title", "Red apple", "emb", vec(0.6f, 0.8f, 0, 0))), change(INDEX, 102, blob("mail_2", "title", "Green pear", "emb", vec(0, 0, 0.8f, 0.6f)))));
		assertEquals("SUCCESS", result.getString("STATUS"));
		assertEquals(2, liveDocs(chunk));
		// kNN returns every vector document, best first, so mail_2, whose vector equals the
		// target, comes before mail_1.
		assertEquals(List.of("mail_2", "mail_1"), nearest(0, 0, 0.8f, 0.6f));
		assertEquals(VectorSimilarityFunction.COSINE, similarity());
		// The stored value is the same Base64 string that was sent.
		assertEquals(vec(0.6f, 0.8f, 0, 0), documents().get("mail_1").get("emb"));
	}

	/**
	 * The parent's block holds chunk n under _zs_chunk_vector/n/field and _zs_chunk_src/n/field;
	 * each chunk becomes a child "parent$$n". deleteAndIndex drops the old children with the parent.
	 */
	@Test
	void chunkParentIsReplacedWithItsChildren() throws Exception {
		block("blk1", "_zs_chunk_vector/1/emb", vec(1, 0, 0, 0), "_zs_chunk_src/1/chunk_text", "first chunk", "_zs_chunk_vector/2/emb", vec(0, 1, 0, 0), "_zs_chunk_src/2/chunk_text", "second chunk");
		block("blk2", "_zs_chunk_vector/1/emb", vec(0, 0, 1, 0), "_zs_chunk_src/1/chunk_text", "only chunk");
		// Three documents: the parent mail_1 and its children mail_1$$1 and mail_1$$2.
		assertEquals(3, run(new Lucene9ChunkIndexer(), batch(vectorProperties(2), change(DELETE_AND_INDEX, 101, blob("mail_1", "title", "Report").put("dfs_block_id", "blk1")))).getInt("DOCS_MODIFIED_COUNT"));
		assertEquals(3, liveDocs(chunk));
		// Only the two children come back, so the parent holds no emb vector; chunk 2 matches the
		// target exactly and ranks first.
		assertEquals(List.of("mail_1$$2", "mail_1$$1"), nearest(0, 1, 0, 0));

		// Indexing mail_1 again from blk2 drops both old children and adds one new child.
		run(new Lucene9ChunkIndexer(), batch(vectorProperties(2), change(DELETE_AND_INDEX, 102, blob("mail_1", "title", "Report again").put("dfs_block_id", "blk2"))));
		// The parent and its single new child.
		assertEquals(2, liveDocs(chunk));
		Map<String, Document> docs = documents();
		assertEquals("0", docs.get("mail_1").get("doc_type"));
		Document child = docs.get("mail_1$$1");
		assertEquals("1", child.get("doc_type"));
		assertEquals("mail_1", child.get("parent_ld_id"));
		assertEquals("only chunk", child.get("chunk_text"));
		assertEquals(List.of("mail_1$$1"), nearest(0, 0, 1, 0));
		// Both the parent and the child match title:again, so the child carries the parent's
		// title.
		assertEquals(2, search(chunk, "title:again").getInt("res_count"));
	}

	/**
	 * A vector that is not Base64 is minor (100) and its document is indexed without it; a vector
	 * of another dimension is a write error (52, major) that fails the batch and rolls it back.
	 */
	@Test
	void badVectorIsMinorButAnotherDimensionFailsTheBatch() throws Exception {
		JSONObject result = run(new Lucene9VectorIndexer(), batch(vectorProperties(2), change(INDEX, 101, blob("mail_1", "emb", vec(1, 0, 0, 0))), change(INDEX, 102, blob("mail_2", "title", "Pear", "emb", "not*base64"))));
		// Entries of ERROR_CODE here are keyed by change id, so change 102 maps to code 100.
		assertEquals(100, result.getJSONArray("ERROR_CODE").getJSONObject(0).getInt("102"));
		// mail_2 is still indexed, without its vector, which is why nearest returns only mail_1.
		assertEquals(2, liveDocs(chunk));
		assertEquals(List.of("mail_1"), nearest(1, 0, 0, 0));

		// The index already has four-dimensional emb vectors, so the two-dimensional vector of
		// change 104 cannot be written.
		FSException e = assertThrows(FSException.class, () -> run(new Lucene9VectorIndexer(), batch(vectorProperties(2), change(INDEX, 103, blob("mail_3", "emb", vec(0, 1, 0, 0))), change(INDEX, 104, blob("mail_4", "emb", vec(1, 0))))));
		JSONObject failure = new JSONObject(e.getMessage());
		assertEquals("FAILURE", failure.getString("STATUS"));
		assertEquals(52, failure.getInt("ERROR_CODE"));
		assertEquals(104, failure.getLong("ERROR_CHANGE_ID"));
		// Still two: mail_3 from the failed batch was rolled back with mail_4.
		assertEquals(2, liveDocs(chunk));
	}

	/**
	 * The vector indexer also reads _zs_vector/field entries of the document's block, with the
	 * similarity of the field's vst (3 = Euclidean); a block that cannot be read is minor (11).
	 */
	@Test
	void blockVectorsAreIndexedAndAnUnreadableBlockIsMinor() throws Exception {
		block("blk1", "_zs_vector/emb", vec(1, 0, 0, 0));
		// blk9 was never written, so change 102 gets code 11 and mail_2 is indexed without a
		// vector.
		JSONObject result = run(new Lucene9VectorIndexer(), batch(vectorProperties(3), change(DELETE_AND_INDEX, 101, blob("mail_1", "title", "Plum").put("dfs_block_id", "blk1")), change(DELETE_AND_INDEX, 102, blob("mail_2", "title", "Fig").put("dfs_block_id", "blk9"))));
		assertEquals(11, result.getJSONArray("ERROR_CODE").getJSONObject(0).getInt("102"));
		assertEquals(2, liveDocs(chunk));
		assertEquals(List.of("mail_1"), nearest(1, 0, 0, 0));
		assertEquals(VectorSimilarityFunction.EUCLIDEAN, similarity());
	}

	/**
	 * HostCalls' module 100 with the vector field emb (type 12) of the given similarity code.
	 */
	private static JSONObject vectorProperties(int vst) {
		JSONObject props = properties();
		// emb is added to module 100's field_properties with type 12 and the given vst.
		props.getJSONObject("100").getJSONObject("field_properties").put("emb", im("t", 12, "vst", vst));
		return props;
	}

	private JSONObject run(Lucene9Indexer indexer, JSONObject batch) throws Exception {
		setPath(chunk);
		return indexer.bulkIndexOperations(batch.toString());
	}

	/**
	 * Base64 of the big-endian floats.
	 */
	private static String vec(float... values) {
		// Four bytes per float, in the big-endian order that ByteBuffer uses by default, so four
		// floats give 16 bytes and 24 Base64 characters.
		ByteBuffer bytes = ByteBuffer.allocate(Float.BYTES * values.length);
		for (float value : values) {
			bytes.putFloat(value);
		}
		return Base64.getEncoder().encodeToString(bytes.array());
	}

	/**
	 * Writes the block file of mail_1 (a gzipped zip of the given entry names and texts) into the
	 * store.
	 */
	private void block(String blockId, String... entries) throws Exception {
		// This class has no base that sets the store root, so it is set here before the first
		// write.
		System.setProperty("search.store.root", store.toString());
		// The file is always search_mail_1, whatever the block is.
		Path dir = Files.createDirectories(store.resolve("store1/mail").resolve(blockId));
		// Closing the zip closes the gzip stream and the file, so the gzip data is complete when
		// the test reads it.
		try (ZipOutputStream zip = new ZipOutputStream(new GZIPOutputStream(Files.newOutputStream(dir.resolve("search_mail_1"))))) {
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/**
	 * The ids of the documents that have an emb vector, nearest first.
	 */
	private List<String> nearest(float... target) throws Exception {
		try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(chunk))) {
			List<String> ids = new ArrayList<>();
			// k is 10 and the tests hold at most four vector documents, so every document with emb
			// comes back, ordered by score.
			for (ScoreDoc hit : new IndexSearcher(reader).search(new KnnFloatVectorQuery("emb", target, 10), 10).scoreDocs) {
				ids.add(reader.storedFields().document(hit.doc).get("ld_id"));
			}
			return ids;
		}
	}

	private VectorSimilarityFunction similarity() throws Exception {
		try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(chunk))) {
			// Field infos are merged over all segments, so the similarity is read once for the
			// whole index.
			return FieldInfos.getMergedFieldInfos(reader).fieldInfo("emb").getVectorSimilarityFunction();
		}
	}

	private Map<String, Document> documents() throws Exception {
		try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(chunk))) {
			Map<String, Document> docs = new HashMap<>();
			// getLiveDocs returns null when nothing is deleted, and then every document counts as
			// live.
			Bits live = MultiBits.getLiveDocs(reader);
			StoredFields fields = reader.storedFields();
			for (int doc = 0; doc < reader.maxDoc(); doc++) {
				if (live == null || live.get(doc)) {
					// Keyed by ld_id, so a later document with the same id replaces an earlier
					// one.
					docs.put(fields.document(doc).get("ld_id"), fields.document(doc));
				}
			}
			return docs;
		}
	}
}
