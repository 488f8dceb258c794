package com.adventnet.zoho.search.dfslucene9;
import com.adventnet.zoho.search.dfs.EARUtil;
import com.adventnet.zoho.search.dfs.IndexerInterface;
import com.adventnet.zoho.search.dfslucenecommon.Analyzers;
import com.adventnet.zoho.search.endecrypt.handler.EnDecryptClient;
import com.adventnet.zoho.search.fs.exception.FSException;
import com.adventnet.zoho.search.fs.handler.FSClient;
import com.adventnet.zoho.search.internal.ZSComponent;
import com.adventnet.zoho.search.util.LuceneIndexConstants;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexableField;
import org.json.JSONArray;
import org.json.JSONObject;

public class Lucene9Indexer implements IndexerInterface {

    /**
     * Empty by default, so no stored field is skipped unless this set is replaced. The default set
     * is immutable.
     */
    protected Set<String> updateIgnoreFields = Collections.EMPTY_SET;
    protected String operationType = null;
    public static final Log LOGGER = LogFactory.getLog(Lucene9Indexer.class.getName());
    private Cipher deCipher;

    /**
     * One task per block. It reads the block's files through BlockReadImpl into the shared writer.
     */
    class BulkInsert implements Callable {

        IndexWriter writer = null;
        String storeName;
        String dfsServiceName;
        String blockId;
        String[] files;
        ConcurrentHashMap<String, JSONObject> ldIdVsMetaIndex;
        Map propertiesMap;
        Map perFieldAnalyzerData;
        HashMap<String, HashSet<String>> fileNameVsLdIds;

        public BulkInsert(IndexWriter writer, String storeName, String dfsServiceName, String blockId, String[] files, ConcurrentHashMap<String, JSONObject> ldIdVsMetaIndex, HashMap<String, HashSet<String>> fileNameVsLdIds, Map propertiesMap, Map perFieldAnalyzerData) {
            this.writer = writer;
            this.storeName = storeName;
            this.dfsServiceName = dfsServiceName;
            this.blockId = blockId;
            this.files = files;
            this.ldIdVsMetaIndex = ldIdVsMetaIndex;
            this.propertiesMap = propertiesMap;
            this.perFieldAnalyzerData = perFieldAnalyzerData;
            this.fileNameVsLdIds = fileNameVsLdIds;
        }

        @Override
        public Void call() throws Exception {
            FSClient dfsClient = null;
            try {
                dfsClient = ZSComponent.getFSClient(storeName, dfsServiceName, blockId);
                BlockReadImpl blockReadImpl = new BlockReadImpl(null, propertiesMap, perFieldAnalyzerData, 7, writer, null, null, ldIdVsMetaIndex, fileNameVsLdIds, dfsServiceName, storeName);
                long start = System.currentTimeMillis();
                dfsClient.readMultipleFile("", blockId, files, blockReadImpl, true, false);
                // Read time is recorded only when the read completes without an exception.
                addStreamReadTime(operationType, System.currentTimeMillis() - start);
            } catch (Exception e) {
                LOGGER.debug("BulkInsert : Exception happened " + blockId, e);
                // Rethrown so the future for this block fails, instead of the error being lost in
                // the log.
                throw e;
            } finally {
                // Close always runs, and its own failure is only logged so it cannot replace an
                // exception from the read.
                try {
                    if (dfsClient != null) {
                        dfsClient.close();
                    }
                } catch (Exception e) {
                    LOGGER.debug("exception while closing ", e);
                }
            }
            return null;
        }
    }

