package com.adventnet.zoho.search.dfslucene9;
import com.adventnet.zoho.search.dfs.FieldConfigHelperUtil;
import com.adventnet.zoho.search.dfs.IndexerInterface;
import com.adventnet.zoho.search.fs.exception.FSException;
import com.adventnet.zoho.search.util.LuceneIndexConstants;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.facet.FacetsConfig;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a Lucene Document from a record's metadata JSON and the service's field properties.
 * Facets are applied only when some field enables them.
 */
public class Lucene9Indexer implements IndexerInterface
{
	protected int totalOperationCount = 0;
	protected String operationType = null;
	public static final Log LOGGER = LogFactory.getLog("com.adventnet.zoho.search.dfslucene9.Lucene9Indexer");
	private FacetsConfig facetsConfig = null;

	/**
	 * Field order is fixed: id and service first, then time, record fields, file fields, copy
	 * fields, geo, copy-to targets, DFS and encryption markers, and finally the text blobs. Any
	 * failure is logged and rethrown as FSException.
	 */
	protected Document getLuceneDocument(String id, JSONObject metaIndexObj, Map propMap, Properties cleanUpProps, Map perFieldAnalyzerDataMap, Map multiValuedFieldsMap, Map numericOprFieldsMap) throws Exception
	{
		String serviceName = null, storeName = null, moduleId = null;
		try
		{
			serviceName = metaIndexObj.getString("service"); 
			storeName = metaIndexObj.getString("store_name");
			Document document = new Document();
			boolean isNewFieldModel = FieldConfigHelperUtil.isNewFieldModel(propMap);
			LOGGER.debug(" == IsNewFieldModel == " +isNewFieldModel +" . ServiceName: " +serviceName +" , StoreName: " +storeName);
			JSONObject allFieldsObject = metaIndexObj.getJSONObject("CHANGE_DATA");
			String fileStoreName =storeName;
			if(metaIndexObj.has("file_storename"))
			{
				fileStoreName = metaIndexObj.getString("file_storename");
			}
			moduleId = getModuleID(metaIndexObj);
			
			String moduleIdFieldkey = LuceneIndexConstants.get(LuceneIndexConstants.Field.MODULE_ID,isNewFieldModel);
			allFieldsObject.put(moduleIdFieldkey, moduleId);
			
			JSONObject customConfigMeta = formCustomConfigMetaObject(moduleId,metaIndexObj, allFieldsObject);
			
			Map defaultIndexMetaMap = new HashMap();
			// This is a top-level copy, so entries put into it do not reach propMap's
			// default_meta. Nested values are still shared.
			defaultIndexMetaMap.putAll((Map)((Map)propMap.get("default_meta")).get("im"));
			// org.json get throws when pk_field is missing, so every record must carry it.
			// getModuleID has the same rule for module_id.
			String uniqueLuceneIdName = (metaIndexObj.get("pk_field"))+"";
			String id_val = null;
			boolean isEarEnabled = false; 
			processAndAddField(uniqueLuceneIdName,id, document, 0, 2, 1, 0, 0,0,0,moduleId, id);
			
			String serviceFieldkey = LuceneIndexConstants.get(LuceneIndexConstants.Field.SERVICE,isNewFieldModel);
			processAndAddField(serviceFieldkey, serviceName, document, 0, 2, 1, 0, 0,0,0,moduleId, id);
			StringBuilder searchBlob = new StringBuilder();
			StringBuilder nonEmptyBlob = new StringBuilder();
			StringBuilder encryptedBlob = new StringBuilder();
			Map fieldPropMap = getProp(propMap,"field_properties");
			Map commonFieldPropMap = getProp(propMap,"common_field_properties");
			Map copyFieldsMap = getProp(propMap,"copy_fields");
			Map commonCopyFieldsMap = getProp(propMap,"common_copy_fields");
			  Map copyDestinationFieldsMap = getProp(propMap,"copy_destination_fields");
			  Map commonDestinationFieldsMap = getProp(propMap,"common_copy_destination_fields");
			int fileFormat = metaIndexObj.getInt("file_format");
			String dfsServiceName = metaIndexObj.getString("dfs_service_name");
			String subDir = null;
			if(metaIndexObj.has("DFS_SUB_DIR_PATH"))
			{
				subDir = metaIndexObj.get("DFS_SUB_DIR_PATH")+"";	
			}
			String dfsServiceWithSubDir = dfsServiceName;
			if(subDir != null)
			{
				// For example, service "svc" with sub dir "a/b" gives "svc/a/b".
				dfsServiceWithSubDir = dfsServiceName + "/" + subDir;
			}
			String blockId = null; 
			if(metaIndexObj.has("dfs_block_id"))
			{
				blockId = metaIndexObj.get("dfs_block_id")+"";	
				// Encryption flags are read only for records with a DFS block. is_block_encrypted
				// overrides is_encrypted, and for zdocs the record's IS_ENCRYPTED overrides both.
				// id_val keeps the last raw string and may stay null.
				if(metaIndexObj.has("is_encrypted"))
				{
					id_val = metaIndexObj.get("is_encrypted")+"";
					isEarEnabled = Boolean.parseBoolean(id_val);
				}
				if(metaIndexObj.has("is_block_encrypted"))
				{
					id_val = metaIndexObj.get("is_block_encrypted")+"";
					isEarEnabled = Boolean.parseBoolean(id_val);
				}
			}
			// The DFS file name is derived from the id unless the record supplies
			// _zs_dfs_file_name.
			String dfsFileName = getDFSFileName(id);
			if(metaIndexObj.has("_zs_dfs_file_name")){
				dfsFileName=metaIndexObj.getString("_zs_dfs_file_name");
			}
			if(serviceName.equals("zdocs") && allFieldsObject.has("IS_ENCRYPTED"))
			{
				id_val = allFieldsObject.get("IS_ENCRYPTED")+"";
				isEarEnabled = Boolean.parseBoolean(id_val);
			}
			//Add time field
			String timeStr = null;
			// The time is taken first from the field itself, then from a service copy field, then
			// from a common copy field. It stays null if none apply.
			if(allFieldsObject.has("time")){
				timeStr = "" + allFieldsObject.get("time");
			} else if(copyFieldsMap != null && copyFieldsMap.containsKey("time")) {
				timeStr = getCopyFieldValue(allFieldsObject, copyFieldsMap, "time");
			} else if(commonCopyFieldsMap != null && commonCopyFieldsMap.containsKey("time")) {
				timeStr = getCopyFieldValue(allFieldsObject, commonCopyFieldsMap, "time");
			}
			addTimeField(timeStr, document, isNewFieldModel);
			
			HashMap copyToFieldMap = new HashMap();
			boolean isFacetFieldInvolved = false;
			
			ArrayList vectorFieldsList = new ArrayList();
			if(propMap.containsKey("vf")){
				vectorFieldsList =  getFileList(propMap, "vf");
			}
			
			for(String fieldName : allFieldsObject.keySet())
			{
				Map currentMetaMap = getCurrentMeta(fieldName, fieldPropMap, commonFieldPropMap);
				int fieldType = getIndexMeta(currentMetaMap, defaultIndexMetaMap, customConfigMeta, "t", fieldName);

				//Skip file fields (type 5), copy fields, copy destination fields and skip fields
				if(fieldType != 5
						&& (copyFieldsMap == null || !copyFieldsMap.containsKey(fieldName))
						&& (commonCopyFieldsMap == null || !commonCopyFieldsMap.containsKey(fieldName))
						&& (copyDestinationFieldsMap == null || !copyDestinationFieldsMap.containsKey(fieldName))
						&& (commonDestinationFieldsMap == null || !commonDestinationFieldsMap.containsKey(fieldName))
						&& !isSkipField(fieldName, isNewFieldModel))
				{
					if(currentMetaMap != null) {
						// Multi-valued handling wins when a field is listed in both maps.
						if(multiValuedFieldsMap!=null && multiValuedFieldsMap.containsKey(fieldName) || numericOprFieldsMap!=null && numericOprFieldsMap.containsKey(fieldName)) {
							Object valueJson = allFieldsObject.get(fieldName);
							// The values go into a set, so duplicates are indexed once and their
							// order is not fixed. A non-numeric count in either map throws
							// NumberFormatException, which ends up as the FSException below.
							HashSet<String> finalValues = new HashSet<String>();
							if(multiValuedFieldsMap!=null && multiValuedFieldsMap.containsKey(fieldName)) {
								processMultiValuedField(valueJson, finalValues, Integer.parseInt(String.valueOf(multiValuedFieldsMap.get(fieldName))));
							}
							else if(numericOprFieldsMap.containsKey(fieldName)) {
								processNumericOprField(valueJson, finalValues, Integer.parseInt(String.valueOf(numericOprFieldsMap.get(fieldName))));
							}
							for(String value : finalValues) {
								addValuetoCopyFields(currentMetaMap, copyToFieldMap, value, vectorFieldsList);
								processAndAddField(storeName, currentMetaMap, defaultIndexMetaMap, customConfigMeta, value,nonEmptyBlob,
										fieldName, searchBlob, encryptedBlob, document, fieldType, perFieldAnalyzerDataMap, serviceName, moduleId, id);
							}
						}
						else {
							String fieldValue = allFieldsObject.get(fieldName) + "";
							addValuetoCopyFields(currentMetaMap, copyToFieldMap, fieldValue, vectorFieldsList);
							processAndAddField(storeName, currentMetaMap, defaultIndexMetaMap, customConfigMeta, fieldValue,nonEmptyBlob,
									fieldName, searchBlob, encryptedBlob, document, fieldType, perFieldAnalyzerDataMap, serviceName, moduleId, id);
						}
					} else {
						String fieldValue = allFieldsObject.get(fieldName) + "";
						processAndAddField(storeName, currentMetaMap, defaultIndexMetaMap, customConfigMeta, fieldValue,nonEmptyBlob,
								fieldName, searchBlob, encryptedBlob, document, fieldType, perFieldAnalyzerDataMap, serviceName, moduleId, id);
					}
				}

				//Facet Category
				isFacetFieldInvolved = checkFacetMetaEnabled(currentMetaMap,defaultIndexMetaMap,customConfigMeta,isFacetFieldInvolved,fieldName);
			}
			//Read FileFields.
			long start = System.currentTimeMillis();
			// File fields are read after the scalar loop and before the copy fields. The elapsed
			// milliseconds are recorded under the current operationType.
			readAndIndexCommonDFSEntries(serviceName,id, blockId, propMap, defaultIndexMetaMap, customConfigMeta, isEarEnabled, fileStoreName,dfsFileName,fileFormat,
					cleanUpProps,dfsServiceWithSubDir,nonEmptyBlob,document,vectorFieldsList,isNewFieldModel);
			addFileFieldProcessTime(operationType, (System.currentTimeMillis()-start));
			if(copyFieldsMap != null){
				isFacetFieldInvolved = processCopyField(copyFieldsMap, allFieldsObject, defaultIndexMetaMap, customConfigMeta,
						storeName, nonEmptyBlob, searchBlob, encryptedBlob, document, perFieldAnalyzerDataMap, serviceName, isFacetFieldInvolved,moduleId,id);
			}
			// Common copy fields are processed after the service-specific ones, and both see the
			// same accumulated blobs.
			if(commonCopyFieldsMap != null){
				isFacetFieldInvolved = processCopyField(commonCopyFieldsMap, allFieldsObject, defaultIndexMetaMap, customConfigMeta,
						storeName, nonEmptyBlob, searchBlob, encryptedBlob, document, perFieldAnalyzerDataMap, serviceName, isFacetFieldInvolved,moduleId,id);
			}

			addGeoFields(allFieldsObject, document, isNewFieldModel);
			
			// Copy-to targets are written only after every source value has been collected, so
			// each target gets all of its values.
			if(copyToFieldMap.size() > 0){
				isFacetFieldInvolved = addCopyToFieldsToDocument(copyToFieldMap, fieldPropMap, commonFieldPropMap, defaultIndexMetaMap, customConfigMeta, storeName, nonEmptyBlob, searchBlob, encryptedBlob, document, perFieldAnalyzerDataMap,
						serviceName, isFacetFieldInvolved,moduleId,id,isNewFieldModel);
			}
			
			String blockIdFieldkey = LuceneIndexConstants.get(LuceneIndexConstants.Field.DFS_BLOCK_ID,isNewFieldModel);
			processAndAddField(blockIdFieldkey, blockId,document, 0, 0, 1, 0, 0,0,0,moduleId,id);

			if(subDir != null)
			{
				processAndAddField("_zs_dfs_sub_dir", subDir,document, 0, 0, 1, 0, 0,0,0,moduleId,id);
			}
			if(metaIndexObj.has("_zs_dfs_file_name"))
			{
				processAndAddField("_zs_dfs_file_name", dfsFileName,document, 0, 0, 1, 0, 0,0,0,moduleId,id);
			}
			// The file store name is recorded only when it differs from the store name.
			if(metaIndexObj.has("file_storename") && !storeName.equals(fileStoreName))
			{
				processAndAddField("file_storename", fileStoreName,document, 0, 0, 1, 0, 0,0,0,moduleId,id);
			}
			String isEncryptedFieldKey = LuceneIndexConstants.get(LuceneIndexConstants.Field.IS_ENCRYPTED, isNewFieldModel);
			processAndAddField(isEncryptedFieldKey, id_val,document, 0, 0, 1, 0, 0,0,0,moduleId,id);
			String fieldKey = LuceneIndexConstants.get(LuceneIndexConstants.Field.ALL_FIELDS, isNewFieldModel);
			// The blobs are added only after every field, file and copy step has appended to them.
			// Adding them earlier would index partial text.
			processAndAddField(fieldKey,searchBlob.toString(),document, 0, 1, 0, 0, 0,0,0,moduleId,id);
			
			String encrypted_fieldKey = LuceneIndexConstants.get(LuceneIndexConstants.Field.ENCRYPTED_ALL_FIELDS, isNewFieldModel);
			processAndAddField(encrypted_fieldKey,encryptedBlob.toString(),document, 0, 1, 0, 0, 0,0,0,moduleId,id);
			String nonEmptyFieldKey = LuceneIndexConstants.get(LuceneIndexConstants.Field.NONEMPTY, isNewFieldModel);
			processAndAddField(nonEmptyFieldKey,nonEmptyBlob.toString(),document, 0, 1, 0, 0, 0,0,0,moduleId,id);
			addOtherMetaFieldsToDocument(document, id, isNewFieldModel);
			// FacetsConfig is created lazily on the first faceted document and reused for later
			// documents on this instance.
			if(!isFacetFieldInvolved)
			{
				return document;
			}
			else
			{
				if(facetsConfig == null)
				{
					facetsConfig = new FacetsConfig();
				}
				Document facetUpdatedDocument = facetsConfig.build(document);
				return facetUpdatedDocument;
			}
			
		}
		catch(Exception e)
		{
			String message = "Exception while getting new Lucene Document ::: ServiceName : " +serviceName +"  StoreName : " +storeName + "  ModuleId : " +moduleId +"  Document Id: "	+id;	
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			LOGGER.info(message+" ",e  );
			// The stack trace is embedded in the exception message, with code 56.
			throw new FSException("Exception while getting new Lucene Document : "+sw.toString(), 56);
		}
	}
	
