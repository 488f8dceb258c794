/*
 * Builds KNN float-vector queries from a Base64 vector string and instruments each one so its
 * per-segment searches write counts, timings, search types and segment details into the caller's
 * VectorLogsParams. The three factories differ in base query class and type label, and the third
 * also forces exact search on every segment. Each factory records k and the label while building
 * the query; the anonymous subclasses then update the same VectorLogsParams for each segment the
 * query searches. getVectorQueryAsFloat turns the Base64 text into the float target passed to the
 * base query.
 */
package com.adventnet.zoho.search.dfslucene9.vectorsearch;

import com.adventnet.zoho.search.dfs.VectorLogsParams;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SegmentReader;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.KnnFloatVectorQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TotalHits;
import org.apache.lucene.search.Weight;
import org.apache.lucene.search.ZSKnnFloatVectorQuery;
import org.apache.lucene.search.knn.KnnCollectorManager;
import org.apache.lucene.util.BitSet;
import org.apache.lucene.util.BitSetIterator;
import org.apache.lucene.util.Bits;

public class VectorQueryUtil {

    public static Query getVectorQuery(String vectorField,String vectorValue,Query criteria,int topK,VectorLogsParams vectorLogsParams) throws IOException {
        // k and the type label are recorded when the query is built, so they are set even if no
        // segment is ever searched.
        vectorLogsParams.setK(topK);
        vectorLogsParams.setVectorQueryType("KNN_VECTOR_QUERY");
        return new KnnFloatVectorQuery(vectorField,getVectorQueryAsFloat(vectorValue),topK, criteria){
            //add detail log about exact and approximate search count
            @Override
            protected TopDocs exactSearch(LeafReaderContext context, DocIdSetIterator acceptIterator) throws IOException {
                // Counts one exhaustive search and adds its elapsed milliseconds to the segment's
                // time; the base class result is returned unchanged.
                long _start=System.currentTimeMillis();
                vectorLogsParams.getExhaustiveSearchTotalCount().addAndGet(1);
                // Readers that are not SegmentReaders all log under N/A, so their entries share
                // one key.
                String segmentName="N/A";
                if(context.reader() instanceof SegmentReader){
                    segmentName=((SegmentReader)context.reader()).getSegmentName();
                }
                TopDocs result=super.exactSearch(context,acceptIterator);
                // Elapsed time covers only the base exactSearch call, measured in wall-clock
                // milliseconds.
                vectorLogsParams.addSegmentTime(segmentName,System.currentTimeMillis()-_start);
                return result;
            }

            @Override
            protected TopDocs approximateSearch(LeafReaderContext context, Bits acceptDocs, int visitedLimit, KnnCollectorManager knnCollectorManager) throws IOException {
                long _start=System.currentTimeMillis();
                vectorLogsParams.getApproximateSearchTotalCount().addAndGet(1);
                String segmentName="N/A";
                if(context.reader() instanceof SegmentReader){
                    segmentName=((SegmentReader)context.reader()).getSegmentName();
                }
                TopDocs result= super.approximateSearch(context, acceptDocs, visitedLimit,knnCollectorManager);
                // A hit-count relation other than EQUAL_TO is logged as APPROX_EXACT and also
                // counted in the approximate-intersect-exhaustive counter; an exact count is
                // logged as plain APPROX.
                if(result.totalHits.relation!=TotalHits.Relation.EQUAL_TO){
                    vectorLogsParams.addSegmentSearchType(segmentName,VectorLogsParams.SearchType.APPROX_EXACT);
                    vectorLogsParams.getApproximateIntersectExhaustiveTotalCount().addAndGet(1);
                }else{
                    vectorLogsParams.addSegmentSearchType(segmentName,VectorLogsParams.SearchType.APPROX);
                }

                int deletedDocs=context.reader().numDeletedDocs();
                int totalDocs=context.reader().maxDoc();

                // Per-segment size, deletions and visit limit are logged; for example, maxDoc
                // 1000, 50 deletions and visitedLimit 200 give SCStats(1000, 50, 200).
                vectorLogsParams.addSegDetails(segmentName,new VectorLogsParams.SCStats(totalDocs,deletedDocs,visitedLimit));
                // This time covers only the approximate pass; if exactSearch also runs for the
                // segment, it logs its own time through the same call.
                vectorLogsParams.addSegmentTime(segmentName,System.currentTimeMillis()-_start);
                return result;
            }

            @Override
            public String toString(String field)
            {
                // Renders the query as JSON-like text with its type, the field passed in, the
                // target vector and k, adding the filter only when one is set; a target of 0.5 and
                // 1.0 prints as [0.5, 1.0].
                StringBuilder sb = new StringBuilder();
                sb.append("{");
                sb.append("\"type\":\"").append(this.getClass().getSimpleName()).append("\",");
                sb.append("\"field\":\"").append(field).append("\",");
                sb.append("\"vector\":").append(Arrays.toString(getTargetCopy())).append(",");
                sb.append("\"k\":").append(this.k);
                if (getFilter() != null) {
                    sb.append(",\"filter\":\"").append(this.getFilter()).append("\"");
                }
                sb.append("}");
                return sb.toString();
            }
        };

    }

