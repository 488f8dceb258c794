/*
 * Builds a Lucene analysis chain that tokenizes, lowercases and always applies StopFilter with the
 * set read from the given reader, then optionally runs L9EmailFilter. It folds Greek and Latin
 * characters with a shared utr30 normalizer and ends with L9EAREdgeGramFilter, which receives the
 * instance's cipher. The constructor fixes the stop words, email flags and cipher, and
 * createComponents builds a chain from them whenever Lucene needs one. normalize only lowercases.
 */
package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.lucene.ZSL9ClassicTokenizer;
import com.adventnet.zoho.search.util.L9EmailFilter;
import com.ibm.icu.text.FilteredNormalizer2;
import com.ibm.icu.text.Normalizer2;
import com.ibm.icu.text.UnicodeSet;

import java.io.Reader;

import javax.crypto.Cipher;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.StopwordAnalyzerBase;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.classic.ClassicAnalyzer;
import org.apache.lucene.analysis.classic.ClassicFilter;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.icu.ICUFoldingFilter;
import org.apache.lucene.analysis.icu.ICUNormalizer2Filter;

/**
 * Analyzer whose last stage is L9EAREdgeGramFilter, applied with the given cipher.
 */
public class L9PlainTextEAREdgeGramMigrationAnalyzer extends StopwordAnalyzerBase {
    private static Normalizer2 normalizer2 = Normalizer2.getInstance(ICUFoldingFilter.class.getResourceAsStream("utr30.nrm"), "utr30", Normalizer2.Mode.COMPOSE);
    private Cipher cipher;
    private boolean applyEmailFilter;
    private boolean applyIndexEmailFilter;

    public L9PlainTextEAREdgeGramMigrationAnalyzer(Reader stopwords, Cipher cipher, boolean applyEmailFilter, boolean applyIndexEmailFilter) throws Exception {
        super(loadStopwordSet(stopwords));
        this.applyEmailFilter = applyEmailFilter;
        this.applyIndexEmailFilter = applyIndexEmailFilter;
        this.cipher = cipher;
    }

    @Override
    protected TokenStream normalize(String fieldName,TokenStream in) {
        return new LowerCaseFilter(in);
    }

    @Override
    protected Analyzer.TokenStreamComponents createComponents(String fieldName) {
        ZSL9ClassicTokenizer src = new ZSL9ClassicTokenizer();
        src.setMaxTokenLength(ClassicAnalyzer.DEFAULT_MAX_TOKEN_LENGTH);
        TokenStream tok = new ClassicFilter(src);
        tok = new LowerCaseFilter(tok);
        // This stage is always added. An empty stop word set simply lets every token through.
        tok = new StopFilter(tok, stopwords);
        if (applyEmailFilter) {
            tok = new L9EmailFilter(tok, applyIndexEmailFilter);
        }
        UnicodeSet unicodeSet = new UnicodeSet().applyPattern("[[:Greek:][:Latin:]]");
        // Only Greek and Latin characters are folded. Other characters reach the final stage as
        // they are.
        Normalizer2 normalizeFilter = new FilteredNormalizer2(normalizer2, unicodeSet);
        tok = new ICUNormalizer2Filter(tok, normalizeFilter);
        // The cipher stage is last, so it receives lowercased, stop-filtered and folded tokens.
        tok = new L9EAREdgeGramFilter(tok, 2, 255, true, cipher);
        // On reuse, the max token length is set again before the new reader is attached.
        return new Analyzer.TokenStreamComponents(r -> {
            src.setMaxTokenLength(ClassicAnalyzer.DEFAULT_MAX_TOKEN_LENGTH);
            src.setReader(r);
        }, tok);
    }

}
