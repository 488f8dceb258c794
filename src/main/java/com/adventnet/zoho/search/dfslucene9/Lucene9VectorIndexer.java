/*
 * Reads a document's DFS zip entries and turns them into Lucene fields, adding dense float vectors
 * as KNN vector fields next to the usual file content fields. readAndIndexCommonDFSEntries is the
 * entry point. It chooses, per file field, how content is loaded into the inherited contentMap and
 * into vectorContentMap, and then indexCommonDFSEntries copies both maps into the Document.
 * handleNonDefaultFileFieldEntries fills vectorContentMap from zip entries. closeResources must
 * clear it between documents. Streams opened while reading are not closed here; they are handed to
 * cleanUpProps for later cleanup.
 */
package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.fs.handler.FSClient;
import com.adventnet.zoho.search.internal.ZSComponent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.KnnFloatVectorField;
import org.json.JSONObject;

/**
 * This class is used to index vector(Float Dense array) type data in lucene
 *
 */
public class Lucene9VectorIndexer extends Lucene9Indexer {

    /**
     * Vector values keyed by the last path segment of their zip entry. The map is created on first
     * use, filled during reading, drained into the document by indexCommonDFSEntries, and reset to
     * null by closeResources.
     */
    protected HashMap<String, float[]> vectorContentMap = null;

    @Override
    protected void readAndIndexCommonDFSEntries(String serviceName, String ldId, String blockId, Map propMap, Map defaultIndexMetaMap, JSONObject customConfigMeta, boolean isEarEnabled, String fileStoreName, String dfsFileName, int fileType, Properties cleanUpProps, String dfsServiceWithSubDir, StringBuilder nonEmptyBlob, Document document, ArrayList vectorFieldsList, boolean isNewFieldModel) throws Exception {
        LOGGER.info("Inside readAndIndexCommonDFSEntries method in " + Lucene9VectorIndexer.class.getSimpleName() + " for serviceName: " + serviceName + " storeName:" +fileStoreName);
        // A missing block id, or the literal "NA", means there is no DFS block to read, so the
        // method does nothing, not even the read delay.
        if ((blockId != null) && (!blockId.equals("NA"))) {
            Map fieldPropMap = getProp(propMap, "field_properties");
            Map commonFieldPropMap = getProp(propMap, "common_field_properties");
            Map fileFieldsMap = new HashMap();
            if (propMap.containsKey("file_fields")) {
                fileFieldsMap.putAll((Map) propMap.get("file_fields"));
            } else {
                fileFieldsMap = new HashMap();
            }
            // The index configuration is applied to the file fields before the branch below,
            // because an empty result decides whether only vectors are loaded.
            applyIdxConf(fileFieldsMap, customConfigMeta, defaultIndexMetaMap, fieldPropMap, commonFieldPropMap);

            try {
                // With no file fields configured, only vector entries are read from the zip, so
                // the document gets vector fields and no file content fields.
                if(fileFieldsMap.isEmpty()) {
                    loadVectorContentFromDFS(serviceName, cleanUpProps, dfsFileName, dfsServiceWithSubDir, blockId, isEarEnabled, fileStoreName);
                } else {
                    for (Object fileFieldObj : fileFieldsMap.keySet()) {
                        String fieldName = String.valueOf(fileFieldObj);
                        // Each file field's value is a map whose "im" entry holds its index meta.
                        // A field without it fails here, and the exception is caught below.
                        Map currentMetaMap = (Map) ((Map) fileFieldsMap.get(fieldName)).get("im");
                        if(currentMetaMap.containsKey("fil")) {
                            getFileList(currentMetaMap, "fil");
                        } else if(currentMetaMap.containsKey("fel")){
                            ArrayList fileExcludeList = getFileList(currentMetaMap, "fel");
                            // The "fel" list names entries to exclude from the field's main
                            // content; they are then loaded separately by
                            // loadContentFromCommonDFS.
                            loadContentFromCommonDFS(serviceName, cleanUpProps, fieldName, dfsFileName, dfsServiceWithSubDir, blockId, fileType, fileExcludeList, vectorFieldsList, isEarEnabled, fileStoreName);
                        } else {
                            loadContentFromCommonDFS(serviceName, cleanUpProps, fieldName, dfsFileName, dfsServiceWithSubDir, blockId, fileType, new ArrayList(), vectorFieldsList, isEarEnabled, fileStoreName);
                        }
                    }
                }

                // Runs only if every load above succeeded; a failure in any field skips indexing
                // of all fields for this document.
                indexCommonDFSEntries(nonEmptyBlob, document, propMap, defaultIndexMetaMap, customConfigMeta);

            } catch (Exception e) {
                String message = "Exception processing FILE from the DFS file : /" + fileStoreName + "/" + serviceName + "/" + dfsFileName + " from DFS Block : " + blockId + " Message : " + e.getMessage();
                LOGGER.info(message + " ", e);
                // Failures are recorded as a minor exception and not rethrown, so the caller still
                // gets the document, possibly without its file fields.
                addToMinorException(message, 11);
            }
            if (totalOperationCount > 0) {
                delayFileRead();
            }

        }
    }

