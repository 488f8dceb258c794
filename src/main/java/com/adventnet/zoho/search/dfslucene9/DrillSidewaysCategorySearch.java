/*
 * Computes facets with Lucene DrillSideways, so each dimension's counts ignore that dimension's
 * own drill-down constraint while still honouring the others. getTopDocs runs the main sideways
 * search and keeps its result in dsr. computeFacet then copies dsr.facets into facets, which
 * getFacetResult and getSpecificValueCount read, so the calls must come in that order. Numeric
 * range facets run a second sideways search over the same drill-down query and filter, with
 * buildFacetsResult overridden to count the configured long, float or double ranges per field.
 */
package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.dfslucenecommon.NumericCategory;
import com.adventnet.zoho.search.fs.exception.EarlyTerminationException;
import com.adventnet.zoho.search.fs.exception.FSException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.facet.DrillDownQuery;
import org.apache.lucene.facet.DrillSideways;
import org.apache.lucene.facet.FacetResult;
import org.apache.lucene.facet.Facets;
import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.facet.L9ZSDrilSideWays;
import org.apache.lucene.facet.MultiFacets;
import org.apache.lucene.facet.range.DoubleRange;
import org.apache.lucene.facet.range.DoubleRangeFacetCounts;
import org.apache.lucene.facet.range.LongRange;
import org.apache.lucene.facet.range.LongRangeFacetCounts;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TopDocs;
import org.json.JSONArray;
import org.json.JSONObject;

public class DrillSidewaysCategorySearch extends DrillDownCategorySearch {
    private Facets facets;
    protected DrillSideways.DrillSidewaysResult dsr;
    private static final Log LOGGER = LogFactory.getLog("com.adventnet.zoho.search.dfslucene9.L9" + DrillSidewaysCategorySearch.class.getSimpleName());

    public DrillSidewaysCategorySearch(String serviceName, String storeName, CategorySearchParams searchParams) {
        super(serviceName, storeName, searchParams);
    }

    @Override
    public TopDocs getTopDocs(DrillDownQuery drillDownQuery, Collector facetsCollector) throws Exception {
        LOGGER.debug("-----------DrillSideways search---------------");
        try {
            initSortedSetDocValuesReader();
        } catch (Exception ex) {
            String message = "Facet Exception: " + "While initializing SortedSetDocValuesReaderState:::  ServiceName : " + serviceName + "  StoreName : " + storeName;
            throw new FSException(message, 182);
        }
        IndexSearcher indexSearcher = searchParams.getIndexSearcher();
        int resultsToFetch = searchParams.getNoOfResultsToFetch();
        DrillSideways dsw = null;
        // Requesting matching fields switches to the L9ZSDrilSideWays subclass; both constructors
        // get the same searcher, facets config and reader state.
        if (searchParams.isFindMatchingFields()) {
            dsw = new L9ZSDrilSideWays(indexSearcher, facetsConfig, docValuesReaderState);
        } else {
            dsw = new DrillSideways(indexSearcher, facetsConfig, docValuesReaderState);
        }
        // No "after" hit is passed, so results start at the first hit; dsr is kept because
        // computeFacet reads its facets later.
        dsr = dsw.search(drillDownQuery, searchParams.getBooleanFilterQuery(), null, resultsToFetch, searchParams.getSort(), searchParams.isDoDocScore());
        return dsr.hits;
    }

    @Override
    protected String getMiParam() {
        return "dfs.newcategory.dsw";
    }

    @Override
    protected void computeFacet() throws Exception {
        // dsr is null until getTopDocs has run, so this must come after it.
        this.facets = dsr.facets;
    }

    @Override
    protected FacetResult getFacetResult(String fieldName, int count) throws Exception {
        // Top children of the dimension itself, with no sub-path
        return facets.getTopChildren(count, fieldName, new String[]{});
    }

    @Override
    protected long getSpecificValueCount(String fieldName, String value) throws Exception {
        // The count of matching documents that have exactly this value in the dimension, as a
        // long.
        return facets.getSpecificValue(fieldName, value).longValue();
    }

    /**
     * Reads numeric_fields_obj, which maps a field to its type code, and numeric_facet_ranges,
     * then builds one NumericCategory per facet name and counts them all in one extra sideways
     * search. Only EarlyTerminationException escapes. A category that fails to build is logged and
     * skipped so the others are still counted, and any other failure is logged and ends the
     * method.
     */
    @Override
    public void populateNumericCategResult(JSONObject numericRangeObj, JSONObject numericSplitObj) throws EarlyTerminationException {
        try {
            JSONObject inputCategoryObj = searchParams.getCategoryObj();
            JSONObject numericFieldsObj = inputCategoryObj.getJSONObject("numeric_fields_obj");
            List<NumericCategory> numericCategoryList = new ArrayList<>();
            // FacetRange of single field
            if (inputCategoryObj.has("numeric_facet_ranges")) {
                JSONObject numericFacetRange = inputCategoryObj.getJSONObject("numeric_facet_ranges");
                // {facet_name:{field_name1:[{s:,e:}]}
                // {price1:{price:[{s,e},{s,e}]}}
                Iterator rangesIterator = numericFacetRange.keys();
                while (rangesIterator.hasNext()) {
                    // price1
                    String categId = rangesIterator.next().toString();
                    JSONObject categFieldObj = new JSONObject("" + numericFacetRange.get(categId));
                    // {price:[{s,e},{s,e}]}
                    String categField = categFieldObj.keys().next().toString();
                    Integer fieldType = (Integer) numericFieldsObj.get(categField);
                    JSONArray ranges = new JSONArray("" + categFieldObj.get(categField));
                    // [{s:10,e:20},{s:25,e:30}]
                    try {
                        // An EarlyTerminationException from one category stops the whole numeric
                        // pass, unlike other failures, which skip just that category.
                        NumericCategory category = processRangesAndGetNumericCategory(categId, categField, fieldType, ranges);
                        numericCategoryList.add(category);
                    } catch (EarlyTerminationException e) {
                        LOGGER.warn("EarlyTerminationException: While computing numeric ranges." + "ServiceName : " + serviceName + " StoreName : " + storeName, e);
                        throw e;
                    } catch (Exception e) {
                        String message = "Facet Exception: While initializing numeric category. " + " ServiceName : " + serviceName + " StoreName : " + storeName;
                        LOGGER.warn(message, e);
                    }
                }
                // Runs only when at least the range section exists, and then even if every
                // category was skipped and the list is empty.
                doNumericRangeFacet(numericCategoryList, "numeric_facet_ranges");
            }
        } catch (EarlyTerminationException e) {
            throw e;
        } catch (Exception e) {
            String message = "Facet Exception: While computing numeric ranges. " + " ServiceName : " + serviceName + " StoreName : " + storeName;
            LOGGER.warn(message, e);
        }
    }

