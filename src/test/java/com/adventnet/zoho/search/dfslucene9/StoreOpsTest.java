/*
 * Runs indexer jobs that act on the chunk folder and on index blocks in the store, and checks the
 * resulting indexes by reading them directly. Tests build their data with twoDocuments or bulk,
 * call setPath before each new indexer, and then check one of four things. One is the subfolders
 * the jobs use: newDirectory, tempDirectory and splitIndex. Another is the merged or split
 * indexes. A third is the size and file counts of the folder. The last is the errors raised for a
 * block that does not exist or settings left out of the job map.
 */
package com.adventnet.zoho.search.dfslucene9;

import static com.adventnet.zoho.search.dfslucene9.HostCalls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.zoho.search.fs.exception.FSException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The indexer's jobs on the chunk folder and on index blocks of the store: refresh and re-sync,
 * merge and split, folder upkeep.
 */
class StoreOpsTest extends StoreTestBase {

	@Test
	void refreshRewritesMatchedDocumentsInPlaceOrInACopy() throws Exception {
		twoDocuments(chunk);
		// Refreshing mail_1 with title in _zs_deleted_fields removes its title, so only mail_2
		// still holds apple while both documents stay.
		new Lucene9Indexer().refreshIndex(refreshMeta("ld_id:mail_1").put("_zs_deleted_fields", new JSONArray().put("title")).toString());
		assertEquals(2, liveDocs(chunk));
		assertEquals(1, hits(chunk, "title", "apple"));
		// copyTempBlock creates the tempDirectory copy that deleteAndMergeForRefresh and the
		// tempDirectory refresh work on below.
		new Lucene9Indexer().copyTempBlock("store1");
		// With newDirectory set, the refreshed mail_2 is written to chunk/newDirectory and the
		// chunk itself keeps apple two.
		new Lucene9Indexer().refreshIndex(refreshMeta("ld_id:mail_2").put("newDirectory", true).put("CHANGE_DATA", new JSONObject().put("title", "pear")).toString());
		assertEquals(1, hits(chunk.resolve("newDirectory"), "title", "pear"));
		assertEquals(1, hits(chunk, "title", "apple"));
		// The empty update criteria is replaced by a delete criteria for mail_2.
		JSONObject merge = refreshMeta("").put("criteria", new JSONObject().put("delete_criteria", "ld_id:mail_2"));
		assertEquals("SUCCESS", new Lucene9Indexer().deleteAndMergeForRefresh(merge.toString()).getString("STATUS"));
		// Two documents: mail_1 from the copy and the refreshed mail_2 with pear, which replaced
		// the deleted one.
		assertEquals(2, liveDocs(chunk.resolve("tempDirectory")));
		assertEquals(1, hits(chunk.resolve("tempDirectory"), "title", "pear"));
		// With tempDirectory set, the refresh writes into tempDirectory, and the chunk still holds
		// its apple title.
		new Lucene9Indexer().refreshIndex(refreshMeta("ld_id:mail_2").put("tempDirectory", true).put("CHANGE_DATA", new JSONObject().put("title", "plum")).toString());
		assertEquals(1, hits(chunk.resolve("tempDirectory"), "title", "plum"));
		assertEquals(1, hits(chunk, "title", "apple"));
	}

	@Test
	void duplicatesAreRemovedAndInitialSyncReadsTheServiceFilesOfBlocks() throws Exception {
		// Changes 2 and 3 both INDEX mail_2; handleDuplicateRecords brings the count back to two.
		bulk(chunk, batch(StoreFileContentTest.fileProperties(), change(INDEX, 1, blob("mail_1", "title", "one")), change(INDEX, 2, blob("mail_2", "title", "two")), change(INDEX, 3, blob("mail_2", "title", "two"))));
		setPath(chunk);
		JSONObject duplicates = new JSONObject().put("properties", properties()).put("serviceName", "mail").put("ldIdKey", "ld_id").put("storeName", "store1").put("query", "service:mail")
				.put("removeDuplicate", true).put("fields", new JSONArray().put("title"));
		new Lucene9Indexer().handleDuplicateRecords(duplicates.toString());
		assertEquals(2, liveDocs(chunk));
		// copy_mail_1 also names record mail_1, but only files matching ^(search_mail_).*$ are read
		put(store, "mail", "NN_Search:1", "copy_mail_1", gzip(zip("a", "copied words")));
		put(store, "mail", "NN_Search:1", "search_mail_1", gzip(zip("a", "synced words")));
		JSONObject meta = refreshMeta("service:mail").put("properties", StoreFileContentTest.fileProperties()).put("dfs_block_id_list", new JSONArray().put("NN_Search:1"));
		// The sync reads the files of each block in dfs_block_id_list and adds their content to
		// the matching documents without adding documents.
		new Lucene9Indexer().initialSyncContentUpdate(meta.toString());
		assertEquals(1, hits(chunk, "content", "synced"));
		assertEquals(0, hits(chunk, "content", "copied"));
		assertEquals(2, liveDocs(chunk));
	}

