package com.adventnet.zoho.search.dfslucene9;
import com.adventnet.zoho.search.dfs.ConcatenatedZipEntryInputStream;
import com.adventnet.zoho.search.dfs.EARUtil;
import com.adventnet.zoho.search.dfs.IndexerInterface;
import com.adventnet.zoho.search.dfs.SearchProperties;
import com.adventnet.zoho.search.fs.exception.FSException;
import com.adventnet.zoho.search.fs.handler.FSClient;
import com.adventnet.zoho.search.fs.object.BlockInfo;
import com.adventnet.zoho.search.index.IndexException;
import com.adventnet.zoho.search.internal.ZSComponent;
import com.adventnet.zoho.search.util.LuceneIndexConstants;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.facet.sortedset.SortedSetDocValuesFacetField;
import org.json.JSONObject;

public class Lucene9Indexer implements IndexerInterface
{
    protected String operationType = null;
    public static final Log LOGGER = LogFactory.getLog(Lucene9Indexer.class.getName());
    
    protected HashMap<String, ByteArrayInputStream> contentMap = null;
    
    protected InputStream dfsInputStream = null;

    protected ArrayList<IndexException> minorExceptionList = new ArrayList<>();

    private void addDocValueAndFacetField(Document document, int fieldType, String fldName, String value, int addToDocvalue, int isFacetField, int isSplitValues, int isMultiValued) throws Exception {
        if (isMultiValued == 0) {
            // A doc value is added only for single-valued fields, and then either on request or
            // for field types 1 to 4. A type 0 field can get both a doc value and a facet.
            if ((addToDocvalue == 1) || (fieldType == 2) || (fieldType == 1)
                    || (fieldType == 3) || (fieldType == 4)) {
                addDocValueToDocument(document, fldName, fieldType, value);
            }
        }
        if (fieldType == 0 && isFacetField == 1) {
            // Locale.ENGLISH keeps lowercasing independent of the default locale.
            value = value.toLowerCase(Locale.ENGLISH);
            if (isSplitValues == 1) {
                // Splitting takes precedence over isMultiValued. Parts are not trimmed and
                // trailing empty parts are dropped: "a, b," gives "a" and " b". An empty value
                // gives one empty facet.
                String valuesArr[]=value.split(",");
                // The facet config is marked multi-valued before several facet fields with the
                // same name are added.
                addMultiValuedFacetConfig(fldName);
                for (String newValue : valuesArr) {
                    document.add(new SortedSetDocValuesFacetField(fldName, newValue));
                }
                
            }

            else if (isMultiValued == 1) {
                addMultiValuedFacetConfig(fldName);
                document.add(new SortedSetDocValuesFacetField(fldName, value));
                
            } else {
                document.add(new SortedSetDocValuesFacetField(fldName, value));
            }
        }
    }
    

