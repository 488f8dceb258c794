/*
 * Builds a Lucene analysis chain that tokenizes, lowercases and removes stop words, optionally
 * runs L9EmailFilter, folds Greek and Latin characters with ICU utr30 data, and passes every token
 * through EARFilter with the cipher held by the instance. The stop word set is loaded once in the
 * constructor. createComponents builds a new chain whenever Lucene needs one for a field, and
 * normalize only lowercases.
 */
package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.lucene.ZSL9ClassicTokenizer;
import com.adventnet.zoho.search.util.EARFilter;
import com.adventnet.zoho.search.util.L9EmailFilter;
import com.ibm.icu.text.FilteredNormalizer2;
import com.ibm.icu.text.Normalizer2;
import com.ibm.icu.text.UnicodeSet;

import java.io.Reader;
import java.util.logging.Logger;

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
 * Analyzer whose last stage is com.adventnet.zoho.search.util.EARFilter, applied with the given cipher.
 */
public class L9EARMigrationAnalyzer extends StopwordAnalyzerBase {
    public static final Logger LOGGER = Logger.getLogger(L9EARMigrationAnalyzer.class.getName());
    private Cipher cipher;
    /**
     * The two-argument constructor keeps these defaults, so L9EmailFilter runs with false as its
     * second argument.
     */
    private boolean applyEmailFilter = true;
    private boolean indexEmailFilter = false;

    public L9EARMigrationAnalyzer(Reader stopwords, Cipher cipher) throws Exception {
        super(loadStopwordSet(stopwords));
        this.cipher = cipher;
    }

    public L9EARMigrationAnalyzer(Reader stopwords, Cipher cipher, boolean applyEmailFilter, boolean indexEmailFilter) throws Exception {
        super(loadStopwordSet(stopwords));
        this.applyEmailFilter = applyEmailFilter;
        this.indexEmailFilter = indexEmailFilter;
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
        tok = new StopFilter(tok, stopwords);
        if (applyEmailFilter) {
            tok = new L9EmailFilter(tok, indexEmailFilter);
        }
        UnicodeSet unicodeSet = new UnicodeSet().applyPattern("[[:Greek:][:Latin:]]");
        // The utr30 data is read from ICUFoldingFilter's resources each time createComponents
        // runs. FilteredNormalizer2 applies folding only to characters in the Greek and Latin set
        // and leaves other scripts unchanged.
        Normalizer2 normalizeFilter = new FilteredNormalizer2(Normalizer2.getInstance(ICUFoldingFilter.class.getResourceAsStream("utr30.nrm"), "utr30", Normalizer2.Mode.COMPOSE), unicodeSet);
        tok = new ICUNormalizer2Filter(tok, normalizeFilter);
        // EARFilter comes last, so it receives tokens that are already lowercased, stop-filtered
        // and folded.
        tok = new EARFilter(tok, cipher);
        // Lucene calls this consumer each time it reuses the cached chain for new input, so the
        // max token length is set again before the reader is swapped in.
        return new Analyzer.TokenStreamComponents(r -> {
            src.setMaxTokenLength(ClassicAnalyzer.DEFAULT_MAX_TOKEN_LENGTH);
            src.setReader(r);
        }, tok);
    }
}
