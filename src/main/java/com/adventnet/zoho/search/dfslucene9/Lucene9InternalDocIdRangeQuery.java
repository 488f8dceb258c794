/*
 * Defines a Lucene query that matches every live document whose top-level doc id lies in the
 * inclusive range minDocID to maxDocID, each with the same constant score. For each segment, the
 * weight shifts the range into segment-local ids using the segment's docBase and clips it to that
 * segment. It then builds an iterator that walks the local range and skips deleted documents. A
 * segment lying wholly outside the range gets no scorer at all.
 */
package com.adventnet.zoho.search.dfslucene9;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.ConstantScoreScorer;
import org.apache.lucene.search.ConstantScoreWeight;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;
import org.apache.lucene.util.Bits;

public class Lucene9InternalDocIdRangeQuery extends Query {
    
    /**
     * Both bounds are top-level ids across the whole reader and both are inclusive. If min exceeds
     * max, end never exceeds start, so the iterator yields nothing.
     */
    private final int minDocID;
    private final int maxDocID; 
    
    public Lucene9InternalDocIdRangeQuery(int minDocID, int maxDocID){
        this.minDocID = minDocID;
        this.maxDocID = maxDocID;
    }
    
    @Override
    public Weight createWeight(IndexSearcher searcher, ScoreMode scoreMode, float boost) throws IOException {
        return new ConstantScoreWeight(this, boost) {
            @Override
            public Scorer scorer(LeafReaderContext context) throws IOException {
                
                int readerDocBase = context.docBase;
                int maxDoc = context.reader().maxDoc();
                
                // Null live docs means the segment has no deletions, so every id in the clipped
                // range matches.
                final Bits liveDocs = context.reader().getLiveDocs();
                
                // Shift the global doc id range into this segment and clip it to the segment's docs;
                // end is exclusive
                int start = Math.max(0, minDocID - readerDocBase);
                // The long cast keeps maxDocID + 1 from overflowing when maxDocID is
                // Integer.MAX_VALUE. Example: with docBase 100, maxDoc 50 and range 120 to 130,
                // start is 20 and end is min(50, 31) = 31. That covers local ids 20 to 30, which
                // are global 120 to 130.
                int end = (int) Math.min(maxDoc, (long) maxDocID - readerDocBase + 1);
                
                // Returning null tells the searcher this segment has no matches. For example, with
                // docBase 100 and maxDoc 50, a range of 10 to 40 gives end = 40 - 100 + 1 = -59.
                if(end <= 0 || start >= maxDoc)
                    return null;
                
                DocIdSetIterator disi = new DocIdSetIterator() {
                    
                    // Starts at -1, the unpositioned state that DocIdSetIterator requires before
                    // the first nextDoc.
                    private int doc = -1;
                    
                    @Override
                    public int docID() {
                        return doc;
                    }
                    
                    @Override
                    public int nextDoc() throws IOException {
                        // The first call jumps straight to start; later calls step one past the
                        // current match before scanning for the next live doc.
                        doc++;
                        if (doc < start)
                            doc = start;
                        while (doc < end) {
                            if (liveDocs == null || liveDocs.get(doc)) {
                                return doc;
                            }
                            doc++;
                        }
                        doc = NO_MORE_DOCS;
                        return doc;
                    }
                    
                    @Override
                    public int advance(int target) throws IOException {
                        // A target at or behind the current doc is moved one past it, so the
                        // iterator never goes backwards or repeats a doc. The target is then
                        // raised to start if it falls below the range.
                        if (target <= doc) {
                            target = doc + 1;
                        }
                        if (target < start) {
                            target = start;
                        }
                        if (target >= end) {
                            doc = NO_MORE_DOCS;
                            return doc;
                        }
                        doc = target;

                        while (doc < end) {
                            if (liveDocs == null || liveDocs.get(doc)) {
                                return doc;
                            }
                            doc++;
                        }
                        doc = NO_MORE_DOCS;
                        return doc;
                    }
                    
                    @Override
                    public long cost() {
                        // This is an upper bound on matches, because deleted docs inside the range
                        // are still counted.
                        return Math.max(0,end - start);
                    }
                    
                };
                // score() is the constant score held by ConstantScoreWeight, which is the boost
                // passed to createWeight.
                return new ConstantScoreScorer(this, score(), scoreMode, disi);
            }
            @Override
            public boolean isCacheable(LeafReaderContext ctx) {
                // Matches depend on the segment's docBase, which can change, so per-segment caching is not allowed.
                return false;
            }
        };
    }

    @Override
    public void visit(QueryVisitor visitor) {
        // Reported as a leaf without terms, because matching uses only doc ids.
        visitor.visitLeaf(this);
    }

    @Override
    public String toString(String field) {
        // The field argument is ignored, since the query targets no field.
        return "LuceneInternalDocIdRangeQuery(" + minDocID + " TO " + maxDocID + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Lucene9InternalDocIdRangeQuery other = (Lucene9InternalDocIdRangeQuery) obj;
        // Equality and the hash depend only on the two bounds, so two queries over the same range
        // are interchangeable, for example as query cache keys.
        return minDocID == other.minDocID&&
                maxDocID == other.maxDocID;
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(minDocID);
        result = 31*result + Integer.hashCode(maxDocID);
        return result;
    }
}