    private Document updateLuceneDocument(String ldId, Document document, JSONObject metaIndexObj, Map propObj, Properties cleanUpProps, Map perFieldAnalyzerData, String serviceName, Map multiValuedFields, Map numericOprFields) throws Exception {
        // Copies the old document fields into the latest metaIndex json object and
        // reads the passed changeData and replaces the value if present
        JSONObject allFieldsObject = metaIndexObj.getJSONObject("CHANGE_DATA");
        // org.json get throws when pk_field or store_name is absent.
        String uniqueLuceneIdName = String.valueOf(metaIndexObj.get("pk_field"));
        String storeName = String.valueOf(metaIndexObj.get("store_name"));
        HashMap<String, JSONArray> multiValuedFieldsData = new HashMap<String, JSONArray>();
        HashMap<String, String> numericOprFieldsData = new HashMap<String, String>();
        List<IndexableField> allFieldsList = document.getFields();

        // Read once, before the loop, and used for the decryption choice on every field.
        IndexableField isMigratedField = document.getField("is_migrated");
        for (IndexableField field : allFieldsList) {
            String fieldName = field.name();
            String fieldValue = field.stringValue();

            // Ignored fields are not carried over from the stored document.
            if (updateIgnoreFields.contains(fieldName)) {
                continue;
            }
            if (fieldName.equals("is_migrated")) {
                // A migrated document needs an IDX_CONF with the PII migration configuration;
                // without it the data is out of sync, so an exception stops further migration
                JSONObject idxConfJsonObj = (allFieldsObject.has("IDX_CONF") ? allFieldsObject.getJSONObject("IDX_CONF") : metaIndexObj.getJSONObject("IDX_CONF"));
                if (idxConfJsonObj == null) {
                    JSONObject resultJSON = new JSONObject();
                    resultJSON.put("STATUS", "FAILURE");
                    resultJSON.put("EXCEPTION_MESSAGE", "PII migrated document in the index, but metaIndexObj has no IDX_CONF as migration conf, thus migration accounts data is not in sync");
                    throw new FSException(resultJSON.toString(), 103);
                }
            }


            if (perFieldAnalyzerData.containsKey(fieldName) && Analyzers.isEARAnalyzer(Integer.parseInt("" + perFieldAnalyzerData.get(fieldName)))) {
                int analyzerCode = Integer.parseInt("" + perFieldAnalyzerData.get(fieldName));
                // For analyzer codes 13 and 14, values are decrypted only when the stored
                // document's is_migrated is "1"; every other EAR analyzer is always decrypted.
                if (analyzerCode == 13 || analyzerCode == 14) {
                    final String finalFieldValue = (isMigratedField != null && isMigratedField.stringValue().equals("1")) ? decryptAndGetString(storeName, fieldValue) : fieldValue;
                    fieldValue = finalFieldValue;
                } else {
                    final String finalFieldValue = decryptAndGetString(storeName, fieldValue);
                    fieldValue = finalFieldValue;
                }
            }

            // Old multi-valued values are gathered here and skip the CHANGE_DATA copy below, so
            // they are merged as ops instead of being overwritten.
            if(multiValuedFields != null && multiValuedFields.containsKey(fieldName)) {
                JSONArray fieldData = multiValuedFieldsData.get(fieldName);
                if(fieldData == null) {
                    fieldData = new JSONArray();
                    multiValuedFieldsData.put(fieldName, fieldData);
                }
                fieldData.put(fieldValue);
                continue;
            }

            if(numericOprFields != null && numericOprFields.containsKey(fieldName)) {
                numericOprFieldsData.put(fieldName, fieldValue);
                continue;
            }

            // Values already in CHANGE_DATA win, and a stored value only fills a gap. Key,
            // service, block id, file name, encryption, store name, sub dir and geo fields are
            // never copied here; some are set at the top level of metaIndexObj below.
            if (!allFieldsObject.has(fieldName) && !fieldName.equals(uniqueLuceneIdName) && !LuceneIndexConstants.Field.SERVICE.equals(fieldName) && !LuceneIndexConstants.Field.DFS_BLOCK_ID.equals(fieldName) && !("_zs_dfs_file_name".equals(fieldName)) && !LuceneIndexConstants.Field.IS_ENCRYPTED.equals(fieldName) && !fieldName.equals("file_storename") && !(fieldName.equals("_zs_dfs_sub_dir")) && !LuceneIndexConstants.Field.GEO.equals(fieldName) && !fieldName.startsWith("_zs_geo_")) {
                allFieldsObject.put(fieldName, fieldValue);
            }
        }
        for(String fieldName: multiValuedFieldsData.keySet()) {
            JSONArray finalFieldObjArray = new JSONArray();
            // Stored values go first as one append op, and the requested change ops follow, so
            // they apply on top of the old values. For example, stored a,b with change remove a
            // gives the ops [append a,b, remove a], leaving {b}.
            finalFieldObjArray.put(new JSONObject().put("append", multiValuedFieldsData.get(fieldName)).toString());
            mergeFinalObjToAllFieldsObj(finalFieldObjArray, allFieldsObject, fieldName);
        }

        for(String fieldName: numericOprFieldsData.keySet()) {
            JSONArray finalFieldObjectArray = new JSONArray();
            // Only the last stored value of a numeric field survives, because the map keeps one
            // value per name. It goes first as an incrBy, so the requested increments add to it:
            // stored 5 with a change of incrBy 3 gives the ops [incrBy 5, incrBy 3], the set goes
            // {} to {5} to {8}.
            finalFieldObjectArray.put(new JSONObject().put("incrBy", numericOprFieldsData.get(fieldName)).toString());
            mergeFinalObjToAllFieldsObj(finalFieldObjectArray, allFieldsObject, fieldName);
        }

        // metaIndexObj is changed in place, so the caller also sees the merged CHANGE_DATA and the
        // top-level keys added below.
        metaIndexObj.put("CHANGE_DATA", allFieldsObject);

        // These keys are filled from the stored document only when the caller did not supply them.
        // The old key is preferred over the new one.
        if (!metaIndexObj.has("dfs_block_id")) {
            String dfsBlockIdOld = document.get(LuceneIndexConstants.Field.DFS_BLOCK_ID.oldKey);
            String blockId = dfsBlockIdOld != null ? dfsBlockIdOld : document.get(LuceneIndexConstants.Field.DFS_BLOCK_ID.newKey);

            if (blockId != null) {
                metaIndexObj.put("dfs_block_id", blockId);
            }
        }

        if (!metaIndexObj.has("_zs_dfs_file_name")) {
            String dfsFileName = document.get("_zs_dfs_file_name");

            if (dfsFileName != null) {
                metaIndexObj.put("_zs_dfs_file_name", dfsFileName);
            }
        }

        if (!metaIndexObj.has("DFS_SUB_DIR_PATH")) {
            String subDir = document.get("_zs_dfs_sub_dir");

            if (subDir != null) {
                metaIndexObj.put("DFS_SUB_DIR_PATH", subDir);
            }
        }

        if (!metaIndexObj.has("is_encrypted")) {
            String encryptedOld = document.get(LuceneIndexConstants.Field.IS_ENCRYPTED.oldKey);
            String encrypted = encryptedOld != null ? encryptedOld : document.get(LuceneIndexConstants.Field.IS_ENCRYPTED.newKey);

            if (encrypted != null) {
                // Any text other than "true", in any case, becomes false.
                boolean isEncrypted = Boolean.parseBoolean(encrypted);
                metaIndexObj.put("is_encrypted", isEncrypted);
            }
        }

        document = getLuceneDocument(ldId, metaIndexObj, propObj, cleanUpProps, perFieldAnalyzerData, multiValuedFields, numericOprFields);

        return document;
    }

