/*
 * Carries a data-type string along with each token of a stream, so that one filter can mark tokens
 * and later stages can read the mark.
 */
package com.adventnet.zoho.search.util;

import org.apache.lucene.util.Attribute;

/**
 * The data type of a token, such as the email type that L9EmailFilter sets on whole addresses.
 * Implemented by L9DataTypeAttributeImpl, which Lucene finds by this name plus "Impl".
 */
public interface L9DataTypeAttribute extends Attribute {

	String getDataType();

	void setDatatype(String datatype);
}
