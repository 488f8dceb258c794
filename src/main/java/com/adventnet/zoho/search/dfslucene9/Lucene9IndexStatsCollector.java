/*
 * Answers index statistics requests for the Lucene 9 index directory found at the file-system
 * client's current path. Each public method opens that directory with NIOFSDirectory and a
 * DirectoryReader over it. It hands the reader to L9BlockWiseIndexStats for one kind of report,
 * logs how long building that report took, and returns the resulting JSON. Directory and reader
 * are opened fresh on every call and closed before it returns, so nothing about the index is kept
 * between calls. The whole-index report and the two grouping reports turn a directory without
 * segments into an empty-block success reply; the other methods log and rethrow every failure.
 */
package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.dfs.IndexStatsCollectorInterface;
import com.adventnet.zoho.search.indexstatslucene9.L9BlockWiseIndexStats;
import com.adventnet.zoho.search.internal.ZSComponent;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NIOFSDirectory;
import org.json.JSONObject;

/**
 * Has only a static logger and no instance state, so every method reads its target path at call
 * time.
 */
public class Lucene9IndexStatsCollector implements IndexStatsCollectorInterface{

    public static final Log LOGGER = LogFactory.getLog(Lucene9IndexStatsCollector.class.getName());

    /**
     * Builds the full block-wise report and stores the directory's last path segment as "Block ID"
     * inside its Block_Details object. getJSONObject throws if the report has no Block_Details
     * entry, and that error is logged and rethrown below.
     */
    public JSONObject indexStats(HashMap indexStatsMetaDetail) throws Exception {
        try {
            // This path is both the directory that gets opened and the label used in the log
            // lines; getChunkID cuts it down to the block id.
            String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
            
            // Close dir and r
            try (Directory dir = NIOFSDirectory.open(Paths.get(chunkID));
                 IndexReader r = DirectoryReader.open(dir)) {
                
                // The stats object only borrows the reader and must finish its work inside this
                // block. Try-with-resources closes the reader first and then the directory, the
                // reverse of the order they were opened.
                L9BlockWiseIndexStats l9BIndexStatsObj = new L9BlockWiseIndexStats(r);
                // Timing starts after the reader is open, so the logged duration covers only
                // building the report, not opening the index.
                long start =  System.currentTimeMillis();
                JSONObject indexInfo = l9BIndexStatsObj.getBlockWiseIndexStatsJSON();
                
                JSONObject blockDetails = indexInfo.getJSONObject("Block_Details");
                blockDetails.put("Block ID", getChunkID(chunkID));
                LOGGER.info("Time taken for collecting the entire consolidated index stats per chunk "+chunkID+" is "+(System.currentTimeMillis() - start));
                
                return indexInfo;
            }
        } catch(IndexNotFoundException e) {
            // Lucene signals a directory with no segments file this way, and that case is answered
            // as a successful empty block. Any other IndexNotFoundException is rethrown here;
            // because sibling catch clauses do not catch each other's throws, it skips the logging
            // catch below.
            if(e.getMessage().contains("no segments"))
            {
                JSONObject indexInfo = new JSONObject();
                indexInfo.put("STATUS", "SUCCESS");
                indexInfo.put("IS_EMPTY_BLOCK", true);
                return indexInfo;
            } else {
                throw e;
            }
        } catch (Exception ex) {
            LOGGER.error("Error in collecting index stats :: " , ex);
            throw ex;
        }
    }

    /**
     * Passes the request's KEY value and the full chunk path to the grouping-search report. An
     * index without segments is handled the same way as in indexStats.
     */
    public JSONObject groupByUsingGroupingSearch(HashMap indexStatsMetaDetail) throws Exception {
        try {
            String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
            
            try (Directory dir = NIOFSDirectory.open(Paths.get(chunkID));
                 IndexReader r = DirectoryReader.open(dir)) {
                
                L9BlockWiseIndexStats l9BIndexStatsObj = new L9BlockWiseIndexStats(r);
                long start =  System.currentTimeMillis();
                
                // A missing KEY entry yields null, which is passed on unchecked. A value that is
                // not a String fails the cast with ClassCastException, which the outer catch logs.
                String indexStatsMetaDetailsKey = (String) indexStatsMetaDetail.get("KEY");
                JSONObject moduleWiseDocsInfo = l9BIndexStatsObj.groupByUsingGroupingSearch(indexStatsMetaDetailsKey, chunkID);
                
                LOGGER.info("Time taken for collecting the "+indexStatsMetaDetailsKey+" using  groupSearchByKey for "+chunkID+" is "+(System.currentTimeMillis() - start));
                return moduleWiseDocsInfo;
            }
        } catch(IndexNotFoundException e) {
            if(e.getMessage().contains("no segments")) {
                JSONObject indexInfo = new JSONObject();
                indexInfo.put("STATUS", "SUCCESS");
                indexInfo.put("IS_EMPTY_BLOCK", true);
                return indexInfo;
            } else {
                throw e;
            }
        } catch (Exception ex) {
            LOGGER.error("Error in collecting Module Wise Docs per chunk :: " , ex);
            throw ex;
        }
    }

