/*
 * Builds a fuzzy query whose rewrite produces one SHOULD clause per kept expansion, using Lucene's
 * default expansion count and transposition setting.
 */
package org.apache.lucene.search;

import org.apache.lucene.index.Term;

/**
 * A fuzzy query whose expansions are L9EqualScoreTermQuery clauses, each boosted by its edit
 * distance as in Lucene's fuzzy rewrite.
 */
public class L9EqualScoreFuzzyQuery extends FuzzyQuery {

	public L9EqualScoreFuzzyQuery(Term term, int maxEdits, int prefixLength) {
		super(term, maxEdits, prefixLength, defaultMaxExpansions, defaultTranspositions,
				new L9FixedSimilarityTermQuery.TopTermsFixedSimilarityRewrite(defaultMaxExpansions, L9EqualScoreTermQuery::new));
	}
}
