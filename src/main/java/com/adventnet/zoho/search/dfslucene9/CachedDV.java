/*
 * Common interface for per-document doc-value readers, implemented by the numeric and binary
 * cached readers.
 */
package com.adventnet.zoho.search.dfslucene9;

import java.io.IOException;

public interface CachedDV {

    long getNumericValue(int docId) throws IOException;

    boolean isDocExists(int docId) throws Exception;

    byte[] getByteValue(int docId) throws IOException;
}
