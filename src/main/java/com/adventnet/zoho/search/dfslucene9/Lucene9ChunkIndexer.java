/*
 * Extends the vector indexer so a parent record is indexed together with child documents, one per
 * chunk. While DFS entries are read, chunk vector entries and chunk source entries are parsed into
 * two maps keyed by chunk id. When a chunk document is built, indexChunkDocEntries copies that
 * chunk's vectors and source text from those maps. handlePostIndexing adds one child document for
 * each chunk id in the vector map. Each child is marked with doc type "1" and its parent's ld_id,
 * which deleteDocument and getUpdateCriteriaQuery use to remove children along with their parent
 * and to keep them out of updates. closeResources sets both maps back to null.
 */
package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.dfs.DFSDataCollectionUtil;
import com.adventnet.zoho.search.lucene.luceneinterface.BooleanQueryInterface;
import com.adventnet.zoho.search.util.LuceneIndexConstants;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.json.JSONObject;

public class Lucene9ChunkIndexer extends Lucene9VectorIndexer {

    /**
     * Maps each chunk id to its vector field names and float values. It stays null until the first
     * chunk vector entry arrives and is reset by closeResources.
     */
    protected HashMap<String, HashMap<String, float[]>> chunkIdVsVectorContentMap = null;
    protected HashMap<String, HashMap<String, String>> chunkIdVsSourceContentMap = null;

    @Override
    protected void deleteDocument(IndexWriter writer, String uniqueLuceneIdName, String ldId, boolean isNewFieldModel) throws Exception {
        // Both terms are deleted in one call: the document with this ld_id, and every document
        // whose parent ld_id equals it.
        Term term = new Term(uniqueLuceneIdName, ldId);
        Term parentLdIdTerm = new Term(LuceneIndexConstants.get(LuceneIndexConstants.Field.PARENT_LD_ID, isNewFieldModel), ldId);
        writer.deleteDocuments(new Term[] { term, parentLdIdTerm });
    }

    @Override
    protected Query getUpdateCriteriaQuery(Query query, boolean isNewFieldModel) throws Exception {
        BooleanQueryInterface bq = getBooleanQuery();
        bq.add(query, BooleanClause.Occur.MUST);
        // The MUST_NOT clause on doc type "1" excludes chunk documents, so update criteria match
        // only non-chunk documents.
        bq.add(new TermQuery(new Term(LuceneIndexConstants.get(LuceneIndexConstants.Field.DOC_TYPE, isNewFieldModel), "1")), BooleanClause.Occur.MUST_NOT);
        return bq.getQuery();
    }

    @Override
    protected long handlePostIndexing(IndexWriter writer, String serviceName, String storeName, String operationType, String parentLdId, JSONObject metaIndexObj, Map propObj, Properties cleanUpProps, Map perFieldAnalyzerData, Map multiValuedFieldsMap,
            Map numericOprFieldsMap) throws Exception {
        long changeObjSize = 0; // Total size of all the chunk documents added
        // The child count is the number of chunk ids that have vectors, so a chunk with only
        // source entries gets no child. Children are numbered from 1: three chunks give
        // getChildLdId(parentLdId, 1) through getChildLdId(parentLdId, 3).
        int noOfChunkDocs = chunkIdVsVectorContentMap != null ? chunkIdVsVectorContentMap.size() : 0;
        for (int i = 1; i <= noOfChunkDocs; i++) {
            String childLdId = ChunkIndexerUtil.getChildLdId(parentLdId, i);
            long docTime = System.currentTimeMillis();
            // Each child is built from the parent's metaIndexObj; only its ld_id differs.
            Document chunkDocument = getLuceneDocument(childLdId, metaIndexObj, propObj, cleanUpProps, perFieldAnalyzerData, multiValuedFieldsMap, numericOprFieldsMap);
            addDocumentTime(operationType, System.currentTimeMillis() - docTime);
            try {
                // A child's size is estimated as the growth in the writer's RAM use across this
                // single addDocument call.
                long currRamBytesUsed = getRamBytesUsed(writer);// gets the RamBytesUsed
                long writerTime = System.currentTimeMillis();
                writer.addDocument(chunkDocument);
                addLuceneTime(operationType, System.currentTimeMillis() - writerTime);
                changeObjSize += getRamBytesUsed(writer) - currRamBytesUsed;
            } catch (Exception e) {
                LOGGER.error("In handlePostIndexing Method of Lucene9ChunkIndexer : Exception happened storeName-" + storeName + " service-" + serviceName + " pkId-" + childLdId, e);
                throw e;
            }
        }
        // This line is reached only if every child was added; an exception skips the count.
        addModifiedDocCount(operationType, noOfChunkDocs);
        return changeObjSize;
    }