    /**
     * An existing String is added as one element and a JSONArray element by element, after the ops
     * already in finalFieldObjArray. Any other type fails the cast. The result replaces the
     * field's value.
     */
    private void mergeFinalObjToAllFieldsObj(JSONArray finalFieldObjArray, JSONObject allFieldsObject, String fieldName) {
        if(allFieldsObject.has(fieldName)) {
            Object fieldJson = allFieldsObject.get(fieldName);
            if(fieldJson instanceof String) {
                finalFieldObjArray.put(fieldJson);
            }
            else {
                for(int i=0; i<((JSONArray)fieldJson).length(); i++) {
                    finalFieldObjArray.put(""+((JSONArray)fieldJson).get(i));
                }
            }
        }
        allFieldsObject.put(fieldName, finalFieldObjArray);
    }

    /**
     * A string that isJSONObjectValid accepts is one op object. Any other string must parse as a
     * JSON array of ops, or it throws. A JSONArray is walked element by element as strings.
     */
    private void processMultiValuedField(Object valueJson, HashSet<String> finalValues, int fieldType) throws Exception {
        if(valueJson instanceof String) {
            if(isJSONObjectValid(valueJson.toString())) {
                mergeMultiValuedFieldData((String)valueJson, finalValues, fieldType);
            } else {
                JSONArray fieldOpArr = new JSONArray(valueJson.toString());
                for(int i=0; i<fieldOpArr.length(); i++) {
                    mergeMultiValuedFieldData(""+fieldOpArr.get(i), finalValues, fieldType);
                }
            }
        }
        else {
            for(int i=0; i<((JSONArray)valueJson).length(); i++) {
                processMultiValuedField(""+((JSONArray)valueJson).get(i), finalValues, fieldType);
            }
        }
    }

    private void processNumericOprField(Object valueJson, HashSet<String> finalValues, int fieldType) throws Exception {
        if(valueJson instanceof String) {
            if(isJSONObjectValid(valueJson.toString())) {
                mergeNumericOprFieldData((String)valueJson, finalValues, fieldType);
            } else {
                JSONArray fieldOpArr = new JSONArray(valueJson.toString());
                for(int i=0; i<fieldOpArr.length(); i++) {
                    mergeNumericOprFieldData(""+fieldOpArr.get(i), finalValues, fieldType);
                }
            }
        }
        else {
            for(int i=0; i<((JSONArray)valueJson).length(); i++) {
                processNumericOprField(""+((JSONArray)valueJson).get(i), finalValues, fieldType);
            }
        }
    }

