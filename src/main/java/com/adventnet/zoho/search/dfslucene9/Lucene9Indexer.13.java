package com.adventnet.zoho.search.dfslucene9;
import com.adventnet.zoho.search.dfs.EARUtil;
import com.adventnet.zoho.search.dfs.IndexerInterface;
import com.adventnet.zoho.search.dfs.SearchProperties;
import com.adventnet.zoho.search.endecrypt.handler.EnDecryptClient;
import com.adventnet.zoho.search.fs.exception.FSException;
import com.adventnet.zoho.search.internal.ZSComponent;
import com.adventnet.zoho.search.util.LuceneIndexConstants;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleDocValuesField;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.FloatDocValuesField;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.KnnFloatVectorField;
import org.apache.lucene.document.LatLonDocValuesField;
import org.apache.lucene.document.LatLonPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.util.BytesRef;
import org.json.JSONException;
import org.json.JSONObject;
import org.locationtech.spatial4j.context.SpatialContext;
import org.locationtech.spatial4j.shape.Point;

public class Lucene9Indexer implements IndexerInterface {

public static final Log LOGGER = LogFactory.getLog("com.adventnet.zoho.search.dfslucene9.Lucene9Indexer");
	protected HashMap<String, ByteArrayInputStream> contentMap = null;
	private Cipher enCipher = null;
	private boolean batchMode = false ;

