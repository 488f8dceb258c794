/*
 * Tests facet counting over a small product index: productProperties declares text, keyword-facet
 * and numeric fields, indexProducts writes products into a temporary index in one batch, and
 * facetSearch or search runs a match-all query that asks for categories. Counts turn a category of
 * the response into a map of facet id to count, and assertCounts compares that map with an
 * expected JSON object, so missing or extra facets both fail. The new model is driven by a
 * facetObject (paths, categories, numeric ranges and splits), while the old model is driven by
 * facetFields keys of the form field$$category$$ with values label$$facet$$.
 */
package com.adventnet.zoho.search.dfslucene9;

import static com.adventnet.zoho.search.dfslucene9.HostCalls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Facets of the new model (drill-down and drill-sideways) and of the old model, on five products.
 */
class FacetTest {

	/** id, title, brand, color, price (long), rating (double), weight (float). */
	static final String[][] PRODUCTS = {{"p1", "Red phone", "acme", "red", "100", "4.5", "1.5"}, {"p2", "Blue phone", "acme", "blue", "250", "3.5", "2.5"},
			{"p3", "Red tablet", "zenit", "red", "400", "5.0", "3.5"}, {"p4", "Green phone", "zenit", "green", "50", "2.0", "0.5"},
			{"p5", "Red laptop", "orbit", "red", "900", "4.0", "4.5"}};

	@TempDir
	Path chunk;

	/**
	 * Brand and color are keyword facets with doc values; price, rating and weight are long,
	 * double and float fields; time is epoch millis.
	 */
	static JSONObject productProperties() {
		JSONObject text = im("t", 0, "i", 1, "s", 1, "af", 1, "ne", 1, "mvfn", 0);
		JSONObject facet = im("t", 0, "i", 2, "s", 1, "f", 1, "d", 1);
		JSONObject fields = new JSONObject().put("title", text).put("brand", facet).put("color", facet).put("price", im("t", 1, "i", 1, "s", 1))
				.put("rating", im("t", 4, "i", 1, "s", 1)).put("weight", im("t", 3, "i", 1, "s", 1)).put("time", im("t", 1, "i", 1, "s", 1));
		return new JSONObject().put("a", new JSONObject()).put("100", new JSONObject().put("default_meta", text).put("field_properties", fields));
	}

	/**
	 * Indexes products from (inclusive) to to (exclusive) in one batch, product i at times[i].
	 */
	static void indexProducts(Path chunk, long[] times, int from, int to) throws Exception {
		// The array holds only the products in range, so product i goes to slot i - from.
		JSONObject[] changes = new JSONObject[to - from];
		for (int i = from; i < to; i++) {
			String[] p = PRODUCTS[i];
			// Change ids are 200 + i, and every product gets the time at times[i].
			changes[i - from] = change(INDEX, 200 + i, blob(p[0], "title", p[1], "brand", p[2], "color", p[3], "price", p[4], "rating", p[5], "weight", p[6], "time", String.valueOf(times[i])));
		}
		assertEquals("SUCCESS", bulk(chunk, batch(productProperties(), changes)).getString("STATUS"));
	}

	private void indexProducts() throws Exception {
		// Products p3 and p4 share the same time.
		indexProducts(chunk, new long[] {1700000000000L, 1700086400000L, 1700172800000L, 1700172800000L, 1702000000000L}, 0, 5);
	}

	private static JSONObject numericFields() {
		// The numbers equal the ones each numeric field is given in productProperties.
		return new JSONObject().put("price", 1).put("rating", 4).put("weight", 3);
	}

	/**
	 * Reads the arguments as triples of id, start and end, so their count has to be a multiple of
	 * three.
	 */
	private static JSONArray ranges(Object... idStartEnd) {
		JSONArray ranges = new JSONArray();
		for (int i = 0; i < idStartEnd.length; i += 3) {
			ranges.put(new JSONObject().put("id", idStartEnd[i]).put("s", idStartEnd[i + 1]).put("e", idStartEnd[i + 2]));
		}
		return ranges;
	}

