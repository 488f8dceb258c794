package com.adventnet.zoho.search.dfs;

/**
 * Marks the index statistics collector that the search server calls.
 */
public interface IndexStatsCollectorInterface
{
}
