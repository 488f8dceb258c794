/*
 * Tests the Lucene9Indexer operations that copy the current chunk's index into the store set up by
 * StoreTestBase, and the operations that read such copies back. Block copies land under
 * store1/mail, either as plain files or as tmp.zip. They are checked by merging or unzipping them
 * into other chunks and searching there. parentIndexCopy writes change files under store1/copies,
 * and bulkInsert replays those files into another chunk.
 */
package com.adventnet.zoho.search.dfslucene9;

import static com.adventnet.zoho.search.dfslucene9.HostCalls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.zoho.search.fs.exception.FSException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Copies of the chunk's index into blocks of the store, read back; copies of a parent index into
 * change files.
 */
class StoreBlockCopyTest extends StoreTestBase {

	/** The blocks of path mail of store1 whose ids start with the grid name. */
	Path[] blocks(String grid) throws Exception {
		// Each block copy writes one entry directly under store1/mail, and the entry's name begins
		// with the copy's grid prefix.
		return Files.list(store.resolve("store1/mail")).filter(p -> p.getFileName().toString().startsWith(grid)).toArray(Path[]::new);
	}

	Path block(String grid, boolean zipped) throws Exception {
		// Zip copies leave a tmp.zip in their block and plain copies do not; get throws when no
		// block of the requested kind exists.
		return Arrays.stream(blocks(grid)).filter(b -> Files.exists(b.resolve("tmp.zip")) == zipped).findFirst().get();
	}

	@Test
	void copiedBlocksReadBackGiveTheSameDocuments(@TempDir Path merged, @TempDir Path unzipped) throws Exception {
		twoDocuments(chunk);
		setPath(chunk);
		String meta = new JSONObject().put("service", "mail").put("storeName", "store1").toString();
		new Lucene9Indexer().doBlockCopy(meta);
		new Lucene9Indexer().doRemoteBlockCopy(meta);
		new Lucene9Indexer().doRemote2BlockCopy(meta);
		new Lucene9Indexer().doZipBlockCopy(meta);
		new Lucene9Indexer().doZipRemoteBlockCopy(meta);
		new Lucene9Indexer().doZipRemote2BlockCopy(meta);
		// The six copies leave two blocks under each of the three prefixes, one plain and one
		// zipped.
		for (String grid : new String[] { "NN_Search:", "NNRSB1:", "NNG:" }) {
			assertEquals(2, blocks(grid).length);
			// A plain block holds the same number of files that getNoOfIndexFiles counts in the
			// chunk.
			assertEquals(new Lucene9Indexer().getNoOfIndexFiles("{}").getInt("NO_OF_FILES"), Files.list(block(grid, false)).count());
		}
		setPath(merged);
		// Merges the plain NNRSB1 block into the merged chunk, whose index is then searched in
		// newDirectory.
		new Lucene9Indexer().mergeMultipleIndexes(map("storeName", "store1", "dfsPathName", "mail", "blockToBeMerged", block("NNRSB1:", false).getFileName().toString(), "service", "mail", "a", "{}", "sim", "{}"));
		assertEquals(2, hits(merged.resolve("newDirectory"), "title", "apple"));
		Files.copy(block("NNG:", true).resolve("tmp.zip"), unzipped.resolve("tmp.zip"));
		setPath(unzipped);
		// The zipped NNG block, unzipped into an empty chunk, gives back both documents.
		new Lucene9Indexer().unZipBlock("tmp.zip");
		assertEquals(2, hits(unzipped, "title", "apple"));
		assertEquals(1, hits(unzipped, "ld_id", "mail_1"));
	}

	@Test
	void atomicBlockCopyTakesAtMostFiftyFiles() throws Exception {
		// 51 files, one more than an atomic copy takes.
		for (int i = 0; i < 51; i++) {
			Files.write(chunk.resolve("f" + i), new byte[] { (byte) i });
		}
		setPath(chunk);
		JSONObject meta = new JSONObject().put("service", "mail").put("storeName", "store1");
		FSException e = assertThrows(FSException.class, () -> new Lucene9Indexer().doBlockCopy(meta.toString()));
		// The refused copy fails with code 28 and writes nothing to the store.
		assertEquals(28, e.getErrorCode());
		assertEquals(false, Files.exists(store.resolve("store1/mail")));
		// Without atomic write, all 51 files go into a single block.
		new Lucene9Indexer().doBlockCopy(meta.put("enableAtomicWrite", false).toString());
		assertEquals(51, Files.list(blocks("NN_Search:")[0]).count());
	}

	@Test
	void zipCopyOfAnEmptyFolderWritesNoBlock() throws Exception {
		setPath(chunk);
		// An empty chunk zips to nothing, so no folder is made under store1.
		new Lucene9Indexer().doZipBlockCopy(new JSONObject().put("service", "mail").put("storeName", "store1").toString());
		assertEquals(false, Files.exists(store.resolve("store1/mail")));
	}

	/** The stored fields of the documents found by title:apple, in id order. */
	static java.util.TreeMap<String, String> results(Path chunk) throws Exception {
		// Keyed by ld_id, so two chunks compare equal whatever order their hits come in.
		java.util.TreeMap<String, String> results = new java.util.TreeMap<>();
		for (Object result : search(chunk, "title:apple").getJSONArray("results")) {
			results.put(((JSONObject) result).getString("ld_id"), result.toString());
		}
		return results;
	}

	@Test
	void parentIndexCopyWritesChangesThatBulkInsertReads(@TempDir Path other) throws Exception {
		twoDocuments(chunk);
		setPath(chunk);
		JSONObject meta = new JSONObject().put("properties", properties()).put("parentServiceName", "mail").put("deltaServiceName", "mail").put("storeName", "store1").put("uniqueLuceneID", "rid")
				.put("storeNameKey", "store_key").put("criteria", "service:mail").put("dfsServiceName", "copies").put("nf", new JSONObject());
		// Copies the two documents that criteria matches into change files under the copies store
		// path, and CHANGES_COUNT reports 2.
		assertEquals(2, new Lucene9Indexer().parentIndexCopy(meta.toString()).getInt("CHANGES_COUNT"));
		Path block = Files.list(store.resolve("store1/copies")).findFirst().get();
		String file = Files.list(block).findFirst().get().getFileName().toString();
		setPath(other);
		// file_format 2 and the copies path direct bulkInsert to that change file, and
		// UNIQUE_KEY_ID is the same rid the copy was given as uniqueLuceneID.
		JSONObject insert = bulkMeta(file, block.getFileName().toString()).put("index_change_dfs_path", "copies").put("UNIQUE_KEY_ID", "rid").put("PK_FIELDS", new JSONArray()).put("file_format", 2);
		assertEquals(2, new Lucene9Indexer().bulkInsert(insert.toString()).getInt("DOCS_MODIFIED_COUNT"));
		// Both chunks must return the same stored fields for title:apple.
		assertEquals(results(chunk), results(other));
	}
}
