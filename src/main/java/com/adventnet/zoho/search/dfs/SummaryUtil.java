/*
 * Copies the highlighted snippets of one hit from a per-field table, indexed by hit position, into
 * that hit's result JSON under a single key.
 */
package com.adventnet.zoho.search.dfs;

import java.util.Map;

import org.json.JSONObject;

/**
 * Puts highlighted summaries into search hits.
 */
public final class SummaryUtil
{
	/**
	 * The key of the summary in a hit.
	 */
	private static final String SUMMARY_KEY = "_zs_summary";

	private SummaryUtil()
	{
	}

	/**
	 * Adds the summary of one hit to its result object: with isMultiFieldSummary an object
	 * {field: snippet}, otherwise the first snippet found.
	 *
	 * @param hitIndex the hit's position in the top docs that were highlighted
	 * @param highlightResultMap field to snippets, indexed by the hit's position (null where a hit has none)
	 */
	public static void populateSummaryInSearchResults(int hitIndex, boolean isMultiFieldSummary, Map<String, String[]> highlightResultMap, JSONObject resObject)
	{
		JSONObject summaries = new JSONObject();
		// Fields with no snippet for this hit (no array, index out of range or a null slot) are
		// skipped; in single-field mode the first remaining field in the map's iteration order
		// wins.
		for(Map.Entry<String, String[]> entry : highlightResultMap.entrySet())
		{
			String[] snippets = entry.getValue();
			if(snippets == null || hitIndex < 0 || hitIndex >= snippets.length || snippets[hitIndex] == null)
			{
				continue;
			}
			if(!isMultiFieldSummary)
			{
				resObject.put(SUMMARY_KEY, snippets[hitIndex]);
				return;
			}
			summaries.put(entry.getKey(), snippets[hitIndex]);
		}
		// If no field had a snippet, the key is left out rather than written as an empty object.
		if(summaries.length() > 0)
		{
			resObject.put(SUMMARY_KEY, summaries);
		}
	}
}
