/*
 * Checks that the indexer fills file fields from files kept in the store, and that bulk calls read
 * their change files from the store. Each test first writes files into store1 with put. It then
 * runs a batch through bulk, or calls setPath and a Lucene9Indexer method directly. Finally it
 * reads the chunk back through hits, search and liveDocs. fileProperties declares the file fields,
 * ear builds encrypted store files, and failingOn gives an indexer that fails one document with a
 * chosen code, so minor and major errors can be told apart.
 */
package com.adventnet.zoho.search.dfslucene9;

import static com.adventnet.zoho.search.dfslucene9.HostCalls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.zoho.search.fs.exception.FSException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.lucene.document.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Documents whose file fields come from the store, and the bulk operations that read change files.
 */
class StoreFileContentTest extends StoreTestBase {

	/** Module 100 of HostCalls with the file fields content (zip entry "private" kept apart) and note. */
	static JSONObject fileProperties() {
		JSONObject content = im("fel", new JSONArray().put("private"));
		// Module 100 comes from a second properties() call, gets file_fields and is put back on
		// the first object, so every other key stays as properties() returns it. note takes no
		// options, so only content keeps the private entry out.
		return properties().put("100", properties().getJSONObject("100").put("file_fields", new JSONObject().put("content", content).put("note", im())));
	}

