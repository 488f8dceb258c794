/*
 * Raised when a JSON query cannot be turned into a Lucene query. Each constructor places the
 * ErrorType name at the start of the message, so the failure category can be seen from the message
 * alone.
 */
package com.adventnet.zoho.search.jsonquery;

/**
 * A JSON query that cannot be turned into a Lucene query. The message starts with the error type.
 */
public class JSONQueryParserException extends Exception {

	public enum ErrorType {
		UNKNOWN_PARSER_ERROR, FIELD_NOT_FOUND, TERM_NOT_FOUND, RANGE_NOT_PROVIDED, UNKNOWN_QUERY_TYPE
	}

	public JSONQueryParserException(Throwable cause, ErrorType errorType) {
		// The message ends with the cause's toString, e.g. "FIELD_NOT_FOUND: " followed by the
		// cause's class and message. The cause stays attached.
		super(errorType + ": " + cause, cause);
	}

	public JSONQueryParserException(ErrorType errorType, String detail) {
		// Example: TERM_NOT_FOUND with detail "x" gives "TERM_NOT_FOUND: x".
		super(errorType + ": " + detail);
	}

	public JSONQueryParserException(ErrorType errorType) {
		// The message is the bare type name, e.g. "RANGE_NOT_PROVIDED".
		super(errorType.name());
	}
}
