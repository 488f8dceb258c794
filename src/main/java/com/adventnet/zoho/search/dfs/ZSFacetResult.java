/*
 * One facet value and its document count, rendered as a JSON object for the category's
 * facet_fields array.
 */
package com.adventnet.zoho.search.dfs;

import org.json.JSONObject;

/**
 * One facet value of a category and its document count.
 */
public class ZSFacetResult
{
	private final String facetId;
	private final long count;
	private String displayName;

	public ZSFacetResult(String facetId, long count)
	{
		this.facetId = facetId;
		this.count = count;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	/**
	 * {"category_id":facetId,"count":count[,"display_name":name]}
	 */
	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		json.put("category_id", facetId);
		json.put("count", count);
		// With no display name set, the key is left out rather than written as null.
		if(displayName != null)
		{
			json.put("display_name", displayName);
		}
		return json;
	}
}
