/*
 * Builds a fuzzy query exactly as FuzzyQueryBuilder parses it, then returns an
 * L9EqualScoreFuzzyQuery carrying the same term, edit distance and prefix length, so edge-gram
 * marker wrapping and attribute defaults stay identical.
 */
package com.adventnet.dfs.lucene.l9xmlquerybuilders;

import com.adventnet.zoho.search.dfslucenecommon.FieldPreprocessor;

import org.apache.lucene.queryparser.xml.DOMUtils;
import org.apache.lucene.queryparser.xml.ParserException;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.L9EqualScoreFuzzyQuery;
import org.apache.lucene.search.Query;
import org.w3c.dom.Element;

public class EqualScoreFuzzyQueryBuilder extends FuzzyQueryBuilder {

    FieldPreprocessor fieldPreprocessor;

    public EqualScoreFuzzyQueryBuilder(FieldPreprocessor fieldPreprocessor) {
        super(fieldPreprocessor);
        this.fieldPreprocessor = fieldPreprocessor;
    }

    @Override
    public Query getQuery(Element e) throws ParserException {
        // A fresh FuzzyQueryBuilder is used only to parse the element; its boost handling is
        // skipped, so boost is applied once, below.
        FuzzyQuery fq = new FuzzyQueryBuilder(fieldPreprocessor).getFuzzyQuery(e);
        L9EqualScoreFuzzyQuery equalScoreFQ = new L9EqualScoreFuzzyQuery(fq.getTerm(), fq.getMaxEdits(), fq.getPrefixLength());
        float boost = DOMUtils.getAttribute(e, "boost", 1.0f);
        boost = ExtendedCoreParser.getAbsBoost(boost);
        // Negative boost becomes 0; exactly 1.0 returns the query unwrapped.
        return ((boost != 1.0f)) ? new BoostQuery(equalScoreFQ, boost) : equalScoreFQ;
    }

}
