/*
 * Counts hits per double range over a float doc values field, all within the superclass
 * constructor.
 */
package com.adventnet.zoho.search.dfslucene9;

import java.io.IOException;

import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.facet.range.DoubleRange;
import org.apache.lucene.facet.range.DoubleRangeFacetCounts;
import org.apache.lucene.search.DoubleValuesSource;

/**
 * Range facet counts over a field indexed with FloatDocValuesField. DoubleRangeFacetCounts alone
 * would read the values as double bits; here they are read as float bits and compared as doubles.
 */
public class FloatRangeFacetCounts extends DoubleRangeFacetCounts {

	public FloatRangeFacetCounts(String field, FacetsCollector hits, DoubleRange... ranges) throws IOException {
		// fromFloatField decodes each stored value with Float.intBitsToFloat before the ranges
		// compare it as a double.
		super(field, DoubleValuesSource.fromFloatField(field), hits, ranges);
	}
}
