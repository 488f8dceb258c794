/*
 * Wraps a fastutil big list so long slots can be addressed by long indexes.
 */
package com.adventnet.zoho.search.dfs.model.arrays;

import it.unimi.dsi.fastutil.longs.LongBigArrayBigList;

/**
 * A long array with long indexes; new slots hold 0.
 */
public class BigLongArray {

	private final LongBigArrayBigList list;

	public BigLongArray(long size) {
		list = new LongBigArrayBigList(size);
		// Setting the size after reserving capacity makes all slots exist and read 0; resize
		// likewise fills new slots with 0 or drops the tail.
		list.size(size);
	}

	public long get(long index) {
		return list.getLong(index);
	}

	public void set(long index, long value) {
		list.set(index, value);
	}

	public long size() {
		return list.size64();
	}

	public void resize(long size) {
		list.size(size);
	}
}