	 private void processAndAddField(String storeName, Map currentMetaMap, Map defaultIndexMetaMap,JSONObject customConfigMeta,
	            String value, StringBuilder nonEmptyBlob, String fieldName, StringBuilder searchBlob,
	            StringBuilder encryptBlob,  Document document,
	            int fieldType, Map perFieldAnalyzerDataMap, String serviceName, String moduleid, String docid) throws Exception {

	        int stored = getIndexMeta(currentMetaMap, defaultIndexMetaMap,customConfigMeta, "s", fieldName);
	        int indexType = getIndexMeta(currentMetaMap, defaultIndexMetaMap,customConfigMeta, "i", fieldName);

	        int addToAllFields = getIndexMeta(currentMetaMap, defaultIndexMetaMap,customConfigMeta, "af", fieldName);
	        int addToNonEmpty = getIndexMeta(currentMetaMap, defaultIndexMetaMap,customConfigMeta, "ne", fieldName);

	        int addToDocvalue = getIndexMeta(currentMetaMap, defaultIndexMetaMap,customConfigMeta,  "d", fieldName);
	        // A doc-value flag of 0 or -1 (unset) falls back to the "dl9" setting for the same
	        // field.
	        if(addToDocvalue == 0 || addToDocvalue == -1) {
	        	addToDocvalue = getIndexMeta(currentMetaMap, defaultIndexMetaMap,customConfigMeta, "dl9", fieldName);
			}
	        int vectorSimilarityType = getIndexMeta(currentMetaMap, defaultIndexMetaMap,customConfigMeta, "vst", fieldName);

	        int isFacetField = getIndexMeta(currentMetaMap, defaultIndexMetaMap,customConfigMeta, "f", fieldName);
	        int isSplitValues = getIndexMeta(currentMetaMap, defaultIndexMetaMap,customConfigMeta, "mvf", fieldName);
	        int isMultiValued = getIndexMeta(currentMetaMap, defaultIndexMetaMap,customConfigMeta, "mvfn", fieldName);


	        int isEncrypted = isEncrypted(fieldName, perFieldAnalyzerDataMap);
	        int isEarMigrationField = isEarMigrationField(fieldName, perFieldAnalyzerDataMap);
	        // Empty, whitespace-only and literal "null" values are dropped entirely. They never
	        // reach the non-empty list or either blob.
	        if(value != null && !"".equals(value.trim()) && !value.equals("null")) {
	            if(addToNonEmpty == 1) {
	                nonEmptyBlob.append(fieldName).append(" ");
	            }
	            // Encrypted values go to encryptBlob instead of searchBlob, so their plain text is
	            // kept out of the all-fields blob.
	            if(addToAllFields == 1 && isEncrypted!=1) {
	                searchBlob.append(value).append(" ");
	            }
	            if(isEncrypted == 1) {
	                if(addToAllFields == 1) {
	                    encryptBlob.append(value).append(" ");
	                }
	                // The plain value is indexed first, with stored, doc values and facets all
	                // off. Then indexType is set to 0 so the second call below only stores the
	                // encrypted value. If stored is 0, that second call returns early because the
	                // field is then neither indexed nor stored.
	                if(indexType == 1 || indexType == 3) {
	                    processAndAddField(fieldName, value, document, fieldType, indexType, 0, 0, 0, 0, 0 , vectorSimilarityType, moduleid, docid,isEarMigrationField);
	                    indexType = 0;
	                }
	                // For index types 2 and 4 the encrypted text itself is indexed, so the value
	                // is replaced before the call. Encrypted fields never get doc values, facets
	                // or split values, because zeros are passed for those flags.
	                if(stored == 1 || indexType == 2 || indexType == 4) {
	                    // The cipher is created on first use and kept on this instance. Later
	                    // encrypted fields reuse it without looking at storeName again.
	                    if(enCipher == null) {
	                        enCipher = EARUtil.getEncryptCipher(storeName);
	                    }
	                    EnDecryptClient enDecryptClient = ZSComponent.getEnDecryptClient();
	                    value = enDecryptClient.encrypt(enCipher, value);
	                }
	                processAndAddField(fieldName, value, document, fieldType, indexType, stored, 0, 0, 0, 0 , vectorSimilarityType,  moduleid, docid,isEarMigrationField);
	            } else {
	                processAndAddField(fieldName, value, document, fieldType, indexType, stored, addToDocvalue, isFacetField, isSplitValues, isMultiValued , vectorSimilarityType,  moduleid, docid,isEarMigrationField);
	            }
	        }
	    }
	    /**
	     * Lookup order is: the field's entry in customConfigMeta, then currentMeta, then
	     * defaultMeta, otherwise -1. Custom values go through String.valueOf, so 1 and "1" both
	     * give 1, and a non-numeric value throws NumberFormatException. Values in the two maps
	     * must be Integer, or the cast fails.
	     */
	    protected static int getIndexMeta(Map currentMeta, Map defaultMeta,JSONObject customConfigMeta,
				String key,String Field_Name) throws JSONException {
	  
		  	if (customConfigMeta != null && customConfigMeta.has(Field_Name)) {
				JSONObject customConfigMetaForField = (JSONObject) customConfigMeta.get(Field_Name);
				if (customConfigMetaForField != null && customConfigMetaForField.has(key)) {
					return Integer.parseInt(String.valueOf(customConfigMetaForField.get(key)));
				}
			}
		  	
			if(currentMeta != null && currentMeta.containsKey(key)) {
				return (Integer)currentMeta.get(key);
			}
			if(defaultMeta != null && defaultMeta.containsKey(key)){
				return  (Integer) defaultMeta.get(key);
			}
			return -1;
		}
	    protected String getDFSFileName(String ld_id) {
	        String dfsFileName = "search_"+ld_id;
	        return dfsFileName;
	    }
	    private void addDocValueToDocument(Document document, String fieldName, int fieldType, String value) throws Exception {
	        switch (fieldType) {
	            case 0:
	                // Sorted doc values are lowercased with Locale.ENGLISH, so sort order ignores
	                // case and does not depend on the default locale.
	                value= value.toLowerCase(Locale.ENGLISH);
	                SortedDocValuesField binaryDocValuesField = new SortedDocValuesField(fieldName, new BytesRef(value.getBytes()));
	                document.add(binaryDocValuesField);
	                break;
	            // Int values (type 2) share the long path here, so both become NumericDocValues
	            // parsed with Long.parseLong.
	            case 1:
	            case 2:
	                long longValue = Long.parseLong(value);
	                NumericDocValuesField docValuesField = new NumericDocValuesField(fieldName, longValue);
	                document.add(docValuesField);
	                break;
	            case 3:
					float floatValue = Float.parseFloat(value);
					FloatDocValuesField floatDocValueField = new FloatDocValuesField(fieldName, floatValue);
					document.add(floatDocValueField);
					break;
	            case 4:
	                double doubleValue = Double.parseDouble(value);
	                DoubleDocValuesField doubleDocValueField = new DoubleDocValuesField(fieldName, doubleValue);
	                document.add(doubleDocValueField);
	                break;
	            default:
	                value= value.toLowerCase(Locale.ENGLISH);
	                SortedDocValuesField defaultDocvalueField = new SortedDocValuesField(fieldName, new BytesRef(value.getBytes()));
	                document.add(defaultDocvalueField);
	        }
	    }


