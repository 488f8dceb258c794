/*
 * Checks how a search's sortConfig, similarity type, scoring expressions, record boost, payload
 * ranges and geo radius change the order of hits and the values returned with them. Before each
 * test the example index is rebuilt in a fresh temporary chunk. Every test then sends the same
 * three-hit query through SearchTest's find, ids and results helpers. The expected orders are the
 * ones the example documents produce.
 */
package com.adventnet.zoho.search.dfslucene9;

import static com.adventnet.zoho.search.dfslucene9.SearchTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sort and similarity, scoring expressions and record boost, payload scoring and geo, on the
 * example index.
 */
class SearchScoringTest {

	/**
	 * Matches doc1, doc2 and doc3 of the example index, so every sort below reorders the same
	 * three hits.
	 */
	private static final String QUERY = "title:apple OR title:banana";

	@TempDir
	Path chunk;

	@BeforeEach
	void build() throws Exception {
		index(chunk);
	}

	private static JSONObject sorts(String sorts) {
		return new JSONObject("{\"sorts\":" + sorts + "}");
	}

	/**
	 * Runs QUERY with sortConfig set to {"sorts": ...} and gives the decoded ld_ids in the order
	 * the search returned them.
	 */
	private List<String> sorted(String sorts) throws Exception {
		return ids(chunk, QUERY, "sortConfig", sorts(sorts));
	}

	/**
	 * getDouble throws when a hit lacks the key, so the request must ask for that value to be
	 * returned.
	 */
	private static List<Double> values(JSONObject response, String key) {
		return results(response).stream().map(hit -> hit.getDouble(key)).toList();
	}

	@Test
	void sortsMapCodesToFieldTypes() throws Exception {
		assertEquals(List.of("doc2", "doc3", "doc1"), sorted("[{\"sortCriteria\":0}]"));
		assertEquals(List.of("doc2", "doc3", "doc1"), sorted("[{\"sortCriteria\":2}]"));
		assertEquals(List.of("doc3", "doc2", "doc1"), sorted("[{\"sortCriteria\":1,\"desc\":true}]"));
		assertEquals(List.of("doc2", "doc3", "doc1"), sorted("[{\"sortCriteria\":3,\"sortFields\":[{\"field\":\"status\",\"fieldType\":3}]},{\"sortCriteria\":6,\"sortFields\":[{\"field\":\"amount\",\"fieldType\":6,\"desc\":true}]}]"));
		// Only doc3 moves when missingValue 9 is given: without it doc3 sorts first, with it doc3
		// sorts last, so doc3 is the hit that lacks a price.
		assertEquals(List.of("doc2", "doc1", "doc3"), sorted("[{\"sortCriteria\":7,\"sortFields\":[{\"field\":\"price\",\"fieldType\":7,\"missingValue\":\"9\"}]}]"));
		assertEquals(List.of("doc3", "doc2", "doc1"), sorted("[{\"sortCriteria\":7,\"sortFields\":[{\"field\":\"price\",\"fieldType\":7}]}]"));
	}

	@Test
	void similarityCodeChangesScores() throws Exception {
		// With the default similarity no hit scores exactly 1.0, while similarityType 3 gives all
		// three hits a score of 1.0.
		assertFalse(values(find(chunk, QUERY), "_zs_score").contains(1.0));
		JSONObject equalScore = new JSONObject().put("similarityType", 3);
		assertEquals(List.of(1.0, 1.0, 1.0), values(find(chunk, QUERY, "sortConfig", equalScore), "_zs_score"));
	}

