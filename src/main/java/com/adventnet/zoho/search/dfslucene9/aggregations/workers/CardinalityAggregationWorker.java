/*
 * Counts distinct values of a field over the processed documents. Numeric and decimal values go
 * into an exact Roaring64Bitmap, and strings are hashed into a HyperLogLog sketch. collectResponse
 * returns the chosen structure serialized and Base64-encoded, not a number.
 */
package com.adventnet.zoho.search.dfslucene9.aggregations.workers;

import com.adventnet.zoho.search.aggregations.Aggregator;
import com.adventnet.zoho.search.aggregations.Type;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Base64;

import net.agkn.hll.HLL;

import org.roaringbitmap.longlong.Roaring64Bitmap;

public class CardinalityAggregationWorker extends AggregationWorker {
	private HLL hyperLogLog = null; // No I18N
	private Roaring64Bitmap roaring64Bitmap = null; // No I18N
	/**
	 * murmur3 128-bit hash; asLong keeps its first 64 bits for the sketch.
	 */
	HashFunction hashFunction = Hashing.murmur3_128();

	public CardinalityAggregationWorker(Aggregator aggregator, int log2m, int regwidth) {
		super(aggregator);
		roaring64Bitmap = new Roaring64Bitmap();
		// The sketch has 2^log2m registers of regwidth bits each.
		hyperLogLog = new HLL(log2m, regwidth);
	}

	public void doWork(int docId) throws Exception {
		long hashedValue = 0l;
		boolean docExists = primaryCachedDV.isDocExists(docId);
		// process has already counted this doc in docCount even though it adds nothing here.
		if (!docExists) {
			return;
		}
		if (fieldType == Type.FieldDataType.NUMERIC.getValue() || fieldType == Type.FieldDataType.DECIMAL.getValue()) {
			long fieldValue = primaryCachedDV.getNumericValue(docId);
			// The stored long is added as is, so repeated values collapse to one entry.
			roaring64Bitmap.addLong(fieldValue);
		} else if (fieldType == Type.FieldDataType.STRING.getValue()) {
			byte[] bytes = primaryCachedDV.getByteValue(docId);
			hashedValue = hashFunction.newHasher().putBytes(bytes, 0, bytes.length).hash().asLong();
			// addRaw expects a value that is already hashed, hence the hashing step.
			hyperLogLog.addRaw(hashedValue);
		}
	}

	@Override
	public Object collectResponse() throws Exception {
		byte[] bytes;
		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;
		try {
			if (fieldType == Type.FieldDataType.NUMERIC.getValue()
					|| fieldType == Type.FieldDataType.DECIMAL.getValue()) {
				bos = new ByteArrayOutputStream();  	// No I18N
				dos = new DataOutputStream(bos); 	// No I18N
				roaring64Bitmap.serialize(dos);
				bytes = bos.toByteArray();
				return Base64.getEncoder().encodeToString(bytes);
			} else if (fieldType == Type.FieldDataType.STRING.getValue()) {
				bytes = hyperLogLog.toBytes();
				return Base64.getEncoder().encodeToString(bytes);
			}
		} finally {
			if (bos != null) {
				bos.close();
			}
			if (dos != null) {
				dos.close();
			}
		}
		// Any field type other than numeric, decimal or string returns null.
		return null;
	}
}
