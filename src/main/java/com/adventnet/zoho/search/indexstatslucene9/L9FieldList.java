/*
 * Holds the index flags of one field as seen in one document. The assembler's fieldFlags fills a
 * row through the constructor, and the getters and toString hand the values back for reporting.
 * Only indexed and name can be changed after construction.
 */
package com.adventnet.zoho.search.indexstatslucene9;

/**
 * Fields present in a doc.
 */
public class L9FieldList {

    /**
     * Flags are boxed Booleans, so a null passed to the constructor is kept and its getter returns
     * null.
     */
    Boolean indexed = false;
    String indexOptions = "";
    Boolean hasPayloads = false;
    Boolean stored = false;
    Boolean hasStoredTermVectors = false;
    Boolean binaryFieldType = false;
    Boolean hasNorms = false;
    /**
     * Empty unless the index has norms for the field; otherwise it holds "NORM_BYTE" or one of the
     * short doc-values codes from dvToString.
     */
    String normType = "";
    /**
     * Holds "I", "L", "F" or "D" for Integer, Long, Float and Double values, and "STRING/TEXT"
     * when the field has no numeric value. It stays empty for any other Number type.
     */
    String fieldDatatype = "";
    Boolean hasDocValues = false;
    /**
     * Short code from dvToString, such as "num" or "srtset"; empty when the field has no doc
     * values.
     */
    String docValueType = "";
    String name = "";
    Boolean hasVectors = false;

    /**
     * Stores each argument as given, with no null checks or copying. The parameter order differs
     * from the field declaration order: name comes first.
     */
    public L9FieldList(String name, Boolean indexed, String indexOptions,
                       Boolean hasPayloads,
                       Boolean stored, Boolean hasStoredTermVectors,
                       Boolean binaryFieldType, Boolean hasNorms,
                       String normType,
                       String fieldDatatype, Boolean hasDocValues,
                       String docValueType)
    {
        this.name = name;
        this.indexed = indexed;
        this.indexOptions = indexOptions;
        this.hasPayloads = hasPayloads;
        this.stored = stored;
        this.hasStoredTermVectors = hasStoredTermVectors;
        this.binaryFieldType = binaryFieldType;
        this.hasNorms = hasNorms;
        this.normType = normType;
        this.fieldDatatype = fieldDatatype;
        this.hasDocValues = hasDocValues;
        this.docValueType = docValueType;
    }

    public Boolean getIndexed() {
        return indexed;
    }

    public void setIndexed(Boolean indexed) {
        this.indexed = indexed;
    }

    public String getIndexOptions() {
        return indexOptions;
    }

    public Boolean getHasPayloads() {
        return hasPayloads;
    }

    public Boolean getStored() {
        return stored;
    }

    public Boolean getHasStoredTermVectors() {
        return hasStoredTermVectors;
    }

    public Boolean getBinaryFieldType() {
        return binaryFieldType;
    }

    public Boolean getHasNorms() {
        return hasNorms;
    }

    public String getNormType() {
        return normType;
    }

    public String getFieldDatatype() {
        return fieldDatatype;
    }

    public Boolean getHasDocValues() {
        return hasDocValues;
    }

    public String getDocValueType() {
        return docValueType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getHasVectors() {
        return hasVectors;
    }

    @Override
    public String toString() {
        // String values are wrapped in single quotes and flags are printed as true, false or null.
        // The label reads FieldList rather than the class name.
        return "FieldList{" +
                "indexed=" + indexed +
                ", indexOptions='" + indexOptions + '\'' +
                ", hasPayloads=" + hasPayloads +
                ", stored=" + stored +
                ", hasStoredTermVectors=" + hasStoredTermVectors +
                ", binaryFieldType=" + binaryFieldType +
                ", hasNorms=" + hasNorms +
                ", normType='" + normType + '\'' +
                ", fieldDatatype='" + fieldDatatype + '\'' +
                ", hasDocValues=" + hasDocValues +
                ", docValueType='" + docValueType + '\'' +
                ", name='" + name + '\'' +
                ", hasVectors=" + hasVectors +
                '}';
    }
}