	protected JSONObject formCustomConfigMetaObject(String moduleId, JSONObject metaIndexObj, JSONObject allFieldsObject)
	{
		if(allFieldsObject.has("IDX_CONF")){
			// IDX_CONF is removed from the field data so the field loop never indexes it as an
			// ordinary field. A per-record config here takes precedence over one in the metadata
			// object.
			return (JSONObject) allFieldsObject.remove("IDX_CONF");
		} else if(metaIndexObj.has("IDX_CONF")){
			return metaIndexObj.getJSONObject("IDX_CONF");
		}
		return null;
	}
	
	protected String getModuleID(JSONObject metaIndexObj)
	{
		return metaIndexObj.get("module_id")+"";
	}
	
	protected void addOtherMetaFieldsToDocument(Document document, String id, boolean isNewFieldModel)
	{
		return;
	}
		
		/**
		 * The parent id and doc type fields are kept out of the general field loop.
		 */
		protected boolean isSkipField(String fieldName, boolean isNewFieldModel)
		{
			String parentLdIdFieldName = LuceneIndexConstants.get(LuceneIndexConstants.Field.PARENT_LD_ID, isNewFieldModel);
			String docTypeFieldName = LuceneIndexConstants.get(LuceneIndexConstants.Field.DOC_TYPE, isNewFieldModel);
			return (parentLdIdFieldName.equals(fieldName) || docTypeFieldName.equals(fieldName));
		}
		
