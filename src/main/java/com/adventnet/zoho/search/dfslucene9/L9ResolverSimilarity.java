/*
 * Makes every matching term score alike, with fixed idf and length norm.
 */
package com.adventnet.zoho.search.dfslucene9;

import org.apache.lucene.search.similarities.ClassicSimilarity;

public class L9ResolverSimilarity extends ClassicSimilarity {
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
        // A frequency of 0 gives 0, and any positive frequency, such as 3, gives 1.
        return freq == 0 ? 0 : 1;
    }
}
