/*
 * Collects boolean clauses and an optional boost through BooleanQueryInterface, and turns them
 * into a Lucene query on request. add appends to a list, setBoost records a factor, and getQuery
 * builds a new BooleanQuery from the list every time. Clauses added after a getQuery call show up
 * only in later calls.
 */
package com.adventnet.zoho.search.lucene.l9;

import com.adventnet.zoho.search.lucene.luceneinterface.BooleanQueryInterface;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.Query;

/**
 * Keeps its own clause list, because BooleanQuery.Builder exposes none, and builds a new
 * BooleanQuery from it on every getQuery call.
 */
public class Lucene9BooleanQuery implements BooleanQueryInterface {

	/**
	 * Clause order is kept, and duplicates are kept as separate clauses.
	 */
	private final List<BooleanClause> clauses = new ArrayList<>();
	/**
	 * 1 means no boost, and then getQuery returns the bare BooleanQuery.
	 */
	private float boost = 1f;

	@Override
	public void add(Query query, BooleanClause.Occur occur) {
		clauses.add(new BooleanClause(query, occur));
	}

	@Override
	public void add(BooleanClause clause) {
		clauses.add(clause);
	}

	@Override
	public List<BooleanClause> clauses() {
		// Returns the live list, so changes a caller makes to it affect later getQuery calls.
		return clauses;
	}

	@Override
	public void setBoost(float boost) {
		this.boost = boost;
	}

	/**
	 * Throws IndexSearcher.TooManyClauses when more clauses were added than the clause limit allows.
	 */
	@Override
	public Query getQuery() {
		BooleanQuery.Builder builder = new BooleanQuery.Builder();
		for (BooleanClause clause : clauses) {
			builder.add(clause);
		}
		Query query = builder.build();
		// Example: after setBoost(2f) the result is a BoostQuery around the BooleanQuery with
		// boost 2.0.
		return boost == 1f ? query : new BoostQuery(query, boost);
	}
}
