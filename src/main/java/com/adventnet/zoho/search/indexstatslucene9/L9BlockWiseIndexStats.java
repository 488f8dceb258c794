package com.adventnet.zoho.search.indexstatslucene9;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.index.SegmentCommitInfo;
import org.apache.lucene.index.SegmentReader;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Version;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds JSON reports for one reader. Several methods cast it to DirectoryReader, and its leaves
 * to SegmentReader, so a wrapped reader throws ClassCastException.
 */
public class L9BlockWiseIndexStats {

    /**
     * IndexReader object for accessing the index to retrieve block details.
     */
    private IndexReader indexReader;

    /**
     * The version of Lucene used for index block.
     */
    private final String luceneVersion=Version.LUCENE_9_10_0.toString();

    /**
     * Logger instance for logging details and operations in this class.
     */
    public static final Log LOGGER = LogFactory.getLog("com.adventnet.zoho.search.indexstatslucene9.BlockWiseIndexStats");

    /**
     * Constructs a new L9BlockWiseIndexStats object.
     *
     * @param indexReader The IndexReader for the block.
     * @throws IOException If an I/O error occurs while accessing the index.
     */
    public L9BlockWiseIndexStats(IndexReader indexReader) throws IOException {
        this.indexReader = indexReader;
    }

    /**
     * Retrieves block-wise index statistics as a JSON object.
     *
     * @return A JSON object containing the block statistics.
     * @throws Exception If an error occurs during the extraction of statistics.
     */
    public JSONObject getBlockWiseIndexStatsJSON() throws Exception {
        if (indexReader == null) {
            throw new IllegalStateException("IndexReader is not initialized");
        }

        long time = System.currentTimeMillis();
        JSONObject consolidatedIndexStats = new JSONObject();
        JSONObject blockWiseFieldDetails = new JSONObject();

        // Sums live and deleted counts across segments, e.g. leaves with 100 and 50 live docs give
        // 150.
        for (LeafReaderContext leafContext : indexReader.leaves()) {
            LeafReader leafReader = leafContext.reader();
            mergeInt(consolidatedIndexStats, "No of Docs", leafReader.numDocs());
            mergeInt(consolidatedIndexStats, "No of Deleted Docs", leafReader.numDeletedDocs());
        }

        // With no leaves neither sum is ever set, so both block counts report 0.
        blockWiseFieldDetails.put("No of Docs", consolidatedIndexStats.optInt("No of Docs", 0));
        // The block key is "No of Del Docs" even though the summed key is "No of Deleted Docs".
        // The raw sums also stay at the top level of the result.
        blockWiseFieldDetails.put("No of Del Docs", consolidatedIndexStats.optInt("No of Deleted Docs", 0));

        // Ensure the field exists
        blockWiseFieldDetails.put("Per Field Stats", new JSONArray());

        consolidatedIndexStats.put("Block_Details", blockWiseFieldDetails);
        consolidatedIndexStats.put("LUCENE_VERSION", luceneVersion);
        consolidatedIndexStats.put("STATUS", "SUCCESS");
        consolidatedIndexStats.put("IS_EMPTY_BLOCK", false);
        // Elapsed time is stored as a string, e.g. "12 ms", not as a number.
        consolidatedIndexStats.put("time", (System.currentTimeMillis() - time) + " ms");

        return consolidatedIndexStats;
    }

    /**
     * Retrieves document counts grouped by a specific key and chunk ID.
     *
     * @param key     The key to group by.
     * @param chunkId The chunk ID for filtering.
     * @return A JSON object containing the document counts.
     * @throws Exception If an error occurs during the extraction of statistics.
     */
    public JSONObject groupByUsingGroupingSearch(String key, String chunkId) throws Exception {
        long time = System.currentTimeMillis();
        JSONObject consolidatedModuleWiseDocsCount = new JSONObject();
        consolidatedModuleWiseDocsCount.put("Module Wise Docs Count",
                L9IndexStatsAssembler.groupingSearchReturnDocsCount(indexReader, key, chunkId));
        consolidatedModuleWiseDocsCount.put("STATUS", "SUCCESS");
        consolidatedModuleWiseDocsCount.put("IS_EMPTY_BLOCK", false);
        consolidatedModuleWiseDocsCount.put("time", (System.currentTimeMillis() - time) + " ms");
        return consolidatedModuleWiseDocsCount;
    }

