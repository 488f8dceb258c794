/*
 * Lists the query formats in ordinal order 0, 1, 2, which the marshaller also accepts as digits.
 */
package com.adventnet.zoho.search;

/**
 * Format of SearchQueryObject.getSearchQuery(): the classic query-parser syntax, the XML query or
 * the JSON query. A request that names none uses STRING_QUERY.
 */
public enum SearchQueryType {
	STRING_QUERY, XML_QUERY, JSON_QUERY
}
