/*
 * Reuses FuzzyQueryBuilder's parsing of a fuzzy element to obtain the term, edit distance and
 * prefix length, then rebuilds them as an L9ResolverFuzzyQuery. A BoostQuery is added only when
 * the boost differs from 1.
 */
package com.adventnet.dfs.lucene.l9xmlquerybuilders;

import com.adventnet.zoho.search.dfslucenecommon.FieldPreprocessor;

import org.apache.lucene.queryparser.xml.DOMUtils;
import org.apache.lucene.queryparser.xml.ParserException;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.L9ResolverFuzzyQuery;
import org.apache.lucene.search.Query;
import org.w3c.dom.Element;

public class ResolverFuzzyQueryBuilder extends FuzzyQueryBuilder{

    FieldPreprocessor fieldPreprocessor;

    public ResolverFuzzyQueryBuilder(FieldPreprocessor fieldPreprocessor) {
        super(fieldPreprocessor);
        this.fieldPreprocessor =fieldPreprocessor;
    }

    public Query getQuery(Element element) throws ParserException {
        // Only the term, max edits and prefix length carry over from the parsed query; its other
        // settings are not copied.
        FuzzyQuery fq = new FuzzyQueryBuilder(fieldPreprocessor).getFuzzyQuery(element);
        L9ResolverFuzzyQuery resolverFQ = new L9ResolverFuzzyQuery(fq.getTerm(), fq.getMaxEdits(),fq.getPrefixLength());

        float boost = DOMUtils.getAttribute(element, "boost", 1.0F);
        boost = ExtendedCoreParser.getAbsBoost(boost);
        return boost!=1.0f?new BoostQuery(resolverFQ,boost):resolverFQ;
    }
}