	 protected void addCopyToFieldsToMap(HashMap copyToFieldMap, Object copyToFieldName, String value,ArrayList vectorFieldsList) throws Exception
	    {
	        List copyToFieldAsArray = new ArrayList();
	        // copyToFieldName may be a single String or a List. Any other type gives an empty
	        // list, and nothing is copied.
	        if (copyToFieldName instanceof String) {
	            copyToFieldAsArray.add(copyToFieldName.toString());
	        } else if (copyToFieldName instanceof List) {
	            copyToFieldAsArray = (List)copyToFieldName;
	        }
	        if (!copyToFieldAsArray.equals("null")) {
	            for (int i = 0; i < copyToFieldAsArray.size(); i++) {
	                String fieldName = String.valueOf(copyToFieldAsArray.get(i));
	                // Vector targets are skipped so vector values are never joined into one
	                // string.
	                if(vectorFieldsList.contains(fieldName)){
	                    continue;
	                }
	                // Values copied to the same target are joined with one space, and an empty
	                // existing value is replaced. Example: "a" then "b" gives "a b".
	                if (copyToFieldMap.containsKey(fieldName)) {
	                    String copyFieldValue = copyToFieldMap.get(copyToFieldAsArray.get(i)).toString();
	                    if (copyFieldValue.equalsIgnoreCase("")) {
	                        copyFieldValue = value;
	                    }
	                    else{
	                        copyFieldValue = copyFieldValue + " " + value;
	                    }
	                    copyToFieldMap.put(fieldName, copyFieldValue);
	                } else {
	                    copyToFieldMap.put(fieldName, value);
	                }
	            }
	        }
	    }

	    /**
	     * Meta comes from fieldPropMap first, then commonFieldPropMap, each read from its "im"
	     * entry. The returned flag is isFacetFieldInvolved as updated for every copied field.
	     */
	    private boolean addCopyToFieldsToDocument(HashMap copyToFieldMap, Map fieldPropMap, Map commonFieldPropMap,Map defaultIndexMetaMap,
	                                              JSONObject customConfigMeta, String storeName, StringBuilder nonEmptyBlob, StringBuilder searchBlob,
	                                              StringBuilder encryptedBlob,  Document document, Map perFieldAnalyzerDataMap, String serviceName,
	                                              boolean isFacetFieldInvolved, String moduleId, String ldId,boolean isNewFieldModel) throws Exception
	    {
	        for (Object fieldName : copyToFieldMap.keySet()) {
	            String fieldValue = (String) copyToFieldMap.get(fieldName);
	            String field = fieldName.toString();
	            // A "time" target also gets addTimeField, in addition to normal processing below.
	            if(field.equals("time")){addTimeField(fieldValue,document,isNewFieldModel);}
	            Map currentMetaMap = new HashMap<>();
	            if (fieldPropMap != null && fieldPropMap.containsKey(field)) {
	                Map currentField = (Map) fieldPropMap.get(field);
	                if (currentField.containsKey("im")) {
	                    currentMetaMap = (Map) currentField.get("im");
	                }
	            }
	            else if (commonFieldPropMap != null && commonFieldPropMap.containsKey(field)) {
	                Map currentField = (Map) commonFieldPropMap.get(field);
	                if (currentField.containsKey("im")) {
	                    currentMetaMap = (Map) currentField.get("im");
	                }
	            }
	            int fieldType = getIndexMeta(currentMetaMap, defaultIndexMetaMap,customConfigMeta, "t", fieldName.toString());
	            processAndAddField(storeName, currentMetaMap, defaultIndexMetaMap, customConfigMeta, fieldValue, nonEmptyBlob, field, searchBlob, encryptedBlob, document, fieldType, perFieldAnalyzerDataMap, serviceName, moduleId, ldId);
	            isFacetFieldInvolved = checkFacetMetaEnabled(currentMetaMap, defaultIndexMetaMap,customConfigMeta, isFacetFieldInvolved, fieldName.toString());
	        }
	        return isFacetFieldInvolved;
	    }

	    /**
	     * The result is a new list, so callers can change it without touching the meta map. A
	     * missing key makes addAll throw NullPointerException.
	     */
	    protected ArrayList getFileList(Map currentMeta, String key)
	    {
	        ArrayList fileList = new ArrayList();
	        List fileArr = (List) currentMeta.get(key);
	        fileList.addAll(fileArr);
	        return fileList;
	    }

