package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.util.UIDScoreIndex;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.Scorable;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.util.BytesRef;

/**
 * Collects UID scores per entity by looking up the postings of the given entity names
 */
public class S360UIDCollectorNew implements Collector {

    //Maximum number of hits before which collection to be finished
    private final int limit;

    //Current number of hits that are collected
    private int totalHits = 0;

    //Contains all the entity names registered from the leaf reader contexts
    private String[] tableNames = new String[8];

    //Stores the entity index, uid and corresponding score map required for the further processing
    private UIDScoreIndex[] uidScoreIndexArr = new UIDScoreIndex[8];

    //Number of registered entries in tableNames and uidScoreIndexArr
    private int size = 0;

    //Entity names whose 'entityname' field terms are looked up
    private final List<String> entityTerms;

    /**
     * The entity list is kept by reference. Its order decides which entity gets the score when a
     * document matches several.
     */
    public S360UIDCollectorNew(int limit, List<String> entityNames) throws Exception {
        if (limit <= 0) {
            throw new Exception("Limit cannot be <= 0");
        }

        if (entityNames == null || entityNames.isEmpty()) {
            throw new Exception("Entity names cannot be null or empty");
        }

        this.limit = limit;
        this.entityTerms = entityNames;
    }

    @Override
    public LeafCollector getLeafCollector(LeafReaderContext context) throws IOException {

        // If the leaf has no UID field this is empty, so every document in the leaf is skipped.
        final NumericDocValues numericDocValues = DocValues.getNumeric(context.reader(), "UID");

        //pre collects postings based on the entityTerms to optimize the internal lookup
        //for each document collected by the scorer
        PostingsEnum[] postingsEnums = new PostingsEnum[entityTerms.size()];

        // This is null when the leaf has no "entityname" field. Hits are still counted, but no
        // score is stored.
        Terms terms = context.reader().terms("entityname");
        TermsEnum termsEnum = terms != null ? terms.iterator() : null;

        //populate postingsEnums for each entity provided in the entityTerms
        for (int i = 0; i < entityTerms.size(); i++) {
            String entity = entityTerms.get(i);
            // postingsEnums[i] stays null when the term is absent from this leaf. Only found
            // entities are registered, so getTableIndex always finds a non-null entry's name.
            if (termsEnum != null && termsEnum.seekExact(new BytesRef(entity))) {
                postingsEnums[i] = termsEnum.postings(null, PostingsEnum.NONE);
                //Collects all the entities available in the current leaf reader context
                registerTable(entity);
            }
        }

        return new LeafCollector() {
            private Scorable scorer;

            @Override
            public void setScorer(Scorable scorable) {
                this.scorer = scorable;
            }

            @Override
            public void collect(int docId) throws IOException {
                // Hits past the limit are ignored rather than ending the search. With limit 2,
                // three hits are counted.
                if (totalHits > limit) {
                    return;
                }

                boolean exists = numericDocValues.advanceExact(docId);
                if (exists) {
                    long uid = numericDocValues.longValue();
                    float score = this.scorer.score();
                    totalHits++;

                    //the score is stored for the first entity whose postings contain the doc
                    for (int i = 0; i < postingsEnums.length; i++) {
                        PostingsEnum postingsEnum = postingsEnums[i];
                        if (postingsEnum != null) {
                            // Doc ids arrive in increasing order within a leaf, so postings only
                            // move forward. The guard keeps advance from being called with a
                            // target at or behind the current position.
                            if (postingsEnum.docID() < docId) {
                                //positions the posting enum to the desired doc ID or the next
                                //if the particular doc ID does not contain the entity term
                                postingsEnum.advance(docId);
                            }
                            if (postingsEnum.docID() == docId) {
                                //get the index of the table name in the tableNames array
                                int tableIndex = getTableIndex(entityTerms.get(i));
                                // Slots are shared across leaves, so an entity registered in an
                                // earlier leaf keeps the same index.
                                uidScoreIndexArr[tableIndex].put(uid, score);
                                break;
                            }
                        }
                    }
                }
            }
        };
    }

    //dedicate to collect all the available table names in the current leaf reader context
    private void registerTable(String table) {
        // This linear scan deduplicates entity names across leaves.
        for (int i = 0; i < size; i++) {
            if (tableNames[i].equals(table)) {
                return;
            }
        }
        // Both arrays grow together so their indexes stay aligned, for example 8, then 16, then
        // 32.
        if (size == tableNames.length) {
            //the table collection size has been met the maximum limit
            int newCapacity = tableNames.length * 2;
            tableNames = Arrays.copyOf(tableNames, newCapacity);
            uidScoreIndexArr = Arrays.copyOf(uidScoreIndexArr, newCapacity);
        }
        tableNames[size] = table;
        uidScoreIndexArr[size] = new UIDScoreIndexWrite();
        size++;
    }

    //get table name index for the given table name
    private int getTableIndex(String table){
        for(int i=0;i<size;i++){
            if(tableNames[i].equals(table)){
                return i;
            }
        }
        //won't reach this point
        return -1;
    }

    @Override
    public ScoreMode scoreMode() {
        return ScoreMode.COMPLETE;
    }

    /**
     * @return table name array
     */
    public String[] getTableNames() {
        // The array can be longer than size. Only the first getSize() entries are set, and the
        // rest are null.
        return tableNames;
    }

    /**
     * @return UID score index array
     */
    public UIDScoreIndex[] getUidScoreIndexArr() {
        return uidScoreIndexArr;
    }

    /**
     * @return number of registered entries in the table name and uid score index arrays
     */
    public int getSize() {
        return size;
    }

    /**
     * @return total hits collected
     */
    public int getTotalHits() {
        return totalHits;
    }
}
