/*
 * TermQueryBuilder variant that keeps the parent's constructor inputs and element parsing but
 * changes the per-term query type.
 */
package com.adventnet.dfs.lucene.l9xmlquerybuilders;

import com.adventnet.zoho.search.dfslucenecommon.FieldPreprocessor;

import java.util.Map;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.L9EqualScoreTermQuery;
import org.apache.lucene.search.Query;

public class EqualScoreTermQueryBuilder extends TermQueryBuilder {

    public EqualScoreTermQueryBuilder(Map numericFieldsMap, FieldPreprocessor fieldPreprocessor, PayloadQueryFields payloadQueryFields) {
        super(numericFieldsMap, fieldPreprocessor, payloadQueryFields);
    }

    @Override
    protected Query getTermQuery(String field, String value) {
        return new L9EqualScoreTermQuery(new Term(field, value));
    }

}
