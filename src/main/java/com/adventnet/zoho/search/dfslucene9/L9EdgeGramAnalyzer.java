/*
 * Builds a Lucene analysis chain that tokenizes and lowercases text, then optionally removes stop
 * words, expands synonyms and runs L9EmailFilter. It then folds Greek and Latin characters with
 * ICU utr30 data and ends with L9EdgeGramFilter. The constructors fix which optional stages exist
 * by setting flags, and createComponents reads those flags each time it builds a chain. normalize,
 * which is used for query-side terms, only lowercases.
 */
package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.lucene.ZSL9ClassicTokenizer;
import com.adventnet.zoho.search.util.L9EmailFilter;
import com.ibm.icu.text.FilteredNormalizer2;
import com.ibm.icu.text.Normalizer2;
import com.ibm.icu.text.UnicodeSet;

import java.io.StringReader;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.StopwordAnalyzerBase;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.classic.ClassicAnalyzer;
import org.apache.lucene.analysis.classic.ClassicFilter;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.icu.ICUFoldingFilter;
import org.apache.lucene.analysis.icu.ICUNormalizer2Filter;
import org.apache.lucene.analysis.synonym.SynonymFilter;
import org.apache.lucene.analysis.synonym.SynonymMap;

public class L9EdgeGramAnalyzer extends StopwordAnalyzerBase {
    /**
     * The utr30 data is loaded once per class and shared by every chain. Each chain only wraps it
     * in its own FilteredNormalizer2.
     */
    private static Normalizer2 normalizer2 = Normalizer2.getInstance(ICUFoldingFilter.class.getResourceAsStream("utr30.nrm"), "utr30", Normalizer2.Mode.COMPOSE);
    public static final Logger LOGGER = Logger.getLogger(L9EdgeGramAnalyzer.class.getName());

    private boolean applyEmailFilter;
    private boolean applyIndexEmailFilter;

    private boolean synonymFilter = false;

    private boolean stopFilter = false;

    private SynonymMap synonymMap = null;

    public L9EdgeGramAnalyzer(boolean applyEmailFilter, boolean applyIndexEmailFilter) throws Exception {
        // An empty reader yields an empty stop word set, so stopFilter stays false and no
        // StopFilter is added.
        this(loadStopwordSet(new StringReader("")), applyEmailFilter, applyIndexEmailFilter, null);
    }

    public L9EdgeGramAnalyzer(boolean applyEmailFilter, boolean applyIndexEmailFilter, SynonymMap.Builder synonymMapBuilder) throws Exception {
        this(loadStopwordSet(new StringReader("")), applyEmailFilter, applyIndexEmailFilter, synonymMapBuilder);
    }

    public L9EdgeGramAnalyzer(CharArraySet stopWords, boolean applyEmailFilter, boolean applyIndexEmailFilter, SynonymMap.Builder synonymMapBuilder) throws Exception {
        super(stopWords);
        this.applyEmailFilter = applyEmailFilter;
        this.applyIndexEmailFilter = applyIndexEmailFilter;
        // The builder is turned into a map once, here. A null builder leaves synonymMap null and
        // the synonym stage off.
        if (synonymMapBuilder != null) {
            this.synonymMap = synonymMapBuilder.build();
            synonymFilter = true;
        }


        // Stop filtering is switched on only for a non-empty set. Passing an empty CharArraySet
        // through the four-argument constructor has the same effect as the shorter constructors.
        if(stopWords.size() > 0){
            stopFilter = true;
        }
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

        if(stopFilter){
            tok = new StopFilter(tok,this.stopwords);
        }

        if (synonymFilter) {
            // The third argument makes synonym matching ignore case. Synonyms run after
            // StopFilter, so removed stop words are never matched.
            tok =  new SynonymFilter(tok,synonymMap,true);
        }

        if (applyEmailFilter) {
            tok = new L9EmailFilter(tok, applyIndexEmailFilter);
        }
        UnicodeSet unicodeSet = new UnicodeSet().applyPattern("[[:Greek:][:Latin:]]");
        // Only characters in the Greek and Latin set are folded. Other scripts pass through
        // untouched.
        Normalizer2 normalizeFilter = new FilteredNormalizer2(normalizer2, unicodeSet);
        tok = new ICUNormalizer2Filter(tok, normalizeFilter);
        // Edge grams are built last, from tokens that are already lowercased, synonym-expanded and
        // folded.
        tok = new L9EdgeGramFilter(tok, 2, 255, true);
        // On each reuse, the max token length is set again before the new reader is attached.
        return new TokenStreamComponents(r -> {
            src.setMaxTokenLength(ClassicAnalyzer.DEFAULT_MAX_TOKEN_LENGTH);
            src.setReader(r);
        }, tok);
    }
}