    @Override
    protected void readAndIndexCommonDFSEntries(String serviceName, String ldId, String blockId, Map propMap, Map defaultIndexMetaMap, JSONObject customConfigMeta, boolean isEarEnabled, String fileStoreName, String dfsFileName, int fileFormat,
            Properties cleanUpProps, String dfsServiceWithSubDir, StringBuilder nonEmptyBlob, Document document, ArrayList vectorFieldsList, boolean isNewFieldModel) throws Exception {
        // For chunk ld_ids, fields come from the in-memory chunk maps rather than from the DFS
        // file reader used for other records.
        if (ChunkIndexerUtil.isChunkDoc(ldId)) {
            indexChunkDocEntries(nonEmptyBlob, document, ldId, propMap, defaultIndexMetaMap, customConfigMeta, isNewFieldModel);
        } else {
            super.readAndIndexCommonDFSEntries(serviceName, ldId, blockId, propMap, defaultIndexMetaMap, customConfigMeta, isEarEnabled, fileStoreName, dfsFileName, fileFormat, cleanUpProps, dfsServiceWithSubDir, nonEmptyBlob, document, vectorFieldsList, isNewFieldModel);
        }
    }

    @Override
    protected void handleNonDefaultFileFieldEntries(String entryName, byte[] readBytes) throws Exception {
        if (isChunkVectorEntry(entryName)) {
            handleChunkVectorEntry(entryName, readBytes);
        } else if (isChunkSourceEntry(entryName)) {
            handleChunkSourceEntry(entryName, readBytes);
        } else {
            super.handleNonDefaultFileFieldEntries(entryName, readBytes);
        }
    }

    private void handleChunkVectorEntry(String entryName, byte[] readBytes) throws Exception {
        if (chunkIdVsVectorContentMap == null) {
            chunkIdVsVectorContentMap = new HashMap<>();
        }
        // Entry names have the form "<prefix>/<chunkId>/<field>". For example, "p/7/emb" gives
        // firstSlash=1 and secondSlash=3, so the chunk id is "7" and the field is "emb". A name
        // without a second slash makes substring throw.
        int firstSlash = entryName.indexOf('/');
        int secondSlash = entryName.indexOf('/', firstSlash + 1);
        String chunkId = entryName.substring(firstSlash + 1, secondSlash);
        String vectorFieldName = entryName.substring(secondSlash + 1);
        // A later entry for the same chunk and field replaces the earlier value.
        chunkIdVsVectorContentMap.computeIfAbsent(chunkId, k -> new HashMap<>()).put(vectorFieldName, getFloatFromBytes(readBytes));
    }

    private void handleChunkSourceEntry(String entryName, byte[] readBytes) {
        if (chunkIdVsSourceContentMap == null) {
            chunkIdVsSourceContentMap = new HashMap<>();
        }
        int firstSlash = entryName.indexOf('/');
        int secondSlash = entryName.indexOf('/', firstSlash + 1);
        String chunkId = entryName.substring(firstSlash + 1, secondSlash);
        String chunkSourceFieldName = entryName.substring(secondSlash + 1);
        // The bytes are decoded with the platform default charset.
        String content = new String(readBytes);
        chunkIdVsSourceContentMap.computeIfAbsent(chunkId, k -> new HashMap<>()).put(chunkSourceFieldName, content);
    }

    /**
     * The input is Base64 text of big-endian floats, the ByteBuffer default. For example, 12
     * decoded bytes give 3 floats, and leftover bytes that do not fill a whole float are dropped.
     * Invalid Base64 throws IllegalArgumentException.
     */
    public static float[] getFloatFromBytes(byte[] base64Bytes) {
        // Decode Base64 to get original serialized byte array
        byte[] decoded = Base64.getDecoder().decode(base64Bytes);

        // Wrap into ByteBuffer and convert back to float[]
        ByteBuffer bb = ByteBuffer.wrap(decoded);
        FloatBuffer fb = bb.asFloatBuffer();
        float[] out = new float[fb.remaining()];
        fb.get(out);

        return out;
    }

