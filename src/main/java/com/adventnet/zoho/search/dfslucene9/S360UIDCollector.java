/*
 * Records, for each hit that has a UID doc value, the entity names it matched, and keeps a map
 * from UID to the hit's score for each name. The name is the term text of a TermQuery on the
 * entityname field. It is found by walking a second scorer, obtained from the weight passed to
 * setWeight, so setWeight must be called before searching. The map and the hit count are shared
 * across segments and never reset, so they accumulate across searches.
 */
package com.adventnet.zoho.search.dfslucene9;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorable;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.Weight;

public class S360UIDCollector implements Collector {

    /**
     * This query is used as the entity query when a scorer has no child scorers.
     */
    Weight weight;

    /**
     * A repeated UID under one name overwrites its score but keeps its first insertion position in
     * the LinkedHashMap.
     */
    Map<String, LinkedHashMap<Long, Float>> tableNameVsUidScoreMap = new HashMap<String, LinkedHashMap<Long, Float>>();

    int totalHits = 0;

    int docBase = 0;

    int limit;

    /**
     * @param limit max result limit to gather
     * @throws Exception throws for a limit that is zero or negative
     */
    public S360UIDCollector(int limit) throws Exception {
        if (limit <= 0) {
            throw new Exception("Limit cannot be <= 0");
        }

        this.limit = limit;
    }

    @Override
    public LeafCollector getLeafCollector(LeafReaderContext readerContext) throws IOException {
        docBase = readerContext.docBase;

        // A segment lacking the UID field yields an empty iterator, so its hits are neither
        // recorded nor counted.
        final NumericDocValues numericDocValues = DocValues.getNumeric(readerContext.reader(), "UID");
        // A bulk scorer (BooleanScorer of a pure disjunction) may hide the clause scorers, so the
        // clauses are read from a scorer of the weight, moved to each collected document.
        final Scorer clauseScorer = weight.scorer(readerContext);

        return new LeafCollector() {

            private Scorable scorer;

            @Override
            public void setScorer(Scorable scorable) throws IOException {
                this.scorer = scorable;
            }

            @Override
            public void collect(int docId) throws IOException {
                float score = this.scorer.score();

                boolean exists = numericDocValues.advanceExact(docId);
                if (exists) {
                    // The check runs before the increment. With limit 2, three UID-bearing docs
                    // are recorded and the fourth aborts the whole search with this IOException.
                    if (totalHits > limit) {
                        throw new IOException("Max threshold reached"); //No I18N
                    }
                    long uid = numericDocValues.longValue();
                    totalHits++;

                    // advance needs a target beyond the current doc, so the scorer is moved only
                    // while it is behind; a scorer already on docId stays put.
                    if (clauseScorer.docID() < docId) {
                        clauseScorer.iterator().advance(docId);
                    }
                    processScorerObj(docId, clauseScorer, weight, uid, score);
                }
            }

            private void populateTableVsUIDScoreMap(String tableName, long uid, float score){
                Map<Long, Float> uidScoreMap = tableNameVsUidScoreMap.get(tableName);
                if (uidScoreMap == null) {
                    LinkedHashMap<Long, Float> tempMap = new LinkedHashMap<>();
                    tempMap.put(uid, score);
                    tableNameVsUidScoreMap.put(tableName,tempMap);
                } else
                    uidScoreMap.put(uid, score);
            }

            // Only a TermQuery on entityname yields a table name, which is its term text. A
            // ConstantScoreQuery is unwrapped recursively, and any other query type is ignored.
            private void processQuery(Object query, long uid, float score){
                    if (query instanceof TermQuery) {
                        String field = ((TermQuery) query).getTerm().field();
                        if (field.equals("entityname")) {
                            String value = ((TermQuery) query).getTerm().bytes().utf8ToString();
                            populateTableVsUIDScoreMap(value, uid, score);
                        }
                    } else if (query instanceof ConstantScoreQuery) {
                        Query wrappedQuery = ((ConstantScoreQuery) query).getQuery();
                        if (wrappedQuery != null) {
                            processQuery(wrappedQuery, uid, score);
                        }
                    }
            }

            // Walks the scorer tree depth-first. A leaf child counts only if it is a Scorer
            // positioned on docID, and then its own weight's query is checked; an inner child is
            // recursed into. Every entity clause on the doc records the same top-level score, so a
            // doc matching two names appears under both.
            private void processScorerObj(int docID, Scorable scorer, Weight weight, long uid, float score) throws IOException {
                Collection<Scorable.ChildScorable> children = scorer.getChildren();
                if (children.size() == 0) {
                    Query query = weight.getQuery();
                    processQuery(query, uid, score);
                }
                for(Scorable.ChildScorable childScorable : children) {
                    Scorable child = childScorable.child;
                    if (child != null) {
                        Collection<Scorable.ChildScorable> childrenList = child.getChildren();
                        if (childrenList.size() == 0) {
                            int childDocID = child.docID();
                            if(childDocID == docID){
                                if(childScorable.child instanceof Scorer) {
                                    Query query = ((Scorer) childScorable.child).getWeight().getQuery();
                                    processQuery(query, uid, score);
                                }
                            }
                        } else {
                            processScorerObj(docID, child, weight, uid, score);
                        }
                    }
                }
            }
        };
    }

    @Override
    public ScoreMode scoreMode() {
        // COMPLETE is required because collect calls score() on every hit.
        return ScoreMode.COMPLETE;
    }

    /**
     * @param weight weight to set for the further process
     */
    public void setWeight(Weight weight) {
        this.weight = weight;
    }

    /**
     * @return TableName vs UID Score map
     */
    public Map<String, LinkedHashMap<Long, Float>> getTableNameVsUidScoreMap() {
        // Returns the live map, not a copy, so further collection keeps changing it.
        return tableNameVsUidScoreMap;
    }
}
