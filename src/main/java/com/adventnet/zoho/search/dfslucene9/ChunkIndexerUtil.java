/*
 * Builds and splits chunk ids of the form parent$$n. For example, doc7$$3 has parent doc7 and
 * chunk 3.
 */
package com.adventnet.zoho.search.dfslucene9;

public class ChunkIndexerUtil {

    public static boolean isChunkDoc(final String ldId){
        return ldId.contains("$$");
    }

    /**
     * This and getChunkId assume the id contains $$, which isChunkDoc checks.
     */
    public static String getParentLdId(final String ldId){
        return ldId.substring(0, ldId.indexOf("$$"));
    }
    public static String getChildLdId(final String parentLdId, final int chunkId){
        return parentLdId + "$$" + chunkId;
    }
    public static String getChunkId(final String ldId) {
        return ldId.substring(ldId.indexOf("$$") + 2);
    }
}
