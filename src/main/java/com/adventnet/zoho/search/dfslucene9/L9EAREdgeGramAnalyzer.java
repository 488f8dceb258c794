/*
 * An analyzer whose chain tokenizes with ZSL9ClassicTokenizer, applies ClassicFilter, lowercases,
 * removes the stop words read from the given Reader, and optionally runs L9EmailFilter. It then
 * folds Greek and Latin characters with the ICU utr30 data and ends in L9EAREdgeGramFilter, which
 * holds the given Cipher. Normalizing a single query term only lowercases it, so it skips the
 * stop, folding and cipher steps of the full chain.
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

public class L9EAREdgeGramAnalyzer extends StopwordAnalyzerBase
{
    /**
     * Loaded once for the class from the utr30.nrm data beside ICUFoldingFilter, and shared by
     * every instance.
     */
    private static Normalizer2 normalizer2 =
    Normalizer2.getInstance(
    ICUFoldingFilter.class.getResourceAsStream("utr30.nrm"),
    "utr30",
    Normalizer2.Mode.COMPOSE);

    private Cipher cipher;
    private boolean applyEmailFilter;
    private boolean applyIndexEmailFilter;

	public L9EAREdgeGramAnalyzer(Reader stopwords, Cipher cipher, boolean applyEmailFilter, boolean applyIndexEmailFilter) throws Exception {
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

		final ZSL9ClassicTokenizer src = new ZSL9ClassicTokenizer();
		src.setMaxTokenLength(ClassicAnalyzer.DEFAULT_MAX_TOKEN_LENGTH);
		TokenStream tok = new ClassicFilter(src);
		tok = new LowerCaseFilter(tok);
		// StopFilter receives lowercased tokens, so the stop list is matched against lowercased
		// text.
		tok = new StopFilter(tok, stopwords);
		if (applyEmailFilter) {
			tok = new L9EmailFilter(tok, this.applyIndexEmailFilter);
		}
		// Folding is limited to Greek and Latin characters; characters of other scripts pass
		// through unchanged.
		final UnicodeSet unicodeSet = new UnicodeSet().applyPattern("[[:Greek:][:Latin:]]");
		final Normalizer2 normalizeFilter = new FilteredNormalizer2(normalizer2, unicodeSet);
		tok = new ICUNormalizer2Filter(tok, normalizeFilter);
		tok = new L9EAREdgeGramFilter(tok, 2, 255, true, this.cipher);
		// On each reuse the Analyzer calls this consumer with the new Reader; the maximum token
		// length is set again before the reader is attached.
		return new Analyzer.TokenStreamComponents(reader -> {
			src.setMaxTokenLength(ClassicAnalyzer.DEFAULT_MAX_TOKEN_LENGTH);
			src.setReader(reader);
		}, tok);

	}

}
