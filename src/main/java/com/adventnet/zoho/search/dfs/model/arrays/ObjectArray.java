/*
 * Wraps a fastutil big list as a long-indexed object array, created and grown through BigArrays.
 */
package com.adventnet.zoho.search.dfs.model.arrays;

import it.unimi.dsi.fastutil.objects.ObjectBigArrayBigList;

/**
 * An object array with long indexes; new slots hold null.
 */
public class ObjectArray {

	private final ObjectBigArrayBigList<Object> list;

	public ObjectArray(long size) {
		list = new ObjectBigArrayBigList<>(size);
		// Fixes the length at size with null slots, so get and set work at once; resize pads with
		// null or cuts the tail.
		list.size(size);
	}

	public Object get(long index) {
		return list.get(index);
	}

	public void set(long index, Object value) {
		list.set(index, value);
	}

	public long size() {
		return list.size64();
	}

	public void resize(long size) {
		list.size(size);
	}
}
