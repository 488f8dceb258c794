/*
 * Decides which stored fields Lucene loads into the Document built by DocumentStoredFieldVisitor.
 * Fields named in allFieldsObject are filtered, and all other fields are loaded.
 */
package com.adventnet.zoho.search.dfslucenecommon;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.document.DocumentStoredFieldVisitor;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.StoredFieldVisitor;
import org.json.JSONObject;

public class ZohoStoredFieldVisitor extends DocumentStoredFieldVisitor
{
    private final JSONObject allFieldsObject;
    private final Map multiValuedFields;
    private final Map numericOprFields;

    public ZohoStoredFieldVisitor(JSONObject allFieldsObject, Map multiValuedFields, Map numericOprFields){
        this.allFieldsObject = allFieldsObject;
        this.multiValuedFields=multiValuedFields;
        this.numericOprFields = numericOprFields;
    }
    /**
     * A field listed in allFieldsObject is loaded only if it is also a key of multiValuedFields or
     * numericOprFields. For example, "a" present in allFieldsObject but in neither map returns NO.
     * With a null allFieldsObject, every field returns YES.
     */
    public StoredFieldVisitor.Status needsField(FieldInfo fieldInfo) throws IOException {
        if(allFieldsObject != null && allFieldsObject.has(fieldInfo.name)){
            if(multiValuedFields != null && multiValuedFields.containsKey(fieldInfo.name)){
                return Status.YES;
            }
            if(this.numericOprFields != null && this.numericOprFields.containsKey(fieldInfo.name)){
                return Status.YES;
            }
            return Status.NO;
        }
        return Status.YES;
    }
}
