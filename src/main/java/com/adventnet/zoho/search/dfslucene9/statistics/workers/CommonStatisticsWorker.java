/*
 * Accumulates a document count and the sums of X, Y, X squared, Y squared and X times Y over one
 * or two numeric doc-value fields, then returns only the requested ones as JSON. The constructor
 * fixes which sums are needed. preProcessCachedDV is reached through setCachedDV and binds the
 * fields and their decoders. After that, doWork runs once per document and collectResponse reads
 * the running totals held in this instance.
 */
package com.adventnet.zoho.search.dfslucene9.statistics.workers;

import com.adventnet.zoho.search.dfslucene9.CachedDV;
import com.adventnet.zoho.search.statistics.CommonStatisticsComponents;
import com.adventnet.zoho.search.statistics.MathRequirementsProvider;
import com.adventnet.zoho.search.statistics.StatisticsInput;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class CommonStatisticsWorker extends StatisticsWorker {

    /**
     * The components to emit; it also decides which sums doWork accumulates.
     */
    Set<CommonStatisticsComponents> required; // What to Compute
    /**
     * These flags are copied from required once, so doWork tests a boolean per document instead of
     * doing a set lookup.
     */
    private final boolean needX;
    private final boolean needY;
    private final boolean needXX;
    private final boolean needYY;
    private final boolean needXY;

    private DoubleDecoder decodeX;
    private DoubleDecoder decodeY;


    private CachedDV primaryCachedDV;
    private CachedDV secondaryCachedDV;
    /**
     * True only when a second field is bound and some Y-based sum is requested; when false,
     * documents need only X and Y is never read.
     */
    boolean isRequiredY;


    /**
     * Incremented for every document that passes the presence check in doWork, whether or not
     * COUNT is requested.
     */
    private int count = 0;
    private double sumX =  0.0;
    private double sumXX = 0.0;
    private double sumY =  0.0;
    private double sumYY = 0.0;
    private double sumXY = 0.0;


    @FunctionalInterface
    private interface DoubleDecoder {
        double decode(long value);
    }

    public CommonStatisticsWorker(StatisticsInput statisticsInput) {
        super(statisticsInput.getStatisticsName(), statisticsInput.getStatsType(), statisticsInput.getFieldNameVsTypeObj());
        // The input must also implement MathRequirementsProvider, or this cast throws
        // ClassCastException.
        MathRequirementsProvider stats =  (MathRequirementsProvider) statisticsInput;
        this.required = stats.getRequiredMathList();

        needX = required.contains(CommonStatisticsComponents.SUM_X);
        needY = required.contains(CommonStatisticsComponents.SUM_Y);
        needXX = required.contains(CommonStatisticsComponents.SUM_XX);
        needYY = required.contains(CommonStatisticsComponents.SUM_YY);
        needXY = required.contains(CommonStatisticsComponents.SUM_XY);
    }

    @Override
    public void preProcessCachedDV(){
        Iterator<String> itr = fieldNameVsType.keys();
        // The first key of the field map becomes X and the second becomes Y; any further keys are
        // ignored.
        String fieldX = itr.hasNext()?itr.next():null;
        String fieldY = itr.hasNext()?itr.next():null;

        // cachedDV is keyed by field name, and each field's type code in fieldNameVsType picks its
        // decoder.
        primaryCachedDV = cachedDV.get(fieldX);
        decodeX = createDecoder(fieldNameVsType.getInt(fieldX));

        secondaryCachedDV = fieldY!=null ? cachedDV.get(fieldY) : null;
        decodeY = fieldY!=null ? createDecoder(fieldNameVsType.getInt(fieldY)) : null;

        isRequiredY = secondaryCachedDV!=null && (needY||needXY||needYY);
    }


    private DoubleDecoder createDecoder(int type) {

        // An unknown type code throws here, while the fields are being bound and before any
        // document is read.
        switch (type) {
            case 1: case 2:    // raw value is the number itself
                return (raw) -> (double) raw;
            case 3:  case 4:   // raw value holds the bits of a double
                return Double::longBitsToDouble;
            default:
                throw new IllegalStateException("Unknown type: " + type);

        }
    }


    public void doWork(int doc) throws Exception {
        // A document counts only if it has X and, when Y is needed, also has Y, so every sum
        // covers the same documents. Example: X values 2 and 3 with Y values 4 and 5 give count 2,
        // sumX 5, sumXX 13, sumY 9, sumYY 41 and sumXY 2*4+3*5 = 23.
        if (primaryCachedDV.isDocExists(doc) && (!isRequiredY || secondaryCachedDV.isDocExists(doc))) {
            count++;
            long rawX =  primaryCachedDV.getNumericValue(doc);
            double valueX = decodeX.decode(rawX);

            if (needX)  sumX  += valueX;
            if (needXX) sumXX += valueX * valueX;

            // Stops after the X sums when no Y term is needed, so decodeY, which is null without a
            // second field, is not called.
            if (!isRequiredY) return;

            long rawY =  secondaryCachedDV.getNumericValue(doc);
            double valueY = decodeY.decode(rawY);

            if (needY)  sumY  += valueY;
            if (needYY) sumYY += valueY * valueY;
            if (needXY) sumXY += valueX * valueY;
        }

    }


    public Object collectResponse(){

        JSONObject result = new JSONObject();
        // Only requested components appear, keyed by enum name; a component without a case here
        // throws.
        for (CommonStatisticsComponents comp : required) {
            switch (comp){
                case COUNT: result.put(comp.name(), this.count); break;
                case SUM_X: result.put(comp.name(), this.sumX); break;
                case SUM_XX: result.put(comp.name(), this.sumXX); break;
                case SUM_Y: result.put(comp.name(), this.sumY); break;
                case SUM_YY: result.put(comp.name(), this.sumYY); break;
                case SUM_XY: result.put(comp.name(), this.sumXY); break;
                default: throw new IllegalStateException("Unknown component: " + comp);
            }
        }
       return result;
    }

}