	private JSONObject facetSearch(JSONObject facetObject, boolean sideways, boolean matchedFields) throws Exception {
		JSONObject request = new JSONObject().put("noOfResults", 10).put("fieldsListForService", new JSONArray().put("ld_id")).put("fetchCategories", true)
				.put("facetObject", facetObject).put("drillSidewaysEnabled", sideways).put("findMatchedFields", matchedFields);
		return search(chunk, "*:*", request);
	}

	/**
	 * {facetId: count} of one category of the response.
	 */
	static JSONObject counts(JSONObject response, String categoryId) {
		JSONObject counts = new JSONObject();
		for (Object facet : response.getJSONObject("category").getJSONObject(categoryId).getJSONArray("facet_fields")) {
			counts.put(((JSONObject) facet).getString("category_id"), ((JSONObject) facet).getInt("count"));
		}
		return counts;
	}

	static void assertCounts(String expected, JSONObject response, String categoryId) {
		// toMap comparison ignores key order but requires the same set of facets with the same
		// counts.
		assertEquals(new JSONObject(expected).toMap(), counts(response, categoryId).toMap());
	}

	private static JSONObject redProductFacets() {
		// An empty object under brand yields one dynamic facet per value found, named
		// DYNAMIC_by_brand$$ plus the value, while color names its two facets explicitly.
		JSONObject categories = new JSONObject().put("by_brand", new JSONObject().put("brand", new JSONObject())).put("by_color",
				new JSONObject().put("color", new JSONObject().put("f_red", "red").put("f_blue", "blue")));
		JSONObject numericRanges = new JSONObject().put("by_price", new JSONObject().put("price", ranges("cheap", 0, 200, "mid", 201, 500, "high", 501, 1000)))
				.put("by_rating", new JSONObject().put("rating", ranges("low", 0, 4.0, "top", 4.01, 5)))
				.put("by_weight", new JSONObject().put("weight", ranges("light", 0, 2, "heavy", 2.01, 10)));
		// Drilling into color red leaves p1, p3 and p5, which the tests count as 3 hits.
		return new JSONObject().put("path_traversed", new JSONObject().put("color", new JSONArray().put("red"))).put("category_obj", categories)
				.put("numeric_fields_obj", numericFields()).put("numeric_facet_ranges", numericRanges);
	}

	@Test
	void drillDownCountsStringAndNumericFacetsOfTheDrilledHits() throws Exception {
		indexProducts();
		for (boolean matchedFields : new boolean[] {false, true}) {
			JSONObject response = facetSearch(redProductFacets(), false, matchedFields);
			// Among the red products the prices 100, 400 and 900 fall in cheap, mid and high;
			// ratings 4.5 and 5.0 are top while 4.0 is low; weights 1.5 is light while 3.5 and 4.5
			// are heavy.
			assertEquals(3, response.getInt("res_count"));
			assertCounts("{\"DYNAMIC_by_brand$$acme\":1,\"DYNAMIC_by_brand$$orbit\":1,\"DYNAMIC_by_brand$$zenit\":1}", response, "by_brand");
			assertCounts("{\"f_red\":3,\"f_blue\":0}", response, "by_color");
			assertCounts("{\"high\":1,\"mid\":1,\"cheap\":1}", response, "by_price");
			assertCounts("{\"top\":2,\"low\":1}", response, "by_rating");
			assertCounts("{\"light\":1,\"heavy\":2}", response, "by_weight");
		}
	}

