/*
 * Builds a Lucene analysis chain that tokenizes and lowercases text, then optionally removes stop
 * words, expands synonyms and runs L9EmailFilter. It then folds Greek and Latin characters with
 * shared utr30 data and keeps only short prefixes of each token. The constructors set the flags
 * that createComponents checks for each new chain, and normalize only lowercases.
 */
package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.lucene.ZSL9ClassicTokenizer;
import com.adventnet.zoho.search.util.L9EmailFilter;
import com.ibm.icu.text.FilteredNormalizer2;
import com.ibm.icu.text.Normalizer2;
import com.ibm.icu.text.UnicodeSet;

import java.io.StringReader;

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
import org.apache.lucene.analysis.ngram.EdgeNGramTokenFilter;
import org.apache.lucene.analysis.synonym.SynonymFilter;
import org.apache.lucene.analysis.synonym.SynonymMap;

public class L9EdgeThreeGramAnalyzer extends StopwordAnalyzerBase {
    private static Normalizer2 normalizer2 = Normalizer2.getInstance(ICUFoldingFilter.class.getResourceAsStream("utr30.nrm"), "utr30", Normalizer2.Mode.COMPOSE);

    private boolean applyEmailFilter;
    private boolean synonymFilter = false;

    private boolean stopFilter = false;

    private SynonymMap synonymMap = null;

    public L9EdgeThreeGramAnalyzer(boolean applyEmailFilter) throws Exception {
        // An empty reader gives an empty stop word set, which leaves stopFilter false.
        this(loadStopwordSet(new StringReader("")), applyEmailFilter, null);
    }

    public L9EdgeThreeGramAnalyzer(boolean applyEmailFilter,  SynonymMap.Builder synonymMapBuilder) throws Exception {
        this(loadStopwordSet(new StringReader("")), applyEmailFilter, synonymMapBuilder);
    }

    public L9EdgeThreeGramAnalyzer(CharArraySet stopWords, boolean applyEmailFilter, SynonymMap.Builder synonymMapBuilder) throws Exception {
        super(stopWords);
        this.applyEmailFilter = applyEmailFilter;
        // A null builder keeps synonymMap null, so the synonym stage is never added.
        if (synonymMapBuilder != null) {
            this.synonymMap = synonymMapBuilder.build();
            synonymFilter = true;
        }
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
            tok = new StopFilter(tok, stopwords);
        }
        if (synonymFilter) {
            // Synonym matching ignores case and sees only tokens that survived StopFilter.
            tok = new SynonymFilter(tok,synonymMap,true);
        }
        if (applyEmailFilter) {
            // The single-argument L9EmailFilter constructor is used here, so no index flag is
            // passed.
            tok = new L9EmailFilter(tok);
        }
        UnicodeSet unicodeSet = new UnicodeSet().applyPattern("[[:Greek:][:Latin:]]");
        // Folding is limited to Greek and Latin characters. Tokens in other scripts reach the
        // n-gram stage unchanged.
        Normalizer2 normalizeFilter = new FilteredNormalizer2(normalizer2, unicodeSet);
        tok = new ICUNormalizer2Filter(tok, normalizeFilter);


        // Emits each token's prefixes of 1 to 3 characters and, with preserveOriginal false, drops
        // the full token. For example, "search" gives "s", "se" and "sea", and "ab" gives "a" and
        // "ab".
        tok = new EdgeNGramTokenFilter(tok, 1, 3, false);
        // Reused chains get the max token length again before the new reader is attached.
        return new TokenStreamComponents(r -> {
            src.setMaxTokenLength(ClassicAnalyzer.DEFAULT_MAX_TOKEN_LENGTH);
            src.setReader(r);
        }, tok);

    }
}
