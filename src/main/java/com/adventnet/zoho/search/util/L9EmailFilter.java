package com.adventnet.zoho.search.util;

import com.adventnet.zoho.search.lucene.ZSL9ClassicTokenizer;

import java.io.IOException;
import java.util.LinkedList;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.classic.ClassicTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;

/**
 * This class is extended from {@link TokenFilter}
 * 
 * An instance of this class generates tokens on splitting the token in that stream using
 * a standard regex which will be matched with EmailSplitPattern. It applies this filter
 * only on tokens of type {@code ZSL9ClassicTokenizer.TOKEN_TYPES[ClassicTokenizer.EMAIL]} and gives all the
 * splitted tokens as the output. When whole-token indexing is enabled, the whole token and
 * the token prefixed with "@" are emitted right after its split pieces, with its offsets.
 * 
 * Example:
 * 
 * jdoe@example.com will be splitted into jdoe, example, and com.
 * 
 * @see TokenFilter
 * 
 *
 */
public final class L9EmailFilter extends TokenFilter {

	public static final Logger LOGGER = Logger.getLogger(L9EmailFilter.class.getName());
	private static String emailSplitRegex = "[\\.\\-\\_\\+\\'\\/\\@]";
	private static final Pattern EMAIL_SPLIT_PATTERN = Pattern.compile(L9EmailFilter.emailSplitRegex);
	private boolean indexEmailFilter = false;

	public L9EmailFilter(TokenStream tokenStream) {
		super(tokenStream);
	}
	public L9EmailFilter(TokenStream tokenStream, boolean indexEmailFilter) {
		super(tokenStream);
		this.indexEmailFilter = indexEmailFilter;
	}

	private LinkedList<String> emailAnalyzedTokens = new LinkedList<String>();
	private LinkedList<String> emailWholeTokens = new LinkedList<String>();
	private final CharTermAttribute charTermAttribute = addAttribute(CharTermAttribute.class);
	private final PositionIncrementAttribute positionIncrementAttribute = addAttribute(PositionIncrementAttribute.class);
	private final TypeAttribute typeAttribute = addAttribute(TypeAttribute.class);
	private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);

	private final L9DataTypeAttribute dataTypeAttribute = addAttribute(L9DataTypeAttribute.class);

	/**
	 * Offsets of the last token read from the input. Every split piece and every whole-address
	 * token is given these.
	 */
	private int endOffSet = 0;
	private int startOffSet = 0;

	@Override
	public void reset() throws IOException {
		super.reset();
		emailAnalyzedTokens.clear();
		emailWholeTokens.clear();
		startOffSet = 0;
		endOffSet = 0;
	}

	@Override
	public boolean incrementToken() throws IOException {
		String emailToken = null;
		String currentToken = null;

		if (emailAnalyzedTokens.isEmpty()) {
			if ((!indexEmailFilter || emailWholeTokens.isEmpty()) && input.incrementToken()) {
				startOffSet = input.getAttribute(OffsetAttribute.class).startOffset();
				endOffSet = input.getAttribute(OffsetAttribute.class).endOffset();
				// Only tokens the tokenizer typed as ZSL9ClassicTokenizer.TOKEN_TYPES[ClassicTokenizer.EMAIL] are
				// split. All other tokens pass through unchanged.
				if (typeAttribute.type().equals(ZSL9ClassicTokenizer.TOKEN_TYPES[ClassicTokenizer.EMAIL])) {
					emailToken = input.getAttribute(CharTermAttribute.class).toString();
					String startswithToken = "@" + emailToken;
					// The address and the address prefixed with "@" are queued here. When
					// indexEmailFilter is set, they are emitted after the last piece, before the next
					// input token is read.
					emailWholeTokens.add(emailToken);
					emailWholeTokens.add(startswithToken);
					String[] splitted = EMAIL_SPLIT_PATTERN.split(emailToken);
					for (String split : splitted) {
						emailAnalyzedTokens.add(split);
					}
					// The first piece replaces the term in place and keeps the input token's
					// position increment and type. Later pieces come from the queue.
					charTermAttribute.setEmpty().append(emailAnalyzedTokens.remove());
					return true;
				}
			// A non-email token is returned with all its attributes untouched.
			return true;
			} else {
				if (!emailWholeTokens.isEmpty()) {
					if (indexEmailFilter) {
						// An increment of 0 stacks each whole-address token on the position of the
						// token emitted just before it.
						positionIncrementAttribute.setPositionIncrement(0);
						currentToken = emailWholeTokens.remove();
						charTermAttribute.setEmpty().append(currentToken);
						typeAttribute.setType("word");
						offsetAtt.setOffset(startOffSet, endOffSet);
						dataTypeAttribute.setDatatype(ZSL9ClassicTokenizer.TOKEN_TYPES[ClassicTokenizer.EMAIL]);
						return true;
					}
					else {
						// Without whole-address indexing, the queued addresses are dropped and the
						// stream ends.
						return false;
					}
				}
				return false;
			}
		} else {
			if (!emailAnalyzedTokens.isEmpty()) {
				positionIncrementAttribute.setPositionIncrement(1);
				currentToken = emailAnalyzedTokens.remove();
				charTermAttribute.setEmpty().append(currentToken);
				typeAttribute.setType("word");
				offsetAtt.setOffset(startOffSet, endOffSet);
				return true;
			} else {
				return false;
			}
		}
	}
}
