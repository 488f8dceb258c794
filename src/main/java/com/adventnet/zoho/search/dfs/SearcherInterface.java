package com.adventnet.zoho.search.dfs;

/**
 * The searcher as the search server calls it.
 */
public interface SearcherInterface
{
	/**
	 * Runs a search given as a search query object in JSON, and returns the result JSON text.
	 */
	String search(String searchQueryJson) throws Exception;
}
