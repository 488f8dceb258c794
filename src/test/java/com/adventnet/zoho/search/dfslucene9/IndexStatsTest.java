/*
 * Before every test, two bulk calls give the chunk six documents: the first indexes them, the
 * second removes mail_6 in a separate batch so that it counts as deleted. call then points the
 * current path at the chunk and invokes the named public method of a fresh
 * Lucene9IndexStatsCollector through reflection, passing a HashMap built from name/value pairs.
 * Every method tried this way must take a HashMap and return a JSONObject. groups turns the
 * "Module Wise Docs Count" array into a map from group value to count, whatever field was grouped.
 */
package com.adventnet.zoho.search.dfslucene9;

import static com.adventnet.zoho.search.dfslucene9.HostCalls.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.IndexNotFoundException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each call of the statistics collector on a chunk of six documents, one of them deleted: mail_1
 * ("Hello world") and mail_2 ("Second hello") of module 100, mail_3 to mail_6 ("Third note") of
 * module 200, mail_6 deleted; category zoology for mail_2, geology for the rest. module_id and
 * category have sorted doc values, so documents can be grouped by them.
 */
class IndexStatsTest {

	@TempDir
	Path chunk;

	@BeforeEach
	void index() throws Exception {
		JSONObject properties = properties();
		// Both added fields go into module 100's field_properties. Module 200 is given the very
		// same object on the next line, so both modules see them.
		properties.getJSONObject("100").getJSONObject("field_properties").put("module_id", im("t", 0, "i", 2, "s", 1, "d", 1, "mvfn", 0)).put("category", im("t", 0, "i", 2, "s", 1, "d", 1, "mvfn", 0));
		// This is the same JSONObject instance, not a copy. Any later change to either module
		// changes both.
		properties.put("200", properties.getJSONObject("100"));
		JSONObject[] changes = new JSONObject[6];
		changes[0] = change(INDEX, 1, blob("mail_1", "title", "Hello world", "amount", "42", "category", "geology"));
		changes[1] = change(INDEX, 2, blob("mail_2", "title", "Second hello", "amount", "7", "category", "zoology"));
		for (int i = 3; i <= 6; i++) {
			// blob sets module_id to 100 at the top level of the blob, and this put overrides it
			// with 200 for mail_3 to mail_6.
			changes[i - 1] = change(INDEX, i, blob("mail_" + i, "title", "Third note", "category", "geology").put("module_id", "200"));
		}
		bulk(chunk, batch(properties, changes));
		// The removal reuses mail_6's own blob, so the pk_field and id match the indexed document.
		bulk(chunk, batch(properties, change(REMOVE_INDEX, 7, changes[5].getJSONObject("CHANGE_DATA_BLOB"))));
	}