	/**
	 * The drilled color counts as if it were not drilled; the other dimensions count the drilled
	 * hits.
	 */
	@Test
	void drillSidewaysCountsTheDrilledDimensionAsIfOpen() throws Exception {
		indexProducts();
		for (boolean matchedFields : new boolean[] {false, true}) {
			JSONObject response = facetSearch(redProductFacets(), true, matchedFields);
			assertEquals(3, response.getInt("res_count"));
			// f_blue counts p2 here, because the drilled color dimension is counted over all
			// products rather than just the red hits.
			assertCounts("{\"f_red\":3,\"f_blue\":1}", response, "by_color");
			assertEquals(3, counts(response, "by_brand").length());
			assertCounts("{\"high\":1,\"mid\":1,\"cheap\":1}", response, "by_price");
			assertCounts("{\"light\":1,\"heavy\":2}", response, "by_weight");
		}
	}

	/**
	 * In the new field model the date categories count over the day/month/year fields of that model.
	 */
	@Test
	void oldModelCountsDatesInTheNewFieldModel() throws Exception {
		JSONObject properties = productProperties();
		// n_fld is set both in the properties used to index and in the search request.
		properties.getJSONObject("100").put("n_fld", 1);
		// The time is the current moment, so the document falls in today, this month and this
		// year.
		bulk(chunk, batch(properties, change(INDEX, 1, blob("p1", "title", "Red phone", "time", String.valueOf(System.currentTimeMillis())))));
		JSONObject facetFields = new JSONObject().put("time$$c_time$$", new JSONArray().put("this_day$$today$$").put("this_month$$month$$").put("this_year$$year$$"));
		JSONObject response = search(chunk, "*:*", new JSONObject().put("noOfResults", 10).put("fetchCategories", true).put("facetFields", facetFields).put("n_fld", 1));
		assertCounts("{\"today\":1,\"month\":1,\"year\":1}", response, "c_time");
	}

	/**
	 * Term counts by search, stored values of the top hits by iteration, and date categories over
	 * the day/month/year fields the indexer derives from time.
	 */
	@Test
	void oldModelCountsTermsTopHitsAndDates() throws Exception {
		Calendar lastYear = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		lastYear.add(Calendar.YEAR, -1);
		// The first product is dated now and the second a year back; the other three share one
		// fixed older time.
		indexProducts(chunk, new long[] {System.currentTimeMillis(), lastYear.getTimeInMillis(), 978307200000L, 978307200000L, 978307200000L}, 0, 5);
		JSONObject facetFields = new JSONObject().put("color$$c_color$$", new JSONArray().put("red$$f_red$$").put("blue$$f_blue$$"))
				.put("brand$$c_brand$$", new JSONArray())
				.put("time$$c_time$$", new JSONArray().put("this_day$$today$$").put("this_month$$month$$").put("last_year$$two_years$$"));
		JSONObject response = search(chunk, "*:*", new JSONObject().put("noOfResults", 10).put("fetchCategories", true).put("facetFields", facetFields));
		assertCounts("{\"f_blue\":1,\"f_red\":3}", response, "c_color");
		// acme covers p1 and p2 and orbit covers p5.
		assertEquals(2, counts(response, "c_brand").getInt("DYNAMIC_c_brand$$acme"));
		assertEquals(1, counts(response, "c_brand").getInt("DYNAMIC_c_brand$$orbit"));
		assertCounts("{\"two_years\":2,\"month\":1,\"today\":1}", response, "c_time");
	}

	/**
	 * Iteration reads the stored values of the first 2000 hits in index order.
	 */
	@Test
	void oldModelIteratesTheFirst2000Hits() throws Exception {
		JSONObject[] changes = new JSONObject[2001];
		for (int i = 0; i < changes.length; i++) {
			// The first 2000 documents carry brand acme and the last one zenit, so zenit is
			// missing from the counts only if iteration stops at 2000 hits.
			changes[i] = change(INDEX, i, blob("p" + i, "title", "phone", "brand", i < 2000 ? "acme" : "zenit"));
		}
		bulk(chunk, batch(productProperties(), changes));
		JSONObject facetFields = new JSONObject().put("brand$$c_brand$$", new JSONArray());
		JSONObject response = search(chunk, "*:*", new JSONObject().put("noOfResults", 10).put("fetchCategories", true).put("facetFields", facetFields));
		assertCounts("{\"DYNAMIC_c_brand$$acme\":2000}", response, "c_brand");
	}

