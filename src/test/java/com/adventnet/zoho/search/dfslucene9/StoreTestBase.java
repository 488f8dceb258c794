/*
 * Gives every Store*Test its own store and chunk folders, and before each test points the
 * indexer's JVM-wide system properties at that store. The static helpers write files the way the
 * store keeps them, store1/path/block/file. They also build zip archives, change file lines and
 * job metas, and count matching documents. Metas from bulkMeta and refreshMeta are fresh objects
 * that tests extend with put before calling the indexer.
 */
package com.adventnet.zoho.search.dfslucene9;

import static com.adventnet.zoho.search.dfslucene9.HostCalls.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * A temporary store and chunk for each test of the Store*Test classes, and the store data helpers
 * they share.
 */
abstract class StoreTestBase {

	/**
	 * JUnit gives each test new folders, so nothing written to the store or chunk carries over.
	 */
	@TempDir
	Path store;
	@TempDir
	Path chunk;

	@BeforeEach
	void storeRoot() {
		// Runs before every test, since any test in the JVM may have pointed the properties
		// elsewhere.
		useStore(store);
	}

	static void useStore(Path store) {
		// System properties are JVM-wide, so every indexer made during the test reads this store
		// root.
		System.setProperty("search.store.root", store.toString());
		System.setProperty("search.ear.master.key", "test-master-key");
		// Zero removes the wait between file reads of a bulk call.
		System.setProperty("PER_FILE_READ_DELAY_IN_BULK_CALL", "0");
	}

	/** Writes a file into a block of a path of store1, as the store keeps it: store/path/block/file. */
	static void put(Path store, String path, String block, String name, byte[] bytes) throws Exception {
		// Creates the block folder when needed and overwrites a file of the same name.
		Files.write(Files.createDirectories(store.resolve("store1").resolve(path).resolve(block)).resolve(name), bytes);
	}

	/**
	 * Arguments come in name and text pairs; an odd count reads past the end and throws.
	 */
	static byte[] zip(String... nameText) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (int i = 0; i < nameText.length; i += 2) {
				zip.putNextEntry(new ZipEntry(nameText[i]));
				zip.write(nameText[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return out.toByteArray();
	}

	/** Documents of the index in dir that hold the term, read without the searcher caches. */
	static int hits(Path dir, String field, String term) throws Exception {
		// A new reader per call sees the last commit made by any indexer.
		try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(dir))) {
			return new IndexSearcher(reader).count(new TermQuery(new Term(field, term)));
		}
	}

	/**
	 * Pairs as in zip, with each key cast to String; values such as nested maps and lists go in
	 * unchanged.
	 */
	static HashMap<String, Object> map(Object... keyValues) {
		HashMap<String, Object> map = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	/** Change file lines, one CHANGE_DATA_BLOB record each. */
	static byte[] lines(JSONObject... blobs) {
		StringBuilder text = new StringBuilder();
		for (JSONObject blob : blobs) {
			// Each line is a JSON object with the single key CHANGE_DATA_BLOB.
			text.append(new JSONObject().put("CHANGE_DATA_BLOB", blob)).append('\n');
		}
		return text.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Meta of bulkInsert, bulkUpdateIndex and bulkDeleteIndex for one change file of path changes. */
	static JSONObject bulkMeta(String file, String block) {
		// The change file is found by the key of dfs_block_id_list and read from that block under
		// index_change_dfs_path.
		return new JSONObject().put("properties", properties()).put("store_name", "store1").put("service", "mail").put("pk_field", "ld_id").put("index_change_dfs_path", "changes")
				.put("dfs_service_name", "mail").put("dfs_block_id_list", new JSONObject().put(file, block));
	}

	static void twoDocuments(Path chunk) throws Exception {
		// amount gets 42 and 7, so the field holds numbers.
		bulk(chunk, batch(properties(), change(INDEX, 1, blob("mail_1", "title", "apple one", "amount", "42")), change(INDEX, 2, blob("mail_2", "title", "apple two", "amount", "7"))));
	}

	static JSONObject refreshMeta(String criteria) {
		// CHANGE_DATA starts empty, and tests replace it with the fields a refresh should write.
		return new JSONObject().put("properties", properties()).put("pk_field", "ld_id").put("service", "mail").put("store_name", "store1").put("forceMerge", false)
				.put("criteria", new JSONObject().put("update_criteria", criteria)).put("module_id", "100").put("file_format", 2).put("dfs_service_name", "mail").put("CHANGE_DATA", new JSONObject());
	}
}
