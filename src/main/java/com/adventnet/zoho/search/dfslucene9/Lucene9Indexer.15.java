package com.adventnet.zoho.search.dfslucene9;
import com.adventnet.zoho.search.dfs.FieldConfigHelperUtil;
import com.adventnet.zoho.search.dfs.IndexerInterface;
import com.adventnet.zoho.search.internal.ZSComponent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.index.CodecReader;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SegmentCommitInfo;
import org.apache.lucene.index.SegmentReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.json.JSONObject;

public class Lucene9Indexer implements IndexerInterface {

    public static final Log LOGGER = LogFactory.getLog(com.adventnet.zoho.search.dfslucene9.Lucene9Indexer.class);
    /**
     * This pool is shared by all instances and every split call. With more than 40 tasks, the rest
     * wait in its queue.
     */
    protected static ExecutorService splitIndexExecutor = Executors.newFixedThreadPool(40);
    protected IndexWriter bulkIndexWriter = null;

    public void unZipBlock(String fileName) throws Exception {
        String chunk = ZSComponent.getFSMethodClient().getCurrentPath();
        File file = new File(chunk, fileName);
        FileInputStream fileInputStream = null;
        ZipInputStream zipInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));

            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                // Create a new file and copy data to it
                Path path = Paths.get(chunk, zipEntry.getName());
                // Reject entries that would be written outside the chunk directory
                if (!path.toAbsolutePath().normalize().startsWith(Paths.get(chunk).toAbsolutePath().normalize())) {
                    throw new IOException("Invalid zip entry: " + zipEntry.getName());
                }
                // Files.copy without options throws if the target already exists. An entry that
                // repeats an existing file name stops the extraction.
                Files.copy(zipInputStream, path.toAbsolutePath());
                zipInputStream.closeEntry();
            }
        } finally {
            if (zipInputStream != null) {
                zipInputStream.close();
            }
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }

        // Delete the zip file
        if (!file.delete()) {
            throw new IOException("Failed to delete the zip file: " + file.getAbsolutePath());
        }
    }


    public void doRemoteBlockCopy(String metaIndex) throws Exception {
        try {
            copyBlock(metaIndex, "NNRSB1:", 3);
        } catch (Exception e) {
            LOGGER.info("In Remoteblockcopy Method of Indexer : Exception happened", e);
            throw e;
        }
    }

    public void doRemote2BlockCopy(String metaIndex) throws Exception {
        try {
            copyBlock(metaIndex, "NNG:", 10);
        } catch (Exception e) {
            LOGGER.info("In Remote2blockcopy Method of Indexer : Exception happened", e);
            throw e;
        }
    }

    public void doBlockCopy(String metaIndex) throws Exception {
        try {
            copyBlock(metaIndex, "NN_Search:", 1);
        } catch (Exception e) {
            LOGGER.info("In blockCopy Method of Indexer : Exception happened", e);
            throw e;
        }
    }

    /**
     * The writer is closed in all cases, including one passed in by the caller, so the caller must
     * not use it afterwards.
     */
    private void mergeIndex(String chunkID, HashMap mergeObject, IndexWriter writer) throws Exception {
        resetWriter();
        String storeName = (String) mergeObject.get("storeName"); //No I18N
        long start = System.currentTimeMillis();
        // A writer is built from mergeObject only when the caller passed none.
        IndexWriter indexWriter = writer == null ? getWriter(chunkID, storeName, mergeObject) : writer;
        try {
            int maxSegments = 1;
            if (mergeObject.containsKey("maxSegment")) { //No I18N
                // The maxSegment value must be an Integer, because unboxing another number type
                // throws ClassCastException. When the key is absent, the index is merged down to 1
                // segment.
                maxSegments = (int) mergeObject.get("maxSegment"); //No I18N
            }
            indexWriter.forceMerge(maxSegments);
            LOGGER.info("Force merge completed for storeName-" + storeName + " chunkID-" + chunkID + " Time taken-" + (System.currentTimeMillis() - start) + " ms"); //No I18N

        } catch (Exception e) {
            LOGGER.error("Exception while force merge for storeName-" + storeName + " chunkID-" + chunkID, e); //No I18N
            throw e;
        } finally {
            this.closeIndexWriter(indexWriter);
        }
    }

    private JSONObject getAnalyzerObj(HashMap mergeObject) {
        if (mergeObject.containsKey("a")) { //No I18N
            // The "a" value must be a JSON string. When the key is absent, an empty object is
            // returned.
            return new JSONObject((String) mergeObject.get("a")); //No I18N
        }
        return new JSONObject();
    }

    private JSONObject getIndexSimilarityObj(HashMap mergeObject) {
        if (mergeObject.containsKey("sim")) { //No I18N
            return new JSONObject((String) mergeObject.get("sim")); //No I18N
        }
        return new JSONObject();
    }

    private IndexWriter getWriter(String chunkID, String storeName, HashMap mergeObject) throws Exception {
        JSONObject analyzerPerFieldData = getAnalyzerObj(mergeObject);
        JSONObject perFieldSimilarityData = getIndexSimilarityObj(mergeObject);
        LOGGER.info("Force Merge started for storeName-" + storeName + " chunkID-" + chunkID); //No I18N
        String serviceName = (String) mergeObject.get("service");
        JSONObject customAnalyzerJson = new JSONObject();
        if (mergeObject.get("cu_a_c") != null) {
            // The value's toString must yield JSON, so either a String or a JSON object is
            // accepted.
            customAnalyzerJson = new JSONObject(mergeObject.get("cu_a_c").toString());
        }
        return getWriter(chunkID, storeName, false, analyzerPerFieldData.toMap(), perFieldSimilarityData.toMap(), serviceName, FieldConfigHelperUtil.convertJSONMaptoJMap(customAnalyzerJson));
    }

    public void splitIndex(HashMap splitIndexObject) throws Exception {
        long overAllTime = System.currentTimeMillis();
        String chunk = ZSComponent.getFSMethodClient().getCurrentPath();

        HashMap optimiseConfigMap = (HashMap) splitIndexObject.get("optimise_config");
        //Updating mandatory variables for Lucene Index Writer
        String storeName = (String) optimiseConfigMap.get("storeName");
        JSONObject analyzerPerFieldData = getAnalyzerObj(optimiseConfigMap);
        JSONObject perFieldSimilarityData = getIndexSimilarityObj(optimiseConfigMap);
        String serviceName = (String) optimiseConfigMap.get("service");
        JSONObject customAnalyzerJson = new JSONObject();
        if (optimiseConfigMap.get("cu_a_c") != null) {
            customAnalyzerJson = new JSONObject(optimiseConfigMap.get("cu_a_c").toString());
        }
        // The presence of group_vs_segment_list selects segment-wise splitting. Otherwise the
        // split runs by doc-count ranges from start_vs_end_list.
        boolean isSegmentWiseSplit = splitIndexObject.containsKey("group_vs_segment_list");

        if (isSegmentWiseSplit) {
            List<HashMap> splitGroupsList = (List<HashMap>) splitIndexObject.get("group_vs_segment_list");
            LOGGER.info("Segment wise split index started for the chunk -> " + chunk + ", Service : " + serviceName + ", StoreName: " + storeName);
            DirectoryReader reader = DirectoryReader.open(this.NIOFSDirectoryOpen(chunk));
            Map<String, List<LeafReaderContext>> groupedLeaves = groupingTheSegmentsAsReadersObjects(reader, splitGroupsList);

            File splitIndexParentDirectory = new File(chunk, "splitIndex");
            createDirectory(splitIndexParentDirectory);

            ArrayList<SplitIndexSegmentWiseCallable> segmentSplitWiseCallables = new ArrayList<>();

            // Groups are looked up by the names split_1 through split_n, where n is the number of
            // groups. The keys in group_vs_segment_list must follow exactly that pattern.
            for (int i = 1; i <= groupedLeaves.size(); i++) {
                String folderName = "split_" + i;
                List<LeafReaderContext> readersForGroup = groupedLeaves.get(folderName);
                SplitIndexSegmentWiseCallable splitIndexSegmentWiseCallable = new SplitIndexSegmentWiseCallable(folderName, storeName, serviceName, readersForGroup, analyzerPerFieldData, customAnalyzerJson, perFieldSimilarityData, splitIndexParentDirectory);
                segmentSplitWiseCallables.add(splitIndexSegmentWiseCallable);
            }

            handleFinalResponse(segmentSplitWiseCallables, chunk);
            LOGGER.info("Time taken to complete segment wise split index for the chunk -> " + chunk + "  is " + (System.currentTimeMillis() - overAllTime) + ""
                    + " ms, Service : " + serviceName + ", StoreName: " + storeName);
        } else {
            IndexWriter writer = getNewWriter(chunk, storeName, false, analyzerPerFieldData.toMap(), perFieldSimilarityData.toMap(), serviceName, customAnalyzerJson.toMap());

            List<HashMap> docsCountSplitUp = (List<HashMap>) splitIndexObject.get("start_vs_end_list");

            long start = System.currentTimeMillis();
            // The parent is force merged before any copy is made, so every split folder starts
            // from the same merged state. The s/e ranges then refer to the same internal doc ids
            // in each copy. mergeIndex closes this writer when it finishes.
            mergeIndex(chunk, optimiseConfigMap, writer);
            LOGGER.info("Time taken to finish parent block optimise is " + (System.currentTimeMillis() - start) + " ms, " + //No I18N
                    " Service : " + serviceName + ", StoreName : " + storeName + ", ChunkId : " + chunk); //No I18N

            File splitIndexParentDirectory = new File(chunk, "splitIndex");
            createDirectory(splitIndexParentDirectory);

            ArrayList<SplitIndexDocCountWiseCallable> splitIndexDocCountWiseCallables = new ArrayList<>();

            for (int i = 0; i < docsCountSplitUp.size(); i++) {
                HashMap startVsEndMap = docsCountSplitUp.get(i);
                String folderName = "" + startVsEndMap.get("fn");
                // The values are parsed through their string form, so an Integer, a Long or a
                // numeric string are all accepted. A non-numeric value throws before any task is
                // submitted.
                int startRange = Integer.parseInt("" + startVsEndMap.get("s"));
                int endRange = Integer.parseInt("" + startVsEndMap.get("e"));
                //create a folder inside splitIndex and copy the chunk contents(including . files) into the curresponding folder
                File splitBlock = new File(splitIndexParentDirectory.getAbsolutePath(), folderName);
                createDirectory(splitBlock);
                LOGGER.info("Split Block DocsCount Range," +
                        " start : " + startRange + ", end : " + endRange + ", folderName : " + folderName + //No I18N
                        ", Service : " + serviceName + ", StoreName : " + storeName + ", ChunkId : " + chunk); //No I18N
                SplitIndexDocCountWiseCallable splitIndexDocCountWiseCallable = new SplitIndexDocCountWiseCallable(serviceName, storeName, chunk, splitBlock, startRange, endRange, analyzerPerFieldData, customAnalyzerJson, perFieldSimilarityData, optimiseConfigMap);
                splitIndexDocCountWiseCallables.add(splitIndexDocCountWiseCallable);
            }
            handleFinalResponse(splitIndexDocCountWiseCallables, chunk);
            LOGGER.info("Time taken to complete split index for the chunk -> " + chunk + "  is " + (System.currentTimeMillis() - overAllTime) + ""
                    + " ms, Service : " + serviceName + ", StoreName: " + storeName);
        }
    }


    private void handleFinalResponse(List<? extends Callable<Object>> segmentSplitWiseCallables, String chunk) throws Exception {
        Exception t = new Exception();
        boolean isSplitSuccess = true;
        List<Future<Object>> futureList;
        // invokeAll waits until every task is done, so cleanup runs only after no task is still
        // writing.
        futureList = splitIndexExecutor.invokeAll((List<Callable<Object>>) segmentSplitWiseCallables);
        for (Future future : futureList) {
            try {
                future.get();
            } catch (Exception e) {
                // Only the last failure in list order is kept. It arrives wrapped in the
                // ExecutionException thrown by Future.get.
                t = e;
                isSplitSuccess = false;
            }
        }

        if (!isSplitSuccess) {
            // On any failure the inner directories of the chunk are removed before the error is
            // rethrown.
            deleteInnerDirectoriesAlone(chunk);
            throw t;
        }
    }

    private Map<String, List<LeafReaderContext>> groupingTheSegmentsAsReadersObjects(DirectoryReader reader, List<HashMap> splitGroupsList) {
        List<LeafReaderContext> leaves = reader.leaves();
        Map<String, List<LeafReaderContext>> groupedLeaves = new HashMap<>();
        Map<String, String> segmentToGroup = new HashMap<>();

        // Initialize grouped leaves and segment-to-group mapping
        for (HashMap groups : splitGroupsList) {
            for (Object groupName : groups.keySet()) {
                groupedLeaves.put((String) groupName, new ArrayList<>());
                // Each group's value must be a HashSet of segment names. Any other type fails this
                // cast.
                HashSet<String> segments = (HashSet<String>) groups.get(groupName);

                // Prepopulate segment-to-group mapping
                for (String segment : segments) {
                    segmentToGroup.put(segment, (String) groupName);
                }
            }
        }

        // Group leaves using the mapping
        for (LeafReaderContext leaf : leaves) {
            // Leaves of a DirectoryReader opened on a directory are SegmentReaders, which expose
            // the segment name used for grouping.
            SegmentReader sr = (SegmentReader) leaf.reader();
            SegmentCommitInfo sci = sr.getSegmentInfo();
            String segName = sci.info.name;

            // A segment that belongs to no group is left out of every split. If a segment name
            // appears in two groups, the group read last wins.
            String groupName = segmentToGroup.get(segName);
            if (groupName != null) {
                groupedLeaves.get(groupName).add(leaf);
            }
        }

        return groupedLeaves;
    }

    class SplitIndexSegmentWiseCallable implements Callable<Object> {

        private String groupName;
        private String storeName;
        private String serviceName;
        private List<LeafReaderContext> readers;
        private JSONObject analyzerPerFieldData;
        private JSONObject customAnalyzerJson;
        private JSONObject perFieldSimilarityData;
        private File splitIndexParentDirectory;

        public SplitIndexSegmentWiseCallable(String groupName, String storeName, String serviceName, List<LeafReaderContext> readers, JSONObject analyzerPerFieldData, JSONObject customAnalyzerJson,
                                             JSONObject perFieldSimilarityData, File splitIndexParentDirectory) {
            this.groupName = groupName;
            this.storeName = storeName;
            this.serviceName = serviceName;
            this.readers = readers;
            this.analyzerPerFieldData = analyzerPerFieldData;
            this.customAnalyzerJson = customAnalyzerJson;
            this.perFieldSimilarityData = perFieldSimilarityData;
            this.splitIndexParentDirectory = splitIndexParentDirectory;
        }

        @Override
        public Object call() throws Exception {
            try {
                LOGGER.info("Segment wise split started for the group : " + groupName + ", Service : " + serviceName + ", StoreName : " + storeName);
                File childDirectory = new File(splitIndexParentDirectory.getAbsolutePath(), groupName);
                createDirectory(childDirectory);

                IndexWriter writerForChild = getNewWriter(childDirectory.getAbsolutePath(), storeName, false, analyzerPerFieldData.toMap(), perFieldSimilarityData.toMap(), serviceName, customAnalyzerJson.toMap());
                long start = System.currentTimeMillis();
                for (LeafReaderContext readerContext : this.readers) {
                    // addIndexes copies whole segments into the child index without re-analyzing
                    // its documents.
                    writerForChild.addIndexes((CodecReader) readerContext.reader());
                }
                writerForChild.commit();
                closeIndexWriter(writerForChild);
                LOGGER.info("Completed segment wise split for the group : " + groupName + ", Service : " + serviceName + ", " +
                        "StoreName : " + storeName + "in this time " + (System.currentTimeMillis() - start));
            } catch (Exception e) {
                LOGGER.info("Exception occurred while doing segment wise split for the group : " + groupName + ", Service : " + serviceName + ", " +
                        "StoreName : " + storeName, e);
                File childDirectory = new File(splitIndexParentDirectory.getAbsolutePath(), groupName);
                // On failure the partly written child folder is removed before the error
                // propagates to handleFinalResponse.
                removeTempBlock(childDirectory);
                throw e;
            }
            return null;
        }
    }

    class SplitIndexDocCountWiseCallable implements Callable<Object> {

        private String serviceName;
        private String storeName;
        private String chunkId;
        private JSONObject analyzerPerFieldData;
        private JSONObject customAnalyzerJson;
        private JSONObject perFieldSimilarityData;
        private HashMap optimiseConfigMap;
        private File splitBlock;
        private int startRange;
        private int endRange;

        public SplitIndexDocCountWiseCallable(String serviceName, String storeName, String chunk, File splitBlock, int startRange, int endRange,
                                              JSONObject analyzerPerFieldData, JSONObject customAnalyzerJson, JSONObject perFieldSimilarityData, HashMap optimiseConfigMap) {
            this.serviceName = serviceName;
            this.storeName = storeName;
            this.chunkId = chunk;
            this.splitBlock = splitBlock;
            this.startRange = startRange;
            this.endRange = endRange;
            this.analyzerPerFieldData = analyzerPerFieldData;
            this.customAnalyzerJson = customAnalyzerJson;
            this.perFieldSimilarityData = perFieldSimilarityData;
            this.optimiseConfigMap = optimiseConfigMap;
        }

        @Override
        public Object call() throws Exception {
            try {
                File indexDirectory = new File(chunkId);
                // Each task first copies the merged chunk into its own split folder, then deletes
                // everything outside its doc range.
                copyBlockToLocal(indexDirectory, splitBlock);
                String chunkID = splitBlock.getAbsolutePath();
                IndexWriter writerForLocalCopy = getNewWriter(chunkID, storeName, false, analyzerPerFieldData.toMap(), perFieldSimilarityData.toMap(), serviceName, customAnalyzerJson.toMap());
                long start = System.currentTimeMillis();
                LOGGER.info("Going to execute delete documents in the index -> " + splitBlock.getName() + ", Service : " + serviceName + ","
                        + " StoreName : " + storeName + ", Chunk : " + chunkId);
                deleteDocumentsInSplitIndex(writerForLocalCopy, startRange, endRange);
                LOGGER.info("Time taken to delete documents in the index -> " + splitBlock.getName() + "  is " + (System.currentTimeMillis() - start) + "ms ," + //No I18N
                        " Service : " + serviceName + ", StoreName : " + storeName + ", Chunk : " + chunkId); //No I18N
                start = System.currentTimeMillis();
                // The writer must be closed before another writer is opened on the same folder,
                // since Lucene allows only one IndexWriter per directory.
                closeIndexWriter(writerForLocalCopy);
                LOGGER.info("TimeTaken to close writer -> " + (System.currentTimeMillis() - start) + ", Service : " + serviceName + ", StoreName : "
                        + storeName + ", Chunk : " + chunkId);

                Thread.sleep(1000);
                start = System.currentTimeMillis();
                IndexWriter writerForLocalCopyMerge = getNewWriter(chunkID, storeName, false, analyzerPerFieldData.toMap(), perFieldSimilarityData.toMap(), serviceName, customAnalyzerJson.toMap());
                // The second writer force merges the copy, which rewrites its segments so the
                // documents deleted above are physically dropped.
                mergeIndex(chunkID, optimiseConfigMap, writerForLocalCopyMerge);
                LOGGER.info("Time taken to optimise split index -> " + splitBlock.getName() + "  is " + (System.currentTimeMillis() - start) + "ms ," + //No I18N
                        " Service : " + serviceName + ", StoreName : " + storeName + ", Chunk : " + chunkId);
            } catch (Exception e) {
                LOGGER.info("Exception occurred while doing split Index for the splitFolder " + splitBlock.getName() + ", Service : " + serviceName + "," +
                        " StoreName : " + storeName + ", Chunk : " + chunkId, e);
                // The split folder is removed on failure, so a failed range leaves no partial copy
                // behind.
                removeTempBlock(splitBlock);
                throw e;
            }
            return null;
        }
    }

    public void deleteOtherServiceDataInLocalDir(HashMap deleteMap) throws Exception {
        LOGGER.info("SPLIT INDEX :: Going to delete data in local directory(temp_directory). DeleteMap : " + deleteMap.toString());
        long overAllTime = System.currentTimeMillis();
        String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
        String storeName = (String) deleteMap.get("storename"); //No I18N
        String service = (String) deleteMap.get("service"); //No I18N
        IndexWriter writerForLocalDir = null;
        try {
            // Null analyzer and similarity maps are passed here.
            writerForLocalDir = this.getNewWriter(chunkID + File.separator + "tempDirectory", storeName, false, null, null, service, null);
            BooleanQuery.Builder builder = new BooleanQuery.Builder();
            // A lone MUST_NOT clause matches no documents, so MatchAllDocsQuery is required. The
            // result is that every document whose "service" term differs from the given service is
            // deleted.
            builder.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
            builder.add(new TermQuery(new Term("service", service)), BooleanClause.Occur.MUST_NOT);
            Query query = builder.build();
            LOGGER.info("SPLIT INDEX :: Going to delete other service data in local dir. Service: " + service + " StoreName: " + storeName + " Final Delete Query : " + query);
            writerForLocalDir.deleteDocuments(new Query[]{query});
            LOGGER.info("SPLIT INDEX :: Force merging deletes in local dir. Service: " + service + " StoreName: " + storeName);
            // forceMergeDeletes reclaims the space taken by the deleted documents, and commit then
            // makes the result durable.
            writerForLocalDir.forceMergeDeletes();
            LOGGER.info("SPLIT INDEX :: Committing index after delete other service data in local dir. Service: " + service + " StoreName: " + storeName);
            writerForLocalDir.commit();
        } catch (Exception e) {
            LOGGER.error("SPLIT Index :: Exception while deleting other service data in local dir. Service: " + service + " StoreName: " + storeName, e);
            throw e;
        } finally {
            this.closeIndexWriter(writerForLocalDir);
        }
        LOGGER.info("SPLIT INDEX :: Delete other service data in local dir completed. Time taken is " + (System.currentTimeMillis() - overAllTime) + " ms, Service : " + service + ", StoreName: " + storeName);
    }

    private void deleteDocumentsInSplitIndex(IndexWriter writer, int start, int end) throws Exception {
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        Query rangeQuery = new Lucene9InternalDocIdRangeQuery(start, end);
        // A query made only of a MUST_NOT clause matches nothing, so MatchAllDocsQuery supplies
        // the set to subtract from. Every document outside the range query is deleted and the ones
        // inside it are kept.
        builder.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        builder.add(rangeQuery, BooleanClause.Occur.MUST_NOT);
        writer.deleteDocuments(builder.build());
        writer.commit();
    }

    private void resetWriter() {
        // This drops the reference only; it does not close the writer.
        this.bulkIndexWriter = null;
    }

    private void createDirectory(File dir) {
        if (!dir.exists()) {
            // Only the last path element is created, so the parent directory must already exist.
            dir.mkdir();
        }
    }

    private void copyBlockToLocal(File sourceDir, File destnDir) throws Exception {
        File[] indexFiles = getFileList(sourceDir);
        for (File file : indexFiles) {
            Path currentPath = Paths.get(file.getAbsolutePath());
            Path newPath = Paths.get(destnDir + "//" + file.getName());
            LOGGER.info("moving file " + file + "     from " + currentPath + "  to " + newPath);
            // The copy has no replace option, so a file already present in the destination folder
            // makes the task fail.
            Files.copy(currentPath, newPath);
        }
    }
}
