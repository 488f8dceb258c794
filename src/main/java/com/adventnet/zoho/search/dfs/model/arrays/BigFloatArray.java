/*
 * Wraps a fastutil big list so float slots can be addressed by long indexes.
 */
package com.adventnet.zoho.search.dfs.model.arrays;

import it.unimi.dsi.fastutil.floats.FloatBigArrayBigList;

/**
 * A float array with long indexes; new slots hold 0.
 */
public class BigFloatArray {

	private final FloatBigArrayBigList list;

	public BigFloatArray(long size) {
		list = new FloatBigArrayBigList(size);
		// The constructor argument only reserves capacity; setting the size makes the slots exist,
		// each 0.
		list.size(size);
	}

	public float get(long index) {
		return list.getFloat(index);
	}

	public void set(long index, float value) {
		list.set(index, value);
	}

	public long size() {
		return list.size64();
	}

	public void resize(long size) {
		list.size(size);
	}
}
