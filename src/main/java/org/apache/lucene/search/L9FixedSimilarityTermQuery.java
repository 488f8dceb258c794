/*
 * Pairs a term with a similarity and scores through an ordinary TermQuery weight that is made on a
 * separate searcher using that similarity. Equality, hashing, visiting and printing depend only on
 * the term and the class. The nested rewrite lets fuzzy queries produce these queries for their
 * expansions.
 */
package org.apache.lucene.search;

import java.io.IOException;
import java.util.function.Function;

import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermStates;
import org.apache.lucene.search.similarities.Similarity;

/**
 * A term query that always scores with its own similarity, whatever similarity the searcher has.
 * It is not a TermQuery, so code that treats TermQuery specially leaves it alone.
 */
abstract class L9FixedSimilarityTermQuery extends Query {

	private final Term term;
	private final Similarity similarity;

	L9FixedSimilarityTermQuery(Term term, Similarity similarity) {
		this.term = term;
		this.similarity = similarity;
	}

	public Term getTerm() {
		return term;
	}

	/**
	 * TermQuery's weight, made through a searcher over the same reader context that has this
	 * query's similarity.
	 */
	@Override
	public Weight createWeight(IndexSearcher searcher, ScoreMode scoreMode, float boost) throws IOException {
		// The new searcher reads the same reader context, so term statistics match; only the
		// similarity differs from the caller's searcher.
		IndexSearcher scoringSearcher = new IndexSearcher(searcher.getTopReaderContext());
		scoringSearcher.setSimilarity(similarity);
		return new TermQuery(term).createWeight(scoringSearcher, scoreMode, boost);
	}

	@Override
	public void visit(QueryVisitor visitor) {
		// consumeTerms reports the term to visitors such as term extractors, but only for fields
		// the visitor accepts.
		if (visitor.acceptField(term.field())) {
			visitor.consumeTerms(this, term);
		}
	}

	@Override
	public String toString(String field) {
		// The field prefix is left out when it equals the default field: the term title:foo prints
		// as "foo" when the field given is title.
		return (term.field().equals(field) ? "" : term.field() + ":") + term.text();
	}

	@Override
	public boolean equals(Object other) {
		// The similarity is not compared, but sameClassAs separates subclasses, so an equal-score
		// query and a resolver query on the same term are not equal.
		return sameClassAs(other) && term.equals(((L9FixedSimilarityTermQuery) other).term);
	}

	@Override
	public int hashCode() {
		return classHash() ^ term.hashCode();
	}

	/**
	 * Rewrites a multi-term query into a SHOULD clause per expanded term, keeping the best terms as
	 * TopTermsScoringBooleanQueryRewrite does, but with the given term query for each.
	 */
	static final class TopTermsFixedSimilarityRewrite extends TopTermsRewrite<BooleanQuery.Builder> {

		private final Function<Term, Query> termQuery;

		TopTermsFixedSimilarityRewrite(int size, Function<Term, Query> termQuery) {
			super(size);
			this.termQuery = termQuery;
		}

		@Override
		protected int getMaxSize() {
			// Lucene keeps at most the smaller of size and this number of terms, so the built
			// boolean query stays within the clause limit.
			return IndexSearcher.getMaxClauseCount();
		}

		@Override
		protected BooleanQuery.Builder getTopLevelBuilder() {
			return new BooleanQuery.Builder();
		}

		@Override
		protected Query build(BooleanQuery.Builder builder) {
			return builder.build();
		}

		@Override
		protected void addClause(BooleanQuery.Builder topLevel, Term term, int docCount, float boost, TermStates states) {
			// Each expansion is wrapped in a BoostQuery with the boost from the terms enum and
			// added as SHOULD, so a document's score sums over the expansions it matches.
			topLevel.add(new BoostQuery(termQuery.apply(term), boost), BooleanClause.Occur.SHOULD);
		}
	}
}
