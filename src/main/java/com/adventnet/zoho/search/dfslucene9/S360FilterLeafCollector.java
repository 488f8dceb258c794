/*
 * Filters one segment's hits by UID. collect reads the document's "UID" numeric doc value and acts
 * only when the document has one and it is in the filter set. It then records the global doc id
 * against that UID in the shared map when recording is enabled, and forwards the segment-relative
 * doc to every wrapped leaf collector. setScorer and finish go to all wrapped collectors without
 * any filtering, so they see the usual lifecycle.
 */
package com.adventnet.zoho.search.dfslucene9;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.Scorable;

/**
 * Passes only documents whose UID doc value is in the filter set on to the wrapped leaf collectors.
 */
class S360FilterLeafCollector implements LeafCollector {

    private List<LeafCollector> leafCollectors;
    private HashSet<Long> filterUIDs;
    private NumericDocValues numericDocValues;
    private int docBase;
    private Map<Integer, Long> docIdVsUIDMap;
    private boolean collectUIDMap;

    public S360FilterLeafCollector(List<LeafCollector> leafCollectorList, HashSet<Long> filterUids, NumericDocValues numericDocValues,
                                   int docBase, Map<Integer, Long> docIdVsUIDMap, boolean collectUIDMap) {
        this.leafCollectors = leafCollectorList;
        this.filterUIDs = filterUids;
        this.numericDocValues = numericDocValues;
        this.docBase = docBase;
        this.docIdVsUIDMap = docIdVsUIDMap;
        this.collectUIDMap = collectUIDMap;
    }

    @Override
    public void setScorer(Scorable scorer) throws IOException {
        for (LeafCollector leafCollector : leafCollectors) {
            leafCollector.setScorer(scorer);
        }
    }

    @Override
    public void collect(int doc) throws IOException {
        // advanceExact must be called with non-decreasing doc ids, which holds because Lucene
        // collects a segment's documents in order; a document without a UID value is skipped
        // entirely.
        boolean exists = numericDocValues.advanceExact(doc);
        if (exists) {
            long uid = numericDocValues.longValue();
            if (filterUIDs.contains(uid)) {
                if (collectUIDMap) {
                    // The key is made global by adding the segment's docBase, e.g. doc 5 in a
                    // segment starting at 1000 is stored as 1005, which matches the doc ids that
                    // top-docs collectors report after the search.
                    docIdVsUIDMap.put(doc + docBase, uid);
                }
                for (LeafCollector leafCollector : leafCollectors) {
                    leafCollector.collect(doc);
                }
            }
        }
    }

    @Override
    public void finish() throws IOException {
        for (LeafCollector leafCollector : leafCollectors) {
            leafCollector.finish();
        }
    }
}