	    /**
	     * Any failure here is logged and recorded as minor code 11 instead of being thrown. A bad
	     * file field does not stop the rest of the document.
	     */
	    private void processAndAddFileField(String serviceName ,Document document, Properties cleanUpProps, String fldName, String dfsFileName, String dfsServiceName, String dfsBlockId, int fileFormat, ArrayList fileExcludeList, StringBuilder nonEmptyFieldsBlob, boolean isEarEnabled, String fileStoreName) throws Exception{
	        ByteArrayInputStream byteArrayInputStream = null;
	        Field field = null;
	        try {
	            // contentMap is loaded from DFS only when it is still null, and is reused for
	            // every later file field on this instance. Fields missing from it are skipped.
	            if(fileFormat == 3) {
	                if (contentMap == null) {
	                    contentMap = new HashMap();
	                    getFileContentsFromDFS(serviceName,cleanUpProps, dfsServiceName, dfsBlockId, dfsFileName, fldName, isEarEnabled, fileStoreName);
	                }
	                //contentMap holds the file contents with the field name as the key
	                if (contentMap.containsKey(fldName)) {
	                    field = getFieldForStream(fldName, contentMap.get(fldName));
	                    if (field != null) {
	                        nonEmptyFieldsBlob.append(fldName).append(" ");
	                        document.add(field);
	                    }
	                }
	            }
	            else if(fileFormat == 2 && !fileExcludeList.isEmpty()) {
	                // fetch the file once into contentMap; on failure read the field and each excluded field separately
	                  try {
	                      if (contentMap == null) {
	                          contentMap = new HashMap();
	                          getFileContentsInContentMap(serviceName,cleanUpProps, dfsServiceName, dfsBlockId, dfsFileName, fldName, fileExcludeList, isEarEnabled, fileStoreName);
	                      }
	                      // Every entry in contentMap is added, not just fldName.
	                      Iterator iter = contentMap.keySet().iterator();
	                      while (iter.hasNext()) {
	                          String fieldName = (String) iter.next();
	                          field = getFieldForStream(fieldName, contentMap.get(fieldName));
	                          if (field != null) {
	                              document.add(field);
	                          }
	                      }
	                  }
	                  catch(Exception ex){
	                      LOGGER.info("Exception during file read ",ex);
	                      // The fallback reads fldName without the excluded fields. It then reads
	                      // each excluded field on its own, passing true, so each one becomes a
	                      // separate document field.
	                      byteArrayInputStream = getFileContentsFromDFS(serviceName,cleanUpProps, dfsServiceName, dfsBlockId, dfsFileName, fileFormat, fldName, fileExcludeList, false, isEarEnabled, fileStoreName);
	                      field = getFieldForStream(fldName, byteArrayInputStream);
	                      if (field != null) {
	                          document.add(field);
	                      }

	                      for(int i=0;i<fileExcludeList.size();i++) {
	                          String privateFieldName = (String) fileExcludeList.get(i);
	                          ArrayList fileIncludeList = new ArrayList();
	                          fileIncludeList.add(privateFieldName);
	                          byteArrayInputStream = getFileContentsFromDFS(serviceName,cleanUpProps, dfsServiceName, dfsBlockId, dfsFileName, fileFormat, privateFieldName, fileIncludeList, true, isEarEnabled, fileStoreName);
	                          field = getFieldForStream(privateFieldName, byteArrayInputStream);
	                          if (field != null) {
	                              document.add(field);
	                          }
	                      }
	                  }
	            }
	            else {
	                byteArrayInputStream = getFileContentsFromDFS(serviceName, cleanUpProps, dfsServiceName, dfsBlockId, dfsFileName, fileFormat, fldName, new ArrayList(), false, isEarEnabled, fileStoreName);
	                field = getFieldForStream(fldName, byteArrayInputStream);
	                if (field != null) {
	                    document.add(field);
	                }
	            }
	        }
	        catch(Exception e)
	        {
	            String message = "Exception processing FILE field : "+fldName+" from the DFS file : /"+fileStoreName+"/"+dfsServiceName+"/"+dfsFileName+" from DFS Block : "+dfsBlockId+" Message : "+e.getMessage();
	            LOGGER.info(message+" ",e);
	            addToMinorException(message, 11);
	        }
	    }
	    protected void delayFileRead() throws NumberFormatException {
	        // The delay is in milliseconds, default 1. Zero or a negative value disables it, and a
	        // non-numeric setting throws NumberFormatException.
	        int perDocDelay = Integer.parseInt(SearchProperties.getSearchSystemProperty("PER_FILE_READ_DELAY", "1"));
	        if(perDocDelay > 0) {
	            try {
	                Thread.sleep(perDocDelay);
	            } catch(Exception e) {
	                LOGGER.info("Exception in thread sleep for perdoc delay", e);
	            }
	        }
	    }


