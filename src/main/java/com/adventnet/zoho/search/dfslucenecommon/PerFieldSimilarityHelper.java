/*
 * Chooses a Similarity per field for indexing or search. The constructor turns each code in the
 * per-field map into a Similarity through SimilarityType and stores one instance per field. get
 * then looks the field up, and falls back to a single default instance made at the same time.
 */
package com.adventnet.zoho.search.dfslucenecommon;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.search.similarities.PerFieldSimilarityWrapper;
import org.apache.lucene.search.similarities.Similarity;

/**
 * Gives each field the similarity whose SimilarityType code the per-field map names, e.g.
 * {"title": 3}. Fields not in the map, and codes no SimilarityType has, get the default
 * similarity. The similarities are made once, here.
 */
public class PerFieldSimilarityHelper extends PerFieldSimilarityWrapper {

	/**
	 * Filled only in the constructor and only read afterwards.
	 */
	private final Map<String, Similarity> fieldSimilarities = new HashMap<>();
	private final Similarity defaultSimilarity;

	public PerFieldSimilarityHelper(Map perFieldSimilarityData, Lucene4to9Interface lucene4to9Interface) {
		defaultSimilarity = SimilarityType.getDefaultSimilarity(lucene4to9Interface);
		// A null map leaves every field on the default similarity.
		if (perFieldSimilarityData != null) {
			for (Object field : perFieldSimilarityData.keySet()) {
				// The value is read through its text, so 3 and "3" both work. A non-numeric value
				// such as "abc" throws NumberFormatException and fails construction.
				SimilarityType type = SimilarityType.getSimilarity(Integer.parseInt(String.valueOf(perFieldSimilarityData.get(field))));
				if (type != null) {
					// One instance per field, returned by every later get for that field.
					fieldSimilarities.put(String.valueOf(field), type.getSimilarity(lucene4to9Interface));
				}
			}
		}
	}

	@Override
	public Similarity get(String field) {
		return fieldSimilarities.getOrDefault(field, defaultSimilarity);
	}
}
