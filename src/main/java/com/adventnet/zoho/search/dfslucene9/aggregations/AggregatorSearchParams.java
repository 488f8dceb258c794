/*
 * Value holder for one aggregation search. It carries the query, the searcher, how many results to
 * fetch, the sort and a raw map of numeric fields. Only the two score flags can be changed after
 * construction.
 */
package com.adventnet.zoho.search.dfslucene9.aggregations;

import java.util.Map;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;

public class AggregatorSearchParams {
	private int noOfResultsToFetch;
	private IndexSearcher indexSearcher;
	private Sort sort;
	private boolean doMaxScore;
	private boolean doDocScore;
	private Query searchQuery;
	private Map numericFieldsMap = null;
	
	/**
	 * References are stored as given, with no null checks or copies. doMaxScore and doDocScore
	 * stay false until their setters are called.
	 */
	public AggregatorSearchParams(Query searchQuery, int noOfResultsToFetch, Sort sort, IndexSearcher indexSearcher, Map numericFieldsMap) {
		this.searchQuery = searchQuery;
		this.indexSearcher = indexSearcher;
		this.noOfResultsToFetch = noOfResultsToFetch;
		this.sort = sort;
		this.numericFieldsMap = numericFieldsMap;
	}

	public Map getNumericFieldsMap() {
		return numericFieldsMap;
	}

	public Query getSearchQuery() {
		return searchQuery;
	}

	public void setDoDocScore(boolean doDocScore) {
		this.doDocScore = doDocScore;
	}

	public void setDoMaxScore(boolean doMaxScore) {
		this.doMaxScore = doMaxScore;
	}

	public IndexSearcher getIndexSearcher() {
		return indexSearcher;
	}

	public int getNoOfResultsToFetch() {
		return noOfResultsToFetch;
	}

	public Sort getSort() {
		return sort;
	}

	public boolean isDoDocScore() {
		return doDocScore;
	}

	public boolean isDoMaxScore() {
		return doMaxScore;
	}
	
	
	
	
	
	
	
	
	
}