    public static Query getZSKnnFloatVectorQuery(String vectorField,String vectorValue,Query criteria,int topK,VectorLogsParams vectorLogsParams) throws IOException {
        // Same instrumentation as getVectorQuery, but built on ZSKnnFloatVectorQuery and labelled
        // ZS_KNN_VECTOR_QUERY, so the logs tell the two query kinds apart.
        vectorLogsParams.setK(topK);
        vectorLogsParams.setVectorQueryType("ZS_KNN_VECTOR_QUERY");
        return new ZSKnnFloatVectorQuery(vectorField,getVectorQueryAsFloat(vectorValue),topK, criteria){
            //add detail log about exact and approximate search count
            @Override
            protected TopDocs exactSearch(LeafReaderContext context, DocIdSetIterator acceptIterator) throws IOException {
                long _start=System.currentTimeMillis();
                // Counting and timing follow the same pattern as getVectorQuery's override, keyed
                // by the same segment name rule.
                vectorLogsParams.getExhaustiveSearchTotalCount().addAndGet(1);
                String segmentName="N/A";
                if(context.reader() instanceof SegmentReader){
                    segmentName=((SegmentReader)context.reader()).getSegmentName();
                }
                TopDocs result=super.exactSearch(context,acceptIterator);
                vectorLogsParams.addSegmentTime(segmentName,System.currentTimeMillis()-_start);
                return result;
            }

            @Override
            protected TopDocs approximateSearch(LeafReaderContext context, Bits acceptDocs, int visitedLimit, KnnCollectorManager knnCollectorManager) throws IOException {
                long _start=System.currentTimeMillis();
                vectorLogsParams.getApproximateSearchTotalCount().addAndGet(1);
                String segmentName="N/A";
                if(context.reader() instanceof SegmentReader){
                    segmentName=((SegmentReader)context.reader()).getSegmentName();
                }
                TopDocs result= super.approximateSearch(context, acceptDocs, visitedLimit,knnCollectorManager);
                // The relation check sorts each segment into APPROX or APPROX_EXACT, exactly as in
                // getVectorQuery.
                if(result.totalHits.relation!=TotalHits.Relation.EQUAL_TO){
                    vectorLogsParams.addSegmentSearchType(segmentName,VectorLogsParams.SearchType.APPROX_EXACT);
                    vectorLogsParams.getApproximateIntersectExhaustiveTotalCount().addAndGet(1);
                }else{
                    vectorLogsParams.addSegmentSearchType(segmentName,VectorLogsParams.SearchType.APPROX);
                }
                int deletedDocs=context.reader().numDeletedDocs();
                int totalDocs=context.reader().maxDoc();

                vectorLogsParams.addSegDetails(segmentName,new VectorLogsParams.SCStats(totalDocs,deletedDocs,visitedLimit));
                vectorLogsParams.addSegmentTime(segmentName,System.currentTimeMillis()-_start);
                return result;
            }

            @Override
            public String toString(String field)
            {
                StringBuilder sb = new StringBuilder();
                sb.append("{");
                sb.append("\"type\":\"").append(this.getClass().getSimpleName()).append("\",");
                sb.append("\"field\":\"").append(field).append("\",");
                sb.append("\"vector\":").append(Arrays.toString(getTargetCopy())).append(",");
                sb.append("\"k\":").append(this.k);
                if (getFilter() != null) {
                    sb.append(",\"filter\":\"").append(this.getFilter()).append("\"");
                }
                sb.append("}");
                return sb.toString();
            }
        };

    }

