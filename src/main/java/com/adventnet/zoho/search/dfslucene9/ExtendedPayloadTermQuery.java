/*
 * Builds a Lucene 9 payload-scored query over one term, handing the factor for each payload to a
 * PayloadScorer.
 */
package com.adventnet.zoho.search.dfslucene9;

import org.apache.lucene.index.Term;
import org.apache.lucene.queries.payloads.PayloadFunction;
import org.apache.lucene.queries.payloads.PayloadScoreQuery;
import org.apache.lucene.queries.spans.SpanTermQuery;

/**
 * A term query scored from the payloads at the term's positions: each payload is turned into a
 * factor by the given PayloadScorer, the factors are combined by the PayloadFunction, and the span
 * score is included as in Lucene 4's PayloadTermQuery. Lucene 9 also hands the scorer a null
 * payload for positions that have none.
 */
public class ExtendedPayloadTermQuery extends PayloadScoreQuery {

	public ExtendedPayloadTermQuery(Term term, PayloadFunction function, PayloadScorer payloadScorer) {
		// The decoder lambda captures the term so the scorer knows which term each payload belongs
		// to; true turns on including the span score.
		super(new SpanTermQuery(term), function, payload -> payloadScorer.scorePayload(payload, term), true);
	}
}
