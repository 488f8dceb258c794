/*
 * Holds one opaque worker per measure index for a group-by row, growing its array as higher
 * indexes are added.
 */
package com.adventnet.zoho.search.dfs.buckets;

import org.apache.lucene.util.ArrayUtil;

/**
 * The measure workers of one group-by row, by measure index. Workers are opaque here.
 */
public class MeasureInfo {

	private Object[] workers = new Object[0];

	/**
	 * Returns null until a worker is added at measureIndex.
	 */
	public Object getWorker(int measureIndex) {
		return measureIndex < workers.length ? workers[measureIndex] : null;
	}

	public void addWorker(int measureIndex, Object worker) {
		// ArrayUtil.grow may over-allocate, so slots between the indexes set stay null and
		// getWorker returns null for them.
		workers = ArrayUtil.grow(workers, measureIndex + 1);
		workers[measureIndex] = worker;
	}
}