    /**
     * Loads one file field's content into contentMap according to fileFormat. Format 3 uses its
     * own reader. Format 2, when there are excluded or vector entries, tries a combined read and
     * falls back to separate reads. Any other case reads the field's whole content into a single
     * stream.
     */
    private void loadContentFromCommonDFS(String serviceName, Properties cleanUpProps, String fldName, String dfsFileName, String dfsServiceName, String dfsBlockId, int fileFormat, ArrayList fileExcludeList, ArrayList vectorFieldsList, boolean isEarEnabled, String fileStoreName) throws Exception {

        if (contentMap == null) {
            contentMap = new HashMap();
        }
        if (fileFormat == 3) {
            getFileContentsFromDFS(serviceName, cleanUpProps, dfsServiceName, dfsBlockId, dfsFileName, fldName, isEarEnabled, fileStoreName);
        } else if ((fileFormat == 2) && (!fileExcludeList.isEmpty() || !vectorFieldsList.isEmpty())) { //Check the index meta
            try {
                //Get the private comment fields
                getFileContentsInContentMap(serviceName, cleanUpProps, dfsServiceName, dfsBlockId, dfsFileName, fldName, fileExcludeList, isEarEnabled, fileStoreName);
            } catch (Exception ex) {
                LOGGER.info("Exception during file read ", ex);
                // Fallback path: first read the field's content without the excluded entries
                // (include flag false). Then read each excluded entry on its own, with a
                // one-element include list and the flag true, storing each under its own name.
                ByteArrayInputStream byteArrayInputStream = getFileContentsFromDFS(serviceName, cleanUpProps, dfsServiceName, dfsBlockId, dfsFileName, fileFormat, fldName, fileExcludeList, false, isEarEnabled, fileStoreName);
                contentMap.put(fldName, byteArrayInputStream);
                for (int i = 0; i < fileExcludeList.size(); i++) {
                    String privateFieldName = (String) fileExcludeList.get(i);
                    ArrayList fileIncludeList = new ArrayList();
                    fileIncludeList.add(privateFieldName);
                    byteArrayInputStream = getFileContentsFromDFS(serviceName, cleanUpProps, dfsServiceName, dfsBlockId, dfsFileName, fileFormat, privateFieldName, fileIncludeList, true, isEarEnabled, fileStoreName);
                    contentMap.put(privateFieldName, byteArrayInputStream);
                }
                // The fallback reads do not pick up vectors, so the zip is read once more for
                // vector entries only.
                loadVectorContentFromDFS(serviceName, cleanUpProps, dfsFileName, dfsServiceName, dfsBlockId, isEarEnabled, fileStoreName); //Load vector if fails
            }
        } else {
            ByteArrayInputStream byteArrayInputStream = getFileContentsFromDFS(serviceName, cleanUpProps, dfsServiceName, dfsBlockId, dfsFileName, fileFormat, fldName, new ArrayList(), false, isEarEnabled, fileStoreName);
            contentMap.put(fldName, byteArrayInputStream);
        }
    }

