/*
 * Wraps a list of collectors behind a UID filter. For each segment it opens the "UID" numeric doc
 * values, asks every wrapped collector for its leaf collector and bundles them into an
 * S360FilterLeafCollector. All segments share the one docIdVsUIDMap created in the constructor, so
 * after the search it maps global doc id to UID for every passed document when collectUIDMap is
 * set. Callers then read the wrapped collectors through getParentCollector and the map through
 * getDocIdVsUIDMap.
 */
package com.adventnet.zoho.search.dfslucene9;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.ScoreMode;

/**
 * Wraps collectors so that only documents whose UID is in the filter set are collected.
 */
public class S360FilterWrapperCollector implements Collector {

    private List<Collector> collectorList;
    private HashSet<Long> filterUIDs;
    int docBase = 0;
    private Map<Integer, Long> docIdVsUIDMap;
    private boolean collectUIDMap;

    public S360FilterWrapperCollector(List<Collector> collectorList, HashSet<Long> filterUIDs, boolean collectUIDMap) {
        this.collectorList = collectorList;
        this.filterUIDs = filterUIDs;
        this.docIdVsUIDMap = new HashMap<Integer, Long>();
        this.collectUIDMap = collectUIDMap;
    }

    @Override
    public LeafCollector getLeafCollector(LeafReaderContext context) throws IOException {
        // docBase is overwritten for each segment; each leaf collector keeps its own copy from the
        // moment it is built.
        docBase = context.docBase;
        NumericDocValues numericDocValues = DocValues.getNumeric(context.reader(), "UID");
        List<LeafCollector> leafCollectors = new ArrayList<LeafCollector>();
        for (Collector collector : collectorList) {
            LeafCollector leafCollector = collector.getLeafCollector(context);
            leafCollectors.add(leafCollector);
        }
        return new S360FilterLeafCollector(leafCollectors, filterUIDs, numericDocValues, docBase, docIdVsUIDMap, collectUIDMap);
    }

    @Override
    public ScoreMode scoreMode() {
        // Scores are never requested, so the searcher need not compute them for the wrapped
        // collectors.
        return ScoreMode.COMPLETE_NO_SCORES;
    }

    public List<Collector> getParentCollector() {
        return collectorList;
    }

    public Map<Integer, Long> getDocIdVsUIDMap() {
        return docIdVsUIDMap;
    }
}