	/**
	 * A split holds every matched value: a single negative value lies between it and 0, and a
	 * minimum with three decimals is in the first range.
	 */
	@Test
	void splitsHoldNegativeAndThreeDecimalValues() throws Exception {
		bulk(chunk, batch(productProperties(), change(INDEX, 1, blob("q1", "title", "Gadget", "price", "-30", "rating", "-2.345")),
				change(INDEX, 2, blob("q2", "title", "Gadget", "price", "10", "rating", "1.234")), change(INDEX, 3, blob("q3", "title", "Gadget", "price", "20", "rating", "3.0"))));
		JSONObject splits = new JSONObject().put("s_price", new JSONObject().put("price", 2)).put("s_rating", new JSONObject().put("rating", 2));
		JSONObject facetObject = new JSONObject().put("numeric_fields_obj", numericFields()).put("numeric_facet_split", splits);
		// Only q1 has a price in -100 to 0, so each split has a single value, -30 for price and
		// -2.345 for rating, and the ranges reach to 0.
		facetObject.put("numeric_path_traversed", new JSONObject().put("price", new JSONArray().put(new JSONObject().put("s", -100).put("e", 0))));
		JSONObject negative = facetSearch(facetObject, false, false);
		assertCounts("{\"DYNAMIC_s_price$$-30_0\":1}", negative, "s_price");
		assertCounts("{\"DYNAMIC_s_rating$$-2.35_0.0\":1}", negative, "s_rating");
		// Prices 10 and 20 match, so the rating split covers 1.234 and 3.0, and each of the two
		// ranges holds one value.
		facetObject.put("numeric_path_traversed", new JSONObject().put("price", new JSONArray().put(new JSONObject().put("s", 0).put("e", 100))));
		assertCounts("{\"DYNAMIC_s_rating$$1.23_2.12\":1,\"DYNAMIC_s_rating$$2.13_3.01\":1}", facetSearch(facetObject, false, false), "s_rating");
	}

	/**
	 * Numeric paths narrow the hits; splits cut the matched values into ranges, float values
	 * read as floats.
	 */
	@Test
	void numericPathsNarrowTheHitsAndSplitsSpanTheMatchedValues() throws Exception {
		indexProducts();
		// The price and weight paths keep p1 (100, 1.5) and p2 (250, 2.5); p4 lies in the price
		// range but weighs 0.5, so it drops out.
		JSONObject numericPath = new JSONObject().put("price", new JSONArray().put(new JSONObject().put("s", 0).put("e", 300)))
				.put("weight", new JSONArray().put(new JSONObject().put("s", 1).put("e", 3)));
		JSONObject splits = new JSONObject().put("s_price", new JSONObject().put("price", 2)).put("s_weight", new JSONObject().put("weight", 2));
		JSONObject facetObject = new JSONObject().put("numeric_fields_obj", numericFields()).put("numeric_path_traversed", numericPath).put("numeric_facet_split", splits);
		JSONObject response = facetSearch(facetObject, false, false);
		assertEquals(2, response.getInt("res_count"));
		// The two price ranges start at the smallest matched price, 100, and the second one
		// reaches 251, just past the largest, 250.
		assertCounts("{\"DYNAMIC_s_price$$100_175\":1,\"DYNAMIC_s_price$$176_251\":1}", response, "s_price");
		assertCounts("{\"DYNAMIC_s_weight$$2.01_2.5\":1,\"DYNAMIC_s_weight$$1.5_2.0\":1}", response, "s_weight");
		// The top hit has to be one of the two products that pass both paths.
		assertTrue(response.getJSONArray("results").getJSONObject(0).getString("ld_id").matches("p[12]"));
	}
}
