/*
 * Serializes per-table uid and score arrays taken from UIDScoreIndex buckets and can compress the
 * whole stream. Callers set table names, buckets, results and count, then call
 * serialize(compressorType) once and read getSerializedData().
 */
package com.adventnet.zoho.search.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Result of an optimized S360 UID search: per table the matching uids with their scores, sent to
 * the caller as the bytes that serialize(compressorType) writes, all numbers big-endian:
 * int resCount, text results (as in S360SearchOutput), int tableCount, then per table: text name,
 * int n, n uids (long), n scores (float).
 * Compressor type 1 gzips these bytes, 2 deflates them in zlib format; null or any other code
 * leaves them as they are.
 */
public class S360UIDSearchOutput {
	private static final int GZIP = 1;
	private static final int ZLIB = 2;

	private List<String> tableNames;
	private List<UIDScoreIndex> uidBuckets;
	private String results;
	private int resCount;
	private byte[] serializedData;

	public void setTableNames(List<String> tableNames) {
		this.tableNames = tableNames;
	}

	/**
	 * One bucket per table, in the order of the table names.
	 */
	public void setUidBuckets(List<UIDScoreIndex> uidBuckets) {
		this.uidBuckets = uidBuckets;
	}

	public void setResults(String results) {
		this.results = results;
	}

	public void setResCount(int resCount) {
		this.resCount = resCount;
	}

	/**
	 * Writes the fields into the byte form, compressed as compressorType says, and drops them.
	 */
	public void serialize(Integer compressorType) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStream target = bytes;
		// The null check comes first, so unboxing a null compressor type cannot throw.
		if (compressorType != null && compressorType == GZIP) {
			target = new GZIPOutputStream(bytes);
		} else if (compressorType != null && compressorType == ZLIB) {
			target = new DeflaterOutputStream(bytes);
		}
		// The table count comes from the names alone: null names write 0 tables, and uidBuckets
		// must hold at least as many buckets as there are names.
		int tableCount = tableNames == null ? 0 : tableNames.size();
		// Closing the DataOutputStream also finishes the gzip or deflate stream and writes its
		// trailer, so toByteArray() must come after this block.
		try (DataOutputStream out = new DataOutputStream(target)) {
			out.writeInt(resCount);
			S360SearchOutput.writeText(out, results);
			out.writeInt(tableCount);
			for (int t = 0; t < tableCount; t++) {
				UIDScoreIndex bucket = uidBuckets.get(t);
				// size is read before the arrays. getUids() and getScores() fill the arrays up to
				// size, and entries past it are not written.
				int size = bucket.size();
				long[] uids = bucket.getUids();
				float[] scores = bucket.getScores();
				S360SearchOutput.writeText(out, tableNames.get(t));
				out.writeInt(size);
				// All uids of a table are written before all its scores: two entries take 16 bytes
				// of uids and then 8 bytes of scores after the count.
				for (int i = 0; i < size; i++) {
					out.writeLong(uids[i]);
				}
				for (int i = 0; i < size; i++) {
					out.writeFloat(scores[i]);
				}
			}
		}
		serializedData = bytes.toByteArray();
		tableNames = null;
		uidBuckets = null;
		results = null;
	}

	public byte[] getSerializedData() {
		return serializedData;
	}
}