    /**
     * Follows the same flow as the grouping-search method, but also passes the request's VALUE
     * list to the total-hit-counter report.
     */
    public JSONObject groupByUsingTotalHitCounter(HashMap indexStatsMetaDetail) throws Exception {
        try {
            String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
            
            try (Directory dir = NIOFSDirectory.open(Paths.get(chunkID));
                 IndexReader r = DirectoryReader.open(dir)) {
                
                L9BlockWiseIndexStats l9BIndexStatsObj = new L9BlockWiseIndexStats(r);
                long start =  System.currentTimeMillis();
                
                String indexStatsMetaDetailsKey = (String) indexStatsMetaDetail.get("KEY");
                // VALUE must be an ArrayList or be absent, in which case null is passed on; any
                // other List implementation fails this cast.
                ArrayList<?> indexStatsMetaDetailsValue = (ArrayList<?>) indexStatsMetaDetail.get("VALUE");
                
                JSONObject moduleWiseDocsInfo = l9BIndexStatsObj.groupByUsingTotalHitCounter(indexStatsMetaDetailsKey, indexStatsMetaDetailsValue, chunkID);
                
                LOGGER.info("Time taken for collecting the "+indexStatsMetaDetailsKey+" using  totalHitCountOfKey for "+chunkID+" is "+(System.currentTimeMillis() - start));
                return moduleWiseDocsInfo;
            }
        } catch(IndexNotFoundException e) {
            if(e.getMessage().contains("no segments")) {
                JSONObject indexInfo = new JSONObject();
                indexInfo.put("STATUS", "SUCCESS");
                indexInfo.put("IS_EMPTY_BLOCK", true);
                return indexInfo;
            } else {
                throw e;
            }
        } catch (Exception ex) {
            LOGGER.error("Error in collecting Module Wise Docs per chunk :: " , ex);
            throw ex;
        }
    }

    /**
     * Reports statistics for the single document named by ld_id. An index without segments is not
     * special-cased here, so it is logged and rethrown like any other failure.
     */
    public JSONObject perDocIndexStats(HashMap indexStatsObject) throws Exception {
        try {
            String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
            
            String ld_id = (String) indexStatsObject.get("ld_id");
            LOGGER.info("chunkID"+ chunkID);
            
            try (Directory dir = NIOFSDirectory.open(Paths.get(chunkID));
                 IndexReader r = DirectoryReader.open(dir)) {
                
                L9BlockWiseIndexStats l9BIndexStatsObj = new L9BlockWiseIndexStats(r);
                
                long perDocIndexStatsStart =  System.currentTimeMillis();
                JSONObject perDocInfo = l9BIndexStatsObj.perDocIndexInfo(ld_id);
                
                LOGGER.info("Time taken for the collecting the per doc index stats for chunk "+chunkID+" is "+(System.currentTimeMillis() - perDocIndexStatsStart));
                return perDocInfo;
            }
        } catch (Exception ex) {
            LOGGER.error("Error in collecting Per Doc Index stats :: " , ex);
            throw ex;
        }
    }

    /**
     * Returns the block meta info report with the block id added at its top level, unlike
     * indexStats, which nests the id under Block_Details.
     */
    public JSONObject getBlockMetaInfo(HashMap indexStatsObject) throws Exception {
        try {
            String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
            
            try (Directory dir = NIOFSDirectory.open(Paths.get(chunkID));
                 IndexReader r = DirectoryReader.open(dir)) {
                
                L9BlockWiseIndexStats l9BIndexStatsObj = new L9BlockWiseIndexStats(r);
                long start =  System.currentTimeMillis();
                JSONObject indexMetrics = l9BIndexStatsObj.getBlockMetaInfoJSON();
                
                indexMetrics.put("Block ID", getChunkID(chunkID));
                
                LOGGER.info("Time taken for the collecting index metric stats for chunk "+chunkID+" is "+(System.currentTimeMillis() - start));
                return indexMetrics;
            }
        } catch (Exception ex) {
            LOGGER.error("Error in collecting index metric stats per chunk :: " , ex);
            throw ex;
        }
    }

