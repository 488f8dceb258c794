/*
 * Factory and growth policy for ObjectArray.
 */
package com.adventnet.zoho.search.dfs.model.arrays;

/**
 * Creates and grows the big arrays.
 */
public class BigArrays {

	public ObjectArray newObjectArray(long size) {
		return new ObjectArray(size);
	}

	/**
	 * Returns an array of at least minSize slots, over-allocating by half to keep repeated growth
	 * cheap. The array is resized in place, so the returned object is the one passed in.
	 */
	public ObjectArray grow(ObjectArray array, long minSize) {
		if (array.size() < minSize) {
			// Grows to the larger of minSize and 1.5 times the size: size 10 with minSize 11
			// becomes 15, and an empty array grows to exactly minSize.
			array.resize(Math.max(minSize, array.size() + (array.size() >> 1)));
		}
		return array;
	}
}