		/**
		 * To skip identifying certain dfs read.
		 */
		protected boolean isSkipEntry(String entryName)
		{
			return (isVectorEntry(entryName) || isChunkSourceEntry(entryName) || isChunkVectorEntry(entryName) || isMetaEntry(entryName) || isLinksEntry(entryName));
		}
		
		protected void readAndIndexCommonDFSEntries(String serviceName, String id, String blockId, Map propMap, Map defaultIndexMetaMap, JSONObject customConfigMeta, boolean isEarEnabled, String fileStoreName,
				String dfsFileName, int fileFormat, Properties cleanUpProps, String dfsServiceWithSubDir,StringBuilder nonEmptyBlob,Document document,ArrayList vectorFieldsList, boolean isNewFieldModel) throws Exception
		{
			// A record with no block id, or with "NA", has no DFS entries to read.
			if(blockId == null || blockId.equals("NA"))
			{
				return;
			}
			// When propMap has file_fields, this is the same map object, so entries that
			// applyIdxConf adds stay in propMap for later calls that share it.
			Map fileFieldsMap = new HashMap();
			if(propMap.containsKey("file_fields")){
				fileFieldsMap = (Map)propMap.get("file_fields");
			}
			Map fieldPropMap = getProp(propMap,"field_properties");
			Map commonFieldPropMap = getProp(propMap,"common_field_properties");
			applyIdxConf(fileFieldsMap, customConfigMeta, defaultIndexMetaMap, fieldPropMap, commonFieldPropMap);
			for(Iterator<Object> iterator = fileFieldsMap.keySet().iterator();iterator.hasNext();)
			{
				String fieldName = String.valueOf(iterator.next());
				Map currentMetaMap = (Map)((Map)fileFieldsMap.get(fieldName)).get("im");
				if(currentMetaMap.containsKey("fil"))
				{
					getFileList(currentMetaMap,"fil");
				}
				else if(currentMetaMap.containsKey("fel"))
				{
					ArrayList fileExcludeList = getFileList(currentMetaMap,"fel");
					processAndAddFileField(serviceName, document, cleanUpProps, fieldName, dfsFileName, dfsServiceWithSubDir, blockId, 
							fileFormat,fileExcludeList, nonEmptyBlob, isEarEnabled, fileStoreName);
				}
				else
				{
					processAndAddFileField(serviceName, document, cleanUpProps, fieldName, dfsFileName, dfsServiceWithSubDir, blockId, 
							  fileFormat,new ArrayList(), nonEmptyBlob, isEarEnabled, fileStoreName);
				}
			}
			// The delay applies only after at least one operation has been counted.
			if(totalOperationCount > 0) {
				delayFileRead();
			}
		}

