/*
 * Runs queries in the classic, JSON and XML syntaxes against the example index that build() writes
 * before each test, and checks which document IDs come back and in what order. ids() takes a query
 * plus optional request key-value pairs. code() turns a rejected query into its numeric code. The
 * two analysis tests write their own documents through bulk(), to show that a field's analysis
 * makes query terms meet the indexed tokens.
 */
package com.adventnet.zoho.search.dfslucene9;

import static com.adventnet.zoho.search.dfslucene9.HostCalls.*;
import static com.adventnet.zoho.search.dfslucene9.SearchTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The classic, JSON and XML query syntaxes and the per-field analysis on both sides, on the
 * example index.
 */
class SearchQuerySyntaxTest {

	@TempDir
	Path chunk;

	@BeforeEach
	void build() throws Exception {
		index(chunk);
	}

	@Test
	void classicSyntax() throws Exception {
		// numericFieldsMap marks amount and price as numeric, so range and exact-value terms parse
		// as numbers. The cases imply amounts 10, 20 and 30 for doc1 to doc3. Square brackets
		// include a bound and braces exclude it, so {10 TO 30} keeps only doc2 and [10 TO 20}
		// keeps only doc1.
		JSONObject numeric = new JSONObject().put("amount", 1).put("price", 4);
		assertEquals(List.of("doc2", "doc3"), ids(chunk, "amount:[15 TO 30]", "numericFieldsMap", numeric));
		assertEquals(List.of("doc2"), ids(chunk, "amount:{10 TO 30}", "numericFieldsMap", numeric));
		assertEquals(List.of("doc1"), ids(chunk, "price:[2 TO 3]", "numericFieldsMap", numeric));
		assertEquals(List.of("doc2"), ids(chunk, "amount:20", "numericFieldsMap", numeric));
		assertEquals(List.of("doc1"), ids(chunk, "amount:[10 TO 20}", "numericFieldsMap", numeric));
		assertEquals(List.of("doc3"), ids(chunk, "amount:[25 TO *]", "numericFieldsMap", numeric));
		assertEquals(List.of("doc2", "doc3"), ids(chunk, "name:ja*"));
		// Changing the case across jackson, Jackson and JA* leaves the hits the same. The plain
		// term jack finds nothing, since a term has to match a whole token.
		assertEquals(List.of("doc2"), ids(chunk, "name:jackson"));
		assertEquals(List.of("doc2"), ids(chunk, "name:Jackson"));
		assertEquals(List.of("doc2", "doc3"), ids(chunk, "name:JA*"));
		assertEquals(List.of(), ids(chunk, "name:jack"));
		// ~ allows edits, so jacksom reaches jackson and banan reaches banana.
		assertEquals(List.of("doc2"), ids(chunk, "name:jacksom~"));
		assertEquals(List.of("doc2"), ids(chunk, "title:banan~"));
		assertEquals(List.of("doc1", "doc3"), ids(chunk, "title:appl*"));
		assertEquals(List.of("doc1"), ids(chunk, "secret:alpha"));
		assertEquals(List.of("doc1"), ids(chunk, "alias:rob*"));
		assertEquals(List.of(), ids(chunk, "alias:paul"));
		assertEquals(List.of("doc1"), ids(chunk, "title:\"apple pie\""));
	}

