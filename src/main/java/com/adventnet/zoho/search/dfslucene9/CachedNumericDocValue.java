/*
 * Reads a document's numeric doc value and remembers it for repeated reads of the same document.
 */
package com.adventnet.zoho.search.dfslucene9;

import java.io.IOException;

import org.apache.lucene.index.NumericDocValues;

public class CachedNumericDocValue implements CachedDV {
    int prevDocId = -1;
    long value;
    int fieldType;
    private NumericDocValues numericDocValues;

    public CachedNumericDocValue(NumericDocValues numericDocValues) {
        this.numericDocValues = numericDocValues;
    }

    public void setFieldType(int fieldType){
        this.fieldType = fieldType;
    }
    @Override
    public boolean isDocExists(int docId) throws Exception {
        return numericDocValues.advanceExact(docId);
    }

    @Override
    public long  getNumericValue(int docId) throws IOException {
        // The cached value is returned without touching the iterator. A new docId reads longValue
        // at the iterator's current position, so isDocExists must have returned true for that
        // document first.
        if(docId == prevDocId){
            return value;
        }else {
            prevDocId = docId;
            value = numericDocValues.longValue();
            return value;
        }
    }

    @Override
    public byte[] getByteValue(int docId) throws IOException {
        return null;
    }
}