    /**
     * Reads every zip entry of the DFS file into the content map.
     *
     * @exception Exception incase of error while getting file contents
     */
    protected void getFileContentsFromDFS(String serviceName, Properties cleanUpProps, String dfsServiceName, String dfsBlockId, String dfsFileName, String fldName, boolean isEarEnabled, String fileStoreName) throws Exception {
        InputStream dfsInputStream = null;
        FSClient dfsClient = null;
        ZipInputStream zipInputStream = null;
        try {
            // A stream set on the field is used once in place of a store read, and the finally
            // block clears the field so the next call reads from the store again.
            if (this.dfsInputStream != null) {
                dfsInputStream = this.dfsInputStream;
            } else {
                dfsClient = ZSComponent.getFSClient(fileStoreName, dfsServiceName, dfsBlockId);

                long start = System.currentTimeMillis();
                dfsInputStream = dfsClient.read(dfsFileName, dfsBlockId, false, false);
                addStreamReadTime(this.operationType, System.currentTimeMillis() - start);
            }
            dfsInputStream = getDFSGZipInputStream(dfsInputStream, isEarEnabled, fileStoreName, serviceName);
            zipInputStream = new ZipInputStream(dfsInputStream);
            addFilesCount(this.operationType, 1);
            ZipEntry ze;
            int BUF_LEN = 1024;
            byte[] buffer = new byte[BUF_LEN];

            while ((ze = zipInputStream.getNextEntry()) != null) {
                // Every entry is counted, including the ones skipped below.
                addFilesCountInZip(this.operationType, 1);
                String entryName = ze.getName();
                if (isSkipEntry(entryName)) {
                    continue;
                }
                byte[] readBytes = readZipEntry(zipInputStream, buffer);
                addStreamSize(this.operationType, readBytes.length);
                handleNonDefaultFileFieldEntries(entryName, readBytes);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Streams and the client are not closed here; they are handed to the caller through
            // cleanUpProps, keyed by the field name so several fields can share one Properties.
            // The stream recorded is the outermost wrapper.
            if (zipInputStream != null) {
                cleanUpProps.put(fldName + "zipInputStream", zipInputStream);
            }
            if (dfsInputStream != null) {
                this.dfsInputStream = null;
                cleanUpProps.put(fldName + "dfsis", dfsInputStream);
            }
            if (dfsClient != null) {
                cleanUpProps.put(fldName + "dfsClient", dfsClient);
            }
        }
    }

    private byte[] readZipEntry(ZipInputStream zipInputStream, byte[] buffer) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        int bytesRead;
        // ZipInputStream returns -1 at the end of the current entry, so this reads exactly one
        // entry. Unlike writeToStream, there is no memory limit here.
        while ((bytesRead = zipInputStream.read(buffer)) != -1) {
            bout.write(buffer, 0, bytesRead);
        }
        return bout.toByteArray();
    }

    protected void getFileContentsInContentMap(String serviceName, Properties cleanUpProps, String dfsServiceName, String dfsBlockId, String dfsFileName, String contentFieldName, ArrayList privateCommentFileList, boolean isEarEnabled, String fileStoreName) throws Exception {
        ZipInputStream zipInputStream = null;
        InputStream dfsInputStream = null;
        FSClient dfsClient = null;
        try {
            if (this.dfsInputStream != null) {
                dfsInputStream = this.dfsInputStream;
            } else {
                dfsClient = ZSComponent.getFSClient(fileStoreName, dfsServiceName, dfsBlockId);

                long start = System.currentTimeMillis();
                dfsInputStream = dfsClient.read(dfsFileName, dfsBlockId, false, false);
                addStreamReadTime(this.operationType, System.currentTimeMillis() - start);
            }
            dfsInputStream = getDFSGZipInputStream(dfsInputStream, isEarEnabled, fileStoreName, serviceName);
            zipInputStream = new ZipInputStream(dfsInputStream);
            addFilesCount(this.operationType, 1);
            ZipEntry ze;
            int BUF_LEN = 1024;
            byte[] buffer = new byte[BUF_LEN];
            // ramUsed adds up over all entries of the file, not per entry, so the limit bounds the
            // total kept in memory for one call.
            int ramUsed=0;
            int ramLimit=getRamLimit();
            ByteArrayOutputStream defaultContentOut = new ByteArrayOutputStream();
            if(LOGGER.isDebugEnabled()){
                LOGGER.debug("privateCommentFileList " + privateCommentFileList);
            }            
            while ((ze = zipInputStream.getNextEntry()) != null) {
                String entryName = ze.getName();
                addFilesCountInZip(this.operationType, 1);
                if (isSkipEntry(entryName)) {
                    continue;
                }

                // Entries not listed in privateCommentFileList are joined, in zip order, into one
                // buffer stored under contentFieldName after the loop; listed entries are stored
                // one by one under their own entry names.
                if (isDefaultFileFieldEntry(entryName, privateCommentFileList)) {
                    LOGGER.debug("getFileContentsInContentMap public " + entryName + " dfsFileName " + dfsFileName);
                    ramUsed=writeToStream(zipInputStream, defaultContentOut, buffer, ramUsed, ramLimit);
                    continue;
                }
                
                LOGGER.debug("getFileContentsInContentMap " + entryName + " dfsFileName " + dfsFileName);
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                ramUsed=writeToStream(zipInputStream, bout, buffer, ramUsed, ramLimit);

                byte[] readBytes = bout.toByteArray();
                addStreamSize(this.operationType, readBytes.length);
                handleNonDefaultFileFieldEntries(entryName, readBytes);
            }
            byte[] readBytes = defaultContentOut.toByteArray();
            addStreamSize(this.operationType, readBytes.length);
            contentMap.put(contentFieldName, new ByteArrayInputStream(readBytes));
        } catch (Exception e) {
            throw e;
        } finally {
            if (zipInputStream != null) {
                cleanUpProps.put(contentFieldName+"zipInputStream_memory", zipInputStream);
            }
            if (dfsInputStream != null) {
                this.dfsInputStream = null;
                cleanUpProps.put(contentFieldName+"dfsis_memory", dfsInputStream);
            }
            if (dfsClient != null) {
                cleanUpProps.put(contentFieldName+"dfsClient_memory", dfsClient);
            }
        }
    }
    