	/** Capitals on EAR edge-gram (10) and migration (12, 13, 14) fields find what lower case finds. */
	@Test
	void classicSyntaxLowerCasesEarEdgeGramAndMigrationFields() throws Exception {
		// A separate directory keeps this index apart from the example one. All four fields get
		// the same property and the same two names.
		Path ear = chunk.resolve("ear");
		JSONObject codes = new JSONObject().put("f10", 10).put("f12", 12).put("f13", 13).put("f14", 14);
		JSONObject properties = properties().put("a", codes);
		JSONObject first = blob("d1"), second = blob("d2");
		for (String field : codes.keySet()) {
			properties.getJSONObject("100").getJSONObject("field_properties").put(field, im("t", 0, "i", 1, "s", 1));
			first.getJSONObject("CHANGE_DATA").put(field, "Marguerite Lantern");
			second.getJSONObject("CHANGE_DATA").put(field, "Tobias Meadow");
		}
		bulk(ear, batch(properties, change(INDEX, 1, first), change(INDEX, 2, second)));
		JSONObject request = new JSONObject().put("a", codes).put("fieldsListForService", new JSONArray().put("ld_id")).put("noOfResults", 10);
		for (String field : codes.keySet()) {
			// Mixed-case and upper-case terms must match on each of the four fields; the prefix
			// Mar* is checked on all of them except f13.
			assertEquals(List.of("d1"), ids(search(ear, field + ":Marguerite", request)), field);
			assertEquals(List.of("d2"), ids(search(ear, field + ":TOBIAS", request)), field);
			if (!field.equals("f13")) {
				assertEquals(List.of("d1"), ids(search(ear, field + ":Mar*", request)), field);
			}
		}
	}

	@Test
	void jsonSyntax() throws Exception {
		// Both clauses must hold: apple in title, and an amount from 20 to 40 inclusive, which of
		// the apple documents only doc3 meets.
		String query = "{\"bool\":{\"must\":[{\"term\":{\"t\":\"apple\",\"f\":[\"title\"]}},{\"range\":{\"f\":[\"amount\"],\"gte\":20,\"lte\":40}}]}}";
		assertEquals(List.of("doc3"), ids(chunk, query, "searchQueryType", "JSON_QUERY", "numericFieldsMap", new JSONObject().put("amount", 1)));
		assertEquals(List.of("doc1"), ids(chunk, "{\"radial\":{\"f\":[\"office\"],\"latitude\":13.0,\"longitude\":80.2,\"radius\":50}}", "searchQueryType", "JSON_QUERY"));
		assertEquals(List.of("doc2"), ids(chunk, "{\"fuzzy\":{\"t\":\"banan\",\"f\":[\"title\"],\"_zs_ed\":1}}", "searchQueryType", "JSON_QUERY"));
		// An unknown query type such as nosuch is rejected with code 180 rather than returning no
		// hits.
		assertEquals(180, code(() -> find(chunk, "{\"nosuch\":{}}", "searchQueryType", "JSON_QUERY")));
		assertEquals(List.of("doc2"), ids(chunk, "{\"range\":{\"f\":[\"amount\"],\"gt\":10,\"lt\":30}}", "searchQueryType", "JSON_QUERY", "numericFieldsMap", new JSONObject().put("amount", 1)));
		assertEquals(List.of("doc1"), ids(chunk, "{\"term\":{\"t\":\"alpha\",\"f\":[\"secret\"]}}", "searchQueryType", "JSON_QUERY"));
		// The JSON prefix Ja matches doc2 and doc3 despite the capital, as JA* does in the classic
		// syntax.
		assertEquals(List.of("doc2", "doc3"), ids(chunk, "{\"prefix\":{\"t\":\"Ja\",\"f\":[\"name\"]}}", "searchQueryType", "JSON_QUERY"));
		String boosted = "{\"bool\":{\"should\":[{\"term\":{\"t\":\"apple\",\"f\":[\"title\"],\"b\":10}},{\"term\":{\"t\":\"banana\",\"f\":[\"title\"]}}]}}";
		// The boost of 10 on apple ranks both apple documents ahead of doc2, which matches only
		// banana.
		assertEquals(List.of("doc3", "doc1", "doc2"), ids(chunk, boosted, "searchQueryType", "JSON_QUERY"));
	}

