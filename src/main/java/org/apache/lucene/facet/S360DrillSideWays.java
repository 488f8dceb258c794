/*
 * Extends L9ZSDrilSideWays so that every top-docs collector is wrapped in an
 * S360FilterWrapperCollector given the instance's filterUids set. Both search overloads follow the
 * parent's flow: fold in the filter, cap topN at maxDoc (at least 1), and run the concurrent
 * drill-sideways search. They get their collector manager from getCollectorManager, passing the
 * Sort or null. That manager builds one wrapper per collector. Its reduce step reads each
 * wrapper's inner collectors back out, gathers their TopDocs, and merges them by score or by the
 * sort, down to fTopN hits.
 */
package org.apache.lucene.facet;

import com.adventnet.zoho.search.dfslucene9.S360FilterWrapperCollector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.facet.sortedset.SortedSetDocValuesReaderState;
import org.apache.lucene.facet.taxonomy.TaxonomyReader;
import org.apache.lucene.search.Collector;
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

public class S360DrillSideWays extends L9ZSDrilSideWays
{
	/**
	 * Assigned only in the constructors, then handed unchanged to every wrapper collector this
	 * instance creates.
	 */
	private HashSet<Long> filterUids;
	public S360DrillSideWays(IndexSearcher searcher, FacetsConfig config, TaxonomyReader taxoReader, HashSet<Long> filterUids) 
	{
		super(searcher, config, taxoReader);	
		this.filterUids = filterUids;
	}

	public S360DrillSideWays(IndexSearcher searcher, FacetsConfig config, SortedSetDocValuesReaderState state, HashSet<Long> filterUids) 
	{
		super(searcher, config, state);	
		this.filterUids = filterUids;
	}

	public S360DrillSideWays(IndexSearcher searcher, FacetsConfig config, TaxonomyReader taxoReader, SortedSetDocValuesReaderState state, HashSet<Long> filterUids) 
	{
		super(searcher, config, taxoReader, state);
		this.filterUids = filterUids;
	}
	@Override
	public DrillSideways.DrillSidewaysResult search(DrillDownQuery query, Query filter, FieldDoc after, int topN, Sort sort, boolean doDocScores) throws IOException 
	{
	    if (filter != null) 
	    {
	      query = new DrillDownQuery(config, filter, query);
	    }
	    if (sort != null) 
	    {
	      int limit = searcher.getIndexReader().maxDoc();
	      if (limit == 0) 
	      {
	        limit = 1; // the collector does not alow numHits = 0
	      }
	      final int fTopN = Math.min(topN, limit);
		  // The raw manager returned by getCollectorManager is assigned to a typed variable; with
		  // a non-null sort its reduce merges by that sort, so the result is TopFieldDocs.
		  CollectorManager<Collector, TopFieldDocs>  collectorManager = getCollectorManager(fTopN, sort, after);
	      DrillSideways.ConcurrentDrillSidewaysResult<TopFieldDocs> r = search(query, collectorManager);
	      TopFieldDocs topDocs = r.collectorResult;
	      if (doDocScores) 
	      {
	        TopFieldCollector.populateScores(topDocs.scoreDocs, searcher, query);
	      }
	      return new DrillSideways.DrillSidewaysResult(r.facets, r.collectorResult, r.drillDownFacetsCollector, r.drillSidewaysFacetsCollector, r.drillSidewaysDims);
	    }

	    // This dispatches to the overriding three-argument search below, so score-ranked searches
	    // are wrapped too.
	    return search(after, query, topN);
	  }
	@Override
	public DrillSideways.DrillSidewaysResult search(ScoreDoc after, DrillDownQuery query, int topN) throws IOException 
	{
	    int limit = searcher.getIndexReader().maxDoc();
	    if (limit == 0) 
	    {
	      limit = 1; // the collector does not alow numHits = 0
	    }
	    final int fTopN = Math.min(topN, limit);
	    // A null sort makes the manager build TopScoreDocCollectors and merge by score.
	    CollectorManager<Collector, TopDocs>  collectorManager = getCollectorManager(fTopN, null, after);
        DrillSideways.ConcurrentDrillSidewaysResult<TopDocs> r = search(query, collectorManager);
	  	return new DrillSideways.DrillSidewaysResult(r.facets, r.collectorResult, 
	  			r.drillDownFacetsCollector, r.drillSidewaysFacetsCollector, r.drillSidewaysDims);
	}
	
