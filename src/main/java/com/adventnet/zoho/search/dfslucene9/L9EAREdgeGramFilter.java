/*
 * Chains edge n-gram generation and encryption into one filter so an analyzer adds both with a
 * single wrapper.
 */
package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.util.EARFilter;

import java.io.IOException;

import javax.crypto.Cipher;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 * L9EdgeGramFilter followed by EARFilter: every n-gram, preserved original and exact marker is
 * encrypted whole, as the query side encrypts "##$term##$" and prefixes.
 */
public final class L9EAREdgeGramFilter extends TokenFilter {

	public L9EAREdgeGramFilter(TokenStream input, int minGram, int maxGram, boolean preserveOriginal, Cipher cipher) {
		// Grams are cut from plaintext before EARFilter sees them; in the reverse order they would
		// be cut out of ciphertext.
		super(new EARFilter(new L9EdgeGramFilter(input, minGram, maxGram, preserveOriginal), cipher));
	}

	@Override
	public boolean incrementToken() throws IOException {
		// Delegating is enough: a TokenFilter shares its attributes with its input, and reset, end
		// and close pass through by default.
		return input.incrementToken();
	}
}
