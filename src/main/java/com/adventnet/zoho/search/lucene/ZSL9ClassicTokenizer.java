/*
 * Splits text into tokens by running a private ClassicTokenizer over this tokenizer's reader. On
 * reset the pending reader is passed to the delegate, and incrementToken advances the delegate and
 * copies its attributes across. end and close are forwarded so the delegate's final offset and
 * life cycle match this tokenizer's.
 */
package com.adventnet.zoho.search.lucene;

import java.io.IOException;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.classic.ClassicTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;

/**
 * Tokenizes exactly as Lucene's ClassicTokenizer, which does the work: this tokenizer hands its
 * reader to one and copies each token's term, offsets, position increment and type. The types are
 * ClassicTokenizer's, so ClassicFilter and L9EmailFilter (TOKEN_TYPES[ClassicTokenizer.EMAIL], "&lt;EMAIL&gt;") match
 * them.
 */
public final class ZSL9ClassicTokenizer extends Tokenizer {

	/**
	 * The same array object as ClassicTokenizer's, so a type looked up here compares equal to the
	 * type strings the delegate sets.
	 */
	public static final String[] TOKEN_TYPES = ClassicTokenizer.TOKEN_TYPES;

	/**
	 * One delegate for this tokenizer's whole life, reused for every reader.
	 */
	private final ClassicTokenizer delegate = new ClassicTokenizer();

	public ZSL9ClassicTokenizer() {
		// The delegate's attributes, all held by one PackedTokenAttributeImpl, must exist here
		// too for copyTo.
		addAttribute(CharTermAttribute.class);
		addAttribute(OffsetAttribute.class);
		addAttribute(PositionIncrementAttribute.class);
		addAttribute(TypeAttribute.class);
	}

	/**
	 * Longer tokens are dropped, as in ClassicTokenizer.
	 */
	public void setMaxTokenLength(int length) {
		delegate.setMaxTokenLength(length);
	}

	@Override
	public boolean incrementToken() throws IOException {
		// Attributes are cleared first, so when the delegate has no more tokens no stale term is
		// left behind.
		clearAttributes();
		if (!delegate.incrementToken()) {
			return false;
		}
		// Copies the delegate's current attribute values into this tokenizer's attributes.
		delegate.copyTo(this);
		return true;
	}

	@Override
	public void reset() throws IOException {
		super.reset();
		// Must come after super.reset, which moves the reader passed to setReader into input.
		// Before that, input holds no usable reader.
		delegate.setReader(input);
		delegate.reset();
	}

	@Override
	public void end() throws IOException {
		super.end();
		// The delegate's end sets the final offset, and copying it across lets consumers see where
		// the text ended.
		delegate.end();
		delegate.copyTo(this);
	}

	@Override
	public void close() throws IOException {
		// The delegate must be closed before its next setReader, which Lucene's Tokenizer rejects
		// on a tokenizer that is still open.
		delegate.close();
		super.close();
	}
}