    /**
     * Returns the report listing the block's fields, tagged with the block id at its top level.
     */
    public JSONObject getBlockFields(HashMap indexStatsObject) throws Exception {
        try {
            String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
            
            try (Directory dir = NIOFSDirectory.open(Paths.get(chunkID));
                 IndexReader r = DirectoryReader.open(dir)) {
                
                L9BlockWiseIndexStats l9BIndexStatsObj = new L9BlockWiseIndexStats(r);
                long start =  System.currentTimeMillis();
                JSONObject indexMetrics = l9BIndexStatsObj.getBlockFieldsJSON();
                
                indexMetrics.put("Block ID", getChunkID(chunkID));
                
                LOGGER.info("Time taken for the collecting the block fields list for chunk "+chunkID+" is "+(System.currentTimeMillis() - start));
                return indexMetrics;
            }
        } catch (Exception ex) {
            LOGGER.error("Error in collecting index field list per chunk :: " , ex);
            throw ex;
        }
    }

    /**
     * Returns term counts for the one field named under "field" in the request; a missing entry
     * passes null on to the report.
     */
    public JSONObject fieldStats(HashMap indexStatsObject) throws Exception {
        try {
            String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
            
            String field = (String) indexStatsObject.get("field");
            LOGGER.info("chunkID"+ chunkID);
            
            try (Directory dir = NIOFSDirectory.open(Paths.get(chunkID));
                 IndexReader r = DirectoryReader.open(dir)) {
                
                L9BlockWiseIndexStats l9BIndexStatsObj = new L9BlockWiseIndexStats(r);
                
                long fieldStatsStart =  System.currentTimeMillis();
                JSONObject perFieldInfo = l9BIndexStatsObj.getFieldTermCount(field);
                
                LOGGER.info("Time taken for the collecting the per field stats for chunk "+chunkID+" is "+(System.currentTimeMillis() - fieldStatsStart));
                return perFieldInfo;
            }
        } catch (Exception ex) {
            LOGGER.error("Error in collecting index field stats per chunk :: " , ex);
            throw ex;
        }
    }

    /**
     * Returns term counts for every field of the index in a single report, with no request values
     * read.
     */
    public JSONObject allFieldStats(HashMap indexStatsObject) throws Exception {
        try {
            String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
            LOGGER.info("chunkID"+ chunkID);
            
            try (Directory dir = NIOFSDirectory.open(Paths.get(chunkID));
                 IndexReader r = DirectoryReader.open(dir)) {
                
                L9BlockWiseIndexStats l9BIndexStatsObj = new L9BlockWiseIndexStats(r);
                long allFieldsStatsStart =  System.currentTimeMillis();
                
                JSONObject allFieldInfo = l9BIndexStatsObj.allFieldsTermCount();
                
                LOGGER.info("Time taken for the collecting the all fields index stats for chunk "+chunkID+" is "+(System.currentTimeMillis() - allFieldsStatsStart));
                return allFieldInfo;
            }
        } catch (Exception ex) {
            LOGGER.error("Error in collecting All Fields Index Stats :: " , ex);
            throw ex;
        }
    }

    /**
     * Returns the report on the index files held in this chunk directory.
     */
    public JSONObject indexFileStats(HashMap indexStatsObject) throws Exception {
        try {
            String chunkID = ZSComponent.getFSMethodClient().getCurrentPath();
            LOGGER.info("chunkID"+ chunkID);

            try (Directory dir = NIOFSDirectory.open(Paths.get(chunkID));
                 IndexReader r = DirectoryReader.open(dir)) {

                L9BlockWiseIndexStats l9BIndexStatsObj = new L9BlockWiseIndexStats(r);
                long indexFilesStatsStart =  System.currentTimeMillis();
                JSONObject indexFilesInfo = l9BIndexStatsObj.getIndexFiles();
                
                LOGGER.info("Time taken for the collecting the index files per chunk "+chunkID+" is "+(System.currentTimeMillis() - indexFilesStatsStart));
                return indexFilesInfo;
            }
        } catch (Exception ex) {
            LOGGER.error("Error in collecting Index File Stats :: " , ex);
            throw ex;
        }
    }

    /**
     * Takes the text after the last '/'. For example, "/data/index/blk_7" gives "blk_7". A path
     * with no '/' has lastIndexOf -1, so the start is 0 and the whole path is returned.
     */
    private static String getChunkID(String chunkID) {
        int stringIndex = chunkID.lastIndexOf('/') + 1;
        return chunkID.substring(stringIndex, chunkID.length());
    }
}
