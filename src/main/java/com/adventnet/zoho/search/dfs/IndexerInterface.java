package com.adventnet.zoho.search.dfs;

/**
 * The indexer as the search server calls it.
 */
public interface IndexerInterface
{
}