    /**
     * Streams the DFS zip and passes each vector entry's bytes to
     * handleNonDefaultFileFieldEntries. A stream already set on this.dfsInputStream is used in
     * place of opening a new one through FSClient; only the newly opened read is timed.
     */
    protected void loadVectorContentFromDFS(String serviceName, Properties cleanUpProps, String dfsFileName, String dfsServiceName, String dfsBlockId, boolean isEarEnabled, String fileStoreName) throws Exception {
        if(contentMap == null) {
            contentMap = new HashMap();
        }
        InputStream dfsInputStream = null;
        FSClient dfsClient = null;
        ZipInputStream zipInputStream = null;

        try {
            if (this.dfsInputStream != null) {
                dfsInputStream = this.dfsInputStream;
            } else {
                dfsClient = ZSComponent.getFSClient(fileStoreName, dfsServiceName, dfsBlockId);
                long start = System.currentTimeMillis();
                dfsInputStream = dfsClient.read(dfsFileName, dfsBlockId, false, false);
                addStreamReadTime(operationType , System.currentTimeMillis() - start);
            }
            // The raw stream is first passed through getDFSGZipInputStream with the encryption
            // flag and store name, and only then parsed as a zip.
            dfsInputStream = getDFSGZipInputStream(dfsInputStream, isEarEnabled, fileStoreName, serviceName);
            zipInputStream = new ZipInputStream(dfsInputStream);
            addFilesCount(operationType, 1L);
            int BUF_LEN = 1024;
            byte[] bufr = new byte[BUF_LEN];
            ZipEntry ze = null;
            while ((ze = zipInputStream.getNextEntry()) != null) {
                addFilesCountInZip(operationType, 1L);
                String entryName = ze.getName();
                // isValidVectorEntry is the filter hook, so subclasses can narrow which entries
                // count as vectors without changing this loop.
                if (isValidVectorEntry(entryName)) {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    int c = 0;
                    // Reads the whole entry in 1024-byte chunks. For example, a 2500-byte entry
                    // takes reads of 1024, 1024 and 452 bytes before read returns -1.
                    while ((c = zipInputStream.read(bufr, 0, BUF_LEN)) != -1) {
                        bout.write(bufr, 0, c);
                    }
                    byte[] readBytes = bout.toByteArray();
                    addStreamSize(operationType, readBytes.length);
                    handleNonDefaultFileFieldEntries(entryName, readBytes);
                }
            }
        } finally {
            // The streams and client are not closed here. They are stored in cleanUpProps under
            // fixed keys so cleanup can release them after indexing.
            if (zipInputStream != null) {
                cleanUpProps.put("zipInputStream", zipInputStream);
            }
            if (dfsInputStream!= null) {
                // The shared stream is cleared because it has now been consumed; a later call
                // opens its own stream instead of reusing this one.
                this.dfsInputStream = null;
                cleanUpProps.put("dfsis", dfsInputStream);
            }
            if (dfsClient != null) {
                cleanUpProps.put("dfsClient", dfsClient);
            }
        }
    }

    @Override
    protected void handleNonDefaultFileFieldEntries(String entryName, byte[] readBytes) throws Exception {
        if (isVectorEntry(entryName)) {
            if (vectorContentMap == null) {
                vectorContentMap = new HashMap();
            }
            // Bytes are decoded to floats by Lucene9ChunkIndexer, and the key drops any directory
            // prefix. If two entries share a final segment, the later one overwrites the earlier.
            vectorContentMap.put(getEntryName(entryName), Lucene9ChunkIndexer.getFloatFromBytes(readBytes));
        } else {
            super.handleNonDefaultFileFieldEntries(entryName, readBytes);
        }
    }