    private int getRamLimit(){
        // The property must parse as an int; a non-numeric value throws NumberFormatException. The
        // default is 5000000 bytes.
        return Integer.parseInt(SearchProperties.getSearchSystemProperty("RAM_LIMIT", "5000000"));
    }
    
    private int writeToStream(ZipInputStream zipInputStream, ByteArrayOutputStream bout, byte[] buffer, int ramUsed, int ramLimit) throws IOException{
        int bytesRead;
            while ((bytesRead = zipInputStream.read(buffer, 0, buffer.length)) != -1) {
                bout.write(buffer, 0, bytesRead);
                ramUsed+=bytesRead;
                // The check runs after each write, so the total can pass the limit by up to one
                // buffer before the throw. With the default limit of 5000000 and 4999500 bytes
                // used, a 1024-byte read gives 5000524 and throws. The whole content map is
                // cleared, including entries from earlier calls.
                if(ramUsed>ramLimit){
                    contentMap.clear();
                    throw new IOException("File Size is huge. So we should try to read file private as well as public separately from common dfs");
                }
            }
        return ramUsed;
    }
    
    protected void handleNonDefaultFileFieldEntries(String entryName, byte[] readBytes) throws Exception {
        // An entry name seen twice keeps only the last content.
        contentMap.put(entryName, new ByteArrayInputStream(readBytes));
    }

    protected boolean isDefaultFileFieldEntry(String entryName, ArrayList privateCommentFileList) {
        // A null list throws NullPointerException; any name not in the list counts as default
        // content.
        return !privateCommentFileList.contains(entryName);
    }

    protected InputStream getDFSGZipInputStream(InputStream dfsInputStream, boolean isEarEnabled, String fileStoreName, String serviceName) throws Exception {
        // The stored file is gunzipped first and only then decrypted, so the outer gzip layer
        // wraps the encrypted data; swapping the two wrappers would break reading. Only the
        // unencrypted path is buffered here.
        dfsInputStream = new GZIPInputStream(dfsInputStream, 8 * 1024);
        if (isEarEnabled) {
            dfsInputStream = EARUtil.getDecryptedInputStream(fileStoreName, dfsInputStream);
        } else {
            dfsInputStream = new BufferedInputStream(dfsInputStream);
        }
        return dfsInputStream;
    }

    protected void skipFile(InputStream dfsInputStream) throws IOException {
        int c = 0;
        int BUF_LEN = 1024;
        byte[] bufr = new byte[BUF_LEN];
        // Reads to end of stream and throws the data away, leaving the stream at its end.
        while ((c = dfsInputStream.read(bufr, 0, BUF_LEN)) != -1) {
            // drain the stream
        }
    }

