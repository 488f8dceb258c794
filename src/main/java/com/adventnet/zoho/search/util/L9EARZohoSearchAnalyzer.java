/*
 * Builds an analysis chain whose last step encrypts every term with the given Cipher. The
 * tokenizer output passes through the classic filter, lower-casing, stop-word removal, an optional
 * email split and utr30 folding limited to Greek and Latin, and only then reaches EARFilter. Stop
 * words are read from the Reader once, at construction. By default email addresses are split, and
 * whole addresses are not indexed.
 */
package com.adventnet.zoho.search.util;

import com.adventnet.zoho.search.lucene.ZSL9ClassicTokenizer;
import com.ibm.icu.text.FilteredNormalizer2;
import com.ibm.icu.text.Normalizer2;
import com.ibm.icu.text.UnicodeSet;

import java.io.Reader;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.StopwordAnalyzerBase;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.classic.ClassicAnalyzer;
import org.apache.lucene.analysis.classic.ClassicFilter;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.icu.ICUFoldingFilter;
import org.apache.lucene.analysis.icu.ICUNormalizer2Filter;

public class L9EARZohoSearchAnalyzer extends StopwordAnalyzerBase {

	public static final Logger LOGGER = Logger.getLogger(L9EARZohoSearchAnalyzer.class.getName());
	private static final CharArraySet ELISION_CHAR_ARRAY_SET = new CharArraySet(SearchDFSConstants.ELISION_CHAR_LIST, true);
	private Cipher cipher;
	private boolean applyEmailFilter = true;
	private boolean indexEmailFilter = false;

	public L9EARZohoSearchAnalyzer(Reader stopwords, Cipher cipher) throws Exception {
		// loadStopwordSet reads the whole Reader here, so the Reader must still be open when this
		// constructor is called.
		super(loadStopwordSet(stopwords));
		this.cipher = cipher;
	}

	public L9EARZohoSearchAnalyzer(Reader stopwords, Cipher cipher, boolean applyEmailFilter,
			boolean indexEmailFilter) throws Exception {
		super(loadStopwordSet(stopwords));
		this.applyEmailFilter = applyEmailFilter;
		this.indexEmailFilter = indexEmailFilter;
		this.cipher = cipher;

	}

	@Override
	protected TokenStreamComponents createComponents(final String fieldName) {
		final ZSL9ClassicTokenizer src = new ZSL9ClassicTokenizer();
		src.setMaxTokenLength(ClassicAnalyzer.DEFAULT_MAX_TOKEN_LENGTH);
		TokenStream tok = new ClassicFilter(src);
		tok = new LowerCaseFilter(tok);
		// Stop words are removed before the email split, so the pieces of an address, such as
		// "com", are never checked against the stop list.
		tok = new StopFilter(tok, stopwords);
		if (applyEmailFilter) {
			tok = new L9EmailFilter(tok, indexEmailFilter);
		}
		// The normalizer data is loaded from the utr30.nrm resource on every createComponents
		// call. Characters outside Greek and Latin pass the FilteredNormalizer2 unfolded.
		UnicodeSet unicodeSet = new UnicodeSet().applyPattern("[[:Greek:][:Latin:]]");
		Normalizer2 normalizeFilter = new FilteredNormalizer2(
				Normalizer2.getInstance(ICUFoldingFilter.class.getResourceAsStream("utr30.nrm"), "utr30",
						Normalizer2.Mode.COMPOSE),
				unicodeSet);
		tok = new ICUNormalizer2Filter(tok, normalizeFilter);

		// EARFilter comes last, so the text it encrypts is the term after lower-casing and
		// folding, for example "É" folds to "e" first.
		tok = new EARFilter(tok, this.cipher);
		return new TokenStreamComponents(r -> {
			// setReader reuses this tokenizer, so DEFAULT_MAX_TOKEN_LENGTH is applied again on
			// each reuse.
			src.setMaxTokenLength(ClassicAnalyzer.DEFAULT_MAX_TOKEN_LENGTH);
			src.setReader(r);
		}, tok);
	}
}