    /**
     * Adds vectors first and then content streams to the document, and appends each added field
     * name plus a space to nonEmptyBlob. Vector fields listed in updateIgnoreFields are skipped.
     * Content entries whose getFieldForStream result is null are skipped and not named in
     * nonEmptyBlob.
     */
    private void indexCommonDFSEntries(StringBuilder nonEmptyBlob, Document document, Map propMap, Map defaultIndexMetaMap, JSONObject customConfigMeta) throws Exception {
        if (vectorContentMap != null && !vectorContentMap.isEmpty()) {
            for(String vectorFieldName: vectorContentMap.keySet()){
                if(!updateIgnoreFields.contains(vectorFieldName)){
                    nonEmptyBlob.append(vectorFieldName).append(" ");
                    processAndAddVectorField(document, propMap, defaultIndexMetaMap, customConfigMeta, vectorFieldName, vectorContentMap.get(vectorFieldName));
                }
            }
        }
        if (contentMap != null && !contentMap.isEmpty()) {
            for(String entryName: contentMap.keySet()) {
                Field field = getFieldForStream(entryName, contentMap.get(entryName));
                if (field != null) {
                    nonEmptyBlob.append(entryName).append(" ");
                    document.add(field);
                }
            }
        }
    }

    protected void processAndAddVectorField(Document document, Map propMap, Map defaultIndexMetaMap, JSONObject customConfigMeta, String vectorFieldName, float[] vectorArr) {
        Map fieldPropMap = getProp(propMap, "field_properties");
        Map commonFieldPropMap = getProp(propMap, "common_field_properties");
        Map currentMetaMap = getCurrentMeta(vectorFieldName, fieldPropMap, commonFieldPropMap);
        // The similarity type comes from the "vst" index meta. It is resolved from the field's own
        // properties, the common properties, the defaults and the custom config, then mapped to a
        // Lucene similarity function.
        int vectorSimilarityType = getIndexMeta(currentMetaMap, defaultIndexMetaMap, customConfigMeta, "vst", vectorFieldName);
        document.add(new KnnFloatVectorField(vectorFieldName, vectorArr, getVectorSimilarityFunction(vectorSimilarityType)));
        LOGGER.info("Added vector field: "+ vectorFieldName + " for document");
    }

    @Override
    protected Lucene9Indexer getIndexerInstance() {
        Lucene9VectorIndexer lucene9VectorIndexer = new Lucene9VectorIndexer();
        // The new instance shares the same updateIgnoreFields object by reference, so both
        // indexers see the same ignore list.
        lucene9VectorIndexer.updateIgnoreFields = updateIgnoreFields;
        return lucene9VectorIndexer;
    }

    @Override
    protected void closeResources(Properties cleanUpProps) {
        // Cleared before the parent cleanup so vectors from this document cannot be indexed into
        // the next one.
        vectorContentMap = null;
        super.closeResources(cleanUpProps);
    }

    @Override
    protected boolean isDefaultFileFieldEntry(String entryName, ArrayList privateCommentFileList) {
        // Vector entries are kept out of the default file content, so their bytes are not also
        // indexed as text.
        return !privateCommentFileList.contains(entryName) && !isVectorEntry(entryName);
    }

    @Override
    protected boolean isSkipEntry(String entryName) {
        // Chunk source, chunk vector, meta and links entries are skipped entirely while the zip is
        // read.
        return (isChunkSourceEntry(entryName) || isChunkVectorEntry(entryName) || isMetaEntry(entryName) || isLinksEntry(entryName));
    }

    protected boolean isValidVectorEntry(String entryName) {
        return isVectorEntry(entryName);
    }

    private static String getEntryName(String entryName) {
        // Keeps the text after the last slash. With no slash, lastIndexOf returns -1, so the whole
        // name is kept; for example, "vec/title" gives "title".
        return entryName.substring(entryName.lastIndexOf("/")+1);
    }
}
