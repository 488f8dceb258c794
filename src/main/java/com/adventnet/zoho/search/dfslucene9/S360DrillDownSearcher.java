/*
 * Runs a facet drill-down search that collects ranked hits and facet counts in a single pass. Both
 * collectors are wrapped in S360FilterWrapperCollector together with the uid set given at
 * construction, and the searcher feeds that wrapper.
 */
package com.adventnet.zoho.search.dfslucene9;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.lucene.facet.DrillDownQuery;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopDocsCollector;
import org.apache.lucene.search.TopFieldCollector;
import org.apache.lucene.search.TopScoreDocCollector;

public class S360DrillDownSearcher extends DrillDownCategorySearch {

    private HashSet<Long> filterUids;

    public S360DrillDownSearcher(String serviceName, String storeName, CategorySearchParams searchParams, HashSet<Long> filterUids) {
        super(serviceName, storeName, searchParams);
        this.filterUids = filterUids;
    }

    @Override
    public TopDocs getTopDocs(DrillDownQuery drillDownQuery, Collector facetsCollector) throws Exception {
        TopDocsCollector topDocsCollector = null;
        if (searchParams.getSort() != null) {
            topDocsCollector = TopFieldCollector.create(searchParams.getSort(), searchParams.getNoOfResultsToFetch(), Integer.MAX_VALUE);
        } else {
            topDocsCollector = TopScoreDocCollector.create(searchParams.getNoOfResultsToFetch(), Integer.MAX_VALUE);
        }
        List<Collector> collectorList = new ArrayList<>();
        collectorList.add(topDocsCollector);
        collectorList.add(facetsCollector);
        S360FilterWrapperCollector s360FilterHitCollector = new S360FilterWrapperCollector(collectorList, this.filterUids, false);
        IndexSearcher indexSearcher = searchParams.getIndexSearcher();
        Query query = drillDownQuery;
        if (searchParams.getBooleanFilterQuery() != null) {
            query = new BooleanQuery.Builder().add(query, BooleanClause.Occur.MUST).add(searchParams.getBooleanFilterQuery(), BooleanClause.Occur.FILTER).build();
        }
        indexSearcher.search(query, s360FilterHitCollector);
        return topDocsCollector.topDocs();
    }
}
