/*
 * Holds the facet values computed for one category and renders them, in insertion order, as the
 * facet_fields array of the search result.
 */
package com.adventnet.zoho.search.dfs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The facet values of one category of a search, in the order they were added.
 */
public class ZSCategoryResult
{
	private final String categId;
	private final String categField;
	/**
	 * Kept in the order setFacetResult was called; duplicates are not merged.
	 */
	private final List<ZSFacetResult> facetResults = new ArrayList<>();

	public ZSCategoryResult(String categId, String categField)
	{
		this.categId = categId;
		this.categField = categField;
	}

	/**
	 * Adds a facet value.
	 */
	public void setFacetResult(ZSFacetResult facetResult)
	{
		facetResults.add(facetResult);
	}

	public String getCategId()
	{
		return categId;
	}

	/**
	 * The category as it appears in the search result: {"facet_fields":[facet, ...]}.
	 */
	public JSONObject getFacets()
	{
		JSONArray facetFields = new JSONArray();
		// Each facet is rendered when this runs, so a display name set on a facet after it was
		// added still shows.
		for(ZSFacetResult facetResult : facetResults)
		{
			facetFields.put(facetResult.toJSON());
		}
		return new JSONObject().put("facet_fields", facetFields);
	}
}
