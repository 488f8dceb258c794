/*
 * Turns each incoming token into a queue of output terms and then drains that queue one term per
 * incrementToken call, reading the next input token only once the queue is empty. When a token is
 * read, its attributes are captured once. Every queued term after the first restores that snapshot
 * and replaces only the term text and the position increment. The queue and the snapshot are
 * per-stream state, so reset must clear them before the stream is reused.
 */
package com.adventnet.zoho.search.dfslucene9;

import java.io.IOException;
import java.util.ArrayDeque;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

/**
 * Emits, for each token, its edge n-grams from minGram to maxGram code points, then the token
 * itself when preserveOriginal is set and its length is outside that range (as Lucene's
 * EdgeNGramTokenFilter does), then always the exact marker "##$token##$". Exact term, phrase and
 * fuzzy queries on edge-gram fields search that marker. Everything stays at the token's position
 * and offsets: the first output keeps the token's position increment and the rest get 0.
 */
public final class L9EdgeGramFilter extends TokenFilter {

	private static final String EXACT_MARKER = "##$";

	private final int minGram;
	private final int maxGram;
	private final boolean preserveOriginal;
	private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
	private final PositionIncrementAttribute posIncAtt = addAttribute(PositionIncrementAttribute.class);
	/**
	 * Output terms still owed for the current input token; while it is non-empty, no new input
	 * token is read.
	 */
	private final ArrayDeque<String> pending = new ArrayDeque<>();
	/**
	 * The current input token's attributes, captured before its term text is overwritten, so later
	 * outputs reuse its offsets and type.
	 */
	private State state;

	public L9EdgeGramFilter(TokenStream input, int minGram, int maxGram, boolean preserveOriginal) {
		super(input);
		this.minGram = minGram;
		this.maxGram = maxGram;
		this.preserveOriginal = preserveOriginal;
	}

	@Override
	public boolean incrementToken() throws IOException {
		if (pending.isEmpty()) {
			if (!input.incrementToken()) {
				return false;
			}
			String token = termAtt.toString();
			// Lengths are counted in code points, so a character outside the BMP counts as one.
			int length = token.codePointCount(0, token.length());
			// Example: "hello" with minGram 2 and maxGram 3 queues "he" and "hel". A token shorter
			// than minGram queues no grams. offsetByCodePoints keeps surrogate pairs whole.
			for (int gram = minGram; gram <= Math.min(maxGram, length); gram++) {
				pending.add(token.substring(0, token.offsetByCodePoints(0, gram)));
			}
			// Continuing the example, "hello" is 5 long, above maxGram 3, so with preserveOriginal
			// "hello" is queued next, then "##$hello##$".
			if (preserveOriginal && (length < minGram || length > maxGram)) {
				pending.add(token);
			}
			pending.add(EXACT_MARKER + token + EXACT_MARKER);
			// Captured before the term is replaced with the first queued output, so the snapshot
			// still holds the input token's term and position increment.
			state = captureState();
		} else {
			// Restoring brings back the input token's offsets and other attributes, and setting
			// the increment to 0 afterwards stacks this output on the first one.
			restoreState(state);
			posIncAtt.setPositionIncrement(0);
		}
		// Each call emits exactly one queued term. The marker is always queued, so the queue is
		// never empty here.
		termAtt.setEmpty().append(pending.poll());
		return true;
	}

	@Override
	public void reset() throws IOException {
		super.reset();
		// Terms left over from a stream that was abandoned mid-token would otherwise come out at
		// the start of the next input.
		pending.clear();
		state = null;
	}
}
