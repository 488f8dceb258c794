/*
 * Turns an XML element into a Lucene KnnFloatVectorQuery that finds the topK nearest neighbours in
 * the field named by the KnnVecField attribute. The target vector comes as Base64 text in a
 * KnnVecVal child and is decoded into big-endian floats. KnnVecFilter children, built by the
 * shared factory, and KnnVecStrFilter children, parsed by the query parser, are combined into one
 * pre-filter. When a VectorLogsParams object is supplied, the query is a subclass that records
 * into that shared object, for each segment, which search ran, how long it took and the segment's
 * size.
 */
package com.adventnet.dfs.lucene.l9xmlquerybuilders;

import com.adventnet.zoho.search.dfs.VectorLogsParams;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SegmentReader;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.queryparser.xml.DOMUtils;
import org.apache.lucene.queryparser.xml.ParserException;
import org.apache.lucene.queryparser.xml.QueryBuilder;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.KnnFloatVectorQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TotalHits;
import org.apache.lucene.search.knn.KnnCollectorManager;
import org.apache.lucene.util.Bits;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VectorQueryBuilder implements QueryBuilder {

    private static final Log LOGGER = LogFactory.getLog(VectorQueryBuilder.class.getName());
    protected final QueryBuilder factory;
    private final VectorLogsParams vectorLogsParams;
    private QueryParser queryParser;
    /**
     * Number of neighbours requested; it is also stored in vectorLogsParams before each logged
     * query is built.
     */
    private int topK;

    public VectorQueryBuilder(QueryBuilder factory, QueryParser queryParser, VectorLogsParams vectorLogsParams, int topK) {
        this.factory = factory;
        this.queryParser = queryParser;
        this.vectorLogsParams = vectorLogsParams;
        this.topK = topK;
    }


    public Query getQuery(Element e) throws ParserException {
        // DOM getAttribute returns an empty string, not null, when the attribute is absent, so a
        // missing KnnVecField is not rejected here.
        String field = e.getAttribute("KnnVecField");
        NodeList nl = e.getChildNodes();
        String vector = null;
        Query filterQuery = null;
        // Children are scanned in document order. If several KnnVecVal children appear, the last
        // one wins; text nodes such as whitespace match none of the names and are skipped.
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node.getNodeName().equals("KnnVecVal")) {
                Element clauseElem = (Element) node;
                vector = DOMUtils.getNonBlankTextOrFail(clauseElem);
            }

            if (node.getNodeName().equals("KnnVecFilter")) {

                Element clauseElem = (Element) node;
                Element clauseQueryEle = DOMUtils.getFirstChildOrFail(clauseElem);
                Query q = factory.getQuery(clauseQueryEle);
                if (q != null || !clauseQueryEle.getTagName().equals("SynonymQuery")) { //Synonym builder sending null, we have to ignore it
                    if (filterQuery == null) {
                        filterQuery = q;
                    } else {
                        // Each further filter nests the filter built so far and the new one as two
                        // FILTER clauses, so filters A, B, C give ((A AND B) AND C). FILTER
                        // clauses restrict matches without adding to the score.
                        BooleanQuery.Builder builder = new BooleanQuery.Builder();
                        builder.add(filterQuery, BooleanClause.Occur.FILTER);
                        builder.add(q, BooleanClause.Occur.FILTER);
                        filterQuery = builder.build();
                    }
                }
            } else if (node.getNodeName().equals("KnnVecStrFilter")) {
                Element clauseElem = (Element) node;
                String value = DOMUtils.getNonBlankTextOrFail(clauseElem);
                Query q = null;
                try {
                    // The string filter follows the injected QueryParser's syntax and default
                    // field; on a parse failure only the message is carried into the
                    // ParserException.
                    q = this.queryParser.parse(value);
                }catch (ParseException ex){
                    throw new ParserException(ex.getMessage());
                }
                if(filterQuery == null){
                    filterQuery = q;
                }else{
                    BooleanQuery.Builder builder = new BooleanQuery.Builder();
                    builder.add(filterQuery, BooleanClause.Occur.FILTER);
                    builder.add(q, BooleanClause.Occur.FILTER);
                    filterQuery = builder.build();
                }
            }
        }
        // Filters are optional, but the vector is required.
        if (vector == null) {
            throw new ParserException("Couldn't Parse VectorQuery (Vector Value is null)");
        }
        try {
            if(vectorLogsParams != null) {
                // Every segment this query searches adds its counts, times and stats to this one
                // shared object.
                vectorLogsParams.setK(topK);
                return new KnnFloatVectorQuery(field, getVectorQueryAsFloat(vector), topK, filterQuery) {
                    @Override
                    protected TopDocs exactSearch(LeafReaderContext context, DocIdSetIterator acceptIterator) throws IOException {
                        // Wall-clock milliseconds around the base exact search; the segment name
                        // falls back to N/A when the leaf reader is not a SegmentReader.
                        long _start = System.currentTimeMillis();
                        vectorLogsParams.getExhaustiveSearchTotalCount().addAndGet(1);
                        String segmentName = "N/A";
                        if (context.reader() instanceof SegmentReader) {
                            segmentName = ((SegmentReader) context.reader()).getSegmentName();
                        }
                        TopDocs results = super.exactSearch(context, acceptIterator);
                        vectorLogsParams.addSegmentTime(segmentName, (System.currentTimeMillis() - _start));
                        return results;
                    }

                    @Override
                    protected TopDocs approximateSearch(LeafReaderContext context,
                                                        Bits acceptDocs,
                                                        int visitedLimit,
                                                        KnnCollectorManager knnCollectorManager) throws IOException {
                        long _start = System.currentTimeMillis();
                        vectorLogsParams.getApproximateSearchTotalCount().addAndGet(1);
                        String segmentName = "N/A";
                        if (context.reader() instanceof SegmentReader) {
                            segmentName = ((SegmentReader) context.reader()).getSegmentName();
                        }
                        TopDocs results = super.approximateSearch(context, acceptDocs, visitedLimit, knnCollectorManager);
                        // A relation other than EQUAL_TO means the approximate search did not
                        // finish within visitedLimit, the case in which Lucene's kNN query can go
                        // on to an exact search of the segment; such segments are logged as
                        // APPROX_EXACT and counted separately.
                        if (results.totalHits.relation != TotalHits.Relation.EQUAL_TO) {
                            vectorLogsParams.addSegmentSearchType(segmentName, VectorLogsParams.SearchType.APPROX_EXACT);
                            vectorLogsParams.getApproximateIntersectExhaustiveTotalCount().addAndGet(1);
                        }else{
                            vectorLogsParams.addSegmentSearchType(segmentName, VectorLogsParams.SearchType.APPROX);
                        }
                        int deletedDocs = context.reader().numDeletedDocs();
                        int totalDocs = context.reader().maxDoc();
                        // maxDoc counts deleted documents too, so totalDocs minus deletedDocs
                        // gives the live count; visitedLimit is the limit Lucene passed in for
                        // this segment.
                        vectorLogsParams.addSegDetails(segmentName, new VectorLogsParams.SCStats(totalDocs, deletedDocs, visitedLimit));
                        vectorLogsParams.addSegmentTime(segmentName, (System.currentTimeMillis() - _start));
                        return results;
                    }

                    @Override
                    public String toString(String field) {
                        final StringBuilder sb = new StringBuilder();
                        sb.append("{");
                        sb.append("\"type\":\"").append(this.getClass().getSimpleName()).append("\",");
                        sb.append("\"field\":\"").append(field).append("\",");
                        // Here field is the toString argument, not the query's field, and the full
                        // target vector is printed, so the string grows with the vector's
                        // dimension.
                        sb.append("\"vector\":").append(Arrays.toString(getTargetCopy())).append(",");
                        sb.append("\"k\":").append(k);
                        if (getFilter() != null) {
                            sb.append(",\"filter\":\"").append(getFilter()).append("\"");
                        }
                        sb.append("}");
                        return sb.toString();
                    }
                };
            }else{
                return new KnnFloatVectorQuery(field, getVectorQueryAsFloat(vector),  topK, filterQuery);
            }
        } catch (IOException ex) {
            // An IOException from reading the decoded bytes is rethrown unchecked, not as a
            // ParserException.
            throw new RuntimeException(ex);
        }
    }

    private float[] getVectorQueryAsFloat(String vector) throws IOException {
        // DataInputStream reads the decoded bytes as big-endian 32-bit floats; for example, 12
        // bytes give a 3-float vector.
        byte[] vectorQuery = Base64.getDecoder().decode(vector);
        return readFloatArray(new DataInputStream(new ByteArrayInputStream(vectorQuery)));
    }

    private static float[] readFloatArray(DataInputStream in) throws IOException {
        // For this in-memory stream, available() is every remaining byte, so the float count is
        // bytes divided by 4, rounded down. Up to three trailing bytes are ignored, and zero bytes
        // give an empty array.
        int length = in.available() / Float.BYTES;
        float[] values = new float[length];
        for (int i = 0; i < length; i++) {
            values[i] = in.readFloat();
        }
        return values;
    }
}