	private JSONObject call(String method, Object... keyValues) throws Exception {
		HashMap<String, Object> request = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			request.put((String) keyValues[i], keyValues[i + 1]);
		}
		setPath(chunk);
		// Reflection wraps any exception the method throws in InvocationTargetException. Methods
		// expected to throw are called directly instead, as in the empty-index test.
		return (JSONObject) Lucene9IndexStatsCollector.class.getMethod(method, HashMap.class).invoke(new Lucene9IndexStatsCollector(), request);
	}

	private static Map<String, Integer> groups(JSONObject result) {
		Map<String, Integer> groups = new HashMap<>();
		for (Object group : result.getJSONArray("Module Wise Docs Count")) {
			// The key is read from "Module ID" even when the grouping field is category.
			groups.put(((JSONObject) group).getString("Module ID"), ((JSONObject) group).getInt("No of Docs"));
		}
		return groups;
	}

	@Test
	void documentSegmentAndFileCounts() throws Exception {
		JSONObject stats = call("indexStats");
		// There are six indexed documents minus mail_6, with the deletion also shown in
		// Block_Details.
		assertEquals(5, stats.getInt("No of Docs"));
		assertEquals(1, stats.getInt("No of Deleted Docs"));
		assertEquals(1, stats.getJSONObject("Block_Details").getInt("No of Del Docs"));
		// The block id is the chunk folder's own name.
		assertEquals(chunk.getFileName().toString(), stats.getJSONObject("Block_Details").getString("Block ID"));
		assertFalse(stats.getBoolean("IS_EMPTY_BLOCK"));

		JSONObject meta = call("getBlockMetaInfo");
		assertEquals(5, meta.getInt("No of Docs"));
		// After two bulk calls, the meta info still shows one commit and one segment holding both
		// the live and the deleted documents.
		assertEquals(1, meta.getInt("No of Commits"));
		assertEquals(1, meta.getInt("No of Segments"));
		assertEquals("Lucene910NoFieldCompressionCodec", meta.getString("Codec"));
		JSONObject segment = meta.getJSONArray("Segment Detail").getJSONObject(0);
		assertEquals(5, segment.getInt("No of Live Docs"));
		assertEquals(1, segment.getInt("No of Deleted Docs"));

		JSONArray files = call("indexFileStats").getJSONArray("IndexFileMetaDetails");
		// Every file listed has its reported size checked against the file on disk, and the list
		// length must match the meta info's file count.
		assertEquals(meta.getInt("No of Index Files"), files.length());
		for (Object file : files) {
			assertEquals(Files.size(chunk.resolve(((JSONObject) file).getString("fileName"))), ((JSONObject) file).getLong("fileSize"));
		}
	}

	@Test
	void documentsGroupedByModule() throws Exception {
		assertEquals(Map.of("100", 2, "200", 3), groups(call("groupByUsingGroupingSearch")), "module_id when no KEY is given");
		assertEquals(Map.of("100", 2, "200", 3), groups(call("groupByUsingGroupingSearch", "KEY", "module_id")));
		assertEquals(Map.of("geology", 4, "zoology", 1), groups(call("groupByUsingGroupingSearch", "KEY", "category")));
		// VALUE mixes the strings "200" and "300" with the Integer 100. The result follows the
		// given order, drops 300 because it has no documents, and reports 100 as the string "100".
		JSONObject counted = call("groupByUsingTotalHitCounter", "KEY", "module_id", "VALUE", new ArrayList<>(List.of("200", "300", 100)));
		assertEquals(List.of(Map.of("Module ID", "200", "No of Docs", 3), Map.of("Module ID", "100", "No of Docs", 2)), counted.getJSONArray("Module Wise Docs Count").toList(), "a value without documents is left out");
		// A missing KEY or a missing VALUE gives a reply holding nothing but STATUS FAILURE.
		assertEquals(Map.of("STATUS", "FAILURE"), call("groupByUsingTotalHitCounter", "VALUE", new ArrayList<>(List.of("100"))).toMap());
		assertEquals(Map.of("STATUS", "FAILURE"), call("groupByUsingTotalHitCounter", "KEY", "module_id").toMap());
	}

	@Test
	void fieldsAndTheirTerms() throws Exception {
		List<Object> fields = call("getBlockFields").getJSONArray("FIELDS_LIST").toList();
		// all_fields and nonempty never appear in any blob, yet they are listed among the block's
		// fields.
		assertTrue(fields.containsAll(List.of("ld_id", "module_id", "service", "title", "amount", "all_fields", "nonempty")), fields.toString());

		JSONObject doc = call("perDocIndexStats", "ld_id", "mail_2");
		// For mail_2, the per-document field count equals the number of fields in the whole block.
		assertEquals(fields.size(), doc.getInt("NumOfFields"));
		Map<String, JSONObject> details = new HashMap<>();
		for (Object field : doc.getJSONArray("Field_Details")) {
			details.put(((JSONObject) field).getString("Field_Name"), (JSONObject) field);
		}
		assertTrue(details.get("title").getBoolean("stored") && details.get("title").getBoolean("Indexed"));
		assertEquals("srt", details.get("module_id").getString("docValueType"));
		assertEquals("L", details.get("amount").getString("fieldDatatype"));

		assertEquals(5, call("fieldStats", "field", "title").getLong("Count"), "hello, world, second, third, note");
		assertEquals(0, call("fieldStats", "field", "missing").getLong("Count"));

		JSONObject all = call("allFieldStats");
		long sum = 0;
		for (Object field : all.getJSONArray("FieldTermDetails")) {
			sum += ((JSONObject) field).getLong("TermCount");
			if (((JSONObject) field).getString("FieldName").equals("ld_id")) {
				assertEquals(6, ((JSONObject) field).getLong("TermCount"), "terms of the deleted document stay until a merge");
			}
		}
		// No of Terms is the sum of the TermCount of every field.
		assertEquals(all.getLong("No of Terms"), sum);
	}

	/**
	 * Once every document is deleted the commit holds no segment, and the block counts none.
	 */
	@Test
	void blockWithEveryDocumentDeletedCountsNone() throws Exception {
		JSONObject[] removes = new JSONObject[5];
		for (int i = 1; i <= 5; i++) {
			// Only the ids are needed to remove a document, so the blobs carry no field values.
			removes[i - 1] = change(REMOVE_INDEX, 10 + i, blob("mail_" + i));
		}
		// mail_1 to mail_5 are removed and mail_6 was already deleted, so no live document
		// remains.
		bulk(chunk, batch(properties(), removes));
		JSONObject details = call("indexStats").getJSONObject("Block_Details");
		assertEquals(0, details.getInt("No of Docs"));
		assertEquals(0, details.getInt("No of Del Docs"));
	}

	@Test
	void emptyIndexIsAnEmptyBlock(@TempDir Path empty) throws Exception {
		// Reassigning chunk to a fresh empty folder makes call() set the current path there.
		chunk = empty;
		Map<String, Object> emptyBlock = Map.of("STATUS", "SUCCESS", "IS_EMPTY_BLOCK", true);
		assertEquals(emptyBlock, call("indexStats").toMap());
		assertEquals(emptyBlock, call("groupByUsingGroupingSearch").toMap());
		assertEquals(emptyBlock, call("groupByUsingTotalHitCounter").toMap());
		// This is called directly so the IndexNotFoundException is not wrapped by reflection. The
		// current path is still the empty folder left by the preceding call().
		assertThrows(IndexNotFoundException.class, () -> new Lucene9IndexStatsCollector().getBlockMetaInfo(new HashMap<>()));
	}
}