	@Test
	void xmlSyntaxWithSynonyms() throws Exception {
		// mustNot drops the document whose title holds the phrase apple pie, so of the apple
		// titles only doc3 remains.
		String bool = "<BooleanQuery><Clause occurs=\"must\"><TermQuery fieldName=\"title\">apple</TermQuery></Clause><Clause occurs=\"mustNot\"><PhraseQuery fieldName=\"title\">[\"apple\",\"pie\"]</PhraseQuery></Clause></BooleanQuery>";
		assertEquals(List.of("doc3"), ids(chunk, bool, "searchQueryType", "XML_QUERY"));
		// The range type is given in the XML itself, so no numericFieldsMap is passed.
		assertEquals(List.of("doc2", "doc3"), ids(chunk, "<NumericRangeQuery fieldName=\"amount\" lowerTerm=\"15\" upperTerm=\"30\" type=\"long\"/>", "searchQueryType", "XML_QUERY"));
		assertEquals(List.of("doc2"), ids(chunk, "<PrefixQuery fieldName=\"name\">jac</PrefixQuery>", "searchQueryType", "XML_QUERY"));
		assertEquals(List.of("doc1"), ids(chunk, "<TermQuery fieldName=\"secret\">alpha</TermQuery>", "searchQueryType", "XML_QUERY"));
		// synonymData maps loaf to bread over positions 0 to 0, so the SynonymQuery for loaf finds
		// doc2. banana finds doc2 with or without synonym data.
		JSONObject synonyms = new JSONObject("{\"loaf\":[{\"s\":[\"bread\"],\"s_pos\":0,\"e_pos\":0}]}");
		assertEquals(List.of("doc2"), ids(chunk, "<SynonymQuery fieldName=\"title\">loaf</SynonymQuery>", "searchQueryType", "XML_QUERY", "synonymData", synonyms));
		assertEquals(List.of("doc2"), ids(chunk, "<SynonymQuery fieldName=\"title\">banana</SynonymQuery>", "searchQueryType", "XML_QUERY"));
		assertEquals(List.of("doc2"), ids(chunk, "<BooleanQuery><Clause occurs=\"must\"><SynonymQuery fieldName=\"title\">banana</SynonymQuery></Clause></BooleanQuery>", "searchQueryType", "XML_QUERY", "synonymData", synonyms));
		assertEquals(List.of("doc1"), ids(chunk, "<SynonymQuery fieldName=\"rev\">hi</SynonymQuery>", "searchQueryType", "XML_QUERY", "synonymData", new JSONObject("{\"hi\":[{\"s\":[\"Hello\"],\"s_pos\":0,\"e_pos\":0}]}")));
	}

	@Test
	void fieldAnalysisMatchesOnBothSides() throws Exception {
		bulk(chunk, batch(properties(), change(INDEX, 300, blob("doc9", "title", "jdoe@example.com wrote back"))));
		// code keeps case, so the escaped AB\-1 matches and the lower-case form does not; with
		// keywordSearch the hyphen can go unescaped.
		assertEquals(List.of("doc1"), ids(chunk, "code:AB\\-1"));
		assertEquals(List.of(), ids(chunk, "code:ab\\-1"));
		assertEquals(List.of("doc1"), ids(chunk, "code:AB-1", "keywordSearch", true));
		assertEquals(List.of("doc1"), ids(chunk, "label:MIXEDcase"));
		// Foo-Bar stays one token in words, so the part foo alone finds nothing.
		assertEquals(List.of("doc1"), ids(chunk, "words:Foo\\-Bar"));
		assertEquals(List.of(), ids(chunk, "words:foo"));
		assertEquals(List.of("doc1"), ids(chunk, "emails:\"b@y.com\""));
		assertEquals(List.of("doc1"), ids(chunk, "note:QUIET"));
		assertEquals(List.of("doc1"), ids(chunk, "rev:HELLO"));
		// hidden matches WORD in any case but not the reversed spelling drow.
		assertEquals(List.of("doc1"), ids(chunk, "hidden:WORD"));
		assertEquals(List.of(), ids(chunk, "hidden:drow"));
		assertEquals(List.of("doc1", "doc2"), ids(chunk, "skills:JAVA"));
		// The phrase that starts with an e-mail address matches the title of doc9, added at the
		// start of this test.
		assertEquals(List.of("doc9"), ids(chunk, "title:\"jdoe@example.com wrote\""));
	}
}