	/**
	 * Field-specific properties take precedence over common ones. A field present in
	 * field_properties without "im" returns null even if the common properties define it.
	 */
	protected static  Map getCurrentMeta(String fieldName,Map fieldPropObj,Map commonFieldPropObj) throws JSONException
	{
		Map currentMetaMap = null;
		if(fieldPropObj!=null && fieldPropObj.containsKey(fieldName)){
			Map currentField = (Map)fieldPropObj.get(fieldName);
			if(currentField.containsKey("im"))
				currentMetaMap = (Map)currentField.get("im");
		}else if(commonFieldPropObj!=null && commonFieldPropObj.containsKey(fieldName)){
			Map currentField = (Map)commonFieldPropObj.get(fieldName);
			if(currentField.containsKey("im"))
				currentMetaMap = (Map)currentField.get("im");
		}
		return currentMetaMap;
	}
	

	private void addValuetoCopyFields(Map currentMeta, HashMap copyToFieldMap, String value,ArrayList vectorFieldsList)
			throws Exception {
		if(currentMeta.containsKey("ct"))
			addCopyToFieldsToMap(copyToFieldMap,currentMeta.get("ct"),value,vectorFieldsList);
	}



	protected Map getProp(Map propMap, String propKey) throws JSONException 
	{
		Map prop = null;
		if(propMap.containsKey(propKey))
		{
			prop = (Map)propMap.get(propKey);
		}
		return prop;
	}

