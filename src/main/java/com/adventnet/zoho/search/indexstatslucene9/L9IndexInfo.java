/*
 * Wraps one LeafReader to supply the sorted names of its fields and, on demand, term counts per
 * field and in total. The constructor reads the field names once. The counts are filled lazily by
 * a single pass that either getNumTerms or getFieldTermCounts starts, and both getters then share
 * its results.
 */
package com.adventnet.zoho.search.indexstatslucene9;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;

public class L9IndexInfo {

    private LeafReader leafReader;
    /**
     * -1 marks that no counting pass has run yet; countTerms sets it to 0 before counting.
     */
    private int numTerms = -1;
    private List<String> fieldNames = new ArrayList<>();
    private HashMap<String, L9FieldTermCount> termCounts = null;

    /**
     * Collects the sorted field names of the given reader.
     * @param leafReader leaf reader.
     */
    public L9IndexInfo(LeafReader leafReader) throws Exception {
        this.leafReader = leafReader;
        FieldInfos infos = leafReader.getFieldInfos();
        // getFields returns a HashSet with no fixed order, so the sort makes the list
        // alphabetical.
        fieldNames.addAll(L9IndexStatsAssembler.getFields(infos));
        Collections.sort(fieldNames);
    }

    /**
     * Walks every term of every field with TermsEnum.next until it returns null, so the cost grows
     * with the term dictionary. A field with no terms still gets an entry. For example, field a
     * with 3 terms and field b with none give the map {a:3, b:0} and numTerms 3.
     */
    private void countTerms() throws Exception {
        termCounts = new HashMap<>();
        numTerms = 0;
        long termCount = 0;
        FieldInfos fields = leafReader.getFieldInfos();
        for (FieldInfo fieldInfo : fields) {
            termCount = 0;
            String fieldName = fieldInfo.name;
            Terms terms = leafReader.terms(fieldName);
            if (terms != null) {
                TermsEnum te = terms.iterator();
                while (te.next() != null) {
                    termCount += 1;
                    numTerms += 1;
                }
            }
            // If no terms, it will be 0 anyway.
            termCounts.put(fieldName, new L9FieldTermCount(fieldName, termCount));
        }
    }

    /**
     * Either getter runs the single counting pass on first use; later calls reuse its results.
     */
    public int getNumTerms() throws Exception {
        if (numTerms == -1) {
            countTerms();
        }
        return numTerms;
    }

    public Map<String, L9FieldTermCount> getFieldTermCounts() throws Exception {
        if (termCounts == null) {
            countTerms();
        }
        return termCounts;
    }

    /**
     * Returns the live list, so a caller's changes alter what fetchDocFields iterates.
     */
    public List<String> getFieldNames() {
        return fieldNames;
    }

}
