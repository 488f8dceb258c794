/*
 * Assigns dense IDs to distinct long keys with a map from key to ID plus a list from ID to key, so
 * lookups work both ways.
 */
package com.adventnet.zoho.search.dfs.model.hash;

import com.adventnet.zoho.search.dfs.model.arrays.BigArrays;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongBigArrayBigList;

/**
 * A set of longs that gives each key a dense ID 0, 1, 2… in the order the keys are first added.
 */
public class LongHash {

	private final Long2LongOpenHashMap keyVsID;
	private final LongBigArrayBigList keys = new LongBigArrayBigList();

	/**
	 * capacity is the expected number of keys; the hash grows past it. The keys are held by
	 * fastutil collections, so bigArrays is not used.
	 */
	public LongHash(long capacity, BigArrays bigArrays) {
		keyVsID = new Long2LongOpenHashMap((int) capacity);
		// -1 marks a missing key; it cannot clash with an ID because IDs start at 0.
		keyVsID.defaultReturnValue(-1);
	}

	/**
	 * Returns the key's ID, or -1 if it was never added.
	 */
	public long find(long key) {
		return keyVsID.get(key);
	}

	/**
	 * Returns the new ID of a key not seen before, otherwise -1 - the key's existing ID.
	 */
	public long add(long key) {
		// Offers the next ID, the current key count, before appending: if the key was absent the
		// map returns -1 and the key is then appended at exactly that index.
		long id = keyVsID.putIfAbsent(key, keys.size64());
		if (id != -1) {
			return -1 - id;
		}
		keys.add(key);
		return keys.size64() - 1;
	}

	/**
	 * Returns the key with the given ID.
	 */
	public long get(long id) {
		return keys.getLong(id);
	}
}
