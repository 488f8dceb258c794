/*
 * Builds a Lucene query from one XML term element and picks one of three paths. A field mapped to
 * a payload analyzer gets a payload-scored term query. A numeric field gets an exact-value range
 * query. Any other field gets a plain term query, after its boost is made absolute and its value
 * goes through the field preprocessor's encryption check; edge-gram migration fields instead get a
 * disjunction of plain, encrypted and marked-exact terms. Every term clause is created through the
 * protected getTermQuery(field, value) hook.
 */
package com.adventnet.dfs.lucene.l9xmlquerybuilders;

import com.adventnet.zoho.search.dfslucene9.ExtendedPayloadTermQuery;
import com.adventnet.zoho.search.dfslucene9.PayloadScorer;
import com.adventnet.zoho.search.dfslucene9.RecruitPayloadScorer;
import com.adventnet.zoho.search.dfslucenecommon.Analyzers;
import com.adventnet.zoho.search.dfslucenecommon.FieldPreprocessor;

import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.index.Term;
import org.apache.lucene.queries.payloads.AveragePayloadFunction;
import org.apache.lucene.queries.payloads.PayloadFunction;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.xml.DOMUtils;
import org.apache.lucene.queryparser.xml.ParserException;
import org.apache.lucene.queryparser.xml.QueryBuilder;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.w3c.dom.Element;

public class TermQueryBuilder implements QueryBuilder {

    private static final Log LOGGER = LogFactory.getLog(TermQueryBuilder.class.getName());

    protected Map numericFieldsMap;
    protected FieldPreprocessor fieldPreprocessor;
    protected PayloadQueryFields payloadQueryFields;

    public TermQueryBuilder(Map numericFieldsMap, FieldPreprocessor fieldPreprocessor, PayloadQueryFields payloadQueryFields) {
        this.numericFieldsMap = numericFieldsMap;
        this.fieldPreprocessor = fieldPreprocessor;
        this.payloadQueryFields = payloadQueryFields;
    }

    public org.apache.lucene.search.Query getQuery(Element e) throws ParserException {
        String field = DOMUtils.getAttributeWithInheritanceOrFail(e, "fieldName");
        String value = DOMUtils.getNonBlankTextOrFail(e);
        // All four checks must pass for the payload path. The analyzer id is read by turning the
        // map value into a string and parsing it as an int, so a non-integer entry throws
        // NumberFormatException here, before the try. The element's boost is not read on this
        // path.
        if (payloadQueryFields != null && payloadQueryFields.getScoringDataObj() != null && payloadQueryFields.getPerFieldAnalyzerData().containsKey(field) && Analyzers.isPayloadAnalyzer(Integer.parseInt("" + payloadQueryFields.getPerFieldAnalyzerData().get(field)))) {
            try {
                LOGGER.debug("Forming ExtendedPayloadTermQuery");
                return getExtendedPayloadTermQuery(field, value);
            } catch (Exception e1) {
                LOGGER.info(Level.INFO, e1);
                throw new ParserException("Exception in payloadTermQuery formation", e1);
            }
        } else{
            if (numericFieldsMap != null && numericFieldsMap.containsKey(field)) {
                LOGGER.debug("Returning Numeric Query");
                // The value is both the lower and upper bound, both inclusive, so the range
                // matches that one number; the boost is passed as read, without getAbsBoost.
                return new RangeQueryBuilder(numericFieldsMap).getQuery(field, value, value, true, true, DOMUtils.getAttribute(e, "boost", 1.0f));
            } else {
                float boost = DOMUtils.getAttribute(e, "boost", 1.0f);
                boost = ExtendedCoreParser.getAbsBoost(boost);
                if (!fieldPreprocessor.isEdgeGramMigrationField(field)) {
                    return getTermQuery(boost, field, value);
                } else {
                    return getMigrationFieldTermQuery(boost, field, value);
                }
            }
        }
    }

    /**
     * Overridable hook behind every term clause in this class; callers pass the value already
     * marked and encrypted where they do that.
     */
    protected org.apache.lucene.search.Query getTermQuery(String field, String value) {
        return new TermQuery(new Term(field, value));
    }

    protected ExtendedPayloadTermQuery getExtendedPayloadTermQuery(String field, String fieldText) throws Exception {
        Term term = new Term(field, fieldText);
        // A new scorer is built for each query from the current scoring data and module id, and
        // AveragePayloadFunction combines the payload values it scores.
        PayloadScorer recruitPayloadScorer = new RecruitPayloadScorer(payloadQueryFields.getScoringDataObj(), payloadQueryFields.getModuleId());

        PayloadFunction payloadFunction = new AveragePayloadFunction();
        return new ExtendedPayloadTermQuery(term, payloadFunction, recruitPayloadScorer);
    }

    private org.apache.lucene.search.Query getTermQuery(float boost, String field, String value) throws ParserException {
        if (this.fieldPreprocessor.isEdgeGramField(field)) {
            // The marker is added before encryption, so the encrypted token covers the marked
            // form: for example, abc becomes ##$abc##$.
            value = "##$" + value + "##$";
        }
        try {
            value = fieldPreprocessor != null ? fieldPreprocessor.checkAndEncryptQuery(field, value) : value;
        } catch (ParseException e1) {
            throw new ParserException("EAR related exception when building TermQuery", e1);
        }
        Query tq = getTermQuery(field, value);
        // A boost of exactly 1 leaves the query bare; any other value wraps it in a BoostQuery.
        return boost == 1f ? tq : new BoostQuery(tq, boost);
    }

    private org.apache.lucene.search.Query getMigrationFieldTermQuery(float boost, String field, String value) throws ParserException {
        String expandField = field;
        // The encrypted and exact-token clauses use enc_all_fields for all_fields, while the plain
        // clause below still targets all_fields itself.
        if (field.equals("all_fields")) {
            expandField = "enc_all_fields";
        }
        // Up to three SHOULD clauses, each wrapped in a BoostQuery even at boost 1, so a match on
        // any one form is enough. If the preprocessor excludes all three, the result is an empty
        // BooleanQuery, which matches nothing.
        BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();
        if (!fieldPreprocessor.isEarEdgeGramMigrationField(field)) {
            Query tq = getTermQuery(field, value);
            finalQuery.add(new BooleanClause(new BoostQuery(tq, boost), BooleanClause.Occur.SHOULD));
        }
        try {
            if (!fieldPreprocessor.isPlainTextEarEdgeGramMigrationField(expandField)) {
                String encValue = fieldPreprocessor != null ? fieldPreprocessor.checkAndEncryptQuery(expandField, value) : value;
                Query encTQ = getTermQuery(expandField, encValue);
                finalQuery.add(new BooleanClause(new BoostQuery(encTQ, boost), BooleanClause.Occur.SHOULD));
            }
            if (!fieldPreprocessor.isEarMigrationField(expandField)) {
                String exactToken = "##$" + value + "##$";
                exactToken = fieldPreprocessor != null ? fieldPreprocessor.checkAndEncryptQuery(expandField, exactToken) : exactToken;
                Query edgeGramExactTQ = getTermQuery(expandField, exactToken);
                finalQuery.add(new BooleanClause(new BoostQuery(edgeGramExactTQ, boost), BooleanClause.Occur.SHOULD));
            }
        } catch (ParseException e1) {
            throw new ParserException("EARRelatedException when building TermQuery", e1);
        }
        return finalQuery.build();
    }
}
