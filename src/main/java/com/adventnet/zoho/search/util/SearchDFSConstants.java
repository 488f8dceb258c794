/*
 * Holds constants and one small value type shared by searching, indexing and analysis; the class
 * cannot be instantiated.
 */
package com.adventnet.zoho.search.util;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Constants shared by the searcher, the indexer and the analyzers.
 */
public final class SearchDFSConstants {

	/**
	 * Sort field type codes. They are also sort criteria codes, which the searcher maps to the
	 * same Lucene types (0 score, 4 int, 5 float, 6 long, 7 double; 3 is string).
	 */
	public static final int sortFieldScore = 0;
	public static final int sortFieldInt = 4;
	public static final int sortFieldFloat = 5;
	public static final int sortFieldLong = 6;
	public static final int sortFieldDouble = 7;

	/**
	 * Leading characters that a fuzzy term must match exactly; 0 as in Lucene's query parser.
	 */
	public static final int fuzzyConstantPrefixLength = 0;

	/**
	 * What a search over chunk documents returns; a request carries the ordinal. NONE: no chunk
	 * handling; ALL: every matching chunk; PER_PARENT: at most a given number of chunks per parent
	 * document, the rest dropped as duplicates.
	 */
	public enum CHUNK_RETURN_TYPE {
		/**
		 * Requests carry the ordinal, so reordering constants or inserting one changes how
		 * existing requests are read.
		 */
		NONE, ALL, PER_PARENT
	}

	/**
	 * Articles that elision strips before an apostrophe, e.g. l'avion.
	 */
	public static final List<String> ELISION_CHAR_LIST = Arrays.asList("l", "m", "t", "qu", "n", "s", "j", "d", "c", "jusqu", "quoiqu", "lorsqu", "puisqu");

	/**
	 * Compiled once, so repeated splits on ';' reuse the pattern instead of compiling it on every
	 * call.
	 */
	public static final Pattern SEMICOLON_PATTERN = Pattern.compile(";");

	/**
	 * Error codes that fail a single change of a bulk batch without aborting the batch. 10 is the
	 * code of a document that collected minor index errors.
	 */
	private static final Set<String> MINOR_EXCEPTIONS = Set.of("10", "11", "12", "57", "100");

	private SearchDFSConstants() {
	}

	/**
	 * Returns the set built by Set.of, which is unmodifiable, so callers cannot change it. Codes
	 * are compared as strings, e.g. "10", not 10.
	 */
	public static Set<String> getMinorExceptions() {
		return MINOR_EXCEPTIONS;
	}

	/**
	 * Tags put around the matched words of a highlighted summary.
	 */
	public static class HighlightTag {
		/**
		 * Both tags are final and set only in the constructor, so a tag pair never changes once
		 * made.
		 */
		private final String preTag;
		private final String postTag;

		public HighlightTag(String preTag, String postTag) {
			this.preTag = preTag;
			this.postTag = postTag;
		}

		public String getPreTag() {
			return preTag;
		}

		public String getPostTag() {
			return postTag;
		}
	}
}
