/*
 * Wraps the query built from an element's first child in a ConstantScoreQuery, so matches get a
 * fixed score, optionally boosted. The child is dispatched through the factory given at
 * construction, which ExtendedCoreParser sets to its own query factory, so any registered tag can
 * be nested inside.
 */
package com.adventnet.dfs.lucene.l9xmlquerybuilders;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.queryparser.xml.DOMUtils;
import org.apache.lucene.queryparser.xml.ParserException;
import org.apache.lucene.queryparser.xml.QueryBuilder;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.Query;
import org.w3c.dom.Element;

public class ConstantScoreQueryBuilder implements QueryBuilder {
    
    private static final Log LOGGER = LogFactory.getLog("com.adventnet.zoho.search.querybuilder.xmlbuilders.ConstantScoreQueryBuilder");
    private final QueryBuilder factory;
    
    public ConstantScoreQueryBuilder( QueryBuilder factory) {
        this.factory = factory;
    }
    
    @Override
    public Query getQuery(Element element) throws ParserException {
        // A ConstantScoreQuery element without a child element raises ParserException here.
        Element child = DOMUtils.getFirstChildOrFail(element);
        
        Query q = factory.getQuery(child);
        Query cq;
        
        cq = new ConstantScoreQuery(q);
        
        float boost = DOMUtils.getAttribute(element, "boost", 1.0f);
        
        boost = ExtendedCoreParser.getAbsBoost(boost);
        
        // A negative boost has been clamped to 0; only exactly 1.0 leaves the query unwrapped,
        // e.g. boost 2 gives BoostQuery(cq, 2).
        return (boost == 1.0f) ? cq : new BoostQuery(cq, boost);
    }
}
