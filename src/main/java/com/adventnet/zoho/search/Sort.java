/*
 * Holds one sort criterion as the marshaller reads it: a criterion code and direction, the fields
 * it sorts on, and, for expression sorts, the expression text, its type and how its value merges
 * with score and record boost.
 */
package com.adventnet.zoho.search;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * One criterion of a search's sort. sortCriteria: 0 relevance, 1 index order, 3 distance to
 * radialDataObj (or string), 4 scoring expression and record boost, 5 float, 6 long, 7 double;
 * the numeric and string criteria sort on sortFields.
 */
public class Sort {

	/**
	 * JAVASCRIPT: scoringExpr is a Lucene JavaScript expression over the sort field names.
	 * NEW_CUSTOM_SCORING: scoringExpr is a JSON array of value-to-score tables.
	 */
	public enum ExpressionType {
		JAVASCRIPT, NEW_CUSTOM_SCORING
	}

	int sortCriteria;
	boolean desc;
	/**
	 * Null, not empty, when the request gives no sortFields.
	 */
	ZSSortField[] sortFields;
	JSONObject radialDataObj;
	String scoringExpr;
	/**
	 * JAVASCRIPT unless the request names another type.
	 */
	ExpressionType expressionType = ExpressionType.JAVASCRIPT;
	boolean returnExprValue;
	boolean combineWithScore;
	/**
	 * Defaults to 100 when the request gives no exprEffectivePercentage.
	 */
	int exprEffectivePercentage = 100;
	/**
	 * 0 by default, which multiplies the record boost and the expression value.
	 */
	int scoreMergeType;

	public int getSortCriteria() {
		return sortCriteria;
	}

	public boolean isDesc() {
		return desc;
	}

	public ZSSortField[] getSortFields() {
		return sortFields;
	}

	public JSONObject getRadialDataObj() {
		return radialDataObj;
	}

	public String getScoringExpr() {
		return scoringExpr;
	}

	public ExpressionType getExpressionType() {
		return expressionType;
	}

	public boolean isReturnExprValue() {
		return returnExprValue;
	}

	public boolean isCombineWithScore() {
		return combineWithScore;
	}

	public int getExprEffectivePercentage() {
		return exprEffectivePercentage;
	}

	/**
	 * 2 adds the record boost to the expression value; otherwise they are multiplied.
	 */
	public int getScoreMergeType() {
		return scoreMergeType;
	}

	@Override
	public String toString() {
		// Prints sortFields element by element through Arrays.toString; a null array prints as
		// null.
		return "{sortCriteria=" + sortCriteria + ", desc=" + desc + ", sortFields=" + Arrays.toString(sortFields) + ", radialDataObj=" + radialDataObj
				+ ", scoringExpr=" + scoringExpr + ", expressionType=" + expressionType + ", returnExprValue=" + returnExprValue
				+ ", combineWithScore=" + combineWithScore + ", exprEffectivePercentage=" + exprEffectivePercentage + ", scoreMergeType=" + scoreMergeType + "}";
	}
}
