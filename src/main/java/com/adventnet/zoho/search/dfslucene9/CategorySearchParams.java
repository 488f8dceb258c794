/*
 * Carries the inputs of one category search in a single object: the query, filter, sort, searcher
 * and category JSON, and the result and category counts fixed at construction. Three scoring flags
 * are set afterwards.
 */
package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.lucene.luceneinterface.BooleanQueryInterface;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.json.JSONObject;

public class CategorySearchParams {

    private int noOfResultsToFetch;
    private IndexSearcher indexSearcher;
    /**
     * Kept as the interface type; only getBooleanFilterQuery unwraps it to a Lucene Query.
     */
    private BooleanQueryInterface booleanFilterQuery;
    private Sort sort;
    /**
     * The three flags are not constructor arguments, so they read false until their setters are
     * called.
     */
    private boolean doMaxScore;
    private boolean doDocScore;
    private boolean isFindMatchingFields;
    private JSONObject inputCategoryObj;
    private Query searchQuery;
    private int categoryCountToFetch;

    /**
     * Only stores references; nothing is checked or copied, so the caller's searcher and JSON
     * objects are the ones used.
     */
    public CategorySearchParams(final Query searchQuery, final int noOfResultsToFetch, final BooleanQueryInterface booleanFilterQuery,
                                final Sort sort, final IndexSearcher indexSearcher, final JSONObject inputCategoryObj,
                                final int categoryCountToFetch) {
        this.searchQuery = searchQuery;
        this.inputCategoryObj = inputCategoryObj;
        this.indexSearcher = indexSearcher;
        this.noOfResultsToFetch = noOfResultsToFetch;
        this.booleanFilterQuery = booleanFilterQuery;
        this.sort = sort;
        this.categoryCountToFetch = categoryCountToFetch;
    }

    public Query getSearchQuery() {
        return this.searchQuery;
    }

    public void setDoDocScore(final boolean doDocScore) {
        this.doDocScore = doDocScore;
    }

    public void setDoMaxScore(final boolean doMaxScore) {
        this.doMaxScore = doMaxScore;
    }

    public void setFindMatchingFields(final boolean findMatchingFields) {
        this.isFindMatchingFields = findMatchingFields;
    }

    public IndexSearcher getIndexSearcher() {
        return indexSearcher;
    }

    public int getNoOfResultsToFetch() {
        return noOfResultsToFetch;
    }

    public JSONObject getCategoryObj(){
        return this.inputCategoryObj;
    }

    public Sort getSort() {
        return this.sort;
    }

    public boolean isDoDocScore(){
        return this.doDocScore;
    }

    public boolean isDoMaxScore(){
        return this.doMaxScore;
    }

    public boolean isFindMatchingFields() {
        return this.isFindMatchingFields;
    }

    public int getCategoryCountToFetch() {
        return this.categoryCountToFetch;
    }

    /**
     * Returns null both when no filter was given and when the filter has no clauses, so a single
     * null check covers both cases.
     */
    public Query getBooleanFilterQuery() {
        if(booleanFilterQuery != null){
            if (booleanFilterQuery.clauses().isEmpty()) {
                return null;
            } else {
                return booleanFilterQuery.getQuery();
            }
        }
        return null;
    }
}
