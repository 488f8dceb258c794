/*
 * Builds the plain, unencrypted analysis chain: tokenizer, classic filter and lower-casing, then
 * optional stop-word, synonym and email-split stages, then utr30 folding limited to Greek and
 * Latin. The constructors decide which optional stages are on. The stop filter runs only for a
 * non-empty stop set, the synonym filter only when a builder is given, and the email split follows
 * its flag. normalize() gives a separate path that only lower-cases.
 */
package com.adventnet.zoho.search.util;

import com.adventnet.zoho.search.lucene.ZSL9ClassicTokenizer;
import com.ibm.icu.text.FilteredNormalizer2;
import com.ibm.icu.text.Normalizer2;
import com.ibm.icu.text.UnicodeSet;

import java.io.Reader;
import java.io.StringReader;
import java.util.logging.Logger;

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

public class L9ZohoSearchAnalyzer extends StopwordAnalyzerBase {

	/**
	 * The folding data is loaded once, when the class is initialised, and every instance and every
	 * createComponents call shares it.
	 */
	private static Normalizer2 normalizer2 = Normalizer2.getInstance(
			ICUFoldingFilter.class.getResourceAsStream("utr30.nrm"), "utr30", Normalizer2.Mode.COMPOSE);

	private static final CharArraySet ELISION_CHAR_ARRAY_SET = new CharArraySet(
			SearchDFSConstants.ELISION_CHAR_LIST, true);
	public static final Logger LOGGER = Logger.getLogger(L9ZohoSearchAnalyzer.class.getName());
	private boolean applyEmailFilter =true ;
	private boolean indexEmailFilter =false ;
	private boolean synonymFilter = false;
	private boolean stopFilter = false;
	private SynonymMap synonymMap = null;

	/**
	 * The empty Reader gives an empty stop set, so stopFilter stays false and no stop filter is
	 * added.
	 */
	public L9ZohoSearchAnalyzer(boolean applyEmailFilter, boolean indexEmailFilter) throws Exception {
		// First Parameter is Stop Words List
		this(loadStopwordSet(new StringReader("")), applyEmailFilter, indexEmailFilter, null);
	}

	public L9ZohoSearchAnalyzer(boolean applyEmailFilter, boolean indexEmailFilter, SynonymMap.Builder synonymMapBuilder) throws Exception {
		this(loadStopwordSet(new StringReader("")), applyEmailFilter, indexEmailFilter, synonymMapBuilder);
	}

	/**
	 * The synonym map is built once here, and any failure from build() is thrown out of the
	 * constructor. Later changes to the builder do not affect this analyzer.
	 */
	public L9ZohoSearchAnalyzer(CharArraySet stopWords, boolean applyEmailFilter, boolean indexEmailFilter, SynonymMap.Builder synonymMapBuilder) throws Exception {
		super(stopWords);
		this.applyEmailFilter = applyEmailFilter;
		this.indexEmailFilter = indexEmailFilter;
		if(synonymMapBuilder != null){
			synonymMap = synonymMapBuilder.build();
			synonymFilter = true;
		}
		// With an empty set the StopFilter stage is left out entirely, not built over an empty
		// set.
		if(stopWords.size() > 0){
			stopFilter = true;
		}
	}

	/**
	 * Uses the default settings: email split on, whole-address tokens off, no synonyms.
	 */
	public L9ZohoSearchAnalyzer(final Reader stopwords) throws Exception {
		this(loadStopwordSet(stopwords),true,false,null);
	}

	/**
	 * Normalizes terms by lower-casing them with {@link LowerCaseFilter}.
	 */
	@Override
	protected TokenStream normalize(String fieldName, TokenStream in) {
		// Only lower-cases, so terms that go through this path skip the utr30 folding that indexed
		// terms get in createComponents.
		return new LowerCaseFilter(in);
	}

	@Override
	protected TokenStreamComponents createComponents(final String fieldName) {
		final ZSL9ClassicTokenizer src = new ZSL9ClassicTokenizer();
		src.setMaxTokenLength(ClassicAnalyzer.DEFAULT_MAX_TOKEN_LENGTH);
		TokenStream tok = new ClassicFilter(src);
		tok = new LowerCaseFilter(tok);
		// tok keeps the fixed front of the chain, while stream collects the optional stages. tok
		// is set again further down to the folded end of the chain.
		TokenStream stream = tok;

		if(stopFilter){
			stream = new StopFilter(stream, stopwords);
		}
		if(synonymFilter){
			// Synonyms run after stop removal and before the email split, so an email token is
			// matched against the map as one whole address. The third argument makes matching
			// ignore case.
			stream = new SynonymFilter(stream, synonymMap, true);
		}
		if(applyEmailFilter){
			stream = new L9EmailFilter(stream, indexEmailFilter);
		}
		UnicodeSet unicodeSet = new UnicodeSet().applyPattern("[[:Greek:][:Latin:]]");
		Normalizer2 normalizeFilter = new FilteredNormalizer2(normalizer2 ,unicodeSet );
		// Folding comes after every optional stage, so synonym output and email pieces are folded
		// too.
		tok = new ICUNormalizer2Filter(stream, normalizeFilter);
		// The tokenizer is reused through setReader, so the maximum token length is applied again
		// each time.
		return new TokenStreamComponents(r -> {
			src.setMaxTokenLength(ClassicAnalyzer.DEFAULT_MAX_TOKEN_LENGTH);
			src.setReader(r);
		}, tok);
	}
}
