package com.adventnet.zoho.search.dfs;

import org.json.JSONObject;

/**
 * The indexer as the search server calls it.
 */
public interface IndexerInterface
{
	JSONObject takeSnapShot() throws Exception;

	JSONObject removeSnapShot(String metaIndex) throws Exception;
}
