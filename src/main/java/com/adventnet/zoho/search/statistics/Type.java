/*
 * fromJSON matches the request's type name against these constant names, so renaming a constant
 * changes which input is accepted.
 */
package com.adventnet.zoho.search.statistics;

/**
 * Statistics types of a search request.
 */
public enum Type {
	CORRELATION, COEFFICIENT_OF_VARIATION, STD_DEVIATION
}
