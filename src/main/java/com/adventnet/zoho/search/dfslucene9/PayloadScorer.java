/*
 * Base for scorers that map a term's payload bytes to a float score, with shared JSON scoring
 * data.
 */
package com.adventnet.zoho.search.dfslucene9;

import org.apache.lucene.index.Term;
import org.apache.lucene.util.BytesRef;
import org.json.JSONObject;

public abstract  class PayloadScorer {
    public JSONObject scoringDataObj;
    public abstract float scorePayload(BytesRef payload, Term term);
}