    /**
     * Ops run in the key order of the JSONObject, which org.json does not guarantee, so set
     * together with append in one object can apply in either order. from/to are applied after all
     * keys whatever their position. An unknown key throws.
     */
    private void mergeMultiValuedFieldData(String valueObj, HashSet<String> fieldValues, int fieldType) throws Exception {
        JSONObject valueJson = new JSONObject(valueObj);
        Iterator opKeysIterator = valueJson.keys();
        String fromVal = null;
        String toVal = null;
        boolean replaceOnlyIfExists = false;
        while (opKeysIterator.hasNext()) {
            String opKey = (String) opKeysIterator.next();
            switch (opKey) {
                case "append":
                    JSONArray appendValues = valueJson.getJSONArray("append");
                    for (int j=0; j < appendValues.length(); j++) {
                        fieldValues.add(""+appendValues.get(j));
                    }
                    break;
                case "remove":
                    JSONArray removeValues = valueJson.getJSONArray("remove");
                    for (int j=0; j < removeValues.length(); j++) {
                        fieldValues.remove("" + removeValues.get(j));
                    }
                    break;
                case "replaceOnlyIfExists":
                    replaceOnlyIfExists = Boolean.parseBoolean("" + valueJson.get("replaceOnlyIfExists"));
                    break;
                case "from":
                    fromVal = ""+valueJson.get("from");
                    break;
                case "to":
                    toVal = ""+valueJson.get("to");
                    break;
                case "set":
                    fieldValues.clear();
                    JSONArray setValues = valueJson.getJSONArray("set");
                    for(int j=0; j < setValues.length(); j++) {
                        fieldValues.add(""+setValues.get(j));
                    }
                    break;
                case "incrBy":
                    String incrByValue = ""+valueJson.get("incrBy");
                    incrementFieldValue(incrByValue, fieldValues, fieldType);
                    break;
                default:
                    throw new Exception("Invalid Operation Type given for Append Field");
            }
        }
        // Without replaceOnlyIfExists, toVal is added even when fromVal was never present. Nothing
        // happens unless both from and to are given.
        if(fromVal!=null && toVal!=null) {
            if(replaceOnlyIfExists) {
                if(fieldValues.contains(fromVal)) {
                    fieldValues.remove(fromVal);
                    fieldValues.add(toVal);
                }
            } else {
                fieldValues.remove(fromVal);
                fieldValues.add(toVal);
            }
        }
    }

    /**
     * Keys other than incrBy are skipped silently, unlike the multi-valued merge, which throws on
     * them.
     */
    private void mergeNumericOprFieldData(String valueObj, HashSet<String> fieldValues, int fieldType) throws Exception {
        JSONObject valueJson = new JSONObject(valueObj);
        Iterator opKeysIterator = valueJson.keys();
        while (opKeysIterator.hasNext()) {
            String opKey = (String) opKeysIterator.next();
            if (opKey.equals("incrBy")) {
                String incrByValue = "" + valueJson.get("incrBy");
                incrementFieldValue(incrByValue, fieldValues, fieldType);
            }
        }
    }

    /**
     * Field type codes: 1 long, 2 int, 3 float, 4 double. Every value in the set is incremented,
     * and equal results collapse into one. An empty set is seeded with the raw incrBy text, so a
     * float field gets "3", not "3.0". Long and int sums wrap on overflow, and non-numeric text
     * throws NumberFormatException.
     */
    private void incrementFieldValue(String incrByValue, HashSet<String> finalValues, int fieldType) throws Exception {
        HashSet<String> incrementedValues = new HashSet<String>();
        if(!finalValues.isEmpty()) {
            for(String fieldValue : finalValues) {
                Number finalValue;
                switch(fieldType) {
                    case 1: finalValue = Long.parseLong(fieldValue)+Long.parseLong(incrByValue);
                        break;
                    case 2: finalValue = Integer.parseInt(fieldValue)+Integer.parseInt(incrByValue);
                        break;
                    case 3: finalValue = Float.parseFloat(fieldValue) + Float.parseFloat(incrByValue);
                        break;
                    case 4: finalValue = Double.parseDouble(fieldValue) + Double.parseDouble(incrByValue);
                        break;
                    default:
                        throw new Exception("Unexpected fieldtype obtained for AddField");
                }
                incrementedValues.add(finalValue.toString());
            }
        } else {
            incrementedValues.add(incrByValue);
        }
        finalValues.clear();
        finalValues.addAll(incrementedValues);
    }

    private String decryptAndGetString(String storeName, String fieldValue) throws Exception {
        // The cipher is built once, from the first storeName seen, and reused for every later call
        // on this instance, whatever storeName is passed.
        if (deCipher == null) {
            deCipher = EARUtil.getDecryptCipher(storeName);
        }
        EnDecryptClient enDecryptClient = ZSComponent.getEnDecryptClient();
        fieldValue = enDecryptClient.decrypt(deCipher, fieldValue);
        return fieldValue;
    }

}
