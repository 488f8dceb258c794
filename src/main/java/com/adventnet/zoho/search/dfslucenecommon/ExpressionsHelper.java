package com.adventnet.zoho.search.dfslucenecommon;

public class ExpressionsHelper {

    /**
     * Returns the current time in milliseconds.
     */
    public static double getTime() {
        // Returned as double, exact for any millisecond value up to 2^53.
        return System.currentTimeMillis();
    }

}
