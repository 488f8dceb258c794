/*
 * Runs drill-sideways faceted searches through shared collector managers, returning both the top
 * hits and the facet results. The six-argument search folds an optional filter into the drill-down
 * query. With a sort it collects through a TopFieldCollector shared manager and can fill scores
 * afterwards; without one it hands off to the three-argument search, which ranks by score. Both
 * paths cap topN at the index's maxDoc, using at least 1. Both pass Integer.MAX_VALUE as the
 * total-hits threshold, so hit counts are exact rather than lower bounds.
 */
package org.apache.lucene.facet;

import java.io.IOException;

import org.apache.lucene.facet.sortedset.SortedSetDocValuesReaderState;
import org.apache.lucene.facet.taxonomy.TaxonomyReader;
import org.apache.lucene.search.CollectorManager;
import org.apache.lucene.search.FieldDoc;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldCollector;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.search.TopScoreDocCollector;

public class L9ZSDrilSideWays extends DrillSideways
{
	public L9ZSDrilSideWays(IndexSearcher searcher, FacetsConfig config, TaxonomyReader taxoReader) {
		super(searcher, config, taxoReader);
	}

	public L9ZSDrilSideWays(IndexSearcher searcher, FacetsConfig config, SortedSetDocValuesReaderState state) {
		super(searcher, config, state);
	}

	public L9ZSDrilSideWays(IndexSearcher searcher, FacetsConfig config, TaxonomyReader taxoReader, SortedSetDocValuesReaderState state) {
		super(searcher, config, taxoReader, state);
	}
	@Override
	public DrillSideways.DrillSidewaysResult search(DrillDownQuery query, Query filter, FieldDoc after, int topN, Sort sort, boolean doDocScores) throws IOException {
	    if (filter != null) {
	      // Rebuilds the drill-down query with the filter folded in, so the search and the later
	      // score population both use the filtered query.
	      query = new DrillDownQuery(config, filter, query);
	    }
	    if (sort != null) {
	      int limit = searcher.getIndexReader().maxDoc();
	      if (limit == 0) {
	        limit = 1; // the collector does not alow numHits = 0
	      }
	      // Example: topN 100 on an index with maxDoc 40 gives 40; on an empty index maxDoc 0
	      // becomes 1, so fTopN is 1.
	      final int fTopN = Math.min(topN, limit);
	      CollectorManager<TopFieldCollector, TopFieldDocs> collectorManager = TopFieldCollector.createSharedManager(sort, fTopN, after, Integer.MAX_VALUE);
	      // The inherited concurrent search runs the collector manager alongside the drill-down
	      // and sideways facet collectors and returns all their results together.
	      DrillSideways.ConcurrentDrillSidewaysResult<TopFieldDocs> r = search(query, collectorManager);
	      TopFieldDocs topDocs = r.collectorResult;
	      if (doDocScores) {
	        // Field sorting does not record scores, so they are computed afterwards for just the
	        // returned hits.
	        TopFieldCollector.populateScores(topDocs.scoreDocs, searcher, query);
	      }
	      return new DrillSideways.DrillSidewaysResult(r.facets, r.collectorResult, r.drillDownFacetsCollector, r.drillSidewaysFacetsCollector, r.drillSidewaysDims);
	    }

	    // Without a sort, doDocScores is not used, since score-ranked hits already carry their
	    // scores.
	    return search(after, query, topN);
	  }
	/**
	 * Score-ranked search: after is a ScoreDoc to page from, and the hit count is capped at maxDoc
	 * (at least 1) as in the sorted path.
	 */
	public DrillSideways.DrillSidewaysResult search(ScoreDoc after, DrillDownQuery query, int topN) throws IOException {
	    int limit = searcher.getIndexReader().maxDoc();
	    if (limit == 0) {
	      limit = 1; // the collector does not alow numHits = 0
	    }
	    final int fTopN = Math.min(topN, limit);
	    
		CollectorManager<TopScoreDocCollector, TopDocs> collectorManager = TopScoreDocCollector.createSharedManager(fTopN, after, Integer.MAX_VALUE);
	      DrillSideways.ConcurrentDrillSidewaysResult<TopDocs>  r = search(query,collectorManager);
	      return new DrillSideways.DrillSidewaysResult(r.facets,r.collectorResult, r.drillDownFacetsCollector, r.drillSidewaysFacetsCollector, r.drillSidewaysDims);
	  }
	

}