    /**
     * Retrieves document counts based on module values and a chunk ID.
     *
     * @param key      The key to filter modules.
     * @param moduleId The list of module values.
     * @param chunkId  The chunk ID for filtering.
     * @return A JSON object containing the document counts.
     * @throws Exception If an error occurs during the extraction of statistics.
     */
    public JSONObject groupByUsingTotalHitCounter(String key, ArrayList<?> moduleId, String chunkId) throws Exception {
        JSONObject consolidatedModuleWiseDocsCount = new JSONObject();

        // A null key or moduleId yields STATUS FAILURE with no IS_EMPTY_BLOCK key. chunkId may be
        // null on either path.
        if (key != null && moduleId != null) {
            consolidatedModuleWiseDocsCount.put("Module Wise Docs Count",
                    L9IndexStatsAssembler.totalHitDocsCount(indexReader, key, moduleId, chunkId));
            consolidatedModuleWiseDocsCount.put("IS_EMPTY_BLOCK", false);
            consolidatedModuleWiseDocsCount.put("STATUS", "SUCCESS");
        } else {
            LOGGER.warn("The Value of Key or value List is null for chunkID " + chunkId + " :: Key : " + key + " Value : " + moduleId);
            consolidatedModuleWiseDocsCount.put("STATUS", "FAILURE");
        }

        return consolidatedModuleWiseDocsCount;
    }

    /**
     * Retrieves block index metadata as a JSON object.
     *
     * @return A JSON object containing metadata about the block index.
     * @throws Exception If an error occurs during the extraction of metadata.
     */
    public JSONObject getBlockMetaInfoJSON() throws Exception {
        if (indexReader == null) {
            throw new IllegalStateException("IndexReader is not initialized");
        }

        long time = System.currentTimeMillis();
        JSONObject blockIndexMetrics = new JSONObject();
        Directory dir = ((DirectoryReader) indexReader).directory();
        Set<String> allFieldsNames = new HashSet<>();

        for (LeafReaderContext leafContext : indexReader.leaves()) {
            LeafReader leafReader = leafContext.reader();
            L9IndexInfo indexInfo = new L9IndexInfo(leafReader);
            allFieldsNames.addAll(indexInfo.getFieldNames());
        }

        // When directory() is null, file, commit and segment details are skipped, but dir is still
        // passed to getIndexCommitDetails below.
        if(dir != null){
            blockIndexMetrics.put("No of Index Files", dir.listAll().length);
            blockIndexMetrics.put("No of Commits", L9IndexStatsAssembler.getNoOfCommits(dir));
            loadL9SegmentWiseIndexStatsJSON(indexReader, blockIndexMetrics);
        }

        JSONArray segmentInfos = L9IndexStatsAssembler.getIndexCommitDetails(dir);
        blockIndexMetrics.put("No of Fields", allFieldsNames.size());
        blockIndexMetrics.put("No of Segments", segmentInfos.length());
        // The codec is read from the first commit entry only. An empty array makes
        // getJSONObject(0) throw JSONException.
        blockIndexMetrics.put("Codec", segmentInfos.getJSONObject(0).get("Codec"));

        blockIndexMetrics.put("STATUS", "SUCCESS");
        blockIndexMetrics.put("time", (System.currentTimeMillis() - time) + " ms");

        return blockIndexMetrics;
    }
    /**
     * Loads Lucene 9 segment-wise index statistics into a JSON object.
     *
     * @param indexReader The IndexReader instance for accessing the index.
     * @param blockDetail The JSON object to append the segment details to.
     * @throws Exception If an error occurs during data collection.
     */
    private void loadL9SegmentWiseIndexStatsJSON(IndexReader indexReader, JSONObject blockDetail) throws Exception {

        JSONArray segmentWiseIndexStats = new JSONArray();

        for (LeafReaderContext ctx : indexReader.leaves()) {
            SegmentReader sr = (SegmentReader) ctx.reader();
            SegmentCommitInfo sci = sr.getSegmentInfo();
            JSONObject segmentObj = new JSONObject();

            int liveDocsCount = sr.numDocs();
            int deletedDocsCount = sr.numDeletedDocs();

            segmentObj.put("No of Live Docs", liveDocsCount);
            segmentObj.put("No of Deleted Docs", deletedDocsCount);
            segmentObj.put("Segment_FileName", sci.info.name);
            // Size in bytes of the files belonging to this segment.
            segmentObj.put("Segment Sizes", sci.sizeInBytes());

            segmentWiseIndexStats.put(segmentObj);
        }
        // This is the reader-wide live count, which equals the sum of the per-segment "No of Live
        // Docs" values.
        blockDetail.put("No of Docs", indexReader.numDocs());
        blockDetail.put("Segment Detail", segmentWiseIndexStats);
    }

