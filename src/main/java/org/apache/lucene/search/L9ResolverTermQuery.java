/*
 * Fixes the similarity of a term query to one L9ResolverSimilarity shared by every instance.
 */
package org.apache.lucene.search;

import com.adventnet.zoho.search.dfslucene9.L9ResolverSimilarity;

import org.apache.lucene.index.Term;

/**
 * A term query scored with L9ResolverSimilarity, so a matching document scores the query's boost.
 */
public class L9ResolverTermQuery extends L9FixedSimilarityTermQuery {

	/**
	 * Created once for the class and passed to every query built here.
	 */
	private static final L9ResolverSimilarity SIMILARITY = new L9ResolverSimilarity();

	public L9ResolverTermQuery(Term term) {
		super(term, SIMILARITY);
	}
}
