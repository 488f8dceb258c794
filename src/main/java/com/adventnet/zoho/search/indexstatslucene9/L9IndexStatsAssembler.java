/*
 * Turns a Lucene directory or reader into JSON statistics. These cover files with sizes, commit
 * and per-segment details, per-field term counts with percentages, flag rows for each field of a
 * stored document, a document lookup by ld_id, and document counts per module value. Module counts
 * come either from one grouping search or from one TermQuery per value; the per-value queries run
 * as Callables on the shared fixed pool EXECUTOR_SERVICE and are joined in submitTasks. Segment
 * sizes pass through normalizeSize and normalizeUnit, which apply the same thresholds and must be
 * used together.
 */
package com.adventnet.zoho.search.indexstatslucene9;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocValuesType;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.SegmentCommitInfo;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TotalHitCountCollector;
import org.apache.lucene.search.grouping.GroupingSearch;
import org.apache.lucene.search.grouping.TopGroups;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.BytesRef;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class L9IndexStatsAssembler {

    public static final Log LOGGER = LogFactory.getLog("com.adventnet.zoho.search.indexstatslucene9.IndexStatsAssembler");


    public static int waitTimeForQueue = 2000;

    public static int maxWaitingQueueLen = 10;

    /**
     * Read only once, when threadPool below is built, so changing it afterwards does not resize
     * that pool.
     */
    public static int threadCount = 10;

    private static BlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(100);

    private static ThreadPoolExecutor threadPool =
            new ThreadPoolExecutor(threadCount, threadCount, 5,
                         TimeUnit.HOURS, queue);

    /**
     * Fixed at ten threads and shared by every totalHitDocsCount call, so the tasks of concurrent
     * callers wait for one another.
     */
    private static final ExecutorService EXECUTOR_SERVICE =
            Executors.newFixedThreadPool(10);

    /***
     * Return the file names with size.
     * @param dir Directory.
     * @return file names and sizes.
     */
    public static JSONArray getIndexFileMetaDetails(Directory dir)
            throws IOException {

        JSONArray fileNameList = new JSONArray();
        // listAll gives names in no guaranteed order, hence the sort. fileSize is the raw byte
        // length, and an IOException from fileLength, such as for a file removed after listing,
        // ends the whole call.
        String[] files = dir.listAll();
        Arrays.sort(files); // sort the file names
        for (String file : files) {
            JSONObject fileList = new JSONObject();
            long fileSize = dir.fileLength(file);
            fileList.put("fileName", file);
            fileList.put("fileSize", fileSize);
            fileNameList.put(fileList);
        }
        return fileNameList;
    }

    /***
     * Return the number of commit points.
     * @param dir Directory object.
     * @return number of commit points
     */
    public static int getNoOfCommits(Directory dir) throws Exception {

        // Counts every commit point the directory still holds.
        List<IndexCommit> commits = DirectoryReader.listCommits(dir);
        return commits.size();
    }

    /**
     * Returns all the field names.
     * @param fieldNames fields list.
     * @return field names.
     */
    public static JSONArray getFieldMetaNames(List<String> fieldNames){

        // Copies the names in the given order; an empty list gives an empty array.
        JSONArray fieldMetaNames = new JSONArray();

        for(String f:fieldNames){
            fieldMetaNames.put(f);
        }
        return fieldMetaNames;

    }


    /**
     * Returns segment information for each commit.
     */

    public static JSONArray getIndexCommitDetails(Directory dir)
            throws IOException {

        JSONArray segmentInfos = new JSONArray();
        // Rows from all commits go into one flat array with no commit marker, so a segment kept by
        // two commits appears twice.
        List<IndexCommit> commits = DirectoryReader.listCommits(dir);

        for (IndexCommit ic : commits) {
            SegmentInfos segmentCommitInfos =
                    SegmentInfos.readCommit(dir, ic.getSegmentsFileName());
            // List each segment's details.
            for (SegmentCommitInfo si : segmentCommitInfos.asList()) {
                JSONObject segmentDetails = new JSONObject();
                segmentDetails.put("Segment_FileName", si.info.name);
                segmentDetails.put("Segment_DeleteGen", si.getDelGen());
                segmentDetails.put("Segment_Delete_Count", si.getDelCount());
                segmentDetails.put("DocCount", si.info.maxDoc());
                segmentDetails.put("Seg_version", si.info.getVersion().toString());
                segmentDetails.put("Codec", si.info.getCodec().getName());
                long size = si.sizeInBytes();
                // Size pairs normalizeSize with normalizeUnit: 2,048 bytes becomes "2 kB" and 700
                // bytes becomes "700  B".
                segmentDetails.put("Size", normalizeSize(size) + normalizeUnit(size));
                segmentDetails.put("CompoundFile",
                        si.info.getUseCompoundFile() ? "Y" : "N");
                segmentInfos.put(segmentDetails);
            }
        }
        return segmentInfos;
    }


    /**
     * Returns all the fields and its term count and percentage.
     * @param fieldNames
     * @param termCounts
     * @return fields and its term count and percentage =>
     * {"FieldName":"ld_id","TermCount":11866,"Percentage":"1.36 %"}
     *
     */
    public static JSONArray getAllFieldsTermCount(List<String> fieldNames,
                                                  Map<String, L9FieldTermCount> termCounts, Long numTerms) throws Exception {


        NumberFormat intCountFormat = NumberFormat.getIntegerInstance();
        NumberFormat percentFormat = NumberFormat.getNumberInstance();
        intCountFormat.setGroupingUsed(true);
        percentFormat.setMaximumFractionDigits(2);

        // Accumulate
        List<L9ConsolidatedFieldDetails> fieldMetaDetails = new ArrayList<>();
        // Every name in fieldNames yields exactly one entry. A null map, or a name absent from it,
        // gets a count and percentage of 0.
        for (String s : fieldNames) {
            if (termCounts != null) {

                L9FieldTermCount ftc = termCounts.get(s);
                if (ftc != null) {

                    long cnt = ftc.getTermCount();
                    // The percentage is count times 100 divided by numTerms in float; for example,
                    // 11,866 of 872,500 terms gives 1.36. numTerms must be non-null here, and if
                    // it is 0 a zero count gives NaN.
                    fieldMetaDetails.add(new L9ConsolidatedFieldDetails(s,
                            ftc.getTermCount(),
                            (float) (cnt * 100) / numTerms.longValue()));

                } else {
                    fieldMetaDetails.add(new L9ConsolidatedFieldDetails(s, 0, 0));
                }
            } else {
                fieldMetaDetails.add(new L9ConsolidatedFieldDetails(s, 0, 0));
            }
        }

        // Sort the fields.
        Collections.sort(fieldMetaDetails);
        // The sort above follows the compareTo of L9ConsolidatedFieldDetails, so the output order
        // need not match fieldNames. The "0.00" pattern always shows two decimals, so 1.3567
        // becomes "1.36 %".
        DecimalFormat df = new DecimalFormat("0.00");
        JSONArray allFieldNames = new JSONArray();
        for (L9ConsolidatedFieldDetails fm: fieldMetaDetails) {
            JSONObject FieldMeta = new JSONObject();
            FieldMeta.put("FieldName", fm.getFieldName());
            FieldMeta.put("TermCount", fm.getTermCount());
            FieldMeta.put("Percentage", df.format(fm.getPercentage()) + " %");
            allFieldNames.put(FieldMeta);
        }

        return allFieldNames;

    }


    /**
     * Get all the fields.
     *
     * @param infos field infos.
     */
    public static Set<String> getFields(FieldInfos infos) {

        // A set drops duplicate names and has no fixed order; L9IndexInfo sorts the result itself.
        Set<String> res = new HashSet<>();
        for (FieldInfo info : infos) {
            res.add(info.name);
        }
        return res;
    }

    /**
     * Return the doc fields in each doc.
     * This is used for document information retrieval.
     *
     * @param doc document.
     * @return Doc fields.
     */
    // Look at all the fields and get their flags.
    public static List<L9FieldList> fetchDocFields(Document doc,
                                                   FieldInfos infos,
                                                   L9IndexInfo l9IndexInfo) {

        List<L9FieldList> l9FieldList = new ArrayList<>();
        // Iterates over every field name of the index, not of the document. Names missing from the
        // document still yield one row built from a null field, and a field holding several values
        // yields one row per value. Document fields unknown to the index are skipped.
        List<String> fn = l9IndexInfo.getFieldNames();
        for (String field : fn) {
            IndexableField[] fields = doc.getFields(field);
            if(fields.length == 0){
                l9FieldList.add(getFieldRow(field, null, infos));
            } else {
                for (IndexableField indexableField : fields) {
                    l9FieldList.add(getFieldRow(field, indexableField, infos));
                }
            }
        }
        return l9FieldList;
    }

    private static L9FieldList getFieldRow(String fName,
                                         IndexableField ixf,
                                         FieldInfos infos) {

        // The cast requires every field of the document to be a Field, else it throws a
        // ClassCastException; a null stays null. info is null when the index has no field of that
        // name, and fieldFlags then leaves the index-based flags false.
        Field f = (Field)ixf;
        FieldInfo info = infos.fieldInfo(fName);
        return fieldFlags(fName, f, info);
    }

    /**
     * Check the flag types in a field.
     * @param name field.
     * @param fld Field type.
     * @param info field info.
     * @return field flags.
     */
    private static L9FieldList fieldFlags(String name,
                                        Field fld, FieldInfo info) {

        boolean indexed = false;
        String indexOptions = "";
        boolean hasPayloads = false;
        boolean stored = false;
        boolean hasStoredTermVectors = false;
        boolean binaryFieldType = false;
        boolean hasNorms = false;
        String normType = "";
        String fieldDatatype = "";
        boolean hasDocValues = false;
        String docValueType = "";
        FieldType fieldType = null;
        BytesRef binary = null;
        Number numeric = null;

        // Field not present in the document: use an empty field type.
        if (fld == null) {
            // Placeholder type for a field absent from the document: nothing is stored, there are
            // no term vectors and norms are omitted. numeric stays null, so the row reports
            // STRING/TEXT.
            fieldType = new FieldType();
            fieldType.setIndexOptions(IndexOptions.NONE);
            fieldType.setStored(false);
            fieldType.setStoreTermVectors(false);
            fieldType.setOmitNorms(true);
            fieldType.setStoreTermVectorOffsets(false);
            fieldType.setStoreTermVectorPositions(false);
            fieldType.setTokenized(false);
        } else {
            // The cast needs the field's type to be a FieldType; the binary and numeric values are
            // read only when it is non-null.
            fieldType = (FieldType)fld.fieldType();
            if (fieldType != null) {
                binary = fld.binaryValue();
                numeric = fld.numericValue();
            }
        }

        // Index-level flags come from FieldInfo, which all documents share, while the stored and
        // term-vector flags below come from this document's FieldType.
        if (info != null) {
            // FieldInfo
            if (info.getIndexOptions() != IndexOptions.NONE) {
                indexed = true;
            }
            if (info.hasPayloads()) {
                hasPayloads = true;
            }
            if (info.hasNorms()) {
                // Check FieldType for NORM_BYTE setting.
                hasNorms = true;
                // When the index has norms, an omitNorms type gives "NORM_BYTE" and any other type
                // gives the doc-values code. The placeholder for an absent field sets omitNorms,
                // so such rows show NORM_BYTE whenever the index has norms.
                normType = (fieldType != null && fieldType.omitNorms()) ? "NORM_BYTE" : dvToString(info.getDocValuesType());
            }
            if (info.getDocValuesType() != DocValuesType.NONE) {
                hasDocValues = true;
                docValueType = dvToString(info.getDocValuesType());
            }
        }

        // FieldType.
        if (fieldType != null) {
            if (fieldType.stored()) {
                stored = true;
            }
            if (fieldType.storeTermVectors()) {
                hasStoredTermVectors = true;
            }
        }

        // Field
        if (binary != null) {
            // byte[]
            binaryFieldType = true;
        }

        // Integer, Long, Float, Double
        if (numeric != null) {
            // User numeric.
            if (numeric instanceof Integer) {
                // numeric is null for binary and string values alike, so a binary field is
                // reported as STRING/TEXT with binaryFieldType true. A Number of another class,
                // such as Short, leaves the type empty.
                fieldDatatype = "I";
            } else if (numeric instanceof Long) {
                fieldDatatype = "L";
            } else if (numeric instanceof Float) {
                fieldDatatype = "F";
            } else if (numeric instanceof Double) {
                fieldDatatype = "D";
            }
        } else {
            // String
            fieldDatatype = "STRING/TEXT";
        }

        return new L9FieldList(name, indexed, indexOptions, hasPayloads, stored, hasStoredTermVectors,
                binaryFieldType, hasNorms, normType, fieldDatatype, hasDocValues, docValueType);
    }

    /**
     * Returns a document with the given ld_id.
     *
     * @param ldId       The ld_id to search for.
     * @param indexReader Index reader.
     * @return First document with the matching ld_id.
     * @throws Exception If there is an error during search or no document matches.
     */

    public static Document searchReturnDoc(String ldId, IndexReader indexReader)
            throws Exception {

        long searchReturnDocLdIdStart = System.currentTimeMillis();
        // Exact, untokenized match on ld_id. Only the top-scoring hit is kept, so with duplicate
        // ids, scoring decides which document comes back.
        TermQuery termQuery = new TermQuery(new Term("ld_id", ldId));

        IndexSearcher searcher = new IndexSearcher(indexReader);
        TopDocs topDocs = searcher.search(termQuery, 1);
        // With no match, scoreDocs is empty and this index throws ArrayIndexOutOfBoundsException,
        // which is how the no-match case surfaces.
        Document doc = searcher.doc(topDocs.scoreDocs[0].doc);
        LOGGER.info("Time taken for searchReturnDocLdId Method " + (System.currentTimeMillis() - searchReturnDocLdIdStart));

        return doc;
    }

    /**
     * Groups all documents by the given key and returns the document count of each group.
     *
     * @param indexReader index reader.
     * @param key field to group by; "module_id" if empty.
     * @param chunkId chunk id used in log messages.
     * @return entries of the form {"Module ID":..., "No of Docs":...}, or null if grouping fails.
     * @throws Exception If there is an error during search.
     */


    public static JSONArray groupingSearchReturnDocsCount(IndexReader indexReader,
                                                       String key, String chunkId) throws Exception {
        try {
            long time = System.currentTimeMillis();

            // A null or empty key falls back to module_id, and the log lines below use the
            // substituted key.
            if (key == null || key.length() == 0) {
                key = "module_id";
            }

            GroupingSearch groupingSearch = new GroupingSearch(key);
            IndexSearcher searcher = new IndexSearcher(indexReader);
            // Offset 0 and at most 2000 groups over all documents; groups beyond that are not
            // reported. The totalHits of each group still counts all of its documents.
            TopGroups<?> groups = groupingSearch.search(searcher,
                    new MatchAllDocsQuery(), 0, 2000);

            // A HashMap gives the result no fixed order. Documents lacking the key form one group,
            // stored under the null key.
            Map<String, Long> moduleList = new HashMap<>();

            for (int i = 0; i < groups.groups.length; i++) {

                long number = groups.groups[i].totalHits.value;
                // The label is the group's own value of key; null for documents without it.
                BytesRef groupValue = (BytesRef) groups.groups[i].groupValue;
                String module_id = groupValue == null ? null : groupValue.utf8ToString();

                if (module_id == null) {
                    LOGGER.warn(key + " contains null for " + chunkId);
                }
                moduleList.put(module_id, number);

            }

            LOGGER.info("Time taken for groupingSearchReturnDocsCount " +
                    "method for " + key + " in chunk Id :: " + chunkId + " - " + (System.currentTimeMillis() - time));
            return getJsonFromMap(moduleList);
        } catch (IllegalStateException e) {
            // An IllegalStateException from the search is logged and turned into a null return, so
            // callers must handle null; other exceptions propagate.
            LOGGER.info("Exception while performing Grouping search for " + key + " in chunk ID - " +
                    chunkId + " Exception :: " + e);
            return null;
        }

    }

    private static JSONArray getJsonFromMap(Map<String, Long> map) throws JSONException
    {
        JSONArray moduleWiseList =  new JSONArray();

        Iterator<Map.Entry<String, Long>> itr = map.entrySet().iterator();
        while(itr.hasNext())
        {
            JSONObject jsonData = new JSONObject();
            Map.Entry<String, Long> entry = itr.next();
            // org.json's put drops a key whose value is null, so the group of documents without
            // the key appears with only "No of Docs".
            jsonData.put("Module ID", entry.getKey());
            jsonData.put("No of Docs", entry.getValue());
            moduleWiseList.put(jsonData);
        }

        return moduleWiseList;
    }


    public static JSONArray totalHitDocsCount(IndexReader indexReader,
                                              String moduleWiseDocsKey,
                                              List<?> moduleIdsList,
                                              String chunkId) throws Exception {

        long time = System.currentTimeMillis();
        // One searcher is shared by all tasks. Each id is turned into a string with toString, so a
        // null element throws before any task starts.
        IndexSearcher searcher = new IndexSearcher(indexReader);

        List<Callable<JSONObject>> callableList = new ArrayList<>();
        for (Object moduleIdObj : moduleIdsList)
        {
            String moduleIdStr = moduleIdObj.toString();
            Callable<JSONObject> call = new HitCountParallel(searcher, moduleWiseDocsKey, moduleIdStr);
            callableList.add(call);
        }

        // Results keep the order of moduleIdsList, minus ids with no hits or a failed search. An
        // empty list gives an empty array without touching the pool.
        JSONArray moduleWiseDocs = submitTasks(callableList);
        LOGGER.info("Time taken for Module Wise Docs Count using TotalHitCountCollector for chunk Id :: " + chunkId +
                " - " + (System.currentTimeMillis() - time));
        return moduleWiseDocs;
    }

    private static JSONArray submitTasks(List<Callable<JSONObject>> callableList) throws Exception
    {

        JSONArray moduleWiseDocsArray = new JSONArray();
        if (!callableList.isEmpty()){
            // invokeAll blocks until every task has finished and returns futures in submission
            // order. Since call catches its own exceptions, failed searches arrive here as null
            // results rather than as thrown errors.
            List<Future<JSONObject>> allresultlist = EXECUTOR_SERVICE.invokeAll(callableList);
            for (Future<JSONObject> future : allresultlist) {
                JSONObject result = future.get();
                if(result != null && !result.isEmpty())
                {
                    moduleWiseDocsArray.put(result);
                }
            }
        }
        return moduleWiseDocsArray;
    }


    /**
     * Counts the documents whose moduleIdKey field holds exactly moduleID, and returns a two-key
     * JSONObject or null.
     */
    static class HitCountParallel implements Callable<JSONObject>{

        protected final IndexSearcher searcher;
        protected final String moduleIdKey;
        protected final String moduleID;

        HitCountParallel(IndexSearcher searcher, String moduleIdKey, String moduleID) {
            this.searcher = searcher;
            this.moduleIdKey = moduleIdKey;
            this.moduleID = moduleID;
        }

        @Override
        public JSONObject call() throws Exception {
            try {
                Query query = new TermQuery(new Term(moduleIdKey, moduleID));
                TotalHitCountCollector collector = new TotalHitCountCollector();
                searcher.search(query, collector);
                int count = collector.getTotalHits();
                // Ids with zero hits return null, so submitTasks leaves them out; any exception is
                // logged and also yields null.
                if(count <= 0){
                    return null;
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Module ID", moduleID);
                jsonObject.put("No of Docs", count);
                return jsonObject;
            } catch (Exception e) {
                LOGGER.info("Exception while processing module ID: " + moduleID + " :: " + e);
                return null;
            }
        }
    }

    /**
     * Return String.
     *
     * @param type type.
     * @return Type conversion.
     */
    public static String dvToString(DocValuesType type) {
        // Maps doc-values types to short codes; NONE, SORTED_NUMERIC and a null type all give the
        // string "null".
        if (type == null) {
            return "null";
        }
        String fl;
        switch (type) {
            case NUMERIC:
                fl = "num";
                break;
            case BINARY:
                fl = "bin";
                break;

            case SORTED:
                fl = "srt";
                break;
            case SORTED_SET:
                fl = "srtset";
                break;
            default:
                fl = "null";
                break;
        }
        return fl;
    }

    /**
     * Picks the unit by the same thresholds as normalizeSize: "  B" below 1,024 bytes, " kB" below
     * 51,200,000 and " MB" from there up. Negative lengths fall in the byte branch.
     */
    public static String normalizeUnit(long len) {

        if (len == 1) {
            return "  B";
        }
        if (len < 1024) {
            return "  B";
        }
        else if (len < 51200000l) {
            return " kB";
        }
        else {
            return " MB";
        }
    }

    public static String normalizeSize(long len) {

        if (len < 1024) {
            return String.valueOf(len);
        }

        else if (len < 51200000l) {
            // Integer division truncates, so 1,536 bytes gives 1 and 51,199,999 gives 49,999 kB.
            // At 51,200,000 the size switches to MB and gives 48, so shown values drop sharply at
            // the threshold.
            return String.valueOf(len / 1024);
        }
        else {
            return String.valueOf(len / (1024 *1024));
        }
    }


}
