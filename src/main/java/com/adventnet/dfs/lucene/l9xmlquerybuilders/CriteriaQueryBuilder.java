/*
 * Turns an element whose text is a JSON array of strings into a query that matches those strings
 * as terms of one field. getQuery reads the field and options from attributes, then
 * formCriteriaAsLuceneQuery parses the array and picks one of three shapes: a DisjunctionMaxQuery,
 * or a two-level nest of boolean queries built with L9Builder or BooleanQuery.Builder. Subclasses
 * choose only the Occur used for every clause of the two boolean shapes.
 */
package com.adventnet.dfs.lucene.l9xmlquerybuilders;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.xml.DOMUtils;
import org.apache.lucene.queryparser.xml.ParserException;
import org.apache.lucene.queryparser.xml.QueryBuilder;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.L9Builder;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.Element;

public abstract class CriteriaQueryBuilder implements QueryBuilder {

    private static final Log LOGGER = LogFactory.getLog("com.adventnet.dfs.lucene.xmlquerybuilders.CriteriaQueryBuilder");

    /**
     * Occur given both to the inner term clauses and to the outer group clauses; the disjunction
     * shape does not use it.
     */
    abstract BooleanClause.Occur getOccur();
    
    @Override
    public Query getQuery(Element e) throws ParserException {
        // fieldName may come from this element or an ancestor; a missing field or blank text
        // raises ParserException.
        String field = DOMUtils.getAttributeWithInheritanceOrFail(e, "fieldName");
        String valueArrStr = DOMUtils.getNonBlankTextOrFail(e);

        // tieBreakerMultiplier is used only by the criDisJ shape; the default 0 scores each
        // document by its best-matching term alone.
        float tieBreaker = DOMUtils.getAttribute(e, "tieBreakerMultiplier", 0.0f);
        float boost = DOMUtils.getAttribute(e, "boost", 1.0f);
        boost = ExtendedCoreParser.getAbsBoost(boost);
        boolean disjunction = DOMUtils.getAttribute(e, "criDisJ", false);

        boolean disableCoord = DOMUtils.getAttribute(e, "disableCoord", false);
        
        return formCriteriaAsLuceneQuery(field, valueArrStr, boost, disjunction, disableCoord, tieBreaker);
    }

    /**
     * Malformed array text is logged and rethrown as ParserException, so callers only see parser
     * errors.
     */
    private JSONArray getJSONArrayOfValues(String valueArrStr) throws ParserException {
        JSONArray values;
        try {
            values = new JSONArray(valueArrStr);
        } catch (JSONException e) {
            LOGGER.info("JSONException at Criteria building ", e);
            throw new ParserException("Unable to form JSONArray from Criteria value string", e);
        }
        return values;
    }

    private Query formCriteriaAsLuceneQuery(String field, String valueStr, float boost, boolean disjunction, boolean disableCoord, float tieBreaker) throws ParserException {
        JSONArray values = getJSONArrayOfValues(valueStr);
        BooleanClause.Occur occur = getOccur();

        try {
            // criDisJ takes precedence: when both criDisJ and disableCoord are true, the L9Builder
            // path is not taken.
            if (disjunction) {
                ArrayList<Query> disjuncts = new ArrayList<>();
                for (int i = 0; i < values.length(); i++) {
                    // Each array element must be a JSON string for this cast to succeed.
                    disjuncts.add(new TermQuery(new Term(field, (String) values.get(i))));
                }
                return (boost == 1.0f) ? new DisjunctionMaxQuery(disjuncts, tieBreaker) : new BoostQuery(new DisjunctionMaxQuery(disjuncts, tieBreaker), boost);
            } else if(disableCoord) {
                L9Builder finalQuery = null;
                L9Builder bq = null;
                finalQuery = new L9Builder();
                bq = new L9Builder();
                for (int i = 0; i < values.length(); i++) {
                    // Terms are split into inner groups of at most 1024 clauses, each added to the
                    // outer query with the same Occur; e.g. 2500 values give groups of 1024, 1024
                    // and 452.
                    if (i != 0 && i % 1024 == 0) {
                        finalQuery.add(bq.build(), occur);
                        bq = new L9Builder();
                    }
                    bq.add(new TermQuery(new Term(field, (String) values.get(i))), occur);
                }
                // The last, possibly partial, group is added after the loop; an empty array yields
                // one empty inner group.
                finalQuery.add(bq.build(), occur);
                // Negative boosts were already clamped to 0 in getQuery; only exactly 1.0 skips
                // the BoostQuery wrapper.
                return (boost == 1.0f) ? finalQuery.build() : new BoostQuery(finalQuery.build(),boost);
            } else {
                BooleanQuery.Builder finalQuery = null;
                BooleanQuery.Builder bq = null;
                finalQuery = new BooleanQuery.Builder();
                bq = new BooleanQuery.Builder();
                for (int i = 0; i < values.length(); i++) {
                    // Same 1024-term grouping as the disableCoord branch, but built with the
                    // standard BooleanQuery.Builder.
                    if (i != 0 && i % 1024 == 0) {
                        finalQuery.add(bq.build(), occur);
                        bq = new BooleanQuery.Builder();
                    }
                    bq.add(new TermQuery(new Term(field, (String) values.get(i))), occur);
                }
                finalQuery.add(bq.build(), occur);
                return (boost == 1.0f) ? finalQuery.build() : new BoostQuery(finalQuery.build(),boost);
            }
        } catch (JSONException e) {
            LOGGER.info("JSONException at Criteria building ", e);
            throw new ParserException("Unable to form JSONArray from Criteria value string", e);
        }
    }

}
