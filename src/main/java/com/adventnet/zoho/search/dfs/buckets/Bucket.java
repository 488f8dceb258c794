package com.adventnet.zoho.search.dfs.buckets;

import com.adventnet.zoho.search.dfs.model.arrays.BigArrays;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.ints.IntComparator;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.LinkedHashMap;

/**
 * The keys of one group-by level. Each distinct key gets a dense ID in the order it is first
 * added, together with its document count. A level below the main one also links each of its IDs
 * to its parent in the level above, with a count per (parent, child) pair: the main key's ID, or
 * further down the pair ID of the parent's own (parent, child) pair, so a parent is a path; the
 * level that holds the measures keeps a MeasureInfo per pair. Keys and IDs are values, not
 * segment ordinals, so a bucket serves all segments.
 *
 * Sorting: sortType 0 orders by count and 1 by key; sortOrder 0 is descending and 1 ascending.
 * Equal counts are ordered by ascending key.
 */
public abstract class Bucket {

	private static final int SORT_BY_KEY = 1;
	private static final int SORT_ASCENDING = 1;

	private final boolean isBucketToStoreMeasure;
	private final IntArrayList counts = new IntArrayList();
	private Int2ObjectOpenHashMap<Int2IntOpenHashMap> parentVsChildCounts;
	private Long2ObjectOpenHashMap<MeasureInfo> pairVsMeasureInfo;
	private final Long2IntOpenHashMap pairIDs = new Long2IntOpenHashMap();

	/**
	 * bucketThreshold is enforced by the group-by worker, not here; a subclass passes bigArrays to
	 * its key hash.
	 */
	protected Bucket(String fieldName, int bucketThreshold, BigArrays bigArrays, boolean isBucketToStoreMeasure) {
		this.isBucketToStoreMeasure = isBucketToStoreMeasure;
	}

	/**
	 * Sets up the (parent, child) pairs and, for the bucket that stores measures, their
	 * MeasureInfo. The hashes grow as needed, so capacity is not used.
	 */
	public void initHash(int capacity) {
		parentVsChildCounts = new Int2ObjectOpenHashMap<>();
		if (isBucketToStoreMeasure) {
			pairVsMeasureInfo = new Long2ObjectOpenHashMap<>();
		}
	}

	/**
	 * Adds count to the key with the given ID; a subclass calls this with the ID its key hash
	 * returned, which is the next free ID for a new key.
	 */
	protected int addCount(int id, int count) {
		if (id == counts.size()) {
			counts.add(count);
		}
		else {
			counts.set(id, counts.getInt(id) + count);
		}
		return id;
	}

	/**
	 * Compares the keys of two IDs in their natural order.
	 */
	protected abstract int compareKeys(int id1, int id2);

	/**
	 * Returns the key of an ID as written in the response.
	 */
	public abstract Object getKeyByID(int id);

	public long getBucketSize() {
		return counts.size();
	}

	public int getCountByID(int id) {
		return counts.getInt(id);
	}

	/**
	 * Adds count to the pair and returns the number of distinct children of parentID.
	 */
	public int setParentIDVsCurrentWithCount(int parentID, int childID, int count) {
		Int2IntOpenHashMap childCounts = parentVsChildCounts.get(parentID);
		if (childCounts == null) {
			childCounts = new Int2IntOpenHashMap();
			parentVsChildCounts.put(parentID, childCounts);
		}
		childCounts.addTo(childID, count);
		return childCounts.size();
	}

	/**
	 * Returns the pair's MeasureInfo, created on the first call, or null if this bucket stores no
	 * measures.
	 */
	public MeasureInfo getMeasureInfo(int parentID, int childID) {
		if (pairVsMeasureInfo == null) {
			return null;
		}
		long pair = pair(parentID, childID);
		MeasureInfo measureInfo = pairVsMeasureInfo.get(pair);
		if (measureInfo == null) {
			measureInfo = new MeasureInfo();
			pairVsMeasureInfo.put(pair, measureInfo);
		}
		return measureInfo;
	}

	/**
	 * Returns the dense ID of the (parent, child) pair, given on its first call; the level below
	 * uses it as the parent ID.
	 */
	public int getPairID(int parentID, int childID) {
		return pairIDs.computeIfAbsent(pair(parentID, childID), pair -> pairIDs.size());
	}

	private static long pair(int parentID, int childID) {
		return ((long) parentID << 32) | (childID & 0xFFFFFFFFL);
	}

	/**
	 * Returns up to threshold keys of this bucket as ID to count, in the requested order.
	 */
	public LinkedHashMap<Integer, Integer> getTopParentBucket(int threshold, int sortOrder, int sortType) {
		Int2IntOpenHashMap idVsCount = new Int2IntOpenHashMap(counts.size());
		for (int id = 0; id < counts.size(); id++) {
			idVsCount.put(id, counts.getInt(id));
		}
		return sortAndLimit(idVsCount, threshold, sortOrder, sortType);
	}

	/**
	 * Returns up to threshold children of parentID as child ID to pair count, in the requested
	 * order; empty if the parent has none.
	 */
	public LinkedHashMap<Integer, Integer> getSubBucket(int parentID, int threshold, int sortOrder, int sortType) {
		Int2IntOpenHashMap childCounts = parentVsChildCounts == null ? null : parentVsChildCounts.get(parentID);
		return childCounts == null ? new LinkedHashMap<>() : sortAndLimit(childCounts, threshold, sortOrder, sortType);
	}

	private LinkedHashMap<Integer, Integer> sortAndLimit(Int2IntMap idVsCount, int threshold, int sortOrder, int sortType) {
		int[] ids = idVsCount.keySet().toIntArray();
		IntComparator byKey = this::compareKeys;
		IntComparator order = sortType == SORT_BY_KEY ? byKey : (id1, id2) -> Integer.compare(idVsCount.get(id1), idVsCount.get(id2));
		if (sortOrder != SORT_ASCENDING) {
			order = order.reversed();
		}
		IntArrays.quickSort(ids, order.thenComparing(byKey));
		LinkedHashMap<Integer, Integer> result = new LinkedHashMap<>();
		for (int i = 0; i < ids.length && i < threshold; i++) {
			result.put(ids[i], idVsCount.get(ids[i]));
		}
		return result;
	}
}
