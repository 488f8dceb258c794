/*
 * An exception that carries, besides its message, an error code and the module, document and field
 * it concerns. All values are set once in the constructor and only read through getters.
 */
package com.adventnet.zoho.search.index;

/**
 * A minor indexing failure of one field or document, collected while a batch goes on and reported
 * with the batch result. The field details are null when the failure concerns no single field.
 */
public class IndexException extends Exception {
	/**
	 * Passed in by the code that throws. It is kept separately from the message so callers can
	 * report it on its own.
	 */
	private final int errorCode;
	private final String fieldName;
	private final String fieldType;
	private final String fieldValue;
	private final String moduleId;
	/**
	 * Module and document ids are kept as strings, as given.
	 */
	private final String docId;

	public IndexException(String message, int errorCode, String fieldName, String fieldType, String fieldValue, String moduleId, String docId) {
		// The message becomes getMessage(). No cause is attached.
		super(message);
		this.errorCode = errorCode;
		this.fieldName = fieldName;
		this.fieldType = fieldType;
		this.fieldValue = fieldValue;
		this.moduleId = moduleId;
		this.docId = docId;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFieldType() {
		return fieldType;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public String getModuleId() {
		return moduleId;
	}

	public String getDocId() {
		return docId;
	}
}