    /**
     * This DrillSideways gets no facets config or taxonomy reader because buildFacetsResult is
     * overridden to build range counts from the collected hits. The search asks for no sort and no
     * scores since its hits are discarded. Each category's counts are then copied out by
     * populateNumericFacetCount under numericFacetType.
     */
    private void doNumericRangeFacet(List<NumericCategory> numericCategoryList, String numericFacetType) throws Exception {
        IndexSearcher indexSearcher = searchParams.getIndexSearcher();
        DrillSideways dsw = null;
        if (searchParams.isFindMatchingFields()) {
            // Both branches override buildFacetsResult in the same way; the matching-fields flag
            // only picks the base class.
            dsw = new L9ZSDrilSideWays(indexSearcher, null, null, docValuesReaderState) {
                @Override
                protected Facets buildFacetsResult(FacetsCollector drillDowns, FacetsCollector[] drillSideways, String[] drillSidewaysDims) throws IOException {
                    return DrillSidewaysCategorySearch.this.getFacets(drillDowns, drillSideways, drillSidewaysDims, numericCategoryList);
                }
            };
        } else {
            dsw = new DrillSideways(indexSearcher, null, null, docValuesReaderState) {
                @Override
                protected Facets buildFacetsResult(FacetsCollector drillDowns, FacetsCollector[] drillSideways, String[] drillSidewaysDims) throws IOException {
                    return DrillSidewaysCategorySearch.this.getFacets(drillDowns, drillSideways, drillSidewaysDims, numericCategoryList);
                }
            };
        }
        DrillSideways.DrillSidewaysResult result = dsw.search(drillDownQuery, searchParams.getBooleanFilterQuery(), null, searchParams.getNoOfResultsToFetch(), null, false);
        for (NumericCategory numericCategory : numericCategoryList) {
            populateNumericFacetCount(result.facets, numericCategory, numericFacetType);
        }
    }

    /**
     * Builds one range counter per category from the collector chosen for its field. Long ranges
     * are used when the category has them, otherwise float counting for type code 3 and double
     * counting for any other code. Results are keyed by field name in a MultiFacets, so two
     * categories on the same field share one key and the later one replaces the earlier.
     */
    private Facets getFacets(FacetsCollector drillDowns, FacetsCollector[] drillSideways, String[] drillSidewaysDims, List<NumericCategory> numericCategoryList) throws IOException {
        HashMap<String, Facets> byDim = new HashMap<>();
        for (int i = 0; i < numericCategoryList.size(); i++) {
            NumericCategory numericCategory = numericCategoryList.get(i);
            String fieldName = numericCategory.getField();
            FacetsCollector fc = fetchFacetsCollectorForDrillSideways(fieldName, drillDowns, drillSideways, drillSidewaysDims);
            LongRange[] longRanges = numericCategory.getLongRanges();
            DoubleRange[] doubleRanges = numericCategory.getDoubleRanges();
            if (longRanges != null) {
                byDim.put(fieldName, new LongRangeFacetCounts(fieldName, fc, longRanges));
            } else {
                byDim.put(fieldName, numericCategory.getFieldType() == 3 ? new FloatRangeFacetCounts(fieldName, fc, doubleRanges) : new DoubleRangeFacetCounts(fieldName, fc, doubleRanges));
            }
        }
        return new MultiFacets(byDim, null);
    }

    // Uses the sideways collector of the field if there is one, else the drill-down collector
    private FacetsCollector fetchFacetsCollectorForDrillSideways(String categField, FacetsCollector drillDowns, FacetsCollector[] drillSideways, String[] drillSidewaysDims) {
        FacetsCollector fc = null;
        if (drillSideways != null) {
            for (int i = 0; i < drillSideways.length; i++) {
                // drillSidewaysDims[i] names the dimension whose constraint drillSideways[i]
                // leaves out. For a drill on price, the price ranges are counted over hits that
                // meet every other constraint but not the price one.
                if (drillSidewaysDims[i].equals(categField)) {
                    fc = drillSideways[i];
                    break;
                }
            }
        }
        if (fc == null) {
            fc = drillDowns;
        }
        return fc;
    }
}
