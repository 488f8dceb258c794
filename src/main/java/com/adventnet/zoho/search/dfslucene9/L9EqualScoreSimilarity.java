package com.adventnet.zoho.search.dfslucene9;

import org.apache.lucene.search.similarities.ClassicSimilarity;

/*
 * Scores every matching term equally: tf is 0 or 1, idf and length norm are always 1.
 */
public class L9EqualScoreSimilarity extends ClassicSimilarity {
    @Override
    public float lengthNorm(int length) {
        return 1;
    }
    @Override
    public float idf(long docFreq, long docCount) {
        return 1;
    }
    @Override
    public float tf(float freq) {
        // Any positive frequency counts as 1, so repeating a term adds nothing.
        return freq == 0 ? 0 : 1;
    }
}