    private void indexChunkDocEntries(StringBuilder nonEmptyBlob, Document document, String ldId, Map propMap, Map defaultIndexMetaMap, JSONObject customConfigMeta, boolean isNewFieldModel) {
        String chunkId = ChunkIndexerUtil.getChunkId(ldId);
        if (chunkIdVsVectorContentMap != null && !chunkIdVsVectorContentMap.isEmpty()) {
            // A chunk with no vector entries iterates an empty map, so it adds no vector fields.
            for (String vectorFieldName : chunkIdVsVectorContentMap.getOrDefault(chunkId, new HashMap<>()).keySet()) {
                // Fields listed in updateIgnoreFields are skipped; each added field name is
                // appended to nonEmptyBlob followed by a space.
                if (!updateIgnoreFields.contains(vectorFieldName)) {
                    nonEmptyBlob.append(vectorFieldName).append(" ");
                    processAndAddVectorField(document, propMap, defaultIndexMetaMap, customConfigMeta, vectorFieldName, chunkIdVsVectorContentMap.get(chunkId).get(vectorFieldName));
                }
            }
        }

        if (chunkIdVsSourceContentMap != null && !chunkIdVsSourceContentMap.isEmpty()) {
            for (String sourceFieldName : chunkIdVsSourceContentMap.getOrDefault(chunkId, new HashMap<>()).keySet()) {
                if (!updateIgnoreFields.contains(sourceFieldName)) {
                    String value = chunkIdVsSourceContentMap.get(chunkId).get(sourceFieldName);
                    document.add(new StoredField(sourceFieldName, value));
                    // Each source field adds one length point holding its character count, so a
                    // chunk with two source fields gets two length values.
                    String chunkLenFieldName = LuceneIndexConstants.get(LuceneIndexConstants.Field.CHUNK_LENGTH, isNewFieldModel);
                    document.add(new IntPoint(chunkLenFieldName, value.length()));
                }
            }
        }
    }

    @Override
    protected void addOtherMetaFieldsToDocument(Document document, String ldId, boolean isNewFieldModel) {
        FieldType stringFieldType = getFieldTypeForStrField(2, 1);
        if (ChunkIndexerUtil.isChunkDoc(ldId)) {
            // Chunk documents get doc type "1" and their parent's ld_id, and all other documents
            // get "0"; deleteDocument and getUpdateCriteriaQuery match these exact values.
            document.add(new Field(LuceneIndexConstants.get(LuceneIndexConstants.Field.DOC_TYPE, isNewFieldModel), "1", stringFieldType));
            String parentLdId = ChunkIndexerUtil.getParentLdId(ldId);
            document.add(new Field(LuceneIndexConstants.get(LuceneIndexConstants.Field.PARENT_LD_ID, isNewFieldModel), parentLdId, stringFieldType));
        } else {
            document.add(new Field(LuceneIndexConstants.get(LuceneIndexConstants.Field.DOC_TYPE, isNewFieldModel), "0", stringFieldType));
        }
    }

    @Override
    protected boolean isValidVectorEntry(String entryName) {
        // Treats the same three kinds of entries as isDefaultFileFieldEntry excludes from default
        // handling, so the two methods stay consistent.
        return isVectorEntry(entryName) || isChunkVectorEntry(entryName) || isChunkSourceEntry(entryName);
    }

    @Override
    protected Lucene9Indexer getIndexerInstance() {
        // The new instance copies only updateIgnoreFields; its chunk maps start as null.
        Lucene9ChunkIndexer lucene9ChunkIndexer = new Lucene9ChunkIndexer();
        lucene9ChunkIndexer.updateIgnoreFields = this.updateIgnoreFields;
        return lucene9ChunkIndexer;
    }

    @Override
    protected boolean isDefaultFileFieldEntry(String entryName, ArrayList privateCommentFileList) {
        return !privateCommentFileList.contains(entryName) && !isVectorEntry(entryName) && !isChunkVectorEntry(entryName) && !isChunkSourceEntry(entryName);
    }

    @Override
    protected boolean isSkipEntry(String entryName) {
        // Only meta entries and link entries are skipped.
        return isMetaEntry(entryName) || isLinksEntry(entryName);
    }

    @Override
    protected void closeResources(Properties cleanUpProps) {
        // Clearing the maps keeps the chunk data of one record from leaking into the next record.
        chunkIdVsVectorContentMap = null;
        chunkIdVsSourceContentMap = null;
        super.closeResources(cleanUpProps);
    }

    protected void addModifiedDocCount(String operationType, long modifiedDocCount) {
        // Adds to the running total on this indexer and also records the count in the
        // per-operation index log data.
        this.totalDocModifiedCount += modifiedDocCount;
        DFSDataCollectionUtil.addModifiedDocCount(operationType, DFSDataCollectionUtil.IndexLogs.docModifiedCount, modifiedDocCount, indexDetailsMap);
    }
}
