package com.adventnet.zoho.search.util;

import javax.crypto.Cipher;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;

/**
 * This class is extends {@link Analyzer}
 * 
 * Instances of this class will encrypt all tokens of the desired field when
 * tokenization happens. This analyzer uses {@link KeywordTokenizer as
 * tokenizer} and {@link LowerCaseFilter as tokenFilter} in it.
 *
 * @see KeywordTokenizer
 * @see LowerCaseFilter
 *
 */
public class L9EARCaseInsenstiveKeywordAnalyzer extends Analyzer {

	private Cipher cipher = null;

	public L9EARCaseInsenstiveKeywordAnalyzer(Cipher cipher) {
		this.cipher = cipher;
	}

	@Override
	protected TokenStreamComponents createComponents(String fieldName) {
		// KeywordTokenizer emits the whole field value as one token, so the value is lowercased
		// and then encrypted as a single term. Every EARFilter built here gets this same Cipher.
		final KeywordTokenizer src = new KeywordTokenizer();
		TokenStream tok = new LowerCaseFilter(src);
		tok = new EARFilter(tok, this.cipher);
		return new TokenStreamComponents(src, tok);
	}

}
