/*
 * Turns an element's text into a WildcardQuery on the inherited field, and wraps it in a
 * BoostQuery only for a boost other than 1.
 */
package com.adventnet.dfs.lucene.l9xmlquerybuilders;

import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.xml.DOMUtils;
import org.apache.lucene.queryparser.xml.ParserException;
import org.apache.lucene.queryparser.xml.QueryBuilder;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.WildcardQuery;
import org.w3c.dom.Element;

/**
 * Builds a wildcard query from the fieldName attribute (inherited from enclosing elements) and the
 * element's text, with an optional boost; negative boosts count as 0.
 */
public class WildcardQueryBuilder implements QueryBuilder {

	public Query getQuery(Element element) throws ParserException {
		String field = DOMUtils.getAttributeWithInheritanceOrFail(element, "fieldName");
		// Throws ParserException when the element's text is blank.
		String value = DOMUtils.getNonBlankTextOrFail(element);
		WildcardQuery wq = new WildcardQuery(new Term(field, value));
		float boost = ExtendedCoreParser.getAbsBoost(DOMUtils.getAttribute(element, "boost", 1.0F));
		// An absent boost reads as 1.0F and returns wq unwrapped; boost="3" gives BoostQuery(wq,
		// 3).
		return boost == 1.0f ? wq : new BoostQuery(wq, boost);
	}
}
