/*
 * Variant collector that skips the first startOffset matches in collection order and stores the
 * next numHits into the inherited queue. After that it counts matches without storing them.
 * Sentinels rank above every real doc id, so they are replaced before any stored doc is.
 */
package com.adventnet.zoho.search.dfslucene9;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.Scorable;
import org.apache.lucene.search.ScoreDoc;

public class ZohoSearchOffsetCollector extends ZohoSearchCollector {
	int noOfResultsToFetch = 0;
	int startOffset = 0;
	int overallHits = 0;

	ZohoSearchOffsetCollector(int numHits, int offset) {
		super(numHits);
		this.noOfResultsToFetch = numHits;
		this.startOffset = offset;
	}

	@Override
	public LeafCollector getLeafCollector(LeafReaderContext leafReaderContext) {
		this.docBase = leafReaderContext.docBase;
		return new LeafCollector() {
			@Override
			public void setScorer(Scorable scorer) {
			}

			@Override
			public void collect(int doc) {
				++overallHits;
				// overallHits counts every match, while totalHits here counts only stored ones.
				// With offset 10 and numHits 5, the eleventh through fifteenth matches are kept.
				if (overallHits > startOffset && totalHits < noOfResultsToFetch) {
					doc += docBase;
					++totalHits;
					pqTop.doc = doc;
					pqTop.score = 0;
					pqTop = pq.updateTop();
				}
			}

		};
	}

}
