/*
 * Before every test the five records are indexed into the chunk and the current path is left
 * pointing at it, because the S360L9Searcher calls below do not go through HostCalls. decode
 * flattens the searchers' binary output into one string: the result count, the UIDs grouped per
 * table, the sort type with value pairs, then any plain UID list. Each expectation can then be a
 * single string comparison. For example, "4 {} 1: 15=700 11=500 14=300 13=100" reads as count 4,
 * no tables, sort type 1 and four UID/value pairs.
 */
package com.adventnet.zoho.search.dfslucene9;

import static com.adventnet.zoho.search.dfslucene9.HostCalls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The S360 calls on five records of two entities: UID 11 accounts open 500 delta, 12 accounts won
 * 900 alpha, 13 contacts open 100 charlie, 14 contacts lost 300 bravo, 15 accounts open 700 echo.
 */
class S360SearchTest {

	/**
	 * The filter leaves out UID 12, the won 900 alpha record, so facet and sort results cover only
	 * four records.
	 */
	static final HashSet<Long> FILTER = new HashSet<>(Arrays.asList(11L, 13L, 14L, 15L));

	@TempDir
	Path chunk;

	@BeforeEach
	void indexRecords() throws Exception {
		JSONObject properties = properties();
		properties.getJSONObject("100").getJSONObject("default_meta").getJSONObject("im").put("mvfn", 0);
		properties.getJSONObject("100").getJSONObject("field_properties").put("entityname", im("t", 0, "i", 2, "s", 1)).put("UID", im("t", 1, "i", 1, "s", 1))
				.put("stage", im("t", 0, "i", 2, "s", 1, "f", 1)).put("name", im("t", 0, "i", 2, "s", 1, "d", 1));
		String[][] records = {{"accounts", "11", "Acme deal", "open", "500", "delta"}, {"accounts", "12", "Zenit deal", "won", "900", "alpha"},
				{"contacts", "13", "Acme contact", "open", "100", "charlie"}, {"contacts", "14", "Orbit contact", "lost", "300", "bravo"},
				{"accounts", "15", "Orbit deal", "open", "700", "echo"}};
		JSONObject[] changes = new JSONObject[records.length];
		for (int i = 0; i < records.length; i++) {
			String[] r = records[i];
			// Document ids are crm_ followed by the UID, and every record's UID is also indexed as
			// a numeric field.
			changes[i] = change(INDEX, 101 + i, blob("crm_" + r[1], "entityname", r[0], "UID", r[1], "title", r[2], "stage", r[3], "amount", r[4], "name", r[5]));
		}
		bulk(chunk, batch(properties, changes));
		// The bulk helper already set the path. Setting it again here keeps it on the chunk for
		// the direct searcher calls in each test.
		setPath(chunk);
	}

	private static String request(String query) {
		return new JSONObject().put("storeName", "store1").put("serviceName", "mail").put("searchQuery", query).put("noOfResults", 10).toString();
	}

	private static String text(DataInputStream in) throws IOException {
		int length = in.readInt();
		// A negative length means null, which the StringBuilder then appends as "null".
		return length < 0 ? null : new String(in.readNBytes(length), StandardCharsets.UTF_8);
	}

	/**
	 * resCount, then the tables as {table: sorted uids}, then the sort part as "dataType:
	 * uid=value ..." or the plain uid list, read from S360SearchOutput's bytes.
	 */
	static String decode(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		StringBuilder out = new StringBuilder().append(in.readInt()).append(' ');
		// A text value sits between the count and the tables. decode skips it without checking it.
		text(in);
		TreeMap<String, TreeSet<Long>> tables = new TreeMap<>();
		for (int t = in.readInt(); t > 0; t--) {
			TreeSet<Long> uids = tables.computeIfAbsent(text(in), k -> new TreeSet<>());
			for (int n = in.readInt(); n > 0; n--) {
				uids.add(in.readLong());
				// Each UID in these tables is followed by its score. The score is read and
				// dropped, so decode checks only table membership.
				in.readFloat();
			}
		}
		// The sort type number is printed before the colon, and then come the UID=value pairs and
		// the plain UIDs, each prefixed by a space. An empty part adds nothing.
		out.append(tables).append(' ').append(in.readInt()).append(':');
		for (int n = in.readInt(); n > 0; n--) {
			out.append(' ').append(in.readLong()).append('=').append(text(in));
		}
		for (int n = in.readInt(); n > 0; n--) {
			out.append(' ').append(in.readLong());
		}
		return out.toString();
	}

	/**
	 * A single-term query, a conjunction and a pure disjunction over two entities: each matching
	 * UID comes under the entity whose term matched it.
	 */
	@Test
	void allUIDsComeUnderTheirEntity() throws Exception {
		assertEquals("3 {accounts=[11, 12, 15]} 0:", decode(new S360L9Searcher().s360GetAllUIDs(request("entityname:accounts"), 10).getSerializedData()));
		String both = request("title:acme AND (entityname:accounts OR entityname:contacts)");
		// Only records 11 and 13 have "acme" in their title. Each is filed under the entity whose
		// term matched it.
		assertEquals("2 {accounts=[11], contacts=[13]} 0:", decode(new S360L9Searcher().s360GetAllUIDs(both, 10).getSerializedData()));
		String either = request("entityname:accounts^2 OR entityname:contacts");
		assertEquals("5 {accounts=[11, 12, 15], contacts=[13, 14]} 0:", decode(new S360L9Searcher().s360GetAllUIDs(either, 10).getSerializedData()));
	}

