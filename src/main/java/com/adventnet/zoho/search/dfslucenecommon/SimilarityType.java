/*
 * Maps integer codes to Lucene scoring Similarity choices, so a stored or transmitted code can be
 * turned back into a Similarity. Each constant resolves its Similarity through the given
 * Lucene4to9Interface, except BM25, which builds its own. A static map from code to constant is
 * filled from values() when the enum class loads, and both static lookups read that map.
 */
package com.adventnet.zoho.search.dfslucenecommon;

import java.util.HashMap;

import org.apache.lucene.search.similarities.BM25Similarity;
import org.apache.lucene.search.similarities.Similarity;

public enum SimilarityType{

    DEFAULT_SIMILARITY(0)
    {
        @Override
        public Similarity getSimilarity(Lucene4to9Interface l9i)
        {
            return l9i.getDefaultSimilarity();
        }
    },

    NO_LENGTH_NORM_SIMILARITY(2)
    {
        @Override
        public Similarity getSimilarity(Lucene4to9Interface l9i)
        {
            return l9i.getSimilarityWithoutLengthNorm();
        }
    },

    EQUAL_SCORE_SIMILARITY(3)
    {
        @Override
        public Similarity getSimilarity(Lucene4to9Interface l9i)
        {
            return l9i.getEqualScoreSimilarity();
        }
    },

    /**
     * Declared fourth but carries code 1, so codes do not follow declaration order. A new
     * BM25Similarity is created on every call, and the interface argument is not used.
     */
    BM25_SIMILARITY(1)
    {
        @Override
        public Similarity getSimilarity(Lucene4to9Interface l9i)
        {
            return new BM25Similarity();
        }
    },

    RESOLVER_SIMILARITY(4)
    {
        @Override
        public  Similarity getSimilarity(Lucene4to9Interface l9i)
        {
            return l9i.getResolverSimilarity();
        }
    },

    EQUAL_SCORE_WITH_LENGTH_NORM_SIMILARITY(5)
    {
        @Override
        public Similarity getSimilarity(Lucene4to9Interface l9i)
        {
            return l9i.getEqualScoreWithLengthNormSimilarity();
        }
    },
    CLASSIC_SIMILARITY(6)
    {
        @Override
        public Similarity getSimilarity(Lucene4to9Interface l9i)
        {
            return l9i.getClassicSimilarity();
        }
    };

    private SimilarityType(int code) {
        similarityCode = code;
    }

    /**
     * The key under which this constant is registered in the lookup map.
     */
    private int similarityCode;

    private static final HashMap<Integer, SimilarityType> CODE_VS_SIMILARITY_MAP = new HashMap();

    static{
        for(SimilarityType smt :SimilarityType.values())
        {
            // If two constants shared a code, the one declared later would replace the earlier one
            // here.
            CODE_VS_SIMILARITY_MAP.put(smt.similarityCode, smt);
        }
    }

    public static SimilarityType getSimilarity(int code)
    {
        // Returns null for a code with no constant, such as 7, so callers should check
        // hasSimilarityType first or handle null.
        return CODE_VS_SIMILARITY_MAP.get(code);
    }

    public static boolean hasSimilarityType(int code){
        if(CODE_VS_SIMILARITY_MAP.containsKey(code))
            return true;
        else
            return false;
    }

    public abstract Similarity getSimilarity(Lucene4to9Interface l9i);

    /**
     * Equivalent to getSimilarity(l9i) on DEFAULT_SIMILARITY, which delegates to the interface's
     * default.
     */
    public static Similarity getDefaultSimilarity(Lucene4to9Interface l9i)
    {
        return DEFAULT_SIMILARITY.getSimilarity(l9i);
    }
}
