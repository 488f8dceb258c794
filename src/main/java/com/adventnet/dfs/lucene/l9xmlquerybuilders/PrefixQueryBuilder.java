/*
 * Turns an XML element with a fieldName attribute and a text value into a prefix search, choosing
 * the shape by what the FieldPreprocessor reports about the field. Edge-gram and migration fields
 * become a SHOULD disjunction of exact TermQuery lookups on the encrypted value and its
 * ##$-wrapped form, sometimes alongside a plain PrefixQuery. all_fields during migration also
 * searches enc_all_fields. All other fields get one PrefixQuery on the possibly encrypted value,
 * with optional boost and top-terms rewrite.
 */
package com.adventnet.dfs.lucene.l9xmlquerybuilders;

import com.adventnet.zoho.search.dfslucenecommon.FieldPreprocessor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.xml.DOMUtils;
import org.apache.lucene.queryparser.xml.ParserException;
import org.apache.lucene.queryparser.xml.QueryBuilder;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.w3c.dom.Element;

public class PrefixQueryBuilder implements QueryBuilder {
    private static final Log LOGGER = LogFactory.getLog("com.adventnet.zoho.search.querybuilder.xmlbuilders.PrefixQueryBuilder");
    private FieldPreprocessor fieldPreprocessor;

    public PrefixQueryBuilder() {
    }

    public PrefixQueryBuilder(FieldPreprocessor fieldPreprocessor) {
        this.fieldPreprocessor = fieldPreprocessor;
    }

    public Query getQuery(Element element) throws ParserException {
        String field = DOMUtils.getAttributeWithInheritanceOrFail(element, "fieldName");
        String value = DOMUtils.getNonBlankTextOrFail(element);
        // These lookups run before any null check, so this builder must be constructed with a
        // non-null FieldPreprocessor.
        boolean isEdgeGramField = fieldPreprocessor.isEdgeGramField(field);
        boolean isEarEdgeGramMigrationField = fieldPreprocessor.isEarEdgeGramMigrationField(field);
        boolean isEarMigrationField = fieldPreprocessor.isEarMigrationField(field);
        boolean isPlainTextEarEdgeGramMigrationField = fieldPreprocessor.isPlainTextEarEdgeGramMigrationField(field);
        try {
            // The edge-gram and all_fields paths return early without boost or rewrite handling;
            // only other fields reach the PrefixQuery below.
            if(isEdgeGramField || isEarEdgeGramMigrationField || isEarMigrationField || isPlainTextEarEdgeGramMigrationField){
                return getEdgeGramQuery(field, value, isEarMigrationField, isPlainTextEarEdgeGramMigrationField);
            }
            else if(field.equals("all_fields") && fieldPreprocessor.isEarEdgeGramMigrationField("enc_all_fields")){
                return getAllFieldsMigrationQuery(value);
            }
            else
                value = fieldPreprocessor != null ?fieldPreprocessor.checkAndEncryptQuery(field, value):value;
        } catch (ParseException parseException) {
            throw new ParserException("EAR RelatedException when building PharseQuery", parseException);
        }
        PrefixQuery pq = new PrefixQuery(new Term(field, value));
        float boost = DOMUtils.getAttribute(element, "boost", 1.0F);
        boost = ExtendedCoreParser.getAbsBoost(boost);
        String rewriteMethod = DOMUtils.getAttribute(element, "rewriteMethod", null);
        if (rewriteMethod != null) {
            int rewriteSize = DOMUtils.getAttribute(element, "rewriteSize", 50);
            // Top-terms rewrites apply only to non-Ear fields. An Ear field or an unrecognized
            // method name keeps the default rewrite, and rewriteSize defaults to 50.
            if((rewriteMethod.equals("TopTermsBoostOnlyBooleanQueryRewrite")) && !fieldPreprocessor.isEarField(field))
                pq.setRewriteMethod(new org.apache.lucene.search.MultiTermQuery.TopTermsBoostOnlyBooleanQueryRewrite(rewriteSize));
            else if((rewriteMethod.equals("TopTermsScoringBooleanQueryRewrite")) && !fieldPreprocessor.isEarField(field))
                pq.setRewriteMethod(new org.apache.lucene.search.MultiTermQuery.TopTermsScoringBooleanQueryRewrite(rewriteSize));
        }
        return boost==1.0f?pq:new BoostQuery(pq,boost);
    }
    
    /**
     * Uses exact TermQuery lookups on the encrypted value instead of PrefixQuery expansion. Ear
     * migration fields pair that term with a plain PrefixQuery on the raw value and return before
     * the ##$ term is added. Plain-text edge-gram migration fields get all three clauses.
     */
    private Query getEdgeGramQuery(String field, String value, boolean isEarMigrationField, boolean isPlainTextEarEdgeGramMigrationField) throws ParseException {
        String exactValue = "##$"+value+"##$";
        BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();
        String processedValue = fieldPreprocessor != null ? fieldPreprocessor.checkAndEncryptQuery(field, value) : value;
        Query edgeGramQuery = new TermQuery(new Term(field, processedValue));
        finalQuery.add(new BooleanClause(edgeGramQuery, BooleanClause.Occur.SHOULD));
        if(isEarMigrationField) {
            Query prefixQuery = new PrefixQuery(new Term(field, value));
            finalQuery.add(new BooleanClause(prefixQuery, BooleanClause.Occur.SHOULD));
            return finalQuery.build();
        }
        exactValue = fieldPreprocessor != null ? fieldPreprocessor.checkAndEncryptQuery(field, exactValue) : exactValue;
        Query exactQuery = new TermQuery(new Term(field, exactValue));
        finalQuery.add(new BooleanClause(exactQuery, BooleanClause.Occur.SHOULD));
        if(isPlainTextEarEdgeGramMigrationField) { //plain prefix query added
            Query prefixQuery = new PrefixQuery(new Term(field, value));
            finalQuery.add(new BooleanClause(prefixQuery, BooleanClause.Occur.SHOULD));
        }
        return finalQuery.build();
    }

    /**
     * The value is searched three ways as SHOULD clauses: a plain prefix on all_fields, plus exact
     * encrypted terms for the value and its ##$ form on enc_all_fields. The plain clause is added
     * before value is reassigned, so it keeps the unencrypted text.
     */
    private Query getAllFieldsMigrationQuery(String value) throws ParseException{
        String exactValue = "##$"+value+"##$";
        BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();
        finalQuery.add(new BooleanClause(new PrefixQuery(new Term("all_fields", value)), BooleanClause.Occur.SHOULD));
        value = fieldPreprocessor != null ? fieldPreprocessor.checkAndEncryptQuery("enc_all_fields", value) : value;
        finalQuery.add(new BooleanClause(new TermQuery(new Term("enc_all_fields", value)), BooleanClause.Occur.SHOULD));
        exactValue = fieldPreprocessor != null ? fieldPreprocessor.checkAndEncryptQuery("enc_all_fields", exactValue) : exactValue;
        Query exactQuery = new TermQuery(new Term("enc_all_fields", exactValue));
        finalQuery.add(new BooleanClause(exactQuery, BooleanClause.Occur.SHOULD));
        return finalQuery.build();
    }
}
