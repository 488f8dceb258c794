/*
 * Turns a range element into a TermRangeQuery over one field, and wraps it in a BoostQuery only
 * when the boost differs from 1.
 */
package com.adventnet.dfs.lucene.l9xmlquerybuilders;

import org.apache.lucene.queryparser.xml.DOMUtils;
import org.apache.lucene.queryparser.xml.ParserException;
import org.apache.lucene.queryparser.xml.QueryBuilder;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermRangeQuery;
import org.w3c.dom.Element;

/**
 * Builds a string range query from the fieldName (inherited from enclosing elements), lowerTerm,
 * upperTerm, includeLower and includeUpper attributes, as Lucene's RangeQueryBuilder does: both
 * ends are inclusive unless set to false, and a missing term is the empty string. An optional
 * boost is applied; negative boosts count as 0.
 */
public class TermRangeQueryBuilder implements QueryBuilder {

	public Query getQuery(Element element) throws ParserException {
		// Walks up through the enclosing elements for fieldName and throws ParserException when
		// none of them has it.
		String field = DOMUtils.getAttributeWithInheritanceOrFail(element, "fieldName");
		String lowerTerm = element.getAttribute("lowerTerm");
		String upperTerm = element.getAttribute("upperTerm");
		boolean includeLower = DOMUtils.getAttribute(element, "includeLower", true);
		boolean includeUpper = DOMUtils.getAttribute(element, "includeUpper", true);
		Query rq = TermRangeQuery.newStringRange(field, lowerTerm, upperTerm, includeLower, includeUpper);
		// An absent boost attribute reads as 1.0F, which the check below turns into an unwrapped
		// query.
		float boost = ExtendedCoreParser.getAbsBoost(DOMUtils.getAttribute(element, "boost", 1.0F));
		// Comparing exactly with 1 keeps the default case a plain TermRangeQuery; boost="2.5"
		// gives BoostQuery(rq, 2.5).
		return boost == 1.0f ? rq : new BoostQuery(rq, boost);
	}
}
