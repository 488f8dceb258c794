/*
 * Groups the ordered sort criteria of a search with the similarity code that scores its hits.
 */
package com.adventnet.zoho.search;

import java.util.Arrays;

/**
 * The sort of a search: its criteria in order, and the similarity that scores the hits
 * (0 keeps the searcher's own, otherwise a SimilarityType code).
 */
public class SortConfig {
	int similarityType;
	/**
	 * Holds at least one Sort when the marshaller builds it.
	 */
	Sort[] sorts;

	public int getSimilarityType() {
		return similarityType;
	}

	public Sort[] getSorts() {
		return sorts;
	}

	@Override
	public String toString() {
		return "{similarityType=" + similarityType + ", sorts=" + Arrays.toString(sorts) + "}";
	}
}
