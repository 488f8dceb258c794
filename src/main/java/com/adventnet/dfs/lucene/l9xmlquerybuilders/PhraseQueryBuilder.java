/*
 * Builds a Lucene phrase query from an XML element whose text is a JSON array of terms. The array
 * elements fill the phrase positions in order, the field comes from the fieldName attribute
 * (inherited from ancestors if absent), and an optional boost applies. getQuery sends the request
 * to one of three private builders based on what the optional FieldPreprocessor reports about the
 * field. Migration fields get a SHOULD disjunction of plain, encrypted and ##$-wrapped phrase
 * variants. With the no-argument constructor the preprocessor is null, and every value goes into a
 * single phrase unchanged.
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
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.Element;

public class PhraseQueryBuilder implements QueryBuilder {
    private static final Log LOGGER = LogFactory.getLog("com.adventnet.zoho.search.querybuilder.xmlbuilders.PhraseQueryBuilder");
    /**
     * Null when built with the no-argument constructor; the migration builders are reached only
     * after getQuery has checked it for null.
     */
    private FieldPreprocessor fieldPreprocessor;

    public PhraseQueryBuilder() {
    }

    public PhraseQueryBuilder(FieldPreprocessor fieldPreprocessor) {
        this.fieldPreprocessor = fieldPreprocessor;
    }

    /**
     * A missing fieldName or blank text fails with ParserException. A JSONException from malformed
     * array text and a ParseException from checkAndEncryptQuery are both wrapped as
     * ParserException, so callers see one exception type.
     */
    public Query getQuery(Element element) throws ParserException {
        String field = DOMUtils.getAttributeWithInheritanceOrFail(element, "fieldName");
        String valuesInJSONArrayStr = DOMUtils.getNonBlankTextOrFail(element);
        boolean isEdgeGramMigrationField = fieldPreprocessor != null && fieldPreprocessor.isEdgeGramMigrationField(field);
        try {
            JSONArray values = new JSONArray(valuesInJSONArrayStr);
            float boost = DOMUtils.getAttribute(element, "boost", 1.0F);
            boost = ExtendedCoreParser.getAbsBoost(boost);
            if(!isEdgeGramMigrationField)
                return getPhraseQuery(boost, values, field);
            // The order of checks matters: an Ear migration field takes the two-variant path even
            // if it also qualifies below. all_fields additionally searches enc_all_fields with a
            // ##$ variant, and any other migration field falls through to
            // getEarEdgeGramMigrationPhraseQuery.
            if(fieldPreprocessor.isEarMigrationField(field)) {
                return getMigrationPhraseQuery(element, values, field, false);
            } if(field.equals("all_fields") && fieldPreprocessor.isEarEdgeGramMigrationField("enc_all_fields")) {
                return getMigrationPhraseQuery(element, values, field, true);
            }
            return getEarEdgeGramMigrationPhraseQuery(element, values, field);
        } catch (JSONException jsonException) {
            throw new ParserException("JSONException when building PharseQuery ", jsonException);
        } catch (ParseException parseException) {
            throw new ParserException("EAR related Exception when building PharseQuery", parseException);
        }
    }

    /**
     * Each JSON element becomes the next phrase position, stringified by concatenation so numbers
     * are accepted too. For an edge-gram field, ["foo","bar"] becomes the terms ##$foo##$ and
     * ##$bar##$, each then passed through checkAndEncryptQuery. A BoostQuery wrapper is added only
     * when the boost is not 1.
     */
    private Query getPhraseQuery(float boost, JSONArray values, String field) throws ParseException{
        org.apache.lucene.search.PhraseQuery.Builder pq = new org.apache.lucene.search.PhraseQuery.Builder();
        for (int i = 0; i < values.length(); i++) {
        	String value="" + values.get(i);
        
            if (fieldPreprocessor != null && fieldPreprocessor.isEdgeGramField(field))
                value ="##$"+ value +"##$";
            value = fieldPreprocessor != null ? fieldPreprocessor.checkAndEncryptQuery(field, value) : value;
            pq.add(new Term(field, value));
        }
        return boost==1.0f?pq.build():new BoostQuery(pq.build(),boost);
    }

    /**
     * The phrase matches either as typed on the original field or encrypted on expandField,
     * combined as SHOULD clauses so that either form matches. applyExactPattern adds a third,
     * encrypted ##$-wrapped phrase. Each clause carries the boost, not the outer BooleanQuery.
     */
    private Query getMigrationPhraseQuery(Element element, JSONArray values, String field, boolean applyExactPattern) throws ParseException {
        String expandField = field;
        if(field.equals("all_fields"))
            expandField = "enc_all_fields";
        float boost = DOMUtils.getAttribute(element, "boost", 1.0F);
        boost = ExtendedCoreParser.getAbsBoost(boost);
        BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();
        //---------Phrase Query-----------
        org.apache.lucene.search.PhraseQuery.Builder encEdgeGramPQ = new org.apache.lucene.search.PhraseQuery.Builder();
        org.apache.lucene.search.PhraseQuery.Builder encPQ = new org.apache.lucene.search.PhraseQuery.Builder();
        org.apache.lucene.search.PhraseQuery.Builder plainPQ = new org.apache.lucene.search.PhraseQuery.Builder();
        for (int i = 0; i < values.length(); i++) {
            String value="" + values.get(i);
            plainPQ.add(new Term(field, value));
            // Encryption is keyed on expandField, so all_fields values are encrypted as
            // enc_all_fields terms.
            String exactToken = fieldPreprocessor != null ? fieldPreprocessor.checkAndEncryptQuery(expandField, value) : value;
            encPQ.add(new Term(expandField, exactToken));
            if(applyExactPattern) {
                String edgeGramExactToken = "##$" + value + "##$";
                edgeGramExactToken = fieldPreprocessor != null ? fieldPreprocessor.checkAndEncryptQuery(expandField, edgeGramExactToken) : edgeGramExactToken;
                encEdgeGramPQ.add(new Term(expandField, edgeGramExactToken));
            }
        }
        finalQuery.add(new BooleanClause(new BoostQuery(encPQ.build(), boost), BooleanClause.Occur.SHOULD));
        finalQuery.add(new BooleanClause(new BoostQuery(plainPQ.build(), boost), BooleanClause.Occur.SHOULD));
        if(applyExactPattern)
            finalQuery.add(new BooleanClause(new BoostQuery(encEdgeGramPQ.build(), boost), BooleanClause.Occur.SHOULD));
        return finalQuery.build();
    }
    
    /**
     * The base phrase is plain when isPlainTextEarEdgeGramMigrationField holds and encrypted
     * otherwise, so only one of plainPQ and encPQ gets terms. The encrypted ##$-wrapped phrase is
     * always added.
     */
    private Query getEarEdgeGramMigrationPhraseQuery(Element element, JSONArray values, String field) throws ParseException {
        float boost = DOMUtils.getAttribute(element, "boost", 1.0F);
        boost = ExtendedCoreParser.getAbsBoost(boost);
        BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();
        org.apache.lucene.search.PhraseQuery.Builder plainPQ = new org.apache.lucene.search.PhraseQuery.Builder();
        org.apache.lucene.search.PhraseQuery.Builder encPQ = new org.apache.lucene.search.PhraseQuery.Builder();
        org.apache.lucene.search.PhraseQuery.Builder encEdgeGramPQ = new org.apache.lucene.search.PhraseQuery.Builder();
        
        for (int i = 0; i < values.length(); i++) {
            String value="" + values.get(i);
            if(fieldPreprocessor.isPlainTextEarEdgeGramMigrationField(field)) {
                plainPQ.add(new Term(field, value));
            }
            else {
                String encValue = fieldPreprocessor != null ? fieldPreprocessor.checkAndEncryptQuery(field, value) : value;
                encPQ.add(new Term(field, encValue));
            }
            String exactToken = "##$" + value + "##$";
            exactToken = fieldPreprocessor != null ? fieldPreprocessor.checkAndEncryptQuery(field, exactToken) : exactToken;
            encEdgeGramPQ.add(new Term(field, exactToken));
        }
        // This must match the check inside the loop, or an empty builder would be added instead of
        // the filled one.
        if(fieldPreprocessor.isPlainTextEarEdgeGramMigrationField(field))
            finalQuery.add(new BooleanClause(new BoostQuery(plainPQ.build(), boost), BooleanClause.Occur.SHOULD));
        else
            finalQuery.add(new BooleanClause(new BoostQuery(encPQ.build(), boost), BooleanClause.Occur.SHOULD));
        finalQuery.add(new BooleanClause(new BoostQuery(encEdgeGramPQ.build(), boost), BooleanClause.Occur.SHOULD));
        return finalQuery.build();
    }
}
