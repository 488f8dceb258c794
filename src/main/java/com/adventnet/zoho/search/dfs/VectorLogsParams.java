/*
 * Collects the figures of one vector search while its segment searches run, possibly on several
 * threads, and renders them as one JSON object for the search log. Scalar settings are volatile
 * fields, the counters are AtomicIntegers that callers increment in place, the per-segment maps
 * are concurrent, and the vector field list is guarded by its own monitor. toJSON gathers
 * everything, with one entry per segment that has a recorded time.
 */
package com.adventnet.zoho.search.dfs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Figures of one vector search, for the search log. Filled from the segment searches of the vector
 * queries, which may run on several threads.
 */
public class VectorLogsParams
{
	/**
	 * How a segment was searched: approximately, or approximately with an incomplete result.
	 */
	public enum SearchType
	{
		APPROX, APPROX_EXACT
	}

	/**
	 * Document counts of a segment and the visit limit of its approximate search.
	 */
	public static class SCStats
	{
		private final int totalDocs;
		private final int deletedDocs;
		private final int visitedLimit;

		public SCStats(int totalDocs, int deletedDocs, int visitedLimit)
		{
			this.totalDocs = totalDocs;
			this.deletedDocs = deletedDocs;
			this.visitedLimit = visitedLimit;
		}

		public JSONObject toJSON()
		{
			return new JSONObject().put("totalDocs", totalDocs).put("deletedDocs", deletedDocs).put("visitedLimit", visitedLimit);
		}
	}

	private volatile int k;
	private volatile String vectorQueryType;
	private volatile int segmentCount;
	/**
	 * Guarded by synchronizing on the list itself, both when fields are appended and when toJSON
	 * copies it.
	 */
	private final List<Object> vectorFields = new ArrayList<>();
	private final AtomicInteger exhaustiveSearchTotalCount = new AtomicInteger();
	private final AtomicInteger approximateSearchTotalCount = new AtomicInteger();
	private final AtomicInteger approximateIntersectExhaustiveTotalCount = new AtomicInteger();
	private final Map<String, Long> segVsSearchTime = new ConcurrentHashMap<>();
	private final Map<String, SearchType> segVsSearchType = new ConcurrentHashMap<>();
	private final Map<String, SCStats> segVsDetails = new ConcurrentHashMap<>();

	public void setK(int topK)
	{
		this.k = topK;
	}

	public void setVectorQueryType(String type)
	{
		this.vectorQueryType = type;
	}

	public void setSegmentCount(int segmentCount)
	{
		this.segmentCount = segmentCount;
	}

	public void addVectorFields(JSONArray fields)
	{
		synchronized(vectorFields)
		{
			for(int i = 0; i < fields.length(); i++)
			{
				vectorFields.add(fields.get(i));
			}
		}
	}

	/**
	 * Returns the live counter, not a snapshot, so the searching code increments it directly and
	 * toJSON sees the sum.
	 */
	public AtomicInteger getExhaustiveSearchTotalCount()
	{
		return exhaustiveSearchTotalCount;
	}

	public AtomicInteger getApproximateSearchTotalCount()
	{
		return approximateSearchTotalCount;
	}

	public AtomicInteger getApproximateIntersectExhaustiveTotalCount()
	{
		return approximateIntersectExhaustiveTotalCount;
	}

	/**
	 * Times of the same segment add up (an approximate search followed by an exact one).
	 */
	public void addSegmentTime(String segmentName, long timeMs)
	{
		// merge keeps a running total per segment, e.g. 12 ms from the approximate pass and then 5
		// ms from the exact pass give 17.
		segVsSearchTime.merge(segmentName, timeMs, Long::sum);
	}

	public void addSegmentSearchType(String segmentName, SearchType searchType)
	{
		// A later call replaces the type, so the last search type recorded for a segment is the
		// one logged.
		segVsSearchType.put(segmentName, searchType);
	}

	public void addSegDetails(String segmentName, SCStats stats)
	{
		segVsDetails.put(segmentName, stats);
	}

	public Map<String, Long> getSegVsSearchTime()
	{
		return segVsSearchTime;
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		json.put("k", k);
		json.put("vectorQueryType", vectorQueryType);
		json.put("segmentCount", segmentCount);
		synchronized(vectorFields)
		{
			// new JSONArray copies the list while the lock is held, so fields added later do not
			// change the returned JSON.
			json.put("vectorFields", new JSONArray(vectorFields));
		}
		json.put("exhaustiveSearchTotalCount", exhaustiveSearchTotalCount.get());
		json.put("approximateSearchTotalCount", approximateSearchTotalCount.get());
		json.put("approximateIntersectExhaustiveTotalCount", approximateIntersectExhaustiveTotalCount.get());
		JSONObject segments = new JSONObject();
		// Only segments with a recorded time appear; a type or details recorded for a segment that
		// never got a time are not written.
		for(Map.Entry<String, Long> entry : segVsSearchTime.entrySet())
		{
			JSONObject segment = new JSONObject().put("searchTime", entry.getValue());
			SearchType searchType = segVsSearchType.get(entry.getKey());
			if(searchType != null)
			{
				segment.put("searchType", searchType.name());
			}
			SCStats stats = segVsDetails.get(entry.getKey());
			if(stats != null)
			{
				segment.put("details", stats.toJSON());
			}
			segments.put(entry.getKey(), segment);
		}
		json.put("segments", segments);
		return json;
	}

	@Override
	public String toString()
	{
		return toJSON().toString();
	}
}