	/**
	 * An encrypted store file: the header, then the IV and the AES/CTR bytes under the key of store1,
	 * which is HMAC-SHA256 of the store name under the master key.
	 */
	static byte[] ear(String header, byte[] plain) throws Exception {
		// The HMAC-SHA256 output is 32 bytes, so the AES key below is a 256-bit key.
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("test-master-key".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		// CTR with NoPadding keeps the cipher text the same length as the plain bytes, so a
		// 6-character header gives 6 + 16 + plain.length bytes in all.
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mac.doFinal("store1".getBytes(StandardCharsets.UTF_8)), "AES"), new IvParameterSpec(new byte[16]));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header.getBytes(StandardCharsets.US_ASCII));
		// The same 16 bytes that were given to IvParameterSpec are written after the header, so a
		// reader that takes the IV from the file gets the key stream back.
		out.write(new byte[16]);
		out.write(cipher.doFinal(plain));
		return out.toByteArray();
	}

	/**
	 * Store files are looked up as search_ plus the id, so mail_1 reads search_mail_1 unless the
	 * change names another file with _zs_dfs_file_name.
	 */
	static JSONObject fileBlob(String id, int format) {
		return blob(id, "title", "doc " + id).put("dfs_block_id", "NN_Search:1").put("file_format", format);
	}

	@Test
	void fileFieldsAreReadFromTheStoreInEachFormat() throws Exception {
		// Format 1 is a gzip of gzipped plain text.
		put(store, "mail", "NN_Search:1", "search_mail_1", gzip(gzip("first gzipped")));
		// Format 2 is a gzipped zip. The entries go to content except private, which the fel list
		// sends to a field of its own; the asserts below find hidden under private only.
		put(store, "mail", "NN_Search:1", "search_mail_2", gzip(zip("a", "zipped ", "b", "letters", "private", "hidden")));
		// Format 3 maps zip entries by name to the file fields content and note. This file is read
		// from m3 because the change sets _zs_dfs_file_name.
		put(store, "mail", "NN_Search:1", "m3", gzip(zip("content", "entry body", "note", "side remark")));
		// is_encrypted makes a format 2 file go through decryption first.
		put(store, "mail", "NN_Search:1", "search_mail_4", gzip(ear("", zip("a", "encrypted words"))));
		JSONObject result = bulk(chunk, batch(fileProperties(), change(INDEX, 1, fileBlob("mail_1", 1)), change(INDEX, 2, fileBlob("mail_2", 2)),
				change(INDEX, 3, fileBlob("mail_3", 3).put("_zs_dfs_file_name", "m3")), change(INDEX, 4, fileBlob("mail_4", 2).put("is_encrypted", true))));
		assertEquals(4, result.getInt("DOCS_MODIFIED_COUNT"));
		String query = "content:gzipped OR content:letters OR note:remark OR content:encrypted OR private:hidden";
		// res_count counts documents, so mail_2, which matches both letters and private:hidden,
		// still counts once; 4 means every format gave searchable text.
		assertEquals(4, search(chunk, query).getInt("res_count"));
		assertEquals(1, hits(chunk, "private", "hidden"));
		assertEquals(0, hits(chunk, "content", "hidden"));
		assertEquals(1, hits(chunk, "note", "remark"));
		assertEquals(0, hits(chunk, "content", "remark"));
	}

	@Test
	void unreadableFileFieldsAreMinorErrorsOfTheirChange() throws Exception {
		put(store, "mail", "NN_Search:1", "search_mail_1", gzip(zip("a", "words")));
		// Change 1 uses format 4, change 2 has no store file, and change 3 has the block NA.
		JSONObject result = bulk(chunk, batch(fileProperties(), change(INDEX, 1, fileBlob("mail_1", 4)), change(INDEX, 2, fileBlob("mail_2", 2)), change(INDEX, 3, fileBlob("mail_3", 2).put("dfs_block_id", "NA"))));
		// Every document is indexed; a file that cannot be read costs only its file fields.
		assertEquals(3, liveDocs(chunk));
		// Each error becomes "changeId:code", and the set is compared by equality, so the order of
		// the ERROR_CODE array does not matter.
		java.util.Set<String> minor = new java.util.TreeSet<>();
		for (Object entry : result.getJSONArray("ERROR_CODE")) {
			minor.add(((JSONObject) entry).getInt("ERROR_CHANGE_ID") + ":" + ((JSONObject) entry).getInt("ERROR_CODE"));
		}
		// Change 3 with block NA reports no error at all.
		assertEquals(java.util.Set.of("1:11", "2:11"), minor);
	}

	@Test
	void bulkOperationsReadPlainGzippedAndEncryptedChangeFiles() throws Exception {
		// The record is a bare change line without CHANGE_DATA_BLOB. The insert meta names rid as
		// UNIQUE_KEY_ID, and the later update of mail_3 still leaves three live documents, so this
		// record is indexed as mail_3 with its file content.
		JSONObject record = new JSONObject().put("CHANGE_DATA", new JSONObject().put("title", "record three").put("dfs_block_id", "NN_Search:1")).put("MODULE_ID", "100").put("rid", "3");
		// c1 is plain text: two CHANGE_DATA_BLOB lines followed by the bare record line.
		put(store, "changes", "NNRSB1:1", "c1", (new String(lines(blob("mail_1", "title", "apple one"), blob("mail_2", "title", "apple two"))) + record + "\n").getBytes(StandardCharsets.UTF_8));
		put(store, "mail", "NN_Search:1", "search_mail_3", gzip(zip("a", "record body")));
		setPath(chunk);
		JSONObject insert = bulkMeta("c1", "NNRSB1:1").put("properties", fileProperties()).put("UNIQUE_KEY_ID", "rid").put("PK_FIELDS", new JSONArray()).put("file_format", 2);
		// Three documents: the two blob lines plus the record.
		assertEquals(3, new Lucene9Indexer().bulkInsert(insert.toString()).getInt("DOCS_MODIFIED_COUNT"));
		assertEquals(1, hits(chunk, "content", "body"));
		// c2 is gzipped and is read only because the update meta sets is_gzip_format.
		put(store, "changes", "NNRSB1:2", "c2", gzip(lines(blob("mail_1", "title", "banana"), blob("mail_3", "title", "cherry"))));
		setPath(chunk);
		assertEquals(2, new Lucene9Indexer().bulkUpdateIndex(bulkMeta("c2", "NNRSB1:2").put("properties", fileProperties()).put("is_gzip_format", true).toString()).getInt("DOCS_MODIFIED_COUNT"));
		// Both updates replaced their documents, so the count stays at three.
		assertEquals(3, liveDocs(chunk));
		assertEquals(1, hits(chunk, "title", "banana"));
		assertEquals(1, hits(chunk, "title", "cherry"));
		// mail_3 keeps its file content after its title changes.
		assertEquals(1, hits(chunk, "content", "body"));
		// The delete meta carries no encryption flag, yet the file with the header is read and
		// mail_2 is deleted.
		put(store, "changes", "NNRSB1:3", "c3", ear("ZSEAR1", lines(blob("mail_2"))));
		setPath(chunk);
		assertEquals(1, new Lucene9Indexer().bulkDeleteIndex(bulkMeta("c3", "NNRSB1:3").toString()).getInt("DOCS_MODIFIED_COUNT"));
		assertEquals(2, liveDocs(chunk));
		assertEquals(0, hits(chunk, "ld_id", "mail_2"));
	}

	@Test
	void updateByCriteriaNewKeepsTheFileContent() throws Exception {
		put(store, "mail", "NN_Search:1", "search_mail_1", gzip(zip("a", "zipped words")));
		bulk(chunk, batch(fileProperties(), change(INDEX, 1, fileBlob("mail_1", 2))));
		// The blob id x names no document; only the criteria picks mail_1.
		JSONObject update = blob("x", "title", "changed").put("criteria", new JSONObject().put("update_criteria", "ld_id:mail_1"));
		bulk(chunk, batch(fileProperties(), change(UPDATE_BY_CRITERIA_NEW, 2, update)));
		assertEquals(1, hits(chunk, "title", "changed"));
		// The criteria update leaves the content read from the store file in place.
		assertEquals(1, hits(chunk, "content", "words"));
	}

	/** An indexer that fails to build the document mail_bad with the given error code. */
	static Lucene9Indexer failingOn(int code) {
		// getIndexerInstance returns another failing indexer, so the indexers the bulk call makes
		// through it also fail on mail_bad.
		return new Lucene9Indexer() {
			@Override
			protected Lucene9Indexer getIndexerInstance() {
				return failingOn(code);
			}

			@Override
			protected Document getLuceneDocument(String id, JSONObject meta, Map prop, Properties cleanUp, Map analyzers, Map multiValued, Map numericOpr) throws Exception {
				// Only mail_bad fails; every other id is built by the normal code.
				if (id.equals("mail_bad")) {
					throw new FSException("cannot build " + id, code);
				}
				return super.getLuceneDocument(id, meta, prop, cleanUp, analyzers, multiValued, numericOpr);
			}
		};
	}

	@Test
	void minorErrorsSkipTheirChangeFileAndMajorErrorsFailTheBulkCall() throws Exception {
		// The first line is not JSON. It is skipped, and mail_1 from the next line is still
		// counted.
		put(store, "changes", "NNRSB1:1", "c1", ("not json\n" + new String(lines(blob("mail_1", "title", "kept")))).getBytes(StandardCharsets.UTF_8));
		setPath(chunk);
		assertEquals(1, new Lucene9Indexer().bulkInsert(bulkMeta("c1", "NNRSB1:1").toString()).getInt("DOCS_MODIFIED_COUNT"));
		put(store, "changes", "NNRSB1:2", "bad", lines(blob("mail_bad")));
		put(store, "changes", "NNRSB1:3", "good", lines(blob("mail_2", "title", "kept")));
		// The second dfs_block_id_list replaces the one bulkMeta gave and lists both the bad and
		// the good file.
		JSONObject twoFiles = bulkMeta("bad", "NNRSB1:2").put("dfs_block_id_list", new JSONObject().put("bad", "NNRSB1:2").put("good", "NNRSB1:3"));
		setPath(chunk);
		// Code 57 is minor: only the bad file is skipped, the call returns SUCCESS, and mail_2
		// from the good file is indexed, which makes two kept titles.
		assertEquals("SUCCESS", failingOn(57).bulkInsert(twoFiles.toString()).getString("STATUS"));
		assertEquals(2, hits(chunk, "title", "kept"));
		// mail_5 puts text into amount, which twoDocuments fills with numbers.
		put(store, "changes", "NNRSB1:4", "c4", lines(blob("mail_4", "title", "lost"), blob("mail_5", "amount", "not a number")));
		setPath(chunk);
		// A major error throws, and the exception message is a JSON result with STATUS FAILURE.
		FSException major = assertThrows(FSException.class, () -> new Lucene9Indexer().bulkInsert(bulkMeta("c4", "NNRSB1:4").toString()));
		assertEquals("FAILURE", new JSONObject(major.getMessage()).getString("STATUS"));
		setPath(chunk);
		// Code 56, unlike 57, fails the whole call.
		assertThrows(FSException.class, () -> failingOn(56).bulkInsert(twoFiles.toString()));
		// Still only mail_1 and mail_2: mail_4 from the failed file was not kept, and mail_bad
		// never was.
		assertEquals(2, liveDocs(chunk));
		assertEquals(0, hits(chunk, "title", "lost"));
	}
}
