/*
 * Wraps another Lucene collector and stops the search by throwing EarlyTerminationException once
 * hits pass a maximum or elapsed time passes a timeout. Otherwise, scorers, hits and finish calls
 * are forwarded unchanged. All the segment leaf collectors share one hit counter. Elapsed time is
 * the nanoseconds passed in at construction plus the time since construction.
 */
package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.fs.exception.EarlyTerminationException;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.Scorable;
import org.apache.lucene.search.ScoreMode;

/**
 * A collector that enforces timeout and maximum hit limits on top of another collector.
 */
public class L9LimitEnforcingCollector implements Collector {

    private static final int TIME_CHECK_INTERVAL = 1024;
    private final Collector in;
    /**
     * This counter is shared by every leaf collector this instance returns, so the limit covers
     * the whole search, not each segment.
     */
    private final AtomicInteger hitCount = new AtomicInteger(0);
    private final int maxHits;
    private final long timeoutMillis;
    /**
     * Time spent before this collector was built counts toward the same timeout.
     */
    private long accumulatedNanos = 0;
    private final long currentSearchStartNanos;

    L9LimitEnforcingCollector(Collector in, int maxHits, long timeoutMillis, long accumulatedNanos) {
        this.in = in;
        this.maxHits = maxHits;
        this.timeoutMillis = timeoutMillis;
        this.accumulatedNanos = accumulatedNanos;
        this.currentSearchStartNanos = System.nanoTime();
    }

    @Override
    public LeafCollector getLeafCollector(LeafReaderContext context) throws IOException {
        final LeafCollector leafCollector = in.getLeafCollector(context);
        return new LeafCollector() {
            @Override
            public void setScorer(Scorable scorer) throws IOException {
                leafCollector.setScorer(scorer);
            }

            @Override
            public void collect(int doc) throws IOException {
                // Hits are counted before forwarding. With maxHits 100, the 101st document throws
                // and never reaches the wrapped collector.
                int currentHits = hitCount.incrementAndGet();

                if (currentHits > maxHits) {
                    throw new EarlyTerminationException(
                            "Total Result count threshold reached. Allowed Threshold: " + maxHits,
                            92);
                }
                // the clock is only read every TIME_CHECK_INTERVAL hits
                if ((currentHits & (TIME_CHECK_INTERVAL - 1)) == 0) {
                    // Because the interval of 1024 is a power of two, the mask test passes at hits
                    // 1024, 2048 and so on. A timeout of zero or less disables the check, and a
                    // search with fewer than 1024 hits is never stopped for time.
                    if (timeoutMillis > 0) {
                        long now = System.nanoTime();
                        // For example, 300 ms accumulated plus 250 ms since construction gives 550
                        // ms, which exceeds a 500 ms timeout and throws.
                        long totalElapsedMillis = (accumulatedNanos + (now - currentSearchStartNanos)) / 1_000_000;
                        if (totalElapsedMillis > timeoutMillis) {
                            throw new EarlyTerminationException(
                                    "Time limit of " + timeoutMillis + " ms exceeded",
                                    89);
                        }
                    }
                }

                leafCollector.collect(doc);
            }

            @Override
            public void finish() throws IOException {
                leafCollector.finish();
            }
        };
    }

    @Override
    public ScoreMode scoreMode() {
        // Delegating keeps the scoring needs of the wrapped collector.
        return in.scoreMode();
    }
}
