/*
 * Collects a category search's Lucene TopDocs and, keyed by category id, the facets of each
 * category added, in one JSON object.
 */
package com.adventnet.zoho.search.dfslucenecommon;

import com.adventnet.zoho.search.dfs.ZSCategoryResult;

import org.apache.lucene.search.TopDocs;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Category result wrapper class
 */
public class CategorySearchResult
{
	private TopDocs topDocs;
	private JSONObject finalCategResult = new JSONObject();

	public void setTopDocs(TopDocs topDocs) {
		this.topDocs = topDocs;
	}
	public TopDocs getTopDocs() {
		return  topDocs;
	}

	public void addCategory(ZSCategoryResult category) throws JSONException
	{
		// Adding the same category id twice keeps only the later facets, because JSONObject.put
		// replaces an existing key.
		finalCategResult.put(category.getCategId(), category.getFacets());
	}

	public JSONObject getCategory() {
		return finalCategResult;
	}
}
