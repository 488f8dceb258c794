/*
 * Classic TF-IDF similarity with its scoring factors pinned to constants, so term frequency, term
 * rarity and field length do not change a match's score.
 */
package com.adventnet.zoho.search.dfslucene9;

import org.apache.lucene.search.similarities.ClassicSimilarity;
import org.apache.lucene.util.BytesRef;

public class CustomPayloadSimilarity extends ClassicSimilarity {
    public CustomPayloadSimilarity() {
    }
    public float coord(int overlap, int maxOverlap) {
        return 1;
    }
    public float queryNorm(float sumOfSquaredWeights) {
        return 1.0f;
    }
    public float decodeNormValue(long b) {
        return 1.0f;
    }
    public long encodeNormValue(float f) {
        return 1L;
    }
    public float sloppyFreq(final int distance) {
        return 1;
    }
    public float tf(float freq) {
        return 1;
    }
    public float idf(long docFreq, long numDocs) {
        return 1;
    }
    public float lengthNorm(final int i) {
        return 1;
    }
    /**
     * Returns 0, unlike every other method here, which returns 1.
     */
    public float scorePayload(final int doc, final int start, final int end, final BytesRef payload) {
        return 0;
    }
}
