/*
 * Collects a UID search's result pieces through setters; serialize() then writes them in a fixed
 * order into one byte array and releases the larger inputs. Callers set the fields, call
 * serialize() and then read getSerializedData(), which is null before serialize(). writeText is
 * shared with S360UIDSearchOutput, so both formats encode text the same way.
 */
package com.adventnet.zoho.search.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of an S360 UID search or UID sort, sent to the caller as the bytes that serialize()
 * writes, all numbers big-endian:
 * int resCount, text results,
 * int tableCount (-1 if none) then per table: text name, int n, n times (long uid, float score),
 * int dataType, int sortCount (-1 if none) then sortCount times (long uid, text value),
 * int sortResultCount (-1 if none) then sortResultCount times long uid.
 * A text is an int byte length (-1 for null) and that many UTF-8 bytes. A sort value is the text
 * form of the sort field value, of the type that dataType names (0 string, 1 long, 2 int,
 * 3 float, 4 double).
 */
public class S360SearchOutput {
	/**
	 * Maps table name to uid → score. The map's own iteration order decides the order of tables
	 * and of entries in the output.
	 */
	private Map<String, ? extends Map<Long, Float>> uidResult;
	private String results;
	private int resCount;
	/**
	 * This is a LinkedHashMap, so the uids are written in the order they were put.
	 */
	private LinkedHashMap<Long, Object> sortUIDs;
	private int dataType;
	private List<Long> sortResult;
	private byte[] serializedData;

	public void setUidResult(Map<String, ? extends Map<Long, Float>> uidResult) {
		this.uidResult = uidResult;
	}

	public void setResults(String results) {
		this.results = results;
	}

	public void setResCount(int resCount) {
		this.resCount = resCount;
	}

	public void setSortUIDs(LinkedHashMap<Long, Object> sortUIDs) {
		this.sortUIDs = sortUIDs;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public void setSortResult(List<Long> sortResult) {
		this.sortResult = sortResult;
	}

	/**
	 * Writes the fields into the byte form and drops them.
	 */
	public void serialize() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the DataOutputStream flushes it into the byte array before toByteArray() reads
		// it below.
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeInt(resCount);
			writeText(out, results);
			// A null map is written as -1 and an empty one as 0, so the reader can tell them
			// apart; the sort map and the sort list follow the same rule.
			out.writeInt(uidResult == null ? -1 : uidResult.size());
			if (uidResult != null) {
				for (Map.Entry<String, ? extends Map<Long, Float>> table : uidResult.entrySet()) {
					writeText(out, table.getKey());
					out.writeInt(table.getValue().size());
					for (Map.Entry<Long, Float> entry : table.getValue().entrySet()) {
						out.writeLong(entry.getKey());
						out.writeFloat(entry.getValue());
					}
				}
			}
			// dataType is always written, even when there are no sort values.
			out.writeInt(dataType);
			out.writeInt(sortUIDs == null ? -1 : sortUIDs.size());
			if (sortUIDs != null) {
				for (Map.Entry<Long, Object> entry : sortUIDs.entrySet()) {
					out.writeLong(entry.getKey());
					// Each value is written as its toString() form; a null value becomes text of
					// length -1.
					writeText(out, entry.getValue() == null ? null : entry.getValue().toString());
				}
			}
			out.writeInt(sortResult == null ? -1 : sortResult.size());
			if (sortResult != null) {
				for (long uid : sortResult) {
					out.writeLong(uid);
				}
			}
		}
		serializedData = bytes.toByteArray();
		// Dropping the inputs frees them once the bytes exist. resCount and dataType stay, so a
		// second serialize() would write -1 for every count and a null results text.
		uidResult = null;
		results = null;
		sortUIDs = null;
		sortResult = null;
	}

	public byte[] getSerializedData() {
		return serializedData;
	}

	/**
	 * Writes the UTF-8 byte length, not the character count, then the bytes: "ab" becomes 00 00 00
	 * 02 61 62, and "é" has length 2.
	 */
	static void writeText(DataOutputStream out, String text) throws IOException {
		if (text == null) {
			out.writeInt(-1);
			return;
		}
		byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
		out.writeInt(utf8.length);
		out.write(utf8);
	}
}