	      private boolean isGeoLatitudeLongitudeFields(JSONObject allFieldsObject) throws Exception {
	        // Both keys must be present and non-empty once converted to a string. A non-numeric
	        // value still fails later in getDouble.
	        if (allFieldsObject.has("latitude") && allFieldsObject.has("longitude") && !(""+allFieldsObject.get("latitude")).isEmpty() && !(""+allFieldsObject.get("longitude")).isEmpty()) {
	            return true;
	        }
	        return false;
	    }
	    private void addGeoFields(JSONObject allFieldsObject, Document document, boolean isNewFieldModel) throws Exception {
	        // Geo fields from top-level latitude/longitude are only added for the old field model.
	        if(!isNewFieldModel&&isGeoLatitudeLongitudeFields(allFieldsObject)) {
	            double latitudeDouble = allFieldsObject.getDouble("latitude");
	            double longitudeDouble = allFieldsObject.getDouble("longitude");
	            String geoFieldKey = LuceneIndexConstants.get(LuceneIndexConstants.Field.GEO,isNewFieldModel);
	            // Spatial4j's pointXY takes x = longitude and y = latitude, while LatLonPoint
	            // below takes latitude first.
	            Point point = SpatialContext.GEO.getShapeFactory().pointXY(longitudeDouble, latitudeDouble);
	            document.add(new StoredField(geoFieldKey,SpatialContext.GEO.getFormats().getWktWriter().toString(point)));
	            document.add(new LatLonPoint(geoFieldKey, latitudeDouble, longitudeDouble));
	            document.add(new LatLonDocValuesField(geoFieldKey, latitudeDouble, longitudeDouble));
	        }
	    }

	    /**
	     * This overload uses vector similarity type 1 and treats the field as not being an EAR
	     * migration field.
	     */
	    protected void processAndAddField(String fldName, String value, Document document, int fieldType, int indexType, int stored, int addToDocvalue, int isFacetField, int isSplitValues, int isMultiValued , String moduleid, String docid) throws Exception{
	        processAndAddField(fldName, value, document, fieldType, indexType, stored, addToDocvalue, isFacetField, isSplitValues, isMultiValued, 1, moduleid, docid, 0);
	  }