	private boolean processCopyField(Map copyFieldsMap,
			JSONObject allFieldsObject, Map defaultIndexMetaMap,
			JSONObject customConfigMeta, String storeName,
			StringBuilder nonEmptyBlob, StringBuilder searchBlob,
			StringBuilder encryptedBlob, Document document,
			Map perFieldAnalyzerDataMap, String serviceName,
			boolean isFacetFieldInvolved,String moduleid,String docid) throws Exception {
		for(Iterator<Object> copyFieldIterator = copyFieldsMap.keySet().iterator();copyFieldIterator.hasNext();)
		{
			String fieldName = String.valueOf(copyFieldIterator.next());
			Map currentMetaMap = (Map)((Map)copyFieldsMap.get(fieldName)).get("im");
			String value = getCopyFieldValue(allFieldsObject,copyFieldsMap,fieldName);
			int fieldType = getIndexMeta(currentMetaMap, defaultIndexMetaMap, customConfigMeta, "t", fieldName);
			processAndAddField(storeName, currentMetaMap, defaultIndexMetaMap, customConfigMeta, value,nonEmptyBlob,
					fieldName, searchBlob, encryptedBlob, document, fieldType, perFieldAnalyzerDataMap, serviceName,moduleid,docid);
			isFacetFieldInvolved = checkFacetMetaEnabled(currentMetaMap, defaultIndexMetaMap, customConfigMeta, isFacetFieldInvolved, fieldName);
		}
		return isFacetFieldInvolved;
	}
	