    /**
     * Retrieves metadata about block fields as a JSON object.
     *
     * @return A JSON object containing metadata about the block fields.
     * @throws Exception If an error occurs during the extraction of metadata.
     */
    public JSONObject getBlockFieldsJSON() throws Exception {
        if (indexReader == null) {
            throw new IllegalStateException("IndexReader is not initialized");
        }

        long time = System.currentTimeMillis();
        JSONObject blockFields = new JSONObject();

        Set<String> allFieldsNames = new HashSet<>();

        // The set counts a field once even when it appears in several segments.
        for (LeafReaderContext leafContext : indexReader.leaves()) {
            LeafReader leafReader = leafContext.reader();
            L9IndexInfo indexInfo = new L9IndexInfo(leafReader);
            allFieldsNames.addAll(indexInfo.getFieldNames());
        }

        // Names come from a HashSet, so their order in the list is unspecified.
        blockFields.put("FIELDS_LIST", L9IndexStatsAssembler.getFieldMetaNames(new ArrayList<>(allFieldsNames)));
        blockFields.put("STATUS", "SUCCESS");
        blockFields.put("time", (System.currentTimeMillis() - time) + " ms");

        return blockFields;
    }
    /**
     * Retrieves the term count for a specific field.
     *
     * @param field The name of the field to retrieve term count for.
     * @return A JSON object containing the term count for the specified field.
     * @throws Exception If an error occurs during the extraction of term count.
     */
    public JSONObject getFieldTermCount(String field) throws Exception {
        long startTime = System.currentTimeMillis();
        long termCount = getFieldTermCountInternal(field);
        JSONObject fieldTermCount = new JSONObject();

        fieldTermCount.put("Field_Name", field);
        fieldTermCount.put("Count", termCount);
        fieldTermCount.put("STATUS", "SUCCESS");
        fieldTermCount.put("time", (System.currentTimeMillis() - startTime) + " ms");
        return fieldTermCount;
    }

    /**
     * Retrieves the term counts for all fields.
     *
     * @return A JSON object containing term counts for all fields.
     * @throws Exception If an error occurs during the extraction of term counts.
     */
    public JSONObject allFieldsTermCount() throws Exception {
        long start = System.currentTimeMillis();
        Set<String> uniqueFieldNames = new HashSet<>();
        Map<String, L9FieldTermCount> termCounts = new HashMap<>();

        for (LeafReaderContext leafContext : indexReader.leaves()) {
            LeafReader leafReader = leafContext.reader();
            FieldInfos fieldInfos = leafReader.getFieldInfos();
            uniqueFieldNames.addAll(getFields(fieldInfos));
        }

        long totalUniqueTerms = 0;
        for (String fieldName : uniqueFieldNames) {
            long fieldTermCount = getFieldTermCountInternal(fieldName);
            termCounts.put(fieldName, new L9FieldTermCount(fieldName, fieldTermCount));
            // The total adds per-field distinct counts, so a term present in two fields counts
            // twice, e.g. 10 terms in one field and 5 in another give 15.
            totalUniqueTerms += fieldTermCount;
        }

        JSONObject result = new JSONObject();
        result.put("No of Terms", totalUniqueTerms);
        result.put("FieldTermDetails", L9IndexStatsAssembler.getAllFieldsTermCount(new ArrayList<>(uniqueFieldNames), termCounts, totalUniqueTerms));
        result.put("STATUS", "SUCCESS");
        result.put("time", (System.currentTimeMillis() - start) + " ms");

        return result;
    }