	// Wraps the top-docs collector in a filter collector restricted to filterUids
	private CollectorManager getCollectorManager(int fTopN, Sort sort, ScoreDoc after)
	{		 
		return new CollectorManager<Collector, TopDocs>() {
			@Override
			public Collector newCollector() throws IOException 
		    {
		        Collector topCollector = null;
		        // The sort captured when the manager was made decides, for every collector,
		        // whether hits are ranked by score or by fields.
		        if(sort == null)
		        {
			        topCollector = TopScoreDocCollector.create(fTopN, after, Integer.MAX_VALUE);
		        }
		        else
		        {
					// A fresh shared manager is made on each call and yields just this one
					// collector; after must be a FieldDoc here, or the cast throws
					// ClassCastException.
					CollectorManager<TopFieldCollector, TopFieldDocs> collectorManager = TopFieldCollector.createSharedManager(sort, fTopN, (FieldDoc) after, Integer.MAX_VALUE);
				    topCollector = collectorManager.newCollector();
		        }
		        // The wrapper takes a list of inner collectors; here it holds only the one
		        // top-docs collector.
		        List<Collector> topCollectors =  new ArrayList<>();
		        topCollectors.add(topCollector);
		        return new S360FilterWrapperCollector(topCollectors, filterUids, false);
		    }
			
			@Override
			public TopDocs reduce(Collection<Collector> collectors) throws IOException 
		    {

		        final List<TopDocs> topDocsList = new  ArrayList<>();

		        // Wrapped collectors are unpacked, bare top-docs collectors are read directly, and
		        // any other collector type adds nothing to the merge.
		        for (Iterator<Collector> iterator = collectors.iterator(); iterator.hasNext(); ) 
		        {
		          	Collector collector = iterator.next();
		          	if(collector instanceof S360FilterWrapperCollector)
		          	{
		          		List<Collector> parentCollectors = ((S360FilterWrapperCollector) collector).getParentCollector();
		          		for (Collector parentCollector : parentCollectors) 
		          		{
		        	        if(parentCollector instanceof TopScoreDocCollector)
		        	        {
		        	        	topDocsList.add(((TopScoreDocCollector) parentCollector).topDocs());
		        	        }	
		        	        else if(parentCollector instanceof TopFieldCollector)
		        	        {		        				        
		        	        	topDocsList.add(((TopFieldCollector) parentCollector).topDocs());
		        	        }
						}
		          	}
		          	else if(collector instanceof TopScoreDocCollector)
  	        	    {
  	        	        	topDocsList.add(((TopScoreDocCollector) collector).topDocs());
  	        	    }	
  	        	    else if(collector instanceof TopFieldCollector)
  	        	    {		        				        
  	        	     	topDocsList.add(((TopFieldCollector) collector).topDocs());
  	        	    }
		        }
		        // Merges from offset 0 and keeps fTopN hits; example: two collectors returning 10
		        // hits each with fTopN 10 give the best 10 of the 20 by score.
		        if(sort == null)
		        {
		        	return TopDocs.merge(0, fTopN, topDocsList.toArray(new TopDocs[0]));
		        }	
		        else
		        {
		        	// The field-sort merge needs a TopFieldDocs array; in this branch every
		        	// collector is a TopFieldCollector, whose topDocs results are TopFieldDocs.
		        	return TopDocs.merge(sort, 0, fTopN, topDocsList.toArray(new TopFieldDocs[0]));
		        }
		    }
		};
	}
  
}
