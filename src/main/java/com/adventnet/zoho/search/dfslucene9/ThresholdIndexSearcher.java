/*
 * IndexSearcher over another searcher's reader and similarity that wraps every collector in an
 * L9LimitEnforcingCollector. That collector is given maxHits, the timeout and the nanoseconds
 * already spent by earlier search calls on this instance.
 */
package com.adventnet.zoho.search.dfslucene9;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Weight;

public class ThresholdIndexSearcher extends IndexSearcher {
    private final int maxHits;
    private final long timeoutMillis;
    /**
     * Grows by each call's elapsed time, even when the call throws, because it is updated in a
     * finally block.
     */
    private long accumulatedNanos = 0;

    public ThresholdIndexSearcher(IndexSearcher original, int maxHits, long timeoutMillis) {
        // Only the reader and the similarity are carried over from the original searcher.
        super(original.getIndexReader());
        super.setSimilarity(original.getSimilarity());
        this.maxHits = maxHits;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    protected void search(List<LeafReaderContext> leaves, Weight weight, Collector collector) throws IOException {
        long currentSearchStartNanos = System.nanoTime();
        try {
            Collector limitEnforcingCollector = new L9LimitEnforcingCollector(collector, maxHits, timeoutMillis, accumulatedNanos);
            super.search(leaves, weight, limitEnforcingCollector);
        } finally {
            accumulatedNanos += (System.nanoTime() - currentSearchStartNanos);
        }
    }
}
