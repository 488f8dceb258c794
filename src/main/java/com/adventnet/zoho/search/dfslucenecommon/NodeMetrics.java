/*
 * Holds one process-wide counter of the search requests in progress. Callers raise it when a
 * search starts and lower it when the search ends, and the limit check and getMetrics read it. An
 * AtomicInteger keeps concurrent updates from being lost.
 */
package com.adventnet.zoho.search.dfslucenecommon;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Counts the search requests running in this node, for the per-node search limit and the metrics
 * sent back with each search result.
 */
public final class NodeMetrics {

	private static final AtomicInteger CURRENT_SEARCH_REQUEST_COUNT = new AtomicInteger();

	private NodeMetrics() {
	}

	public static void incrementCurrentSearchRequestCount() {
		// Every increment needs a matching decrement, e.g. in a finally block. Otherwise the count
		// drifts upward and the limit is reached early.
		CURRENT_SEARCH_REQUEST_COUNT.incrementAndGet();
	}

	public static void decrementCurrentSearchRequestCount() {
		CURRENT_SEARCH_REQUEST_COUNT.decrementAndGet();
	}

	public static int getCurrentSearchRequestCount() {
		return CURRENT_SEARCH_REQUEST_COUNT.get();
	}

	public static JSONObject getMetrics() {
		// A snapshot taken at call time. The count may change before the JSON is read.
		return new JSONObject().put("currentSearchRequestCount", CURRENT_SEARCH_REQUEST_COUNT.get());
	}
}
