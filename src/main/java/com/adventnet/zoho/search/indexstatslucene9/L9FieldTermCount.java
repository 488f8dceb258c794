/*
 * Pairs a field name with its count of distinct terms, both fixed at construction.
 */
package com.adventnet.zoho.search.indexstatslucene9;

/**
 * The number of distinct terms of one field.
 */
public class L9FieldTermCount {

	private final String fieldName;
	private final long termCount;

	public L9FieldTermCount(String fieldName, long termCount) {
		this.fieldName = fieldName;
		this.termCount = termCount;
	}

	public long getTermCount() {
		return termCount;
	}

	@Override
	public String toString() {
		// Example: field "title" with 42 terms prints "title:42".
		return fieldName + ":" + termCount;
	}
}
