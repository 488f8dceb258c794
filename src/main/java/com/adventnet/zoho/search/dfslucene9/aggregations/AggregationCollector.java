/*
 * Serves faceted searches that need both the top hits and the full set of matching documents.
 * search runs the query once. MultiCollector feeds every hit both to a top-docs collector and to
 * the given collector, usually an AggregationCollector. That collector builds one DocIdSet per
 * segment between doSetNextReader and finish, then appends it to matchingDocs, which later passes
 * read. The per-segment fields are valid only between those two calls.
 */
package com.adventnet.zoho.search.dfslucene9.aggregations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiCollector;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.SimpleCollector;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopDocsCollector;
import org.apache.lucene.search.TopFieldCollector;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.search.TotalHitCountCollector;
import org.apache.lucene.search.TotalHits;
import org.apache.lucene.util.DocIdSetBuilder;

/**
 * Records the matching documents of every segment, so that the analytics passes can read their
 * doc values afterwards. It collects the way Lucene's FacetsCollector does, without scores.
 */
public class AggregationCollector extends SimpleCollector {

	/**
	 * Filled in segment order as each segment finishes, and never cleared, so one instance serves
	 * one search.
	 */
	private final List<MatchingDocs> matchingDocs = new ArrayList<>();
	private LeafReaderContext context;
	/**
	 * Sized by the segment's maxDoc, so it can choose a dense bit set for a segment where many
	 * documents match.
	 */
	private DocIdSetBuilder docsBuilder;
	private int totalHits;

	/**
	 * The documents matched in one segment.
	 */
	public static final class MatchingDocs {
		public final LeafReaderContext context;
		public final DocIdSet bits;
		public final int totalHits;

		public MatchingDocs(LeafReaderContext context, DocIdSet bits, int totalHits) {
			this.context = context;
			this.bits = bits;
			this.totalHits = totalHits;
		}
	}

	/**
	 * One entry per segment visited, including segments without hits.
	 */
	public List<MatchingDocs> getMatchingDocs() {
		return matchingDocs;
	}

	@Override
	protected void doSetNextReader(LeafReaderContext context) throws IOException {
		this.context = context;
		// Each segment starts a fresh builder and a hit count of zero, so counts do not carry
		// across segments.
		docsBuilder = new DocIdSetBuilder(context.reader().maxDoc());
		totalHits = 0;
	}

	@Override
	public void collect(int doc) throws IOException {
		// DocIdSetBuilder needs grow to reserve room before each add. Document ids arrive in
		// increasing order within a segment.
		docsBuilder.grow(1).add(doc);
		totalHits++;
	}

	@Override
	public void finish() throws IOException {
		// Called once per segment after its last collect. The fields are then nulled, so a collect
		// before the next doSetNextReader fails instead of mixing segments.
		matchingDocs.add(new MatchingDocs(context, docsBuilder.build(), totalHits));
		docsBuilder = null;
		context = null;
	}

	@Override
	public ScoreMode scoreMode() {
		// Scores are never read here, so scoring can be skipped for this collector.
		return ScoreMode.COMPLETE_NO_SCORES;
	}

	/**
	 * Searches for the top n hits, sorted by sort or else by score, and collects all hits into fc
	 * in the same pass. The total hit count is exact. With doDocScores the top hits of a sorted
	 * search get their scores.
	 */
	public static TopDocs search(IndexSearcher searcher, Query q, int n, Sort sort, boolean doDocScores, Collector fc) throws IOException {
		// Caps n at the index size. With 10 documents, n 50 becomes 10. An empty index still
		// allows 1, since the top-docs collectors need a size of at least 1.
		n = Math.min(n, Math.max(1, searcher.getIndexReader().maxDoc()));
		// n is 0 only when the caller asked for 0. The hits are then only counted and handed to
		// fc.
		if (n == 0) {
			TotalHitCountCollector totalHitCountCollector = new TotalHitCountCollector();
			searcher.search(q, MultiCollector.wrap(totalHitCountCollector, fc));
			return new TopDocs(new TotalHits(totalHitCountCollector.getTotalHits(), TotalHits.Relation.EQUAL_TO), new ScoreDoc[0]);
		}
		// A threshold of Integer.MAX_VALUE makes the collectors count every hit, which is what
		// makes the total exact.
		TopDocsCollector<?> hitsCollector = sort != null ? TopFieldCollector.create(sort, n, Integer.MAX_VALUE)
				: TopScoreDocCollector.create(n, Integer.MAX_VALUE);
		searcher.search(q, MultiCollector.wrap(hitsCollector, fc));
		TopDocs topDocs = hitsCollector.topDocs();
		if (doDocScores) {
			// Sorted searches return no scores by themselves. populateScores scores just the top
			// hits again against the query.
			TopFieldCollector.populateScores(topDocs.scoreDocs, searcher, q);
		}
		return topDocs;
	}
}