    /**
     * zip file format 2 (entries concatenated), gzip file format 1
     *
     * @return ByteArrayInputStream the file conents
     *
     * @exception Exception incase of error while getting file contents
     */
    protected ByteArrayInputStream getFileContentsFromDFS(String serviceName, Properties cleanUpProps, String dfsServiceName, String dfsBlockId, String dfsFileName, int fileFormat, String fldName, ArrayList fileList, boolean isInclude, boolean isEarEnabled, String fileStoreName) throws Exception {
        BufferedInputStream bis = null;
        GZIPInputStream gzip = null;
        ZipInputStream zipInputStream = null;
        ConcatenatedZipEntryInputStream concatenatedZipEntryInputStream = null;
        InputStream dfsInputStream = null;
        FSClient dfsClient = null;
        try {
            if (this.dfsInputStream != null) {
                dfsInputStream = this.dfsInputStream;
            } else {
                dfsClient = ZSComponent.getFSClient(fileStoreName, dfsServiceName, dfsBlockId);

                long start = System.currentTimeMillis();
                dfsInputStream = dfsClient.read(dfsFileName, dfsBlockId, false, false);
                addStreamReadTime(this.operationType, System.currentTimeMillis() - start);
            }
            addFilesCount(this.operationType, 1);
            addFilesCountInZip(this.operationType, 1);
            dfsInputStream = getDFSGZipInputStream(dfsInputStream, isEarEnabled, fileStoreName, serviceName);
            // Format 1 expects a second gzip layer inside the already gunzipped (and, with EAR,
            // decrypted) stream, so its content must be compressed twice.
            if (fileFormat == 2) {
                zipInputStream = new ZipInputStream(dfsInputStream);
                // The first entry is read here and handed over together with the stream. An empty
                // fileList picks the constructor without a file filter.
                ZipEntry nextEntry = zipInputStream.getNextEntry();

                if (!fileList.isEmpty()) {
                    concatenatedZipEntryInputStream = new ConcatenatedZipEntryInputStream(zipInputStream, nextEntry, fileList, isInclude);
                } else {
                    concatenatedZipEntryInputStream = new ConcatenatedZipEntryInputStream(zipInputStream, nextEntry);
                }
                bis = new BufferedInputStream(concatenatedZipEntryInputStream);
                return convertToByteArrayInputStream(bis);

            } else if (fileFormat == 1) {
                gzip = new GZIPInputStream(dfsInputStream);
                bis = new BufferedInputStream(gzip);
                return convertToByteArrayInputStream(bis);
            } else {
                // The finally block still registers any streams opened before this throw.
                throw new FSException("Unknown File Format : " + fileFormat);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (bis != null) {
                cleanUpProps.put(fldName + "bis", bis);
            }
            if (gzip != null) {
                cleanUpProps.put(fldName + "gzip", gzip);
            }
            if (concatenatedZipEntryInputStream != null) {
                cleanUpProps.put(fldName + "concatenatedZipEntryInputStream", concatenatedZipEntryInputStream);
            }
            if (zipInputStream != null) {
                cleanUpProps.put(fldName + "zipInputStream", zipInputStream);
            }

            if (dfsInputStream != null) {
                this.dfsInputStream = null;
                cleanUpProps.put(fldName + "dfsis", dfsInputStream);
            }
            if (dfsClient != null) {
                cleanUpProps.put(fldName + "dfsClient", dfsClient);
            }
        }
    }

    private static boolean isBlockExistsForGivenDirectory(String storeName, String dfsDirectorySuffix, String dfsBlockId)
    {
        FSClient dfsClient =  null;
        try{
            dfsClient =  ZSComponent.getFSClientForWrite(storeName, dfsDirectorySuffix, dfsBlockId, (short) -1);
            List<BlockInfo> fInfoList = dfsClient.getBlockList(false);
            for(BlockInfo fInfo : fInfoList)
            {
                if(fInfo.getBlockId().equals(dfsBlockId))
                {
                    return true;
                }
            }
        }
        catch(Exception e){
            LOGGER.info("Error while checking isBlockExists",e);
            // Any failure while listing blocks reports the block as existing.
            return true;
        }
        finally{
            // The client is always closed; a failure while closing is only logged.
            try{
                if(dfsClient != null)
                    dfsClient.close();
            }
            catch(Exception e){
                LOGGER.info("Exception in returning DFSClient. " ,e);
            }
        }
        return false;
    }

    protected void addToMinorException(String message, int code) {
        addToMinorException(message, code, null, null, null, null, null);
    }

    private void addToMinorException(String message, int code, String fieldName, String fieldType, String fieldValue, String moduleId, String docid) {
        minorExceptionList.add(new IndexException(message, code, fieldName, fieldType, fieldValue, moduleId, docid));
    }

    protected void throwMinorException() throws Exception {
        // Always throws code 10, whether or not anything was collected in minorExceptionList.
        throw new FSException("Minor Exception in this document ", 10);
    }

    private void addAllTimeFields(long timeVal, Document document, boolean isNewFieldModel) throws Exception {
        Date dateVal = new Date(timeVal);
        // DateTools formats in GMT, so the strings are yyyy, yyyyMM and yyyyMMdd in GMT, not local
        // time.
        String yearStr = DateTools.dateToString(dateVal, DateTools.Resolution.YEAR);
        String monthStr = DateTools.dateToString(dateVal, DateTools.Resolution.MONTH);
        String dayStr = DateTools.dateToString(dateVal, DateTools.Resolution.DAY);
        String yearFieldKey = LuceneIndexConstants.get(LuceneIndexConstants.Field.YEAR, isNewFieldModel);
        Field yearField = getTimeField(yearFieldKey, yearStr, Field.Store.NO, 2);
        document.add(yearField);
        String monthFieldKey = LuceneIndexConstants.get(LuceneIndexConstants.Field.MONTH, isNewFieldModel);
        Field monthField = getTimeField(monthFieldKey, monthStr, Field.Store.NO, 2);
        document.add(monthField);
        String dayFieldKey = LuceneIndexConstants.get(LuceneIndexConstants.Field.DAY, isNewFieldModel);
        Field dayField = getTimeField(dayFieldKey, dayStr, Field.Store.NO, 2);
        document.add(dayField);
    }

    private void addTimeField(String timeStr, Document document, boolean isNewFieldModel) throws Exception {
        // The value is epoch milliseconds; null, empty and non-numeric values add no time fields,
        // and a non-numeric value is only logged.
        if (timeStr != null && !timeStr.equals("")) {
            try {
                long time = Long.parseLong(timeStr);
                addAllTimeFields(time, document, isNewFieldModel);
            } catch (NumberFormatException ne) {
                LOGGER.info("Number format exception occured while adding time field ", ne);
            }
        }
    }

    public void renameBlock(String storeName) throws Exception {
        LOGGER.info("renaming blocks in " + storeName);
        String chunk = ZSComponent.getFSMethodClient().getCurrentPath();
        File indexDirectory = new File(chunk);
        File[] oldIndexFiles = getFileList(indexDirectory);
        // Old files must be gone before the move, because Files.move without REPLACE_EXISTING
        // fails when the target name already exists. File.delete returns false rather than
        // throwing, so failed deletes go unreported.
        for (File file : oldIndexFiles) {
            LOGGER.info("deleting old index file " + file.toString());
            file.delete();
        }
        File newIndex = new File(chunk, "newDirectory");
        File[] newIndexFiles = getFileList(newIndex);
        Path currentPath = null;
        Path newPath = null;
        for (File file : newIndexFiles) {
            currentPath = Paths.get(file.getAbsolutePath());
            newPath = Paths.get(chunk + "//" + file.getName());
            LOGGER.info("moving file " + file.toString() + "     from " + currentPath.toString() + "  to " + newPath.toString());
            Files.move(currentPath, newPath);
        }
        LOGGER.info("remove newIndex directory file " + newIndex.getAbsolutePath());
        // This succeeds only if every file was moved out; a non-empty directory is not deleted.
        newIndex.delete();
        File tempIndex = new File(chunk, "tempDirectory");
        if (tempIndex.exists()) {
            File[] tempIndexFiles = getFileList(tempIndex);
            if (tempIndexFiles != null) {
                for (File file : tempIndexFiles) {
                    LOGGER.info("deleting temp index file " + file.toString());
                    file.delete();
                }
            }
            LOGGER.info("remove temp directory file " + tempIndex.getAbsolutePath());
            tempIndex.delete();
        }
    }

    public void copyTempBlock(String storeName) throws Exception {
        LOGGER.info("copying blocks for " + storeName);
        String chunk = ZSComponent.getFSMethodClient().getCurrentPath();
        File indexDirectory = new File(chunk);
        // A temp folder will be created to maintain a copy of original index files
        File tempIndex = new File(chunk, "tempDirectory");
        // An existing tempDirectory is kept as is, so repeated calls never overwrite the first
        // copy. Files.copy would fail on a name that already exists.
        if (!tempIndex.exists()) {
            tempIndex.mkdir();
            File[] indexFiles = getFileList(indexDirectory);
            Path currentPath = null;
            Path newPath = null;
            for (File file : indexFiles) {
                currentPath = Paths.get(file.getAbsolutePath());
                newPath = Paths.get(tempIndex + "//" + file.getName());
                LOGGER.info("moving file " + file.toString() + "     from " + currentPath.toString() + "  to " + newPath.toString());
                Files.copy(currentPath, newPath);
            }
        }
    }

    /*
       Method for calculating chunk size
     */
    public JSONObject getChunkSize(String storeName) throws Exception {
        LOGGER.info("Calculating chunk size");
        String chunk = ZSComponent.getFSMethodClient().getCurrentPath();
        long size = 0;
        JSONObject resultJSON = new JSONObject();
        try {
            File indexDirectory = new File(chunk);
            // A missing directory still reports SUCCESS with CHUNK_SIZE 0 and no FILE_COUNT.
            if (indexDirectory.exists()) {
                File[] indexFiles = getFileList(indexDirectory);
                for (File file : indexFiles) {
                    size += file.length();
                }
                resultJSON.put("FILE_COUNT", indexFiles.length);
            }
            resultJSON.put("CHUNK_SIZE", size);
            resultJSON.put("STATUS", "SUCCESS");
            return resultJSON;
        } catch (Exception ex) {
            LOGGER.error("Exception while getting chunk size ", ex);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            resultJSON.put("STATUS", "FAILURE");
            resultJSON.put("EXCEPTION_MESSAGE", sw.toString());
            // The failure JSON, including the stack trace, becomes the exception message, so
            // callers must parse the message to read STATUS.
            throw new Exception(resultJSON.toString());
        }

    }
    

    public void removeTempBlock(String storeName) throws Exception {
        LOGGER.info("remove temp blocks in " + storeName);
        String chunk = ZSComponent.getFSMethodClient().getCurrentPath();
        File newIndex = new File(chunk, "newDirectory");
        if (newIndex.exists()) {
            File[] newIndexFiles = getFileList(newIndex);
            if (newIndexFiles != null) {
                for (File file : newIndexFiles) {
                    LOGGER.info("deleting new index file " + file.toString());
                    file.delete();
                }
            }
            LOGGER.info("remove new directory file " + newIndex.getAbsolutePath());
            newIndex.delete();
        }
        File tempIndex = new File(chunk, "tempDirectory");
        removeTempBlock(tempIndex);

        // Runs after both named directories have been handled, whatever their state.
        deleteInnerDirectoriesAlone(chunk);
    }
    
    public void removeTempBlock(HashMap deleteInfoMap) throws Exception {
        String chunk = ZSComponent.getFSMethodClient().getCurrentPath();
        // String concatenation turns a missing key into the name "null", so the directory deleted
        // is then chunk/null.
        String tempIndexName = ""+deleteInfoMap.get("tempIndexName");
        LOGGER.info("remove temp blocks in " + chunk);
        File tempIndex = new File(chunk, tempIndexName);
        deleteRecursively(tempIndex);
    }

    private void deleteRecursively(File directory) throws IOException {
    // Children are deleted first because File.delete cannot remove a non-empty directory; a plain
    // file is deleted directly.
    if (directory.isDirectory()) {
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
    }
    directory.delete();
}
    
    private void removeTempBlock(File tempIndex) {
        if (tempIndex.exists()) {
            File[] tempIndexFiles = getFileList(tempIndex);

            if (tempIndexFiles != null) {
                // Only the top-level entries are deleted; if a subdirectory is not empty, the
                // final delete of tempIndex fails without an error.
                for (File file : tempIndexFiles) {
                    LOGGER.info("deleting temp index file " + file.toString());
                    file.delete();
                }
            }

            LOGGER.info("remove temp directory file " + tempIndex.getAbsolutePath());
            tempIndex.delete();
        }
    }
    
}