    public static Query getZSKnnFloatVectorQueryForExactSearch(String vectorField,String vectorValue,Query criteria,int topK,VectorLogsParams vectorLogsParams) throws IOException {
        // Labelled ZS_KNN_EXACT_SEARCH_VECTOR_QUERY; its getLeafResults override below sends every
        // segment straight to exactSearch.
        vectorLogsParams.setK(topK);
        vectorLogsParams.setVectorQueryType("ZS_KNN_EXACT_SEARCH_VECTOR_QUERY");
        return new ZSKnnFloatVectorQuery(vectorField,getVectorQueryAsFloat(vectorValue),topK, criteria){
            //add detail log about exact and approximate search count
            @Override
            protected TopDocs exactSearch(LeafReaderContext context, DocIdSetIterator acceptIterator) throws IOException {
                long _start=System.currentTimeMillis();
                // Every segment handled by getLeafResults below passes through here, so the
                // exhaustive counter rises once per searched segment.
                vectorLogsParams.getExhaustiveSearchTotalCount().addAndGet(1);
                String segmentName="N/A";
                if(context.reader() instanceof SegmentReader){
                    segmentName=((SegmentReader)context.reader()).getSegmentName();
                }
                TopDocs result=super.exactSearch(context,acceptIterator);
                vectorLogsParams.addSegmentTime(segmentName,System.currentTimeMillis()-_start);
                return result;
            }

            @Override
            protected TopDocs approximateSearch(LeafReaderContext context, Bits acceptDocs, int visitedLimit, KnnCollectorManager knnCollectorManager) throws IOException {
                long _start=System.currentTimeMillis();
                vectorLogsParams.getApproximateSearchTotalCount().addAndGet(1);
                String segmentName="N/A";
                if(context.reader() instanceof SegmentReader){
                    segmentName=((SegmentReader)context.reader()).getSegmentName();
                }
                TopDocs result= super.approximateSearch(context, acceptDocs, visitedLimit,knnCollectorManager);
                if(result.totalHits.relation!=TotalHits.Relation.EQUAL_TO){
                    vectorLogsParams.addSegmentSearchType(segmentName,VectorLogsParams.SearchType.APPROX_EXACT);
                    vectorLogsParams.getApproximateIntersectExhaustiveTotalCount().addAndGet(1);
                }else{
                    vectorLogsParams.addSegmentSearchType(segmentName,VectorLogsParams.SearchType.APPROX);
                }
                int deletedDocs=context.reader().numDeletedDocs();
                int totalDocs=context.reader().maxDoc();

                vectorLogsParams.addSegDetails(segmentName,new VectorLogsParams.SCStats(totalDocs,deletedDocs,visitedLimit));
                vectorLogsParams.addSegmentTime(segmentName,System.currentTimeMillis()-_start);
                return result;
            }

            @Override
            public String toString(String field)
            {
                StringBuilder sb = new StringBuilder();
                sb.append("{");
                sb.append("\"type\":\"").append(this.getClass().getSimpleName()).append("\",");
                sb.append("\"field\":\"").append(field).append("\",");
                sb.append("\"vector\":").append(Arrays.toString(getTargetCopy())).append(",");
                sb.append("\"k\":").append(this.k);
                if (getFilter() != null) {
                    sb.append(",\"filter\":\"").append(this.getFilter()).append("\"");
                }
                sb.append("}");
                return sb.toString();
            }

            // Always use exact search, ignoring cost.
            protected TopDocs getLeafResults(LeafReaderContext ctx, Weight filterWeight, KnnCollectorManager knnCollectorManager) throws IOException
            {
                // With no filter, every doc id below maxDoc is a candidate and is combined with
                // liveDocs so deleted documents drop out; for example, maxDoc 10 with 2 deletions
                // gives a bit set of cardinality 8, which also serves as the iterator cost.
                Bits liveDocs = ctx.reader().getLiveDocs();
                int maxDoc = ctx.reader().maxDoc();
                if (filterWeight == null) {
                    DocIdSetIterator acceptDocs = DocIdSetIterator.all(maxDoc);
                    BitSet acceptBits = createBitSet(acceptDocs, liveDocs, maxDoc);
                    return exactSearch(ctx, new BitSetIterator(acceptBits, acceptBits.cardinality()));
                }
                Scorer scorer = filterWeight.scorer(ctx);
                // A null scorer means the filter matches nothing in this segment, so the segment
                // returns NO_RESULTS without comparing any vectors.
                if (scorer == null) {
                    return NO_RESULTS;
                } else {
                    // The filter's matches are combined with liveDocs the same way, and their
                    // count becomes the iterator cost handed to exactSearch.
                    BitSet acceptDocs = createBitSet(scorer.iterator(), liveDocs, maxDoc);
                    int cost = acceptDocs.cardinality();
                    return exactSearch(ctx, new BitSetIterator(acceptDocs, cost));
                }
            }
        };

    }

    private static float[] getVectorQueryAsFloat( String vector ) throws IOException {
        // The Base64 decoder throws IllegalArgumentException on malformed text before any stream
        // is read.
        byte[] vectorBytes = Base64.getDecoder().decode(vector);
        ByteArrayInputStream byteArrayInputStream =new ByteArrayInputStream(vectorBytes);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        return readFloatArray(dataInputStream);
    }

    private static float[] readFloatArray(DataInputStream in) throws IOException {
        // available() on a byte-array stream is the number of bytes left, so length is the byte
        // count divided by 4 and leftover bytes are dropped; 14 bytes yield 3 floats, and an empty
        // string yields an empty array.
        int length = in.available()/Float.BYTES;
        float[] values = new float[length];
        for (int i = 0; i < length; i++) {
            // DataInputStream reads big-endian floats, so the encoded vector must have been
            // written in that byte order.
            values[i] = in.readFloat(); // Reads 4 bytes (float)
        }
        return values;
    }
}
