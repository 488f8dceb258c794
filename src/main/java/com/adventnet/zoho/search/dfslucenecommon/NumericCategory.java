/*
 * Holds the definition of one numeric range facet. The id and field are fixed at construction. The
 * field type code, the range arrays and the range size are set afterwards through setters. Code
 * that builds range facets then reads whichever range array matches the field type.
 */
package com.adventnet.zoho.search.dfslucenecommon;

import org.apache.lucene.facet.range.DoubleRange;
import org.apache.lucene.facet.range.LongRange;

/**
 * A numeric facet category: its id, field, field type code and ranges. Long and int fields use
 * the long ranges, float and double fields the double ranges.
 */
public class NumericCategory {

	private final String id;
	private final String field;
	/**
	 * Zero until setFieldType is called.
	 */
	private int fieldType;
	/**
	 * Both range arrays are null until set. Per the class comment, only the array matching the
	 * field type is used.
	 */
	private LongRange[] longRanges;
	private DoubleRange[] doubleRanges;
	/**
	 * Set on its own and not derived from either array, so the caller keeps it equal to the number
	 * of ranges.
	 */
	private int rangeSize;

	public NumericCategory(String id, String field) {
		this.id = id;
		this.field = field;
	}

	public String getId() {
		return id;
	}

	public String getField() {
		return field;
	}

	public int getFieldType() {
		return fieldType;
	}

	public void setFieldType(int fieldType) {
		this.fieldType = fieldType;
	}

	public LongRange[] getLongRanges() {
		// Returns the array itself, so changes the caller makes to its elements show up in this
		// category.
		return longRanges;
	}

	public void setLongRanges(LongRange[] longRanges) {
		this.longRanges = longRanges;
	}

	public DoubleRange[] getDoubleRanges() {
		return doubleRanges;
	}

	public void setDoubleRanges(DoubleRange[] doubleRanges) {
		this.doubleRanges = doubleRanges;
	}

	/**
	 * The number of ranges, which is also the number of children asked of the range facets.
	 */
	public int getRangeSize() {
		return rangeSize;
	}

	public void setRangeSize(int rangeSize) {
		this.rangeSize = rangeSize;
	}
}
