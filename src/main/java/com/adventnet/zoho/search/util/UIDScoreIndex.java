/*
 * Accumulates uid and score pairs and grows its arrays by half whenever they fill. size counts the
 * entries and inArrays counts those already in the arrays; ensure() closes the gap by copying
 * through uidAt() and scoreAt().
 */
package com.adventnet.zoho.search.util;

import java.util.Arrays;

/**
 * Append-only list of (uid, score) pairs of one table, kept in two parallel arrays.
 * getUids() and getScores() return the arrays themselves, valid up to size(); a caller may write
 * into them after ensure() and then call setSize(). A subclass that keeps its entries elsewhere
 * overrides put(), uidAt() and scoreAt(): the entries it holds beyond the arrays are copied into
 * them, through uidAt() and scoreAt(), before the arrays are handed out.
 */
public class UIDScoreIndex {
	protected int size;
	private long[] uids;
	private float[] scores;
	/**
	 * Number of leading entries that the arrays hold.
	 */
	private int inArrays;

	public UIDScoreIndex(int initialCapacity) {
		uids = new long[initialCapacity];
		scores = new float[initialCapacity];
	}

	public void put(long uid, float score) {
		// Growing first also copies in any entries a subclass held elsewhere, so the new entry
		// lands after them.
		ensure(size + 1);
		uids[size] = uid;
		scores[size] = score;
		// inArrays follows size because the entry was written straight into the arrays.
		inArrays = ++size;
	}

	public long uidAt(int i) {
		return uids[i];
	}

	public float scoreAt(int i) {
		return scores[i];
	}

	public int size() {
		return size;
	}

	/**
	 * Marks the first size entries of the arrays as the content, e.g. after entries were copied in.
	 */
	public void setSize(int size) {
		this.size = size;
		inArrays = size;
	}

	/**
	 * Makes the arrays hold at least capacity entries and all current entries.
	 */
	public void ensure(int capacity) {
		int needed = Math.max(capacity, size);
		if (needed > uids.length) {
			// Growth is at least 1.5 times: an array of length 10 that needs 11 becomes 15, while
			// one of length 0 grows to exactly what is needed.
			int newLength = Math.max(needed, uids.length + (uids.length >> 1));
			uids = Arrays.copyOf(uids, newLength);
			scores = Arrays.copyOf(scores, newLength);
		}
		// In this class uidAt() reads the arrays themselves, so this loop rewrites values already
		// there; it has an effect only for subclasses that override uidAt() and scoreAt().
		for (; inArrays < size; inArrays++) {
			uids[inArrays] = uidAt(inArrays);
			scores[inArrays] = scoreAt(inArrays);
		}
	}

	public long[] getUids() {
		// Filling the arrays first makes them hold every entry up to size before they are handed
		// out.
		ensure(size);
		return uids;
	}

	public float[] getScores() {
		ensure(size);
		return scores;
	}
}
