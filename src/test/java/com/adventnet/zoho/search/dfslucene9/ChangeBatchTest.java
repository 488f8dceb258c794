package com.adventnet.zoho.search.dfslucene9;

import static com.adventnet.zoho.search.dfslucene9.HostCalls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChangeBatchTest {

	@TempDir
	Path chunk;

	@Test
	void indexedDocumentsAreFoundBySearch() throws Exception {
		JSONObject result = bulk(chunk, batch(properties(), change(INDEX, 101, blob("mail_1", "title", "Hello world", "amount", "42")), change(INDEX, 102, blob("mail_2", "title", "Second hello", "amount", "7"))));
		assertEquals("SUCCESS", result.getString("STATUS"));
		assertEquals(2, result.getInt("DOCS_MODIFIED_COUNT"));
		assertEquals(2, liveDocs(chunk));
		assertEquals(1, search(chunk, "title:world").getInt("res_count"));
	}
}
