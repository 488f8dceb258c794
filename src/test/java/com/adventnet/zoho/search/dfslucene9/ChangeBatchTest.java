/*
 * Tests the bulk change path of Lucene9Indexer: each test builds a JSON batch with the HostCalls
 * helpers, applies it to a fresh temporary index directory through bulk, and then checks the
 * outcome with liveDocs, search or the parsed failure message. Most tests first call indexTwo,
 * which adds mail_1 and mail_2 under change ids 101 and 102, so later changes use ids from 103. A
 * failing batch surfaces as an FSException whose message is the JSON result, and the failure
 * helper unpacks it. Tests that switch the buffered update flow set a system property and clear it
 * in finally, so it never leaks into other tests.
 */
package com.adventnet.zoho.search.dfslucene9;

import static com.adventnet.zoho.search.dfslucene9.HostCalls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.zoho.search.fs.exception.FSException;

import java.nio.file.Path;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChangeBatchTest {

	/**
	 * JUnit gives each test its own empty directory, so no index state is shared between tests.
	 */
	@TempDir
	Path chunk;

	@Test
	void indexedDocumentsAreFoundBySearch() throws Exception {
		// Only mail_1 holds "world" in its title, so a search for title:world counts 1 although
		// both documents were added.
		JSONObject result = bulk(chunk, batch(properties(), change(INDEX, 101, blob("mail_1", "title", "Hello world", "amount", "42")), change(INDEX, 102, blob("mail_2", "title", "Second hello", "amount", "7"))));
		assertEquals("SUCCESS", result.getString("STATUS"));
		assertEquals(2, result.getInt("DOCS_MODIFIED_COUNT"));
		assertEquals(2, liveDocs(chunk));
		assertEquals(1, search(chunk, "title:world").getInt("res_count"));
	}

	@Test
	void compressedBatchIsApplied() throws Exception {
		// bulkIndexOperations takes only the compressed batch, so the index location has to be set
		// with setPath before the call.
		setPath(chunk);
		assertEquals("SUCCESS", new Lucene9Indexer().bulkIndexOperations(gzip(batch(properties(), change(INDEX, 101, blob("mail_1", "title", "Hello world"))).toString())).getString("STATUS"));
		assertEquals(1, liveDocs(chunk));
	}

	@Test
	void upsertReplacesTheDocumentOfTheSameId() throws Exception {
		indexTwo(chunk);
		// The change reuses mail_1, so the old document is dropped and the new one added: the
		// count stays 2, and "world" no longer matches while "again" does.
		bulk(chunk, batch(properties(), change(DELETE_AND_INDEX, 103, blob("mail_1", "title", "Hello again"))));
		assertEquals(2, liveDocs(chunk));
		assertEquals(0, search(chunk, "title:world").getInt("res_count"));
		assertEquals(1, search(chunk, "title:again").getInt("res_count"));
	}

	@Test
	void updateKeepsTheStoredFieldsTheChangeLeavesOut() throws Exception {
		indexTwo(chunk);
		// The change carries only a title, and the stored amount 42 of mail_1 must still be there
		// after the update.
		bulk(chunk, batch(properties(), change(UPDATE_INDEX, 103, blob("mail_1", "title", "Changed words"))));
		assertEquals(2, liveDocs(chunk));
		JSONObject doc = search(chunk, "title:changed").getJSONObject("results");
		assertEquals("mail_1", doc.getString("ld_id"));
		assertEquals("42", doc.getString("amount"));
	}

	@Test
	void getAndAddMergesAFoundDocumentAndAddsAMissingOne() throws Exception {
		indexTwo(chunk);
		// mail_1 exists and is merged (keeping amount 42), while mail_3 does not exist and is
		// added, which takes the count from 2 to 3.
		bulk(chunk, batch(properties(), change(GET_AND_ADD_INDEX, 103, blob("mail_1", "title", "Changed words")), change(GET_AND_ADD_INDEX, 104, blob("mail_3", "title", "Third"))));
		assertEquals(3, liveDocs(chunk));
		assertEquals("42", search(chunk, "title:changed").getJSONObject("results").getString("amount"));
		assertEquals(1, search(chunk, "title:third").getInt("res_count"));
	}

	@Test
	void removeDeletesTheDocumentOfTheId() throws Exception {
		indexTwo(chunk);
		JSONObject result = bulk(chunk, batch(properties(), change(REMOVE_INDEX, 103, blob("mail_1"))));
		assertEquals(1, result.getInt("DOCS_MODIFIED_COUNT"));
		assertEquals(1, liveDocs(chunk));
		assertEquals(0, search(chunk, "title:world").getInt("res_count"));
	}

	@Test
	void removeByCriteriaTakesAnIdListOrAQuery() throws Exception {
		indexTwo(chunk);
		bulk(chunk, batch(properties(), change(INDEX, 103, blob("mail_3", "title", "Third"))));
		// The id list names mail_1 and mail_3, so of the three documents only mail_2 is left; the
		// query of the next change then removes mail_2, leaving 0.
		JSONObject byIds = blob("x").put("ldid_list", "100_mail_1,100_mail_3");
		JSONObject byQuery = blob("x").put("criteria", new JSONObject().put("delete_criteria", "title:second"));
		bulk(chunk, batch(properties(), change(REMOVE_BY_CRITERIA, 104, byIds)));
		assertEquals(1, liveDocs(chunk));
		bulk(chunk, batch(properties(), change(REMOVE_BY_CRITERIA, 105, byQuery)));
		assertEquals(0, liveDocs(chunk));
	}

	@Test
	void updateByCriteriaRewritesEveryMatchingDocument() throws Exception {
		// Both criteria update keys run the same scenario, each in its own subdirectory so the two
		// indexes do not affect each other.
		for (int methKey : new int[] {UPDATE_BY_CRITERIA, UPDATE_BY_CRITERIA_NEW}) {
			Path chunk = this.chunk.resolve("m" + methKey);
			indexTwo(chunk);
			// Both titles contain "hello", so both documents match; incrBy 5 turns amount 42 into
			// 47 and 7 into 12, which the numeric search checks.
			JSONObject blob = blob("x", "title", "Hello again", "amount", "{\"incrBy\":5}").put("criteria", new JSONObject().put("update_criteria", "title:hello"));
			// amount is listed under num_op, so its incrBy object is added to the stored number.
			assertEquals("SUCCESS", bulk(chunk, batch(properties().put("num_op", new JSONObject().put("amount", 1)), change(methKey, 103, blob))).getString("STATUS"));
			assertEquals(2, liveDocs(chunk));
			assertEquals(2, search(chunk, "title:again").getInt("res_count"));
			assertEquals(2, search(chunk, "amount:47 OR amount:12", new JSONObject().put("noOfResults", 10).put("numericFieldsMap", new JSONObject().put("amount", 1))).getInt("res_count"));
		}
	}

	/** More matches than bulkUpdateLimit fail the batch with 22 under the New key too. */
	@Test
	void updateByCriteriaNewFailsOverTheLimit() throws Exception {
		indexTwo(chunk);
		JSONObject blob = blob("x", "title", "Hello again").put("bulkUpdateLimit", 1).put("criteria", new JSONObject().put("update_criteria", "title:hello"));
		assertEquals(22, failure(batch(properties(), change(UPDATE_BY_CRITERIA_NEW, 103, blob))).getInt("ERROR_CODE"));
	}

	/** A document the producer cannot build (a bad multi-valued op, 56) stops the consumer jobs too. */
	@Test
	void updateByCriteriaNewFailureStopsTheConsumers() throws Exception {
		indexTwo(chunk);
		JSONObject props = properties().put("mvfn", new JSONObject().put("tags", 0));
		props.getJSONObject("100").getJSONObject("field_properties").put("tags", im("t", 0, "i", 2, "s", 1));
		JSONObject blob = blob("x", "title", "Hello again").put("criteria", new JSONObject().put("update_criteria", "title:hello"));
		blob.getJSONObject("CHANGE_DATA").put("tags", new JSONArray().put(new JSONObject().put("bogus", new JSONArray().put("z")).toString()));
		assertEquals(56, failure(batch(props, change(UPDATE_BY_CRITERIA_NEW, 103, blob))).getInt("ERROR_CODE"));
		// The consumer threads may end a little after the exception is thrown, so the test polls
		// every 50 ms for up to 10 seconds before the final check.
		for (long end = System.currentTimeMillis() + 10000; consumerBusy() && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
		}
		assertFalse(consumerBusy());
	}

	private static boolean consumerBusy() {
		// Scans the stacks of all live threads for a frame of any nested class whose name ends in
		// DocumentConsumer; a thread still running such a frame counts as busy.
		return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).anyMatch(frame -> frame.getClassName().endsWith("$DocumentConsumer"));
	}

	@Test
	void bufferedTypeOneUpdatesKeepTheLastChangeOfAnId() throws Exception {
		indexTwo(chunk);
		// Cleared in finally so that the flag is gone even when the batch throws.
		System.setProperty("NEW_UPDATE_FLOW_FLAG", "true");
		try {
			// Both changes target mail_1 with CHUNK_OP_TYPE 1; the test expects only the later
			// title to be found, and the untouched amount 42 to be kept.
			JSONObject first = change(UPDATE_INDEX, 103, blob("mail_1", "title", "First change")).put("CHUNK_OP_TYPE", 1);
			JSONObject last = change(UPDATE_INDEX, 104, blob("mail_1", "title", "Last change")).put("CHUNK_OP_TYPE", 1);
			assertEquals("SUCCESS", bulk(chunk, batch(properties(), first, last)).getString("STATUS"));
		} finally {
			System.clearProperty("NEW_UPDATE_FLOW_FLAG");
		}
		assertEquals(2, liveDocs(chunk));
		assertEquals(0, search(chunk, "title:first").getInt("res_count"));
		assertEquals("42", search(chunk, "title:last").getJSONObject("results").getString("amount"));
	}

	@Test
	void docCountReadsTheLastCommitOrTheNamedOne() throws Exception {
		indexTwo(chunk);
		bulk(chunk, batch(properties(), change(REMOVE_INDEX, 103, blob("mail_1"))));
		// One of the two documents was removed in the second batch, so the latest commit counts 1
		// live document.
		assertEquals(1, new Lucene9Indexer().getDocCount(chunk.toString()).getInt("liveDocInIndex"));
		// Reading commit 2 by name gives the same count as the latest commit; asking for commit 1
		// returns STATUS ERROR instead of a count.
		assertEquals(1, new Lucene9Indexer().getDocCountFromSnapShot(chunk.toString(), 2).getInt("liveDocInIndex"));
		assertEquals("ERROR", new Lucene9Indexer().getDocCountFromSnapShot(chunk.toString(), 1).getString("STATUS"));
	}

	/**
	 * The old keys hash the (JSONObject, JSONObject) signatures; each maps to the key of today's
	 * method and runs it.
	 */
	@Test
	void oldMethodKeysRunTheCurrentMethods() throws Exception {
		// Each pair is an old key and the current key it must map to; the last pair checks that a
		// current key maps to itself.
		int[][] oldToNew = {{1460928114, INDEX}, {-476993047, UPDATE_INDEX}, {940255910, DELETE_AND_INDEX}, {-464092338, REMOVE_INDEX}, {-2063140846, GET_AND_ADD_INDEX},
				{1775710920, UPDATE_BY_CRITERIA}, {-332283197, REMOVE_BY_CRITERIA}, {INDEX, INDEX}};
		for (int[] keys : oldToNew) {
			assertEquals(keys[1], new Lucene9Indexer().getMethodKeyForBackwardCase(keys[0], 0));
		}
		bulk(chunk, batch(properties(), change(1460928114, 101, blob("mail_1", "title", "Hello world")), change(1460928114, 102, blob("mail_2", "title", "Hello"))));
		// mail_1 is replaced through the old upsert key and mail_2 is removed through the old
		// remove key, so one document remains and it matches "again".
		bulk(chunk, batch(properties(), change(940255910, 103, blob("mail_1", "title", "Hello again")), change(-464092338, 104, blob("mail_2"))));
		assertEquals(1, liveDocs(chunk));
		assertEquals(1, search(chunk, "title:again").getInt("res_count"));
	}

	@Test
	void unknownMethodKeyFailsTheBatch() throws Exception {
		indexTwo(chunk);
		// Change 104 has a key that maps to no method; the failure names that change, and the
		// count stays 2, so mail_3 from change 103 is not kept.
		JSONObject failure = failure(batch(properties(), change(INDEX, 103, blob("mail_3", "title", "Third")), change(12345, 104, blob("mail_4"))));
		assertEquals(104, failure.getLong("ERROR_CHANGE_ID"));
		assertEquals(2, liveDocs(chunk));
	}

	@Test
	void emptyChangesFail() throws Exception {
		// A batch with no changes still fails, but its result carries no ERROR_CODE.
		JSONObject failure = failure(new JSONObject().put("properties", properties()).put("CHANGES", new JSONArray()));
		assertFalse(failure.has("ERROR_CODE"));
	}

	/**
	 * A major code (53: removeIndex without module_id) aborts the batch and rolls back its earlier
	 * changes.
	 */
	@Test
	void majorErrorAbortsTheBatch() throws Exception {
		indexTwo(chunk);
		// The cast makes put store a null module_id.
		JSONObject failure = failure(batch(properties(), change(INDEX, 103, blob("mail_3", "title", "Third")), change(REMOVE_INDEX, 104, blob("mail_1").put("module_id", (Object) null))));
		assertEquals(53, failure.getInt("ERROR_CODE"));
		assertEquals(104, failure.getLong("ERROR_CHANGE_ID"));
		assertEquals(2, liveDocs(chunk));
	}

	/**
	 * Minor codes (57: a value that does not fit its field type; 12: an unsupported field type)
	 * are listed under ERROR_CODE and the batch goes on.
	 */
	@Test
	void minorErrorsAreListedAndTheBatchGoesOn() throws Exception {
		JSONObject props = properties();
		// phone is given its own field properties so that its value in change 102 draws code 12,
		// while "many" in a numeric amount draws 57 for change 101.
		props.getJSONObject("100").getJSONObject("field_properties").put("phone", im("t", 6, "i", 1, "s", 1));
		JSONObject result = bulk(chunk, batch(props, change(INDEX, 101, blob("mail_1", "title", "Hello", "amount", "many")), change(INDEX, 102, blob("mail_2", "title", "Hi", "phone", "123"))));
		assertEquals("SUCCESS", result.getString("STATUS"));
		assertEquals(2, liveDocs(chunk));
		// On success ERROR_CODE is an array with one object per failed change, keyed by its change
		// id, in change order.
		JSONArray errors = result.getJSONArray("ERROR_CODE");
		assertEquals(2, errors.length());
		assertEquals(57, errors.getJSONObject(0).getInt("101"));
		assertEquals("amount", errors.getJSONObject(0).getJSONArray("FIELD_MISMATCH_DETAILS").getJSONObject(0).getString("FIELDNAME"));
		assertEquals(12, errors.getJSONObject(1).getInt("102"));
	}

	/**
	 * mvfn fields merge the stored values with append, remove and from/to ops; num_op fields add
	 * incrBy to the stored number.
	 */
	@Test
	void updateAppliesMultiValuedAndIncrementOps() throws Exception {
		JSONObject props = properties().put("mvfn", new JSONObject().put("tags", 0)).put("num_op", new JSONObject().put("amount", 1));
		props.getJSONObject("100").getJSONObject("field_properties").put("tags", im("t", 0, "i", 2, "s", 1));
		JSONObject doc = blob("mail_1", "title", "Hello", "amount", new JSONObject().put("incrBy", 40).toString());
		// Each mvfn change value is a JSON array of op strings; here a single append adds a, b and
		// c.
		doc.getJSONObject("CHANGE_DATA").put("tags", new JSONArray().put(new JSONObject().put("append", new JSONArray().put("a").put("b").put("c")).toString()));
		bulk(chunk, batch(props, change(INDEX, 101, doc)));
		JSONObject update = blob("mail_1", "amount", new JSONObject().put("incrBy", 2).toString());
		// Removing a and renaming b to d leaves c and d, and incrBy 2 on the stored 40 gives the
		// 42 the search asserts.
		update.getJSONObject("CHANGE_DATA").put("tags", new JSONArray().put(new JSONObject().put("remove", new JSONArray().put("a")).toString()).put(new JSONObject().put("from", "b").put("to", "d").toString()));
		bulk(chunk, batch(props, change(UPDATE_INDEX, 102, update)));
		assertEquals(1, search(chunk, "tags:c AND tags:d AND -tags:a AND -tags:b AND amount:42", new JSONObject().put("noOfResults", 10).put("numericFieldsMap", new JSONObject().put("amount", 1))).getInt("res_count"));
	}

	/**
	 * An update of an id that is not in the index fails with 55, which is major, whether it runs
	 * at once or buffered.
	 */
	@Test
	void updateOfAMissingDocumentFails() throws Exception {
		indexTwo(chunk);
		// mail_9 was never indexed, so there is no stored document to update.
		JSONObject update = change(UPDATE_INDEX, 103, blob("mail_9", "title", "Nobody"));
		assertEquals(55, failure(batch(properties(), update)).getInt("ERROR_CODE"));
		System.setProperty("NEW_UPDATE_FLOW_FLAG", "true");
		try {
			// put returns the same change object, so the second batch sends the same update with
			// CHUNK_OP_TYPE 1 added.
			assertEquals(55, failure(batch(properties(), update.put("CHUNK_OP_TYPE", 1))).getInt("ERROR_CODE"));
		} finally {
			System.clearProperty("NEW_UPDATE_FLOW_FLAG");
		}
	}

	/**
	 * Gives mail_1 the title "Hello world" with amount 42 and mail_2 "Second hello" with amount 7;
	 * most tests rely on these values.
	 */
	private void indexTwo(Path chunk) throws Exception {
		bulk(chunk, batch(properties(), change(INDEX, 101, blob("mail_1", "title", "Hello world", "amount", "42")), change(INDEX, 102, blob("mail_2", "title", "Second hello", "amount", "7"))));
	}

	/**
	 * Asserts that bulk throws, parses the exception message as the JSON result, checks STATUS is
	 * FAILURE and returns the result for further checks.
	 */
	private JSONObject failure(JSONObject batch) {
		FSException e = assertThrows(FSException.class, () -> bulk(chunk, batch));
		JSONObject failure = new JSONObject(e.getMessage());
		assertEquals("FAILURE", failure.getString("STATUS"));
		return failure;
	}
}
