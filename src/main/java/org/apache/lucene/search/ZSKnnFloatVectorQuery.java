/*
 * Runs a k-nearest-neighbour search on a float vector field at rewrite time and turns the hits
 * into a fixed doc-and-score query. rewrite builds one filter weight, runs getLeafResults for each
 * segment through the searcher's task executor, merges the per-segment hits and sorts them by doc
 * id. getLeafResults and createBitSet are protected hooks that receive the filter weight and
 * collector manager that rewrite made.
 */
package org.apache.lucene.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.knn.KnnCollectorManager;
import org.apache.lucene.util.BitSet;
import org.apache.lucene.util.BitSetIterator;
import org.apache.lucene.util.Bits;

/**
 * Lucene 9.10's KnnFloatVectorQuery with its per-segment search opened up: rewrite runs
 * getLeafResults for every segment, and subclasses may override it, e.g. to always search
 * exactly. By default getLeafResults chooses between exact and approximate search as Lucene does.
 * Lives in Lucene's package for the package-private pieces of AbstractKnnVectorQuery that the
 * rewrite needs.
 */
public class ZSKnnFloatVectorQuery extends KnnFloatVectorQuery {

	/**
	 * A shared empty result for segments where no document passes the filter.
	 */
	protected static final TopDocs NO_RESULTS = TopDocsCollector.EMPTY_TOPDOCS;

	public ZSKnnFloatVectorQuery(String field, float[] target, int k, Query filter) {
		super(field, target, k, filter);
	}

	/**
	 * AbstractKnnVectorQuery's rewrite, calling the overridable getLeafResults.
	 */
	@Override
	public Query rewrite(IndexSearcher indexSearcher) throws IOException {
		IndexReader reader = indexSearcher.getIndexReader();
		Weight filterWeight = null;
		if (getFilter() != null) {
			// Adding FieldExistsQuery keeps only documents that have a vector in the field, so the
			// filter's count reflects vectors that can actually be searched.
			BooleanQuery booleanQuery = new BooleanQuery.Builder()
					.add(getFilter(), BooleanClause.Occur.FILTER)
					.add(new FieldExistsQuery(field), BooleanClause.Occur.FILTER)
					.build();
			// The filter is rewritten before its weight is made, and no scores are requested
			// because only membership matters.
			filterWeight = indexSearcher.createWeight(indexSearcher.rewrite(booleanQuery), ScoreMode.COMPLETE_NO_SCORES, 1f);
		}
		// The copy is effectively final, so the lambdas below can capture it; filterWeight itself
		// is reassigned above.
		Weight leafFilterWeight = filterWeight;
		KnnCollectorManager knnCollectorManager = getKnnCollectorManager(k, indexSearcher);
		List<Callable<TopDocs>> tasks = new ArrayList<>(reader.leaves().size());
		for (LeafReaderContext context : reader.leaves()) {
			tasks.add(() -> {
				TopDocs results = getLeafResults(context, leafFilterWeight, knnCollectorManager);
				for (ScoreDoc scoreDoc : results.scoreDocs) {
					// Leaf results use segment-local ids; adding docBase makes them index-wide
					// before the merge.
					scoreDoc.doc += context.docBase;
				}
				return results;
			});
		}
		// mergeLeafResults combines the per-segment hits into the top k overall.
		TopDocs topK = mergeLeafResults(indexSearcher.getTaskExecutor().invokeAll(tasks).toArray(TopDocs[]::new));
		// When no segment has a hit, the rewrite yields a query that matches nothing.
		if (topK.scoreDocs.length == 0) {
			return new MatchNoDocsQuery();
		}
		// Hits are sorted by doc id because findSegmentStarts and DocAndScoreQuery step through
		// the docs in ascending order.
		Arrays.sort(topK.scoreDocs, Comparator.comparingInt(scoreDoc -> scoreDoc.doc));
		int[] docs = new int[topK.scoreDocs.length];
		float[] scores = new float[topK.scoreDocs.length];
		for (int i = 0; i < docs.length; i++) {
			docs[i] = topK.scoreDocs[i].doc;
			scores[i] = topK.scoreDocs[i].score;
		}
		// The reader context id ties the rewritten query to this reader.
		return new DocAndScoreQuery(k, docs, scores, findSegmentStarts(reader, docs), reader.getContext().id());
	}

	/**
	 * The top hits of one segment, with segment-local doc ids. Without a filter this is an
	 * approximate search; with one, an exact search when no more than k documents pass it, else an
	 * approximate search that falls back to exact when it visits too many vectors.
	 */
	protected TopDocs getLeafResults(LeafReaderContext ctx, Weight filterWeight, KnnCollectorManager knnCollectorManager) throws IOException {
		Bits liveDocs = ctx.reader().getLiveDocs();
		if (filterWeight == null) {
			// Integer.MAX_VALUE as the visit limit means the approximate search never stops early.
			return approximateSearch(ctx, liveDocs, Integer.MAX_VALUE, knnCollectorManager);
		}
		Scorer scorer = filterWeight.scorer(ctx);
		if (scorer == null) {
			// A null scorer means that nothing in this segment passes the filter.
			return NO_RESULTS;
		}
		BitSet acceptDocs = createBitSet(scorer.iterator(), liveDocs, ctx.reader().maxDoc());
		int cost = acceptDocs.cardinality();
		// When at most k documents pass, exact search scores all of them: with k 10 and 7 passing
		// documents, those 7 are scored directly.
		if (cost <= k) {
			return exactSearch(ctx, new BitSetIterator(acceptDocs, cost));
		}
		// cost + 1 covers the case where the search visits exactly cost vectors.
		TopDocs results = approximateSearch(ctx, acceptDocs, cost + 1, knnCollectorManager);
		// EQUAL_TO means the search finished within the limit. Otherwise it stopped early and the
		// segment is searched exactly; for example, 500 passing documents allow 501 visits before
		// that happens.
		if (results.totalHits.relation == TotalHits.Relation.EQUAL_TO) {
			return results;
		}
		return exactSearch(ctx, new BitSetIterator(acceptDocs, cost));
	}

	/**
	 * The documents of the iterator that are live, reusing the iterator's own bit set when there are
	 * no deletions.
	 */
	protected BitSet createBitSet(DocIdSetIterator iterator, Bits liveDocs, int maxDoc) throws IOException {
		if (liveDocs == null && iterator instanceof BitSetIterator) {
			// The iterator's own bit set is returned, not a copy, so writing to the result would
			// change that set.
			return ((BitSetIterator) iterator).getBitSet();
		}
		// Otherwise the filter's documents are copied into a new bit set of maxDoc bits, keeping
		// only the live ones.
		return BitSet.of(new FilteredDocIdSetIterator(iterator) {
			@Override
			protected boolean match(int doc) {
				return liveDocs == null || liveDocs.get(doc);
			}
		}, maxDoc);
	}
}
