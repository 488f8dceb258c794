/*
 * Every bulk and search here goes through a fresh Lucene9Indexer or Lucene9Searcher, with the
 * index location taken from the current path of the shared FS method client rather than from an
 * argument. setPath must therefore run right before each such call. liveDocs is the exception,
 * passing the path to getDocCount directly. The builders nest the request shapes: blob puts field
 * values under CHANGE_DATA, change wraps a blob with its METHKEY and CHANGE_ID, and batch joins
 * the properties with the CHANGES array.
 */
package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.internal.ZSComponent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls the layer the way the host does: the chunk folder becomes the thread's current path, a new
 * instance serves each call. Also builds the change batches and requests the tests share.
 */
final class HostCalls {

	/**
	 * These values go into METHKEY to choose the operation of each change. The tests use them only
	 * by their names.
	 */
	static final int INDEX = 425788747;
	static final int UPDATE_INDEX = 310793730;
	static final int DELETE_AND_INDEX = 493512831;
	static final int REMOVE_INDEX = 1487888167;
	static final int GET_AND_ADD_INDEX = -1862813973;
	static final int UPDATE_BY_CRITERIA = 2053091873;
	static final int UPDATE_BY_CRITERIA_NEW = -2087975087;
	static final int REMOVE_BY_CRITERIA = -1208444324;

	private HostCalls() {
	}

	static byte[] gzip(byte[] bytes) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The try-with-resources block closes the gzip stream before the bytes are read, and
		// closing is what writes the gzip trailer. Reading out inside the block would give an
		// incomplete stream.
		try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
			gz.write(bytes);
		}
		return out.toByteArray();
	}

	static byte[] gzip(String text) throws Exception {
		return gzip(text.getBytes(StandardCharsets.UTF_8));
	}

	static void setPath(Path chunk) {
		// The path is made absolute, so a relative temp path still resolves the same way wherever
		// the indexer runs.
		ZSComponent.getFSMethodClient().setCurrentPath(chunk.toAbsolutePath().toString());
	}

	/**
	 * Field config of module 100: text field title (tokenized, stored), long fields amount (indexed)
	 * and time (stored only).
	 */
	static JSONObject properties() {
		// A single im object serves as both default_meta and the title field.
		JSONObject text = im("t", 0, "i", 1, "s", 1, "af", 1, "ne", 1);
		JSONObject fields = new JSONObject().put("title", text).put("amount", im("t", 1, "i", 1, "s", 1)).put("time", im("t", 1, "i", 0, "s", 1));
		JSONObject module = new JSONObject().put("default_meta", text).put("field_properties", fields);
		// The "a" entry is empty here. Tests that need it replace it, as the query-syntax test
		// does with its field codes.
		return new JSONObject().put("a", new JSONObject()).put("100", module);
	}

	static JSONObject im(Object... keyValues) {
		JSONObject im = new JSONObject();
		// Arguments come in name/value pairs. An odd count fails at keyValues[i + 1] with
		// ArrayIndexOutOfBoundsException, and a non-String name fails the cast.
		for (int i = 0; i < keyValues.length; i += 2) {
			im.put((String) keyValues[i], keyValues[i + 1]);
		}
		return new JSONObject().put("im", im);
	}

	/**
	 * A document blob of service mail, module 100, with the id field ld_id and the given field
	 * values.
	 */
	static JSONObject blob(String id, String... fieldValues) {
		JSONObject data = new JSONObject();
		// Field values come in pairs, and an odd count throws. A blob with no values still carries
		// ld_id, which is enough for removals.
		for (int i = 0; i < fieldValues.length; i += 2) {
			data.put(fieldValues[i], fieldValues[i + 1]);
		}
		return new JSONObject().put("service", "mail").put("store_name", "store1").put("module_id", "100").put("pk_field", "ld_id").put("ld_id", id).put("file_format", 2).put("dfs_service_name", "mail").put("CHANGE_DATA", data);
	}

	static JSONObject change(int methKey, long changeId, JSONObject blob) {
		// CHUNK_OP_TYPE is always 0 for changes built here.
		return new JSONObject().put("METHKEY", methKey).put("CHANGE_ID", changeId).put("CHUNK_OP_TYPE", 0).put("CHANGE_DATA_BLOB", blob);
	}

	static JSONObject batch(JSONObject properties, JSONObject... changes) {
		return new JSONObject().put("properties", properties).put("CHANGES", new JSONArray(changes));
	}

	static JSONObject bulk(Path chunk, JSONObject batch) throws Exception {
		setPath(chunk);
		// The batch is sent as its JSON text, and the reply is the indexer's JSONObject.
		return new Lucene9Indexer().bulkIndexOperations(batch.toString());
	}

	static int liveDocs(Path chunk) throws Exception {
		// getDocCount gets the path as given, without toAbsolutePath or setPath.
		return new Lucene9Indexer().getDocCount(chunk.toString()).getInt("liveDocInIndex");
	}

	/**
	 * A classic-syntax search of service mail on the chunk; the request may add or replace keys.
	 */
	static JSONObject search(Path chunk, String query, JSONObject request) throws Exception {
		setPath(chunk);
		// The caller's request object is changed in place. These three keys overwrite any the
		// caller set, and they stay on the object if it is reused.
		request.put("storeName", "store1").put("serviceName", "mail").put("searchQuery", query);
		return new JSONObject(new Lucene9Searcher().search(request.toString()));
	}

	static JSONObject search(Path chunk, String query) throws Exception {
		// Without an explicit request, a search asks for at most ten results.
		return search(chunk, query, new JSONObject().put("noOfResults", 10));
	}
}
