/*
 * Mutable holder of per-search figures: several time values, a result count, query and bulk query
 * lengths, a searcher state, a file object string and vector logging parameters. Each field has a
 * plain getter and setter, and nothing derives one value from another. A field therefore keeps its
 * Java default, zero or null, until it is set. Units are whatever the caller stores.
 */
package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.dfs.VectorLogsParams;

public class SearchTimeStats
{

    /**
     * The start time is stored as given; no elapsed value is computed from it here.
     */
    private long searchStartTime;
    private long searchTimeAlone;
    private long searchFetchFieldsTime;
    private long oldCategoryTime;
    private long newCategoryTime;
    /**
     * Stored as a long, while the query lengths are ints; every setter accepts any value,
     * including negatives.
     */
    private long noOfResults;
    private String fileObject;
    /**
     * Plain int with no range check; it is 0 until set.
     */
    private int searcherState;
    /**
     * searchTime, searcherTime and searchTimeAlone are independent fields; nothing here keeps them
     * consistent with one another.
     */
    private long searchTime;
    private long searcherTime;
    private int queryLength;
    private int bulkQueryLength;
    private long queryParsingTime;
    /**
     * Stored by reference: the setter keeps the caller's object, so later changes to it show
     * through the getter.
     */
    private VectorLogsParams vectorLogsParams;

    public long getSearchTimeAlone()
    {
        return this.searchTimeAlone;
    }

    public void setSearchTimeAlone(long searchTimeAlone)
    {
        this.searchTimeAlone = searchTimeAlone;
    }

    public long getSearchFetchFieldsTime()
    {
        return this.searchFetchFieldsTime;
    }

    public void setSearchFetchFieldsTime(long searchFetchFieldsTime)
    {
        this.searchFetchFieldsTime = searchFetchFieldsTime;
    }

    public long getOldCategoryTime()
    {
        return this.oldCategoryTime;
    }

    public void setOldCategoryTime(long oldCategoryTime)
    {
        this.oldCategoryTime = oldCategoryTime;
    }

    public long getNewCategoryTime()
    {
        return this.newCategoryTime;
    }

    public void setNewCategoryTime(long newCategoryTime)
    {
        this.newCategoryTime = newCategoryTime;
    }

    public long getSearchStartTime()
    {
        return searchStartTime;
    }

    public void setSearchStartTime(long searchStartTime)
    {
        this.searchStartTime = searchStartTime;
    }

    public long getNoOfResults() {
        return noOfResults;
    }

    public void setNoOfResults(long noOfResults) {
        this.noOfResults = noOfResults;
    }

    public String getFileObject() {
        return fileObject;
    }

    public void setFileObject(String fileObject) {
        this.fileObject = fileObject;
    }

    public int getSearcherState() {
        return searcherState;
    }

    public void setSearcherState(int searcherState) {
        this.searcherState = searcherState;
    }

    public long getSearchTime() {
        return searchTime;
    }

    public void setSearchTime(long searchTime) {
        this.searchTime = searchTime;
    }

    public long getSearcherTime() {
        return searcherTime;
    }

    public void setSearcherTime(long searcherTime) {
        this.searcherTime = searcherTime;
    }

    public int getQueryLength() {
        return queryLength;
    }

    public void setQueryLength(int queryLength) {
        this.queryLength = queryLength;
    }

    public int getBulkQueryLength() {
        return bulkQueryLength;
    }

    public void setBulkQueryLength(int bulkQueryLength) {
        this.bulkQueryLength = bulkQueryLength;
    }

    public long getQueryParsingTime() {
        return queryParsingTime;
    }

    public void setQueryParsingTime(long queryParsingTime) {
        this.queryParsingTime = queryParsingTime;
    }

    public VectorLogsParams getVectorLogsParams() {
        return vectorLogsParams;
    }

    public void setVectorLogsParams(VectorLogsParams vectorLogsParams) {
        this.vectorLogsParams = vectorLogsParams;
    }
}
