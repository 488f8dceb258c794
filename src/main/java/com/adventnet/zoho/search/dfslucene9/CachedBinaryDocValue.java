/*
 * Wraps sorted doc values to return each document's term bytes. It remembers the last document
 * read and keeps one copy of the bytes for each ordinal. A caller positions the iterator with
 * isDocExists, then calls getByteValue for that same document.
 */
package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.dfs.model.arrays.BigArrays;
import com.adventnet.zoho.search.dfs.model.arrays.ObjectArray;
import com.adventnet.zoho.search.dfs.model.hash.LongHash;

import java.io.IOException;

import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.util.BytesRef;

public class CachedBinaryDocValue implements CachedDV {

    private final SortedDocValues sortedDocValues;

    private int prevDocId = -1;

    byte[] cachedValue = null;

    private final LongHash ordHash;

    private ObjectArray termCache;
    public BigArrays bigArrays;

    public CachedBinaryDocValue(SortedDocValues sortedDocValues, BigArrays bigArrays) {
        this.sortedDocValues = sortedDocValues;
        this.bigArrays  = bigArrays;
        this.termCache = bigArrays.newObjectArray(128);
        this.ordHash = new LongHash(128, bigArrays);
    }

    @Override
    public boolean isDocExists(int doc) throws Exception {
        return sortedDocValues.advanceExact(doc);
    }

    @Override
    public long getNumericValue(int docId) throws IOException {
        return 0;
    }

    @Override
    public byte[] getByteValue(int docId) throws IOException {
        // A repeat read for the same document skips the ordinal lookup. prevDocId is updated
        // before the null case, so a repeat read of a document with no value also returns null.
        if (docId == prevDocId) {
            return cachedValue;
        }else {
            prevDocId = docId;
        }
        int ord = sortedDocValues.ordValue();
        if (ord < 0) {
            cachedValue = null;
            return null;
        }
        // find returns -1 when the ordinal has no slot yet.
        long slot = ordHash.find(ord);
        if (slot != -1) {
            cachedValue = (byte[]) termCache.get(slot);
            return cachedValue;
        }
        else {
            // Cache a copy of the term bytes per ordinal
            BytesRef br  = sortedDocValues.lookupOrd(ord);
            byte[] canonical = new byte[br.length];
            // The bytes are copied because the BytesRef from lookupOrd may be reused by later
            // lookups.
            System.arraycopy(br.bytes, br.offset, canonical, 0, br.length);
            slot = ordHash.add(ord);
            termCache = bigArrays.grow(termCache, slot + 1);
            termCache.set(slot, canonical);
            cachedValue = canonical;
            return canonical;
        }
    }

}
