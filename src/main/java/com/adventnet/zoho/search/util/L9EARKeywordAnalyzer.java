package com.adventnet.zoho.search.util;

import javax.crypto.Cipher;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.KeywordTokenizer;

/**
 * This class is extends {@link Analyzer}
 * 
 * Instances of this class will encrypt all tokens of the desired field when
 * tokenization happens. This analyzer uses {@link KeywordTokenizer as
 * tokenizer} and {@link EARFilter as tokenFilter} in it. Tokens will be
 * encrypted using {@link Cipher} and this encrypted token will be added to the
 * field.
 *
 * @see KeywordTokenizer
 * @see EARFilter
 * @see Cipher
 *
 */
public class L9EARKeywordAnalyzer extends Analyzer {

	private Cipher cipher = null;

	public L9EARKeywordAnalyzer(Cipher cipher) {
		this.cipher = cipher;
	}

	@Override
	protected TokenStreamComponents createComponents(String fieldName) {
		final KeywordTokenizer src = new KeywordTokenizer();
		// Without lowercasing, the whole field value reaches EARFilter with its case intact, so
		// values differing only in case reach the cipher as different text. Every component set
		// shares this one Cipher.
		TokenStream tokenStream = new EARFilter(src, this.cipher);
		return new TokenStreamComponents(src, tokenStream);
	}

}
