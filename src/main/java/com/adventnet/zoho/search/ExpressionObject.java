/*
 * Holds one variable's value-to-score table and answers the score of a document value by lookup,
 * with a fallback for values outside the table.
 */
package com.adventnet.zoho.search;

import it.unimi.dsi.fastutil.ints.Int2DoubleMap;

/**
 * One term of a custom scoring expression: the score that each value of the variable at index
 * gets, and the score of any other value.
 */
public class ExpressionObject {
	private final Int2DoubleMap valueVsScore;
	private final int index;
	private final double defaultScore;

	public ExpressionObject(Int2DoubleMap valueVsScore, int index, double defaultScore) {
		this.valueVsScore = valueVsScore;
		this.index = index;
		this.defaultScore = defaultScore;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * For example, with {5→2.0} and defaultScore 0.5, value 5 scores 2.0 and value 7 scores 0.5.
	 */
	public double getScore(int docValue) {
		return valueVsScore.getOrDefault(docValue, defaultScore);
	}
}