	    protected void processAndAddField(String fldName, String value, Document document, int fieldType, int indexType, int stored, int addToDocvalue, int isFacetField, int isSplitValues, int isMultiValued, int vectorSimilarityType, String moduleid, String docid, int isEarMigrationField) throws Exception
	    {
	        Field field = null;
	        try {

	            LOGGER.debug("fldName " + fldName + " value " + value + " fieldType " + fieldType + " stored " + stored+ " indexType " + indexType + " ModuleId " + moduleid + " ld_id " + docid +" isFacetField " + isFacetField +" addToDocvalue " + addToDocvalue);

	            // The empty and "null" check is repeated here for callers that come straight to
	            // this method.
	            if(value == null || "".equals(value.trim()) || value.equals("null")) { // No i18n
	                return ;
	            }
	            // This returns before addDocValueAndFacetField, so such a field gets no doc values
	            // or facets either.
	            if(indexType == 0 && stored == 0) {
	                LOGGER.debug(fldName+" Field is configured as NOT_INDEXED and NOT_STORED. In lucene, it doesn't make sense to have a field that is neither indexed nor stored");
	                return ;
	            }
	            if(fieldType == 0) { // Value type is String
	                FieldType stringFieldType = getFieldTypeForStrField(indexType, stored);
	                field = null;

	                // Index type 5 lowercases the value before indexing, using Locale.ENGLISH.
	                if(indexType == 5) {
	                    value=value.toLowerCase(Locale.ENGLISH);
	                }
	                // The "is_migrated" flag is added at most once per document, however many
	                // migration fields it has.
	                if(isEarMigrationField  == 1) {
	                    IndexableField isMigratedField = document.getField("is_migrated");
	                    if (isMigratedField == null) {
	                        FieldType flagFieldType = getFieldTypeForStrField(1, 1);
	                        Field earMigratedFlagField = new Field("is_migrated", String.valueOf(1), flagFieldType);
	                        document.add(earMigratedFlagField);
	                    }
	                }
	                field = new Field(fldName, value, stringFieldType);
					document.add(field);
	            } else if(fieldType == 1) {
	                // The numeric types always add a point for range queries plus a StoredField.
	                // The stored and indexType flags are not consulted for them.
	                long longValue = Long.parseLong(value);
	                document.add(new LongPoint(fldName,longValue));
	                document.add(new StoredField(fldName,longValue));
	            } else if(fieldType == 2) {
	                int intValue =  Integer.parseInt(value);
	                document.add(new IntPoint(fldName,intValue));
	                document.add(new StoredField(fldName,intValue));
	            } else if(fieldType == 3) {
	                float floatValue = Float.parseFloat(value);
	                document.add(new FloatPoint(fldName,floatValue));
	                document.add(new StoredField(fldName,floatValue));
	            }
	            else if(fieldType == 4) {
	                double doubleValue = Double.parseDouble(value);
	                document.add(new DoublePoint(fldName,doubleValue));
	                document.add(new StoredField(fldName,doubleValue));
	            }
	            else if(fieldType == 8){
	                // The value must be a JSON object with numeric "latitude" and "longitude".
	                // Example: latitude 12.5, longitude 80.2 gives points under "_zs_geo_<name>",
	                // the WKT "POINT(80.2 12.5)", and separate lon/lat DoublePoints.
	                JSONObject radialJSON = new JSONObject(value);
	                double latitudeDouble = radialJSON.getDouble("latitude");
	                double longitudeDouble = radialJSON.getDouble("longitude");
	                String geoField = "_zs_geo_" + fldName;
	                document.add(new LatLonPoint(geoField, latitudeDouble, longitudeDouble));
	                document.add(new LatLonDocValuesField(geoField, latitudeDouble, longitudeDouble));
	                String wktPoint = "POINT(" + longitudeDouble + " " + latitudeDouble + ")";
	                document.add(new StoredField(geoField, wktPoint));
	                //also store the original value under the field name
	                document.add(new StoredField(fldName,value));
	                document.add(new DoublePoint("_zs_geo_lon_"+fldName,longitudeDouble));
	                document.add(new DoublePoint("_zs_geo_lat_"+fldName,latitudeDouble));
	            }
	            else if(fieldType == 6) {
	                addToMinorException("PHONE_NUMBER handling NOT IMPLEMENTED", 12);
	            }
	            else if(fieldType == 7) {
	                addToMinorException("ID handling NOT IMPLEMENTED", 12);
	            }
	            else if (fieldType == 12){
	                // The raw vector text is also stored under the same name, so it can be
	                // returned as given.
	                document.add(new KnnFloatVectorField(fldName, getVectorAsFloat(value), getVectorSimilarityFunction(vectorSimilarityType)));
	                document.add(new StoredField(fldName,value));
	            }
	            addDocValueAndFacetField(document,fieldType,fldName,value, addToDocvalue, isFacetField, isSplitValues, isMultiValued);
	        } catch(NumberFormatException | JSONException e) {
	            String message = new StringBuilder("Exception while adding field to the lucene document :::   FieldName : ").append(fldName).append("  FieldType : ").append(fieldType).append("  FieldValue : ").append(value).append("  module id : ").append(moduleid).append("  Document id : ").append(docid).toString();
	            if(batchMode == false)
	            {
	                LOGGER.info(message, e);
	                throw  new FSException ("Exception while getting new Lucene Document : "+message,56);
	            }
	            LOGGER.info(message, e);
	            addToMinorException(message, 57, fldName, ""+fieldType, value, moduleid, docid);
	        } catch(IllegalArgumentException e) {
	            if(fieldType != 12){
	                String message = new StringBuilder("Exception while adding field to the lucene document :::   FieldName : ").append(fldName).append("  FieldType : ").append(fieldType).append("  FieldValue : ").append(value).toString();
	                LOGGER.info(message, e);
	                throw new Exception(message, e);
	            }
	            String message = new StringBuilder("Exception while adding Vector field to the lucene document :::   FieldName : ").append(fldName).append("  FieldType : ").append(fieldType).append("  FieldValue : ").append(value).append("  module id : ").append(moduleid).append("  Document id : ").append(docid).toString();
	            LOGGER.info(message, e);
	            addToMinorException(message, 100, fldName, ""+fieldType, value, moduleid, docid);
	        } catch(Exception e) {
	            String message = new StringBuilder("Exception while adding field to the lucene document :::   FieldName : ").append(fldName).append("  FieldType : ").append(fieldType).append("  FieldValue : ").append(value).toString();
	            LOGGER.info(message, e);
	            throw new Exception(message, e);
	        }
	    }
	}
