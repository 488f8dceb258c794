/*
 * Analyzer that splits field text on matches of SearchDFSConstants.SEMICOLON_PATTERN and
 * lowercases each token, the same way for every field name.
 */
package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.util.SearchDFSConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.pattern.PatternTokenizer;

public class SemiColonAnalyzer extends Analyzer {
    public static final Log LOGGER = LogFactory.getLog("com.adventnet.zoho.search.dfslucene9.L9SemiColonAnalyzer");

    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
        // Group -1 makes PatternTokenizer emit the text between matches rather than the matches
        // themselves, and it drops empty tokens.
        Tokenizer pTokenizer = new PatternTokenizer(SearchDFSConstants.SEMICOLON_PATTERN, -1);
        TokenStream stream = new LowerCaseFilter(pTokenizer);
        return new TokenStreamComponents(pTokenizer, stream);
    }
}
