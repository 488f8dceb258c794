/*
 * Builds a FuzzyQuery from an element whose text is the term and whose attributes give the field,
 * edit distance, prefix length and boost. getFuzzyQuery does the parsing and is reused by
 * EqualScoreFuzzyQueryBuilder, while getQuery adds the boost wrapper.
 */
package com.adventnet.dfs.lucene.l9xmlquerybuilders;

import com.adventnet.zoho.search.dfslucenecommon.FieldPreprocessor;

import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.xml.DOMUtils;
import org.apache.lucene.queryparser.xml.ParserException;
import org.apache.lucene.queryparser.xml.QueryBuilder;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.Query;
import org.w3c.dom.Element;

public class FuzzyQueryBuilder implements QueryBuilder {

    FieldPreprocessor fieldPreprocessor;

    public FuzzyQueryBuilder(FieldPreprocessor fieldPreprocessor) {
        this.fieldPreprocessor = fieldPreprocessor;
    }

    @Override
    public Query getQuery(Element e) throws ParserException {
        FuzzyQuery fq = getFuzzyQuery(e);
        float boost = DOMUtils.getAttribute(e, "boost", 1.0f);
        boost = ExtendedCoreParser.getAbsBoost(boost);
        // Negative boost is clamped to 0; exactly 1.0 returns the bare query.
        return (boost == 1.0f) ? fq : new BoostQuery(fq, boost);
    }

    protected FuzzyQuery getFuzzyQuery(Element e) throws ParserException {
        String field = DOMUtils.getAttributeWithInheritanceOrFail(e, "fieldName");
        String value = DOMUtils.getNonBlankTextOrFail(e);
        // When the attributes are absent, the defaults are one edit and a one-character prefix
        // that must match exactly.
        int maxEdits = DOMUtils.getAttribute(e, "maxEdits", 1);
        int prefixLength = DOMUtils.getAttribute(e, "prefixLength", 1);
        FuzzyQuery fq;
        if (fieldPreprocessor.isEdgeGramNonEarField(field)) {        // edge n-gram fields: wrap the value in markers and use a fixed prefix length
            value = "##$" + value + "##$";
            // The prefixLength attribute is ignored here; e.g. the value abc on such a field
            // becomes ##$abc##$ with a prefix length of 4.
            fq = new FuzzyQuery(new Term(field, value), maxEdits, 4);
        } else {
            fq = new FuzzyQuery(new Term(field, value), maxEdits, prefixLength);
        }
        return fq;
    }

}
