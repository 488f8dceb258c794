package com.adventnet.zoho.search.dfslucene9.aggregations.workers;

import com.adventnet.zoho.search.aggregations.Aggregator;

import org.json.JSONObject;

public class AvgAggregationWorker extends AggregationWorker {
    long longSum = 0;
    double doubleSum = 0;
    long count = 0; // No I18N
    public AvgAggregationWorker(Aggregator aggregator) {
        super(aggregator);
    }

    public void doWork(int docId) throws Exception {
        boolean docExists = primaryCachedDV.isDocExists(docId);
        // Sums values as longs for field type 1 and as doubles for field type 3,
        // counting every doc that has a value
        if (docExists) {
            long fieldValue = primaryCachedDV.getNumericValue(docId);
            if (fieldType == 1) {
                longSum += fieldValue;
            } else if (fieldType == 3) {
                // Type 3 values are kept as raw double bits in the long, so they are decoded
                // before adding.
                doubleSum += Double.longBitsToDouble(fieldValue);
            }
            count++;
        }
    }

	@Override
	public JSONObject collectResponse() {
		JSONObject sumAndCountObj = new JSONObject();
        // Reports sum and count rather than the average. Other types report sum 0 while count
        // still includes docs with a value; long sums wrap on overflow.
        if (fieldType == 1) {
            sumAndCountObj.put("sum", this.longSum); // No I18N
        } else if(fieldType == 3) {
        	sumAndCountObj.put("sum", this.doubleSum); // No I18N
        } else {
        	sumAndCountObj.put("sum", 0); // No I18N
        }
        sumAndCountObj.put("count", count); //No I18N
        return sumAndCountObj;
	}
}