	@Test
	void blocksAreMergedAndChunksSplit(@TempDir Path other) throws Exception {
		twoDocuments(chunk);
		// The chunk's top-level index files are copied into the store as block NN_Search:9 of path
		// idx.
		for (Path file : Files.list(chunk).filter(Files::isRegularFile).toArray(Path[]::new)) {
			put(store, "idx", "NN_Search:9", file.getFileName().toString(), Files.readAllBytes(file));
		}
		bulk(other, batch(properties(), change(INDEX, 1, blob("mail_3", "title", "apple three"))));
		setPath(other);
		// The store block holds two apple documents and other holds mail_3, so the merge written
		// to other/newDirectory has three.
		new Lucene9Indexer().mergeMultipleIndexes(map("storeName", "store1", "dfsPathName", "idx", "blockToBeMerged", "NN_Search:9", "service", "mail", "a", "{}", "sim", "{}"));
		assertEquals(3, hits(other.resolve("newDirectory"), "title", "apple"));
		// A second bulk adds mail_4 before the forced merge.
		bulk(other, batch(properties(), change(INDEX, 2, blob("mail_4", "title", "apple four"))));
		setPath(other);
		// maxSegment 1 forces the index in other down to a single segment, which the reader sees
		// as one leaf.
		new Lucene9Indexer().mergeIndex(map("storeName", "store1", "service", "mail", "a", "{}", "sim", "{}", "maxSegment", 1));
		try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(other))) {
			assertEquals(1, reader.leaves().size());
		}
		HashMap<String, Object> config = map("storeName", "store1", "service", "mail", "a", "{}", "sim", "{}");
		setPath(chunk);
		// twoDocuments wrote both documents in one batch, so segment _0 alone gives split_1 both
		// of them.
		new Lucene9Indexer().splitIndex(map("optimise_config", config, "group_vs_segment_list", List.of(map("split_1", new HashSet<>(List.of("_0"))))));
		assertEquals(2, liveDocs(chunk.resolve("splitIndex/split_1")));
		// The range 0 to 0 gives p1 only mail_1 and the range 1 to 1 gives p2 only mail_2, so both
		// ends are inclusive and count documents from 0.
		new Lucene9Indexer().splitIndex(map("optimise_config", config, "start_vs_end_list", List.of(map("fn", "p1", "s", 0, "e", 0), map("fn", "p2", "s", 1, "e", 1), map("fn", "p3", "s", 0, "e", Integer.MAX_VALUE))));
		assertEquals(1, hits(chunk.resolve("splitIndex/p1"), "ld_id", "mail_1"));
		assertEquals(1, hits(chunk.resolve("splitIndex/p2"), "ld_id", "mail_2"));
		assertEquals(1, liveDocs(chunk.resolve("splitIndex/p2")));
		assertEquals(2, liveDocs(chunk.resolve("splitIndex/p3")), "an open end keeps every document from the start");
	}

	@Test
	void chunkFolderUpkeep() throws Exception {
		twoDocuments(chunk);
		// A crm document sits next to the two mail documents.
		bulk(chunk, batch(properties(), change(INDEX, 3, blob("crm_3", "title", "other service").put("service", "crm"))));
		setPath(chunk);
		Lucene9Indexer indexer = new Lucene9Indexer();
		indexer.copyTempBlock("store1");
		// Only the tempDirectory copy loses the crm document; the chunk keeps all three.
		indexer.deleteOtherServiceDataInLocalDir(map("storename", "store1", "service", "mail"));
		assertEquals(2, liveDocs(chunk.resolve("tempDirectory")));
		assertEquals(3, liveDocs(chunk));
		JSONObject size = indexer.getChunkSize("store1");
		// CHUNK_SIZE is the sum over regular files at the top of the chunk, so the tempDirectory
		// subfolder does not count.
		long bytes = 0;
		for (Path file : Files.list(chunk).filter(Files::isRegularFile).toArray(Path[]::new)) {
			bytes += Files.size(file);
		}
		assertEquals(bytes, size.getLong("CHUNK_SIZE"));
		indexer.createDummyFile(new JSONObject().put("size_required", 5000).put("file_name", "zsdummyfile.txt").toString());
		assertEquals(5000, Files.size(chunk.resolve("zsdummyfile.txt")));
		// The FILE_COUNT from getChunkSize was taken before the dummy file existed, and it matches
		// getNoOfIndexFiles taken after it.
		assertEquals(size.getInt("FILE_COUNT"), indexer.getNoOfIndexFiles("{}").getInt("NO_OF_FILES"));
		// copyFromPath counts the entries of tempDirectory instead of the chunk.
		assertEquals(Files.list(chunk.resolve("tempDirectory")).count(), indexer.getNoOfIndexFiles("{\"copyFromPath\":\"tempDirectory\"}").getInt("NO_OF_FILES"));
		// An index holding only mail_9 is built in chunk/newDirectory.
		bulk(chunk.resolve("newDirectory"), batch(properties(), change(INDEX, 4, blob("mail_9", "title", "renamed"))));
		setPath(chunk);
		// renameBlock puts the newDirectory index in place of the chunk's index and removes both
		// working subfolders.
		new Lucene9Indexer().renameBlock("store1");
		assertEquals(1, liveDocs(chunk));
		assertEquals(1, hits(chunk, "title", "renamed"));
		assertFalse(Files.exists(chunk.resolve("newDirectory")) || Files.exists(chunk.resolve("tempDirectory")));
		Files.createDirectories(chunk.resolve("newDirectory"));
		Files.createDirectories(chunk.resolve("NN_Search_1/sub"));
		// Removing the temp block of store1 deletes every subfolder, nested ones included.
		new Lucene9Indexer().removeTempBlock("store1");
		assertEquals(0, Files.list(chunk).filter(Files::isDirectory).count());
		Files.createDirectories(chunk.resolve("extra/sub"));
		// With tempIndexName only the named folder goes, and the chunk's index stays.
		new Lucene9Indexer().removeTempBlock(map("tempIndexName", "extra"));
		assertFalse(Files.exists(chunk.resolve("extra")));
		assertEquals(1, liveDocs(chunk));
	}

	@Test
	void missingBlockAndMissingAnalyzerSettingsFail() throws Exception {
		setPath(chunk);
		// Block NNRSB1:404 was never written, so the call fails with a FAILURE JSON naming the
		// missing block.
		FSException missing = assertThrows(FSException.class, () -> new Lucene9Indexer().bulkInsert(bulkMeta("c1", "NNRSB1:404").toString()));
		assertEquals("FAILURE", new JSONObject(missing.getMessage()).getString("STATUS"));
		assertTrue(missing.getMessage().contains("No Block available"));
		FSException missingDelete = assertThrows(FSException.class, () -> new Lucene9Indexer().bulkDeleteIndex(bulkMeta("c1", "NNRSB1:404").toString()));
		assertTrue(missingDelete.getMessage().contains("No Block available"));
		Exception merge = assertThrows(Exception.class, () -> new Lucene9Indexer().mergeMultipleIndexes(map("storeName", "store1", "dfsPathName", "idx", "blockToBeMerged", "NN_Search:404", "service", "mail", "a", "{}", "sim", "{}")));
		// mergeMultipleIndexes wraps the error, so the message is found on the cause.
		assertTrue(merge.getCause().getMessage().contains("No Block available"));
		twoDocuments(chunk);
		setPath(chunk);
		// mergeIndex with no "a" entry in the map throws NullPointerException.
		assertThrows(NullPointerException.class, () -> new Lucene9Indexer().mergeIndex(map("storeName", "store1", "service", "mail", "sim", "{}")));
	}
}
