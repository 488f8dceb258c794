/*
 * Checks the analytics output of a match-all search over five products written as two segments, so
 * each expected figure merges values from both. Helpers build the aggregator and measure JSON.
 * analytics() runs one search and keys each result's value by its analytics_name. rows() flattens
 * group-by rows into a comparable string. Each test then compares sums, bucket rows, measure maps
 * or decoded Base64 sketches with values worked out by hand from the fixed prices, ratings and
 * TIMES.
 */
package com.adventnet.zoho.search.dfslucene9;

import static com.adventnet.zoho.search.dfslucene9.HostCalls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tdunning.math.stats.AVLTreeDigest;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Base64;

import net.agkn.hll.HLL;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.roaringbitmap.longlong.Roaring64Bitmap;

/**
 * Aggregations and statistics over the five products of FacetTest, indexed in two segments (p1-p3
 * and p4-p5), so every figure merges values of both. Prices 100, 250, 400, 50, 900; ratings 4.5,
 * 3.5, 5.0, 2.0, 4.0.
 */
class AnalyticsTest {

	/** 2023-11-14T22:13:20Z, 11-15T22:13:20Z, 11-16T22:13:20Z twice, 12-08T01:46:40Z. */
	static final long[] TIMES = {1700000000000L, 1700086400000L, 1700172800000L, 1700172800000L, 1702000000000L};

	@TempDir
	Path chunk;

