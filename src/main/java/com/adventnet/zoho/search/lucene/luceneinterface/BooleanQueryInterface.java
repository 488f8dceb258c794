/*
 * Collects boolean clauses and a boost and turns them into a Lucene query on request; building
 * does not close the collection, so one instance can yield successive queries as clauses are
 * added.
 */
package com.adventnet.zoho.search.lucene.luceneinterface;

import java.util.List;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;

/**
 * A boolean query under construction that can be built into a Lucene query at any time and still
 * take more clauses afterwards.
 */
public interface BooleanQueryInterface {

	void add(Query query, BooleanClause.Occur occur);

	void add(BooleanClause clause);

	List<BooleanClause> clauses();

	void setBoost(float boost);

	/**
	 * Builds the query from the clauses added so far, wrapped in a BoostQuery when the boost is not
	 * 1.
	 */
	Query getQuery();
}
