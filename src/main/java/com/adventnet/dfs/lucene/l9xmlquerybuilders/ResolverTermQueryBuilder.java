/*
 * Keeps TermQueryBuilder's construction and supplies getTermQuery, so term lookups built through
 * that hook become an L9ResolverTermQuery on the given field and value.
 */
package com.adventnet.dfs.lucene.l9xmlquerybuilders;

import com.adventnet.zoho.search.dfslucenecommon.FieldPreprocessor;

import java.util.Map;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.L9ResolverTermQuery;
import org.apache.lucene.search.Query;

public class ResolverTermQueryBuilder extends TermQueryBuilder{

    public ResolverTermQueryBuilder(Map numericFieldsMap, FieldPreprocessor fieldPreprocessor, PayloadQueryFields payloadQueryFields) {
        super(numericFieldsMap, fieldPreprocessor, payloadQueryFields);
    }
    protected Query getTermQuery(String field, String value){
        return new L9ResolverTermQuery(new Term(field,value));
    }
}
