/*
 * Maps its tag to a MatchAllDocsQuery, ignoring the element's attributes and content, including
 * any boost; each call returns a new query.
 */
package com.adventnet.dfs.lucene.l9xmlquerybuilders;

import org.apache.lucene.queryparser.xml.ParserException;
import org.apache.lucene.queryparser.xml.QueryBuilder;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.w3c.dom.Element;

public class MatchAllDocsQueryBuilder implements QueryBuilder {

    @Override
    public Query getQuery(Element e) throws ParserException {
        return new MatchAllDocsQuery();
    }

}
