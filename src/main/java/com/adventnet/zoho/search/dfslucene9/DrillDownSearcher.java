/*
 * Builds and runs Lucene faceted drill-down searches from JSON request parameters, and leaves
 * facet counting and result assembly to subclasses through its abstract methods. The populate
 * methods add term paths and numeric range paths to the shared drillDownQuery, which must already
 * exist when they are called. That query then goes to getTopDocs, which collects the top hits and
 * feeds the same matches into the supplied facets collector. serviceName, storeName, searchParams
 * and facetsConfig are state shared with subclasses.
 */
package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.dfslucenecommon.CategorySearchResult;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.facet.DrillDownQuery;
import org.apache.lucene.facet.FacetResult;
import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MultiCollector;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopDocsCollector;
import org.apache.lucene.search.TopFieldCollector;
import org.apache.lucene.search.TopScoreDocCollector;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DrillDownSearcher {
    protected String serviceName;
    protected String storeName;
    protected CategorySearchParams searchParams;
    protected FacetsConfig facetsConfig = new FacetsConfig();
    protected DrillDownQuery drillDownQuery;
    private static final Log LOGGER = LogFactory.getLog(DrillDownSearcher.class.getName());

    public abstract CategorySearchResult getResults() throws Exception;

    protected abstract void computeFacet() throws Exception;

    protected abstract FacetResult getFacetResult(String fieldName, int count) throws Exception;

    protected abstract long getSpecificValueCount(String fieldName, String value) throws Exception;

    protected abstract void initSortedSetDocValuesReader() throws Exception;

    /**
     * Hits and facet data come from one pass over the index. When matching fields are requested, a
     * top-hits collector and the facets collector are wrapped in a MultiCollector. They run over a
     * query that requires the drill-down match and filters by the boolean filter query, with
     * match-all standing in when no filter is set. Otherwise Lucene's FacetsCollector.search does
     * both jobs and honours the sort and doc-score flags.
     */
    public TopDocs getTopDocs(DrillDownQuery drillDownQuery, Collector facetsCollector) throws Exception {
        IndexSearcher indexSearcher = searchParams.getIndexSearcher();
        if (searchParams.isFindMatchingFields()) {
            Collector topCollector = null;
            if (searchParams.getSort() != null) {
                // A sort in the params gives field-sorted hits, otherwise hits ranked by score;
                // the Integer.MAX_VALUE threshold makes Lucene count every match exactly instead
                // of stopping the total early.
                topCollector = TopFieldCollector.create(searchParams.getSort(), searchParams.getNoOfResultsToFetch(), Integer.MAX_VALUE);
            } else {
                topCollector = TopScoreDocCollector.create(searchParams.getNoOfResultsToFetch(), Integer.MAX_VALUE);
            }
            Collector wrapCollector = MultiCollector.wrap(topCollector, facetsCollector);
            indexSearcher.search(new BooleanQuery.Builder()
                    .add(drillDownQuery, BooleanClause.Occur.MUST)
                    .add(searchParams.getBooleanFilterQuery() != null ? searchParams.getBooleanFilterQuery() : new MatchAllDocsQuery(), BooleanClause.Occur.FILTER)
                    .build(), wrapCollector);
            // Both collector kinds created above are TopDocsCollector subclasses, so the cast
            // holds, and topDocs is read only after search has fed every match to it.
            return ((TopDocsCollector)topCollector).topDocs();
        } else {
            return FacetsCollector.search(indexSearcher, drillDownQuery, searchParams.getNoOfResultsToFetch(), searchParams.getSort(), searchParams.isDoDocScore(), facetsCollector);
        }
    }

    /**
     * Each key of pathTraversed is a facet dimension, and its value is a JSON array, or the text
     * of one, holding the values to drill into. For example {"brand":["a","b"]} adds brand=a and
     * brand=b, which DrillDownQuery ORs within one dimension while separate dimensions are ANDed.
     */
    protected void populateDrillDownQuery(JSONObject pathTraversed) throws Exception {
        Iterator iterator = pathTraversed.keys();
        while (iterator.hasNext()) {
            String drillField = iterator.next().toString();
            String drillFieldValuesParam = pathTraversed.get(drillField).toString();
            JSONArray drillFieldValuesArray = new JSONArray(drillFieldValuesParam);
            for (int i = 0; i < drillFieldValuesArray.length(); i++) {
                // The string concatenation turns numeric or boolean elements into text, since
                // drill-down values are strings.
                String drillFieldValue = "" + drillFieldValuesArray.get(i);
                drillDownQuery.add(drillField, drillFieldValue);
            }
        }
    }

    /**
     * numericRangesPathTraversed maps a field to a JSON array of {"s":start,"e":end} objects, and
     * numericFieldsObj maps the same field to its type code. All ranges of one field become SHOULD
     * clauses of one boolean query added under that field's dimension, so a document matches if it
     * falls in any of them. For example {"price":[{"s":10,"e":20},{"s":25,"e":30}]} with type 2
     * matches price in [10,20] or [25,30].
     */
    protected void populateTraversedNumericRangeQuery(JSONObject numericFieldsObj, JSONObject numericRangesPathTraversed) throws Exception {
        Iterator fieldIterator = numericRangesPathTraversed.keys();
        while (fieldIterator.hasNext()) {
            String fieldName = fieldIterator.next().toString();
            String numericRangesFieldParam = "" + numericRangesPathTraversed.get(fieldName);
            JSONArray fieldRangesArr = new JSONArray(numericRangesFieldParam);
            Integer fieldType = (Integer) numericFieldsObj.get(fieldName);
            BooleanQuery.Builder bq = new BooleanQuery.Builder();
            for (int i = 0; i < fieldRangesArr.length(); i++) {
                String fieldRangesParam = fieldRangesArr.get(i).toString();// Json string
                JSONObject rangesObj = new JSONObject(fieldRangesParam);
                String startRange = "" + rangesObj.get("s");
                String endRange = "" + rangesObj.get("e");
                addToDrillDownQuery(fieldType, fieldName, startRange, endRange, bq);
            }
            drillDownQuery.add(fieldName, bq.build());
        }
    }

    private void addToDrillDownQuery(int fieldType, String fieldName, String startRangeInStr, String endRangeInStr, BooleanQuery.Builder booleanQuery) {
        Query q = null;
        // The type code picks the point encoding: 1 long, 2 int, 3 float, 4 double. Bounds are
        // parsed with the matching type, so a bad bound throws NumberFormatException, and Lucene
        // point range queries include both ends.
        switch (fieldType) {
            case 1:
                q = LongPoint.newRangeQuery(fieldName, Long.parseLong(startRangeInStr), Long.parseLong(endRangeInStr));
                break;
            case 2:
                q = IntPoint.newRangeQuery(fieldName, Integer.parseInt(startRangeInStr), Integer.parseInt(endRangeInStr));
                break;
            case 3:
                q = FloatPoint.newRangeQuery(fieldName, Float.parseFloat(startRangeInStr), Float.parseFloat(endRangeInStr));
                break;
            case 4:
                q = DoublePoint.newRangeQuery(fieldName, Double.parseDouble(startRangeInStr), Double.parseDouble(endRangeInStr));
                break;
            default:
                LOGGER.debug("Unexpected field type : " + fieldType + " for the field : " + fieldName);
        }
        booleanQuery.add(q, BooleanClause.Occur.SHOULD);
    }
}