	/**
	 * Per entity the uids, then their scores; gzip (1), zlib (2) or plain (0).
	 */
	@Test
	void optimizedUIDsAreSerializedPerEntity() throws Exception {
		for (int compressor = 0; compressor <= 2; compressor++) {
			byte[] data = new S360L9Searcher().s360GetAllOptimizedUIDs(request("*:*"), 10, Arrays.asList("accounts", "contacts"), compressor).getSerializedData();
			InputStream raw = new ByteArrayInputStream(data);
			// The compressor argument picks the reader: 1 unwraps gzip, 2 reads the zlib format
			// that InflaterInputStream expects by default, and 0 reads the bytes as they are.
			DataInputStream in = new DataInputStream(compressor == 1 ? new GZIPInputStream(raw) : compressor == 2 ? new InflaterInputStream(raw) : raw);
			assertEquals(5, in.readInt());
			text(in);
			TreeMap<String, TreeSet<Long>> tables = new TreeMap<>();
			// Unlike decode's layout, this output puts all UIDs of a table first and then their
			// scores in a separate run. The same n is used for both loops.
			for (int t = in.readInt(); t > 0; t--) {
				String table = text(in);
				int n = in.readInt();
				for (int i = 0; i < n; i++) {
					tables.computeIfAbsent(table, k -> new TreeSet<>()).add(in.readLong());
				}
				for (int i = 0; i < n; i++) {
					assertTrue(in.readFloat() > 0);
				}
			}
			assertEquals("{accounts=[11, 12, 15], contacts=[13, 14]}", tables.toString());
		}
	}

	/**
	 * Drill-down and drill-sideways alike.
	 */
	@Test
	void facetCountsOnlyTheGivenUIDs() throws Exception {
		JSONObject facetObject = new JSONObject("{category_obj:{by_stage:{stage:{}}},numeric_fields_obj:{amount:1},"
				+ "numeric_facet_ranges:{by_amount:{amount:[{id:small,s:0,e:499},{id:large,s:500,e:1000}]}}}");
		for (boolean sideways : new boolean[] {false, true}) {
			// Each pass starts from a fresh copy of the base request and changes only
			// drillSidewaysEnabled.
			String request = new JSONObject(request("*:*")).put("fetchCategories", true).put("facetObject", facetObject).put("drillSidewaysEnabled", sideways).toString();
			JSONObject response = new JSONObject(new S360L9Searcher().s360facet(request, FILTER));
			// Among the filtered UIDs, 11, 13 and 15 are open and 14 is lost, giving 3 and 1.
			// "won" does not appear because 12 is outside the filter. For amounts, 100 and 300
			// fall in 0–499 and 500 and 700 fall in 500–1000, giving 2 and 2.
			FacetTest.assertCounts("{\"DYNAMIC_by_stage$$open\":3,\"DYNAMIC_by_stage$$lost\":1}", response, "by_stage");
			FacetTest.assertCounts("{small:2,large:2}", response, "by_amount");
		}
	}

	/**
	 * The given UIDs in sort order: as a list for one chunk, with the sort values and their type
	 * (1 long, 0 string) for several chunks.
	 */
	@Test
	void sortOrdersTheGivenUIDs() throws Exception {
		JSONObject request = new JSONObject(request("*:*")).put("sortConfig", new JSONObject("{sorts:[{sortCriteria:6,sortFields:[{field:amount,fieldType:6,desc:true,missingValue:0}]}]}"));
		// Sorting by amount in descending order over the filter gives 700, 500, 300, 100, that is
		// UIDs 15, 11, 14, 13. For one chunk only that list comes back, with sort type 0.
		assertEquals("4 {} 0: 15 11 14 13", decode(new S360L9Searcher().s360Sort(request.toString(), FILTER).getSerializedData()));
		request.put("multiChunkSearch", true);
		// With multiChunkSearch each UID carries its sort value, and the long sort is reported as
		// type 1.
		assertEquals("4 {} 1: 15=700 11=500 14=300 13=100", decode(new S360L9Searcher().s360Sort(request.toString(), FILTER).getSerializedData()));
		request.put("sortConfig", new JSONObject("{sorts:[{sortCriteria:3,sortFields:[{field:name,fieldType:3}]}]}"));
		// multiChunkSearch is still set on the reused request. The string sort by name gives
		// bravo, charlie, delta, echo, and the type is 0.
		assertEquals("4 {} 0: 14=bravo 13=charlie 11=delta 15=echo", decode(new S360L9Searcher().s360Sort(request.toString(), FILTER).getSerializedData()));
		JSONObject batched = new JSONObject(request("*:*")).put("sortConfig", new JSONObject("{sorts:[{sortCriteria:6,sortFields:[{field:amount,fieldType:6}]}]}"))
				.put("ORFilters", new JSONObject("{entityname:[accounts,contacts]}")).put("batchSize", 1);
		// With batchSize 1, the OR filter on entityname runs one batch per entity, and the amounts
		// must still come out in a single ascending order: 100, 300, 500, 700.
		assertEquals("4 {} 0: 13 14 11 15", decode(new S360L9Searcher().s360Sort(batched.toString(), FILTER).getSerializedData()), "one order over both filter batches");
	}
}