	/**
	 * To add custom index config for each fields.
	 */
	public static void applyIdxConf(Map fieldsMap, JSONObject customIndexConfig, Map defaultIndexMetaMap,Map fieldPropMap,Map commonFieldPropMap) throws Exception
	{
		if(customIndexConfig != null && customIndexConfig.length() > 0)
		{
			for(Iterator iter = customIndexConfig.keys();iter.hasNext();)
			{
				String fieldName = (String)iter.next();
				if(fieldsMap.containsKey(fieldName))
				{
					// This copy is shallow. The "im" map is still the one held in fieldsMap, so
					// the overrides below change fieldsMap's own entry.
					Map currentFieldMap = new HashMap();
					currentFieldMap.putAll((Map)fieldsMap.get(fieldName));
					JSONObject customIndexConfObj = customIndexConfig.getJSONObject(fieldName);
					Map defaultIndexConfMap = (Map)currentFieldMap.get("im");
					applyFieldObjectMeta(defaultIndexConfMap, customIndexConfObj);	
				}
				else
				{
					Map currentMetaMap = getCurrentMeta(fieldName,fieldPropMap,commonFieldPropMap);
					int fieldType = getIndexMeta(currentMetaMap, defaultIndexMetaMap, customIndexConfig, "t", fieldName);
					// The type is resolved with the custom config included. A custom "t" of 5
					// therefore turns an unlisted field into a file field, while other unlisted
					// fields are ignored here.
					if(fieldType == 5)
					{
						HashMap fieldsObjectMeta = new HashMap();
						HashMap defaultIndexConfMap = new HashMap();
						JSONObject customIndexConfObj = customIndexConfig.getJSONObject(fieldName);
						applyFieldObjectMeta(defaultIndexConfMap, customIndexConfObj);
						fieldsObjectMeta.put("im", defaultIndexConfMap);
						fieldsMap.put(fieldName, fieldsObjectMeta);	
					}
				}
			}
		}
	}
	
	/**
	 * Only the t, i and s keys are copied, and each overwrites any existing value.
	 */
	private static void applyFieldObjectMeta(Map defaultIndexConfMap, JSONObject customIndexConfObj) throws Exception
	{
		if(customIndexConfObj.has("t"))
		{
			defaultIndexConfMap.put("t",customIndexConfObj.get("t"));
		}
		if(customIndexConfObj.has("i"))
		{
			defaultIndexConfMap.put("i",customIndexConfObj.get("i"));
		}
		if(customIndexConfObj.has("s"))
		{
			defaultIndexConfMap.put("s",customIndexConfObj.get("s"));
		}
	}
}
