/*
 * Holds one field's term count and percentage share. Sorting a list of these puts the fields with
 * the most terms first.
 */
package com.adventnet.zoho.search.indexstatslucene9;

public class L9ConsolidatedFieldDetails implements Comparable<L9ConsolidatedFieldDetails> {
    private String fieldName;
    private long termCount;
    private float percentage;
    public L9ConsolidatedFieldDetails(String fieldName, long termCount, float percentage) {
        this.fieldName = fieldName;
        this.termCount = termCount;
        this.percentage = percentage;
    }

    public String getFieldName() {
        return fieldName;
    }

    public long getTermCount() {
        return termCount;
    }

    public float getPercentage() {
        return percentage;
    }

    @Override
    public String toString() {
        return "ConsolidatedFieldDetails{" +
                "fieldName='" + fieldName + '\'' +
                ", termCount=" + termCount +
                ", percentage=" + percentage +
                '}';
    }
    @Override
    public int compareTo(L9ConsolidatedFieldDetails o) {
        // The arguments are reversed to give descending order: counts 10 and 3 sort as 10 first.
        // Name and percentage are ignored, so equal counts compare as 0.
        return Long.compare(o.termCount,this.termCount);
    }
}
