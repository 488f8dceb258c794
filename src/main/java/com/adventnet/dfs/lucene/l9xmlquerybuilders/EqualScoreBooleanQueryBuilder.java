/*
 * Gives equal-score searches a boolean query builder of their own type, adding nothing to Lucene's
 * BooleanQueryBuilder.
 */
package com.adventnet.dfs.lucene.l9xmlquerybuilders;

import org.apache.lucene.queryparser.xml.QueryBuilder;
import org.apache.lucene.queryparser.xml.builders.BooleanQueryBuilder;

/**
 * The boolean query of equal-score searches, built as Lucene's BooleanQueryBuilder builds one. Its
 * eqTermQN and eqFuzzyQN clauses carry the equal scoring; Lucene 9 has no coord to change here.
 */
public class EqualScoreBooleanQueryBuilder extends BooleanQueryBuilder {

	/**
	 * factory builds each clause's child element into a query.
	 */
	public EqualScoreBooleanQueryBuilder(QueryBuilder factory) {
		super(factory);
	}
}
