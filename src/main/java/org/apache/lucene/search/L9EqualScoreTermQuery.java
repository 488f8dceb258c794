/*
 * Fixes the similarity of a term query to one L9EqualScoreSimilarity shared by every instance.
 */
package org.apache.lucene.search;

import com.adventnet.zoho.search.dfslucene9.L9EqualScoreSimilarity;

import org.apache.lucene.index.Term;

/**
 * A term query scored with L9EqualScoreSimilarity, so a matching document scores the query's
 * boost.
 */
public class L9EqualScoreTermQuery extends L9FixedSimilarityTermQuery {

	/**
	 * Created once for the class and passed to every query built here.
	 */
	private static final L9EqualScoreSimilarity SIMILARITY = new L9EqualScoreSimilarity();

	public L9EqualScoreTermQuery(Term term) {
		super(term, SIMILARITY);
	}
}