    /**
     * Retrieves the term count for a specific field.
     *
     * @param field The name of the field to retrieve the term count for.
     * @return The term count for the specified field.
     * @throws Exception If an error occurs during the extraction of term counts.
     */
    private long getFieldTermCountInternal(String field) throws Exception {
        long termCount = 0;
        // Merges the field across all segments. It is null when no segment has the field, which
        // gives a count of 0.
        Terms terms = MultiTerms.getTerms(indexReader, field);

        if (terms != null) {
            long size = terms.size();
            // size() returns -1 when the count is not known cheaply, as for a view merged over
            // several segments. The terms are then counted one by one, at a cost that grows with
            // the number of distinct terms.
            if (size >= 0) {
                termCount = size;
            } else {
                TermsEnum termsEnum = terms.iterator();
                while (termsEnum.next() != null) {
                    termCount++;
                }
            }
        }

        return termCount;
    }

    /**
     * Retrieves the fields from the FieldInfos object.
     *
     * @param infos The FieldInfos object containing field metadata.
     * @return A set of field names.
     */
    public static Set<String> getFields(FieldInfos infos) {
        Set<String> fieldNamesSet = new HashSet<>();
        for (FieldInfo info : infos) {
            fieldNamesSet.add(info.name);
        }
        return fieldNamesSet;
    }

    /**
     * Gets metadata details of the index files.
     *
     * @return A JSON object containing metadata about the index files.
     * @throws IllegalStateException If the IndexReader is null.
     */
    public JSONObject getIndexFiles() throws Exception{
        if (indexReader == null) {
            throw new IllegalStateException("IndexReader is not initialized");
        }
        Directory dir = ((DirectoryReader) indexReader).directory();
        JSONObject indexFiles = new JSONObject();
        indexFiles.put("IndexFileMetaDetails",L9IndexStatsAssembler.getIndexFileMetaDetails(dir));
        indexFiles.put("STATUS", "SUCCESS");
        return indexFiles;
    }

