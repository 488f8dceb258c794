/*
 * Lucene collector that only records which documents matched. It sets one BitSet bit per matching
 * document and counts the hits, without reading scores. Bit positions count down from size as the
 * global doc id rises.
 */
package com.adventnet.zoho.search.dfslucene9;

import java.util.BitSet;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.Scorable;
import org.apache.lucene.search.ScoreMode;

public class ZohoIndexCollector implements Collector {
	int count = 0;
	int docBase;
	BitSet bitset;
	int size;
	int noOfResultsNeeded;

	ZohoIndexCollector(int size) {
		this.size = size;
		bitset = new BitSet(size);
	}

	public LeafCollector getLeafCollector(LeafReaderContext leafReaderContext) {
		// docBase is a shared field overwritten for each segment, so each leaf collector must
		// finish before the next segment is requested.
		docBase = leafReaderContext.docBase;
		return new LeafCollector() {

			@Override
			public void setScorer(Scorable scorer) {
			}

			@Override
			public void collect(int doc) {
				// With size 100, docBase 40 and doc 5, the global id is 45 and bit 55 is set.
				bitset.set(size - (doc + docBase));
				count++;
			}

		};
	}

	@Override
	public ScoreMode scoreMode() {
		return ScoreMode.COMPLETE_NO_SCORES;
	}

}
