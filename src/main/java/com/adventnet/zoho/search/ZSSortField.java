/*
 * Holds one field of a sort criterion: its name, type code and direction, and where documents that
 * lack the field are placed.
 */
package com.adventnet.zoho.search;

/**
 * One field of a sort. fieldType is a SearchDFSConstants sort field code (0 score, 3 string,
 * 4 int, 5 float, 6 long, 7 double). missingValue is the value that documents without the field
 * sort as: a number for numeric fields; for strings "STRING_FIRST", anything else sorts them last.
 */
public class ZSSortField {
	String field;
	int fieldType;
	boolean desc;
	/**
	 * Null when the request gives no missingValue; kept as text even for numeric fields.
	 */
	String missingValue;
	/**
	 * A separate flag, false by default, read from missingFirst.
	 */
	boolean missingFirst;

	public String getField() {
		return field;
	}

	public int getFieldType() {
		return fieldType;
	}

	public boolean isDesc() {
		return desc;
	}

	public String getMissingValue() {
		return missingValue;
	}

	public boolean isMissingFirst() {
		return missingFirst;
	}

	@Override
	public String toString() {
		return "{field=" + field + ", fieldType=" + fieldType + ", desc=" + desc + ", missingValue=" + missingValue + ", missingFirst=" + missingFirst + "}";
	}
}