	@Test
	void scoringExpressionsAndRecordBoost() throws Exception {
		String amount = "\"sortFields\":[{\"field\":\"amount\",\"fieldType\":6}]";
		// amount * 2 returns 60, 40 and 20, so doc3, doc2 and doc1 hold amounts 30, 20 and 10, and
		// desc orders them by the expression's value.
		JSONObject js = find(chunk, QUERY, "sortConfig", sorts("[{\"sortCriteria\":4,\"desc\":true,\"scoringExpr\":\"amount * 2\",\"returnExprValue\":true," + amount + "}]"));
		assertEquals(List.of("doc3", "doc2", "doc1"), ids(js));
		assertEquals(List.of(60.0, 40.0, 20.0), values(js, "_zs_boosted_expr0"));
		// NEW_CUSTOM_SCORING maps a field value to a score: doc2's 20 scores 5 and doc3's 30
		// scores 3, while doc1's 10 has no entry and takes defaultScore 1.
		JSONObject custom = find(chunk, QUERY, "sortConfig", sorts("[{\"sortCriteria\":4,\"desc\":true,\"expressionType\":\"NEW_CUSTOM_SCORING\",\"scoringExpr\":[{\"index\":0,\"defaultScore\":1,\"20\":5,\"30\":3}],\"returnExprValue\":true," + amount + "}]"));
		assertEquals(List.of("doc2", "doc3", "doc1"), ids(custom));
		assertEquals(List.of(5.0, 3.0, 1.0), values(custom, "_zs_boosted_expr0"));
		JSONObject boost = new JSONObject("{\"fieldName\":\"status\",\"recordBoostObj\":{\"open\":4},\"maxCount\":4,\"recordBoostObjEffectivePercentage\":\"100\"}");
		// With no scoringExpr the record boost alone reorders the hits, so doc3 and doc1, whose
		// status is open, come ahead of doc2.
		JSONObject boosted = find(chunk, QUERY, "recordBoostObj", boost, "sortConfig", sorts("[{\"sortCriteria\":4,\"desc\":true,\"returnExprValue\":true}]"));
		assertEquals(List.of("doc3", "doc1", "doc2"), ids(boosted));
		// The returned value is the hit's score plus count / maxCount of its status.
		List<Double> returned = values(boosted, "_zs_boosted_expr0"), scores = values(boosted, "_zs_score");
		// An open hit gains count 4 over maxCount 4, which is 1, and doc2's status has no entry,
		// so it gains 0; rounding absorbs the floating point error.
		assertEquals(List.of(1L, 1L, 0L), List.of(0, 1, 2).stream().map(i -> Math.round(returned.get(i) - scores.get(i))).toList());
		// Merge type 1 keeps exprEffectivePercentage of the expression: half here, so a hit without
		// a record boost still scores.
		String half = "[{\"sortCriteria\":4,\"desc\":true,\"combineWithScore\":true,\"scoreMergeType\":1,\"exprEffectivePercentage\":50,\"scoringExpr\":\"amount * 2\"," + amount + "}]";
		assertTrue(values(find(chunk, QUERY, "recordBoostObj", boost, "sortConfig", sorts(half)), "_zs_score").stream().allMatch(score -> score > 0));
	}

	@Test
	void payloadsScoreTheTerms() throws Exception {
		JSONObject scoring = new JSONObject("{\"java\":{\"start_range\":2,\"end_range\":5}}");
		// Only two documents match skills:java, and with the java range 2 to 5 each of them scores
		// at least 50.
		List<Double> scores = values(find(chunk, "skills:java", "scoringDataObj", scoring), "_zs_score");
		assertEquals(2, scores.size());
		assertTrue(scores.stream().allMatch(score -> score >= 50), scores.toString());
	}

	@Test
	void geoRadiusDistanceSortAndDistance() throws Exception {
		// A radius of 400 around 13.0, 80.0 leaves doc3 out; the two hits inside it come nearest
		// first, with doc2 at about 30.57.
		JSONObject near = find(chunk, QUERY, "sortConfig", sorts("[{\"sortCriteria\":3,\"radialDataObj\":{\"latitude\":13.0,\"longitude\":80.0,\"radius\":400}}]"));
		assertEquals(List.of("doc2", "doc1"), ids(near));
		assertEquals(30.57, results(near).get(0).getDouble("_zs_distance"), 0.01);
		// Naming the office field measures from that field's location instead. No radius is given,
		// so all three hits stay, and the distance comes back under _zs_distance_office.
		JSONObject office = find(chunk, QUERY, "sortConfig", sorts("[{\"sortCriteria\":3,\"radialDataObj\":{\"field\":\"office\",\"latitude\":13.0,\"longitude\":80.0}}]"));
		assertEquals(List.of("doc1", "doc2", "doc3"), ids(office));
		assertEquals(30.57, results(office).get(0).getDouble("_zs_distance_office"), 0.01);
	}
}