	/**
	 * Indexing p1-p3 and p4-p5 in two calls yields two segments. The leaf count assertion stops
	 * the tests from passing on a single segment, where no merging across segments would happen.
	 */
	@BeforeEach
	void indexTwoSegments() throws Exception {
		FacetTest.indexProducts(chunk, TIMES, 0, 3);
		FacetTest.indexProducts(chunk, TIMES, 3, 5);
		try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(chunk))) {
			assertEquals(2, reader.leaves().size());
		}
	}

	/**
	 * Builds one aggregator entry; callers chain further keys such as sorttype, sortorder,
	 * bucket_threshold or measures onto the returned object.
	 */
	static JSONObject agg(String name, String type, String field, int fieldType) {
		return new JSONObject().put("analytics_name", name).put("analytics_type", type).put("field_name", field).put("field_type", fieldType);
	}

	/**
	 * A group-by measure over fields given as name, type code pairs.
	 */
	static JSONObject measure(String type, Object... fieldTypes) {
		// fieldTypes alternates name and code, so an odd count makes fieldTypes[i + 1] throw. The
		// stats key uses only the first name, so measure("correlation", "price", 1, "rating", 3)
		// gets the key price::correlation.
		JSONObject fieldVsType = new JSONObject();
		for (int i = 0; i < fieldTypes.length; i += 2) {
			fieldVsType.put((String) fieldTypes[i], fieldTypes[i + 1]);
		}
		return new JSONObject().put("measure_type", type).put("measure_field_names", new JSONArray(fieldVsType.keySet())).put("measure_field_vs_type", fieldVsType)
				.put("measure_stats_type_key", fieldTypes[0] + "::" + type);
	}

	/**
	 * A GROUPBY on the time field flagged as a date; the zone, the format and the aggregation type
	 * together decide each key.
	 */
	static JSONObject date(String name, String format, String zone, String type) {
		return agg(name, "GROUPBY", "time", 1).put("isdate_field", true).put("date_format", format).put("timezone", zone).put("dateaggregation_type", type);
	}

	/**
	 * Runs the aggregators and statistics on all products; returns each result's value by name.
	 */
	private JSONObject analytics(JSONArray aggregators, JSONArray statistics) throws Exception {
		JSONObject request = new JSONObject().put("noOfResults", 10).put("aggregatorList", aggregators).put("statisticsList", statistics);
		JSONObject values = new JSONObject();
		// Results are matched by name, so two aggregators sharing a name would overwrite each
		// other here.
		for (Object result : search(chunk, "*:*", request).getJSONArray("analytics_results")) {
			values.put(((JSONObject) result).getString("analytics_name"), ((JSONObject) result).get("value"));
		}
		return values;
	}

	/**
	 * The group-by rows as "key1|key2" → count, in the order they come.
	 */
	static String rows(JSONArray value) {
		StringBuilder rows = new StringBuilder();
		for (Object row : value) {
			JSONArray key = ((JSONObject) row).getJSONArray("key");
			// join quotes string keys, so the quotes are stripped: key ["acme","red"] with count 1
			// becomes acme|red=1, while numeric keys such as 50 come out unquoted anyway.
			rows.append(key.join("|").replace("\"", "")).append('=').append(((JSONObject) row).getInt("count")).append(' ');
		}
		return rows.toString().trim();
	}

	@Test
	void groupByCountsRowsAndMeasuresPerKey() throws Exception {
		JSONArray measures = new JSONArray().put(measure("sum", "price", 1)).put(measure("avg", "rating", 3)).put(measure("min", "price", 1)).put(measure("max", "rating", 3))
				.put(measure("count", "price", 1));
		// Sort type 1 with order 1 sorts by key ascending, so the rows come as acme, orbit, zenit,
		// and the expected measure maps below follow that order.
		JSONObject byBrand = agg("by_brand", "GROUPBY", "brand", 2).put("sorttype", 1).put("sortorder", 1).put("measures", measures);
		JSONObject byBrandColor = agg("by_brand_color", "GROUPBY", "brand", 2).put("sorttype", 1).put("sortorder", 1)
				.put("additional_fields", new JSONArray().put(agg("color", "GROUPBY", "color", 2).put("bucket_threshold", 10).put("sorttype", 1).put("sortorder", 1)));
		JSONObject byColorBrandPrice = agg("by_color_brand_price", "GROUPBY", "color", 2).put("sorttype", 1).put("sortorder", 1).put("measures", new JSONArray().put(measure("sum", "price", 1)))
				.put("additional_fields", new JSONArray().put(agg("brand", "GROUPBY", "brand", 2).put("bucket_threshold", 10).put("sorttype", 1).put("sortorder", 1))
						.put(agg("price", "GROUPBY", "price", 1).put("bucket_threshold", 10).put("sorttype", 1).put("sortorder", 1)));
		// Five distinct prices exceed the threshold of 2, so this result carries error_code 603
		// instead of rows.
		JSONObject capped = agg("capped", "GROUPBY", "price", 1).put("bucket_threshold", 2);
		JSONObject values = analytics(new JSONArray().put(byBrand).put(byBrandColor).put(byColorBrandPrice).put(capped), new JSONArray());

		JSONArray brands = values.getJSONArray("by_brand");
		assertEquals("acme=2 orbit=1 zenit=2", rows(brands));
		// acme holds prices 100 and 250 with ratings 4.5 and 3.5, giving sum 350, min 100, avg
		// {sum 8, count 2} and max 4.5. zenit holds 400 and 50 with 5.0 and 2.0, giving 450, 50,
		// {7, 2} and 5.
		String[] expected = {"{price:{sum:[350],min:[100]},rating:{avg:[{sum:8,count:2}],max:[4.5]}}", "{price:{sum:[900],min:[900]},rating:{avg:[{sum:4,count:1}],max:[4]}}",
				"{price:{sum:[450],min:[50]},rating:{avg:[{sum:7,count:2}],max:[5]}}"};
		for (int i = 0; i < expected.length; i++) {
			assertEquals(new JSONObject(expected[i]).toMap().toString(), brands.getJSONObject(i).getJSONObject("measureInfo").toMap().toString());
		}
		assertEquals("acme|blue=1 acme|red=1 orbit|red=1 zenit|green=1 zenit|red=1", rows(values.getJSONArray("by_brand_color")));
		// Three levels nest each price under its brand under its color. Each of the five products
		// has its own path, so every row counts 1.
		assertEquals("blue|acme|250=1 green|zenit|50=1 red|acme|100=1 red|orbit|900=1 red|zenit|400=1", rows(values.getJSONArray("by_color_brand_price")));
		// Row 4 is red|zenit|400, the last in key order, so its price sum is that single product's
		// 400.
		assertEquals("{price={sum=[400]}}", values.getJSONArray("by_color_brand_price").getJSONObject(4).getJSONObject("measureInfo").toMap().toString());
		assertEquals(603, values.getJSONObject("capped").getInt("error_code"));
	}

	@Test
	void aggregationsAloneCoverEveryMatchedDocument() throws Exception {
		JSONArray aggregators = new JSONArray();
		// Each type runs on both price and rating, giving eight results named like SUM_price.
		for (String type : new String[] {"SUM", "MIN", "MAX", "AVG"}) {
			aggregators.put(agg(type + "_price", type, "price", 1)).put(agg(type + "_rating", type, "rating", 3));
		}
		JSONObject values = analytics(aggregators, new JSONArray());
		// 100 + 250 + 400 + 50 + 900 = 1700 across both segments. AVG returns its sum and count
		// rather than a quotient.
		assertEquals(1700, values.getLong("SUM_price"));
		assertEquals(50, values.getLong("MIN_price"));
		assertEquals(900, values.getLong("MAX_price"));
		assertEquals("{\"count\":5,\"sum\":1700}", values.getJSONObject("AVG_price").toString());
		// 4.5 + 3.5 + 5.0 + 2.0 + 4.0 = 19.0.
		assertEquals(19.0, values.getDouble("SUM_rating"));
		assertEquals(2.0, values.getDouble("MIN_rating"));
		assertEquals(5.0, values.getDouble("MAX_rating"));
		assertEquals(19.0, values.getJSONObject("AVG_rating").getDouble("sum"));
	}

	/**
	 * Percentile and cardinality return Base64 sketches for the caller to merge: a t-digest, a
	 * bitmap of the numeric values, an HLL of the strings.
	 */
	@Test
	void percentileAndCardinalityReturnSketchesOfTheValues() throws Exception {
		JSONArray aggregators = new JSONArray().put(agg("pct", "PERCENTILE", "price", 1)).put(agg("card_price", "CARDINALITY", "price", 1))
				.put(agg("card_brand", "CARDINALITY", "brand", 2)).put(agg("card_rating", "CARDINALITY", "rating", 3));
		JSONObject values = analytics(aggregators, new JSONArray());
		// Sorted, the prices are 50, 100, 250, 400, 900, so the median of the five-point digest is
		// 250.
		AVLTreeDigest digest = AVLTreeDigest.fromBytes(ByteBuffer.wrap(Base64.getDecoder().decode(values.getString("pct"))));
		assertEquals(5, digest.size());
		assertEquals(50, digest.getMin());
		assertEquals(900, digest.getMax());
		assertEquals(250, digest.quantile(0.5));
		// Both numeric fields have five distinct values, so each bitmap holds five entries.
		for (String numeric : new String[] {"card_price", "card_rating"}) {
			Roaring64Bitmap bitmap = new Roaring64Bitmap();
			bitmap.deserialize(new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(values.getString(numeric)))));
			assertEquals(5, bitmap.getLongCardinality());
		}
		// Only acme, orbit and zenit occur, so the HLL estimate of distinct brands is 3.
		assertEquals(3, HLL.fromBytes(Base64.getDecoder().decode(values.getString("card_brand"))).cardinality());
	}

	/**
	 * Statistics, alone or as group-by measures, return the sums their formulas need.
	 */
	@Test
	void statisticsReturnTheSumsOfTheirFormulas() throws Exception {
		JSONArray statistics = new JSONArray().put(new JSONObject("{analytics_name:corr,analytics_type:CORRELATION,field_vs_type:{price:1,rating:3}}"))
				.put(new JSONObject("{analytics_name:sd,analytics_type:STD_DEVIATION,field_vs_type:{price:1}}"))
				.put(new JSONObject("{analytics_name:cov,analytics_type:COEFFICIENT_OF_VARIATION,field_vs_type:{rating:3}}"));
		JSONArray measures = new JSONArray().put(measure("correlation", "price", 1, "rating", 3)).put(measure("coefficient_of_variation", "rating", 3));
		JSONObject byColor = agg("by_color", "GROUPBY", "color", 2).put("sorttype", 1).put("sortorder", 1).put("measures", measures);
		JSONObject values = analytics(new JSONArray().put(byColor), statistics);
		// Over all five products, SUM_XX = 10000 + 62500 + 160000 + 2500 + 810000 = 1045000 and
		// SUM_YY = 20.25 + 12.25 + 25 + 4 + 16 = 77.5. Pairing each price with its rating gives
		// SUM_XY = 450 + 875 + 2000 + 100 + 3600 = 7025.
		assertEquals(new JSONObject("{COUNT:5,SUM_X:1700,SUM_XX:1045000,SUM_Y:19,SUM_YY:77.5,SUM_XY:7025}").toMap().toString(), values.getJSONObject("corr").toMap().toString());
		// Standard deviation and coefficient of variation return only COUNT, SUM_X and SUM_XX of
		// their single field: price for sd, rating for cov.
		assertEquals(new JSONObject("{COUNT:5,SUM_X:1700,SUM_XX:1045000}").toMap().toString(), values.getJSONObject("sd").toMap().toString());
		assertEquals(new JSONObject("{COUNT:5,SUM_X:19,SUM_XX:77.5}").toMap().toString(), values.getJSONObject("cov").toMap().toString());
		// Colors sorted by key ascending are blue, green, red, so index 2 is red. Red has prices
		// 100, 900, 400 and ratings 4.5, 4.0, 5.0, giving SUM_XX 980000, SUM_YY 61.25 and SUM_XY
		// 450 + 3600 + 2000 = 6050.
		JSONObject red = values.getJSONArray("by_color").getJSONObject(2).getJSONObject("measureInfo");
		assertEquals(new JSONObject("{COUNT:3,SUM_X:1400,SUM_XX:980000,SUM_Y:13.5,SUM_YY:61.25,SUM_XY:6050}").toMap().toString(),
				red.getJSONObject("price").getJSONArray("correlation").getJSONObject(0).toMap().toString());
		assertEquals(new JSONObject("{COUNT:3,SUM_X:13.5,SUM_XX:61.25}").toMap().toString(),
				red.getJSONObject("rating").getJSONArray("coefficient_of_variation").getJSONObject(0).toMap().toString());
	}

	/**
	 * A document without the field is left out of COUNT as it is out of the sums (p6 and p7 share a
	 * segment, so rating has values there).
	 */
	@Test
	void statisticsCountOnlyDocumentsWithTheField() throws Exception {
		// p6 has a price but no rating, and p7 has both. Indexed in one batch, they land in a
		// segment where rating has values.
		bulk(chunk, batch(FacetTest.productProperties(), change(INDEX, 300, blob("p6", "price", "10")), change(INDEX, 301, blob("p7", "price", "20", "rating", "1.0"))));
		JSONArray statistics = new JSONArray().put(new JSONObject("{analytics_name:corr,analytics_type:CORRELATION,field_vs_type:{price:1,rating:3}}"))
				.put(new JSONObject("{analytics_name:cov,analytics_type:COEFFICIENT_OF_VARIATION,field_vs_type:{rating:3}}"));
		JSONObject values = analytics(new JSONArray(), statistics);
		// p6 lacks a rating, so correlation counts the five products plus p7 only, giving 6 rather
		// than 7. The rating-only coefficient of variation gets the same 6.
		assertEquals(6, values.getJSONObject("corr").getInt("COUNT"));
		assertEquals(6, values.getJSONObject("cov").getInt("COUNT"));
	}

	/**
	 * Long and double keys stay numbers; sort type 1 orders by key, 0 by count, sort order 0 is
	 * descending and 1 ascending.
	 */
	@Test
	void bucketKeysKeepTheirTypeAndSortByKeyOrCount() throws Exception {
		JSONArray aggregators = new JSONArray().put(agg("price_asc", "GROUPBY", "price", 1).put("sorttype", 1).put("sortorder", 1))
				.put(agg("rating_desc", "GROUPBY", "rating", 3).put("sorttype", 1).put("sortorder", 0))
				.put(agg("brand_by_count", "GROUPBY", "brand", 2).put("sorttype", 0).put("sortorder", 1));
		JSONObject values = analytics(aggregators, new JSONArray());
		// Price keys sort as numbers, so 50 comes before 100, and the key itself stays a JSON
		// number that reads back as a long.
		assertEquals("50=1 100=1 250=1 400=1 900=1", rows(values.getJSONArray("price_asc")));
		assertEquals(50L, ((Number) values.getJSONArray("price_asc").getJSONObject(0).getJSONArray("key").get(0)).longValue());
		// Rating keys sort descending; 5.0 and 4.0 print as 5 and 4 because they stay numbers.
		assertEquals("5=1 4.5=1 4=1 3.5=1 2=1", rows(values.getJSONArray("rating_desc")));
		// Ascending by count puts orbit, the only brand with one product, first. acme and zenit
		// tie at 2, so only the first row is checked.
		assertEquals("orbit=1", rows(values.getJSONArray("brand_by_count")).substring(0, 7));
	}

	/**
	 * A date key is the period that holds the time in the request's time zone; the format sets the
	 * period, and the hour type adds the hour to it.
	 */
	@Test
	void dateBucketsTruncateToThePeriodInTheTimeZone() throws Exception {
		JSONArray aggregators = new JSONArray().put(date("utc_day", "yyyy-MM-dd", "UTC", "day")).put(date("india_day", "yyyy-MM-dd", "Asia/Kolkata", "day"))
				.put(date("month", "yyyy-MM", "UTC", "month")).put(date("hour", "yyyy-MM-dd", "UTC", "hour"));
		for (Object day : aggregators) {
			((JSONObject) day).put("sorttype", 1).put("sortorder", 1);
		}
		JSONObject values = analytics(aggregators, new JSONArray());
		// In UTC the last two entries of TIMES share 2023-11-16, so that day counts 2.
		assertEquals("2023-11-14=1 2023-11-15=1 2023-11-16=2 2023-12-08=1", rows(values.getJSONArray("utc_day")));
		// Kolkata is UTC+05:30, so each 22:13 UTC time in November moves to the next day. The
		// 01:46 UTC time on 12-08 stays on 12-08.
		assertEquals("2023-11-15=1 2023-11-16=1 2023-11-17=2 2023-12-08=1", rows(values.getJSONArray("india_day")));
		assertEquals("2023-11=4 2023-12=1", rows(values.getJSONArray("month")));
		// The hour type appends the hour of day to the yyyy-MM-dd key: 22 for the November times
		// and 01 for December.
		assertEquals("2023-11-14 22=1 2023-11-15 22=1 2023-11-16 22=2 2023-12-08 01=1", rows(values.getJSONArray("hour")));
	}
}
