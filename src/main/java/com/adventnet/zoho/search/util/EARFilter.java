/*
 * Encrypts every term that passes through an analysis chain, using the cipher given at
 * construction for each token. Each call pulls one token from the wrapped stream and rewrites only
 * its term text.
 */
package com.adventnet.zoho.search.util;

import com.adventnet.zoho.search.internal.ZSComponent;

import java.io.IOException;

import javax.crypto.Cipher;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * Replaces each term by its encrypted form, made by the same client call that FieldPreprocessor
 * uses on query terms, so an encrypted query term equals the indexed one. Positions, offsets and
 * types pass through unchanged.
 */
public final class EARFilter extends TokenFilter {

	private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
	private final Cipher cipher;

	public EARFilter(TokenStream input, Cipher cipher) {
		super(input);
		this.cipher = cipher;
	}

	@Override
	public boolean incrementToken() throws IOException {
		// At the end of input the term is left untouched, and returning false ends the stream.
		if (!input.incrementToken()) {
			return false;
		}
		try {
			// The term buffer is read as a string and replaced whole, so the token's term length
			// becomes that of the encrypted text.
			String encrypted = ZSComponent.getEnDecryptClient().encrypt(cipher, termAtt.toString());
			termAtt.setEmpty().append(encrypted);
		} catch (Exception e) {
			throw new IOException("Term could not be encrypted", e);
		}
		return true;
	}
}
