/*
 * Holds one string data type as a Lucene token attribute, so a filter can tag a token and later
 * stages can read that tag. A new instance starts at "<NAME>", and clear() sets it back to that
 * value. copyTo passes the value to another L9DataTypeAttribute. equals and hashCode both use only
 * that string.
 */
package com.adventnet.zoho.search.util;

import java.util.Objects;

import org.apache.lucene.util.AttributeImpl;
import org.apache.lucene.util.AttributeReflector;

public class L9DataTypeAttributeImpl extends AttributeImpl implements L9DataTypeAttribute, Cloneable {
	private String datatype;

	  /**
	   * Initialize this attribute with the default type "&lt;NAME&gt;".
	   */
	  public L9DataTypeAttributeImpl() {
	    this("<NAME>");
	  }

	  /**
	   * Initialize this attribute with the given type.
	   */
	  public L9DataTypeAttributeImpl(String type) {
	    this.datatype = type;
	  }

	  @Override
	  public String getDataType() {
	    return datatype;
	  }

	  @Override
	  public void setDatatype(String datatype) {
	    this.datatype = datatype;
	  }

	  @Override
	  public void clear() {
	    // The reset value matches the no-argument constructor, so a reused stream does not carry
	    // one token's type into the next token.
	    datatype = "<NAME>";
	  }

	  @Override
	  public void reflectWith(AttributeReflector attributeReflector) {
		  attributeReflector.reflect(L9DataTypeAttribute.class, "datatype", datatype);
	  }

	  @Override
	  public void copyTo(AttributeImpl target) {
		// The cast throws ClassCastException when the target does not implement
		// L9DataTypeAttribute.
		L9DataTypeAttribute l9DataTypeAttribute = (L9DataTypeAttribute) target;
		l9DataTypeAttribute.setDatatype(datatype);
	  }

	  @Override
	  public int hashCode() {
	    // A null type hashes to 0, in line with equals, where two null types count as equal
	    // through Objects.equals.
	    return datatype == null ? 0 : datatype.hashCode();
	  }

	  @Override
	  public boolean equals(Object other) {
	    if (other == this) {
	      return true;
	    }

	    if (other instanceof L9DataTypeAttributeImpl) {
		  L9DataTypeAttributeImpl dataTypeAttribute = (L9DataTypeAttributeImpl) other;
	      return Objects.equals(datatype, dataTypeAttribute.datatype);
	    }

	    return false;
	  }
}