    /**
     * Retrieves per-document index statistics for a specific document ID.
     *
     * @param ld_id The document ID for which statistics are to be fetched.
     * @return A JSON object containing the per-document index statistics.
     * @throws Exception If an error occurs during the extraction of statistics.
     */
    public JSONObject perDocIndexInfo(String ld_id) throws Exception {
        if (indexReader == null) {
            throw new IllegalStateException("IndexReader is not initialized");
        }
        JSONObject indexStats = new JSONObject();
        List<L9FieldList> l9FieldList = new ArrayList<>();
        Set<String> fieldNames = new HashSet<>();
        int numOfFields = 0;

        for (LeafReaderContext leafContext : indexReader.leaves()) {
            LeafReader leafReader = leafContext.reader();
            FieldInfos fieldInfos = leafReader.getFieldInfos();

            // Collect unique field names and count
            Set<String> segmentFieldNames = L9IndexStatsAssembler.getFields(fieldInfos);
            // This per-leaf sum counts shared fields once per segment and is replaced below by the
            // distinct count.
            numOfFields += segmentFieldNames.size();
            fieldNames.addAll(segmentFieldNames);

            // Fetch and process document fields
            L9IndexInfo l9IndexInfo = new L9IndexInfo(leafReader);
            // The lookup runs against the whole reader once per leaf, so the same document's
            // fields are gathered once per segment and deduplicated afterwards.
            Document doc = L9IndexStatsAssembler.searchReturnDoc(ld_id, indexReader);
            List<L9FieldList> docL9FieldList = L9IndexStatsAssembler.fetchDocFields(doc, fieldInfos, l9IndexInfo);
            l9FieldList.addAll(docL9FieldList);
        }

        // Ensure no duplicates in l9FieldList
        l9FieldList = removeDuplicateFieldsFromList(l9FieldList);
        numOfFields = fieldNames.size(); // Total unique field count

        // Sorting field names
        List<String> perDocFieldNames = new ArrayList<>(fieldNames);
        Collections.sort(perDocFieldNames);

        // Building JSONArray
        JSONArray fieldDetails = new JSONArray();
        // The output follows l9FieldList order, not alphabetical order.
        for (L9FieldList f : l9FieldList) {
            JSONObject fieldInfo = new JSONObject();

            fieldInfo.put("Field_Name", f.getName());
            fieldInfo.put("Indexed", f.getIndexed());
            fieldInfo.put("IndexOptions", f.getIndexOptions());
            fieldInfo.put("hasPayloads", f.getHasPayloads());
            fieldInfo.put("stored", f.getStored());
            fieldInfo.put("hasStoredTermVectors", f.getHasStoredTermVectors());
            fieldInfo.put("binaryFieldType", f.getBinaryFieldType());
            fieldInfo.put("hasNorms", f.getHasNorms());
            fieldInfo.put("normType", f.getNormType());
            fieldInfo.put("fieldDatatype", f.getFieldDatatype());
            fieldInfo.put("hasDocValues", f.getHasDocValues());
            fieldInfo.put("docValueType", f.getDocValueType());
            fieldInfo.put("hasVectors", f.getHasVectors());

            fieldDetails.put(fieldInfo);
        }

        indexStats.put("NumOfFields", numOfFields);
        indexStats.put("Field_Details", fieldDetails);
        indexStats.put("STATUS", "SUCCESS");

        return indexStats;
    }

    /**
     * Removes duplicate fields from a list based on the field name.
     *
     * @param fieldList The list of fields to process.
     * @return A new list containing only unique fields based on their names.
     */
    public static List<L9FieldList> removeDuplicateFieldsFromList(List<L9FieldList> fieldList) {
        Set<String> seenFieldNames = new HashSet<>();
        List<L9FieldList> uniqueList = new ArrayList<>();

        for (L9FieldList field : fieldList) {
            // Drops null entries and entries with a null name. Set.add returns false for a
            // repeated name, so the first occurrence wins and input order is kept.
            if (field != null && field.name != null && seenFieldNames.add(field.name)) {
                uniqueList.add(field);
            }
        }
        return uniqueList;
    }

    /**
     * Merges a given integer value into the consolidated index stats JSON object
     * by adding it to the existing value corresponding to the specified key.
     *
     * @param consolidatedStats the JSON object that holds the consolidated index stats
     * @param key the key corresponding to the value to be merged
     * @param numDocs the integer value to be added to the existing value
     */
    private void mergeInt(JSONObject consolidatedStats, String key, int numDocs) {
        // A missing key counts as 0, so the first merge simply stores numDocs.
        int oldCount = consolidatedStats.optInt(key, 0);
        consolidatedStats.put(key, oldCount + numDocs);
    }

    /**
     * Merges a JSON array into the consolidated index stats JSON object
     * by appending the provided array to the existing array under the specified key.
     * If no array exists for the given key, the current array is added as is.
     *
     * @param consolidatedStats the JSON object that holds the consolidated index stats
     * @param key the key corresponding to the JSON array
     * @param currentArray the JSON array to be merged
     */
    private void mergeJSONArray(JSONObject consolidatedStats, String key, JSONArray currentArray) {
        // Appends into the existing array in place. When no array is present, currentArray itself
        // is stored, not a copy.
        JSONArray oldArray = consolidatedStats.optJSONArray(key);
        if (oldArray == null) {
            consolidatedStats.put(key, currentArray);
        } else {
            oldArray.putAll(currentArray);
            consolidatedStats.put(key, oldArray);
        }
    }

}
