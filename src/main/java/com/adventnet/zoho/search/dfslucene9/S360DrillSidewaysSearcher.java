/*
 * Runs a drill-sideways facet search through S360DrillSideWays, passing it the uid set given at
 * construction. The doc-values reader state must be initialized first, because the sideways
 * searcher is built from it.
 */
package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.fs.exception.FSException;

import java.util.HashSet;

import org.apache.lucene.facet.DrillDownQuery;
import org.apache.lucene.facet.DrillSideways;
import org.apache.lucene.facet.S360DrillSideWays;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TopDocs;

public class S360DrillSidewaysSearcher extends DrillSidewaysCategorySearch {

    private HashSet<Long> filterUids;

    public S360DrillSidewaysSearcher(String serviceName, String storeName, CategorySearchParams searchParams, HashSet<Long> filterUids) {
        super(serviceName, storeName, searchParams);
        this.filterUids = filterUids;
    }

    @Override
    public TopDocs getTopDocs(DrillDownQuery drillDownQuery, Collector facetsCollector) throws Exception {
        try {
            initSortedSetDocValuesReader();
        } catch (Exception ex) {
            String message = "Facet Exception: While initializing SortedSetDocValuesReaderState:::  ServiceName : " + serviceName + "  StoreName : " + storeName;
            // Any failure in that setup is rethrown as FSException with code 182, with the service
            // and store named in the message; the original exception is not attached.
            throw new FSException(message, 182);
        }

        IndexSearcher indexSearcher = searchParams.getIndexSearcher();

        int resultsToFetch = searchParams.getNoOfResultsToFetch();
        DrillSideways ds = new S360DrillSideWays(indexSearcher, facetsConfig, docValuesReaderState, this.filterUids);
        // The full result is kept in the inherited dsr field, and only its hits are returned.
        dsr = ds.search(drillDownQuery, searchParams.getBooleanFilterQuery(), null, resultsToFetch, searchParams.getSort(), searchParams.isDoDocScore());
        return dsr.hits;
    }
}
