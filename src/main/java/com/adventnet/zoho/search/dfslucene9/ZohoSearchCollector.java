/*
 * Lucene top-docs collector that keeps the numHits lowest global doc ids among the matches and
 * ignores scores. Its queue starts full of sentinels and keeps the largest held doc id on top,
 * cached in pqTop. A smaller incoming doc overwrites that top in place.
 */
package com.adventnet.zoho.search.dfslucene9;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.Scorable;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.TopDocsCollector;
import org.apache.lucene.util.PriorityQueue;

public class ZohoSearchCollector extends TopDocsCollector<ScoreDoc> {
	ScoreDoc pqTop;
	int docBase = 0;

	ZohoSearchCollector(int numHits) {
		super(new L9ZSPriorityQueue(numHits));
		this.pqTop = pq.top();
	}

	public LeafCollector getLeafCollector(LeafReaderContext leafReaderContext) {
		this.docBase = leafReaderContext.docBase;
		return new LeafCollector() {
			@Override
			public void setScorer(Scorable scorer) {
			}

			@Override
			public void collect(int doc) {
				// totalHits counts every match, including those skipped below.
				++totalHits;
				doc += docBase;
				// With numHits 2 and hits 7, 3, 9, the queue goes from {MAX, MAX} to {7, MAX} to
				// {7, 3}, and 9 is skipped because it is not below the top, 7.
				if (doc >= pqTop.doc) {
					return;
				}
				pqTop.doc = doc;
				pqTop.score = 0;
				// updateTop re-sorts the overwritten entry and returns the new top, which must be
				// cached for the next comparison.
				pqTop = pq.updateTop();
			}

		};
	}

	@Override
	public ScoreMode scoreMode() {
		return ScoreMode.COMPLETE_NO_SCORES;
	}
	static class L9ZSPriorityQueue extends PriorityQueue<ScoreDoc>{
		L9ZSPriorityQueue(int maxSize){
			// Filled with sentinels above every doc id, so top() is never null and the first hits
			// replace them.
			super(maxSize, () -> new ScoreDoc(Integer.MAX_VALUE, 0));
		}
		@Override
		public boolean lessThan(ScoreDoc a,ScoreDoc b) {
			// The comparison is reversed so the largest doc id is the top, and it is evicted
			// first.
			return a.doc > b.doc;
		}
	}
}
