/*
 * Scores each document by merging the query score, an optional boost value source and a per-record
 * bonus from a JSON map keyed by the document's sorted doc value in a named field. The bonus is
 * the map's count for that key divided by maxCount. scoreMergeType picks how the parts merge: 0
 * adds weighted terms, 2 adds the raw fraction to the expression or query score, and any other
 * value scales by percentages. getValues builds the per-segment values. explain rebuilds the same
 * score from a constant score and labels it through describeScore, describeExpression and
 * toString.
 */
package com.adventnet.zoho.search.dfslucene9;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.search.DoubleValues;
import org.apache.lucene.search.DoubleValuesSource;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.json.JSONObject;

public class CustomValueSource extends DoubleValuesSource
{
    private static final Log LOGGER = LogFactory.getLog(CustomValueSource.class.getName());
    /**
     * Optional expression source; when null the query score stands in for it and the percentage
     * weighting of the expression is skipped.
     */
    final DoubleValuesSource boost;
    private final String docValueField;
    private final JSONObject recordBoostObj;
    /**
     * Divisor for every record count; it is a float, so a maxCount of 0 gives Infinity for a
     * positive count rather than throwing.
     */
    private final float maxCount;

    private final Integer exprEffectivePercentage;
    private final Integer boostObjEffectivePercentage;

    private final int scoreMergeType;

    /**
     * Requires the keys fieldName, recordBoostObj, maxCount and recordBoostObjEffectivePercentage;
     * org.json get throws JSONException on a missing key. The percentage must be stored as a
     * string, because it is cast to String before parsing.
     */
    public CustomValueSource(final DoubleValuesSource boost , final JSONObject recordBoostObject, int exprEfectivePercentage, int scoreMergeType)
    {
        this.boost = boost;
        this.exprEffectivePercentage = exprEfectivePercentage;
        this.scoreMergeType = scoreMergeType;
        this.docValueField = (String) recordBoostObject.get("fieldName");
        this.recordBoostObj = recordBoostObject.getJSONObject("recordBoostObj");
        this.maxCount = ((Number) recordBoostObject.get("maxCount")).floatValue();
        this.boostObjEffectivePercentage = Integer.parseInt((String) recordBoostObject.get("recordBoostObjEffectivePercentage"));

    }

    @Override
    public DoubleValues getValues(LeafReaderContext ctx, DoubleValues scores) throws IOException
    {
        // Wrapping with a default makes a document without a boost value read as Long.MIN_VALUE
        // instead of being skipped, so matching in practice depends on the sorted field.
        final DoubleValues boostValues = boost == null ? null : DoubleValues.withDefault(boost.getValues(ctx,scores), Long.MIN_VALUE);

        // The record key for each document comes from this field's ordinal, so a document without
        // a value in it never matches.
        final SortedDocValues sortedValues = DocValues.getSorted(ctx.reader(), this.docValueField);
        return new DoubleValues() {
            @Override
            public double doubleValue() throws IOException {
                // Mode 2 ignores both percentages and adds the plain fraction, e.g. an expression
                // of 4.0 with count 5 and maxCount 10 gives 4.5.
                if(scoreMergeType == 2){//expr plus record fraction value
                    double exprScore = boostValues == null ? scores.doubleValue() : boostValues.doubleValue();
                    if (recordBoostObj != null && recordBoostObj.length()>0) {
                        // ordValue is only valid after advanceExact returned true for the current
                        // document, which the caller guarantees.
                        String recordVal = sortedValues.lookupOrd(sortedValues.ordValue()).utf8ToString();
                        if (recordBoostObj.has(recordVal)) {
                            float count = ((Number) recordBoostObj.get(recordVal)).floatValue();
                            float fractionScore = count / maxCount;
                            exprScore += fractionScore;
                        }
                    }
                    return exprScore;
                }
                // Worked example of the other modes: score 2, boost 3 and expression percentage 50
                // give exprCalc 6. Mode 0 keeps 6, while any other mode gives 3.
                double exprCalc = boostValues == null ? scores.doubleValue(): scores.doubleValue() * boostValues.doubleValue();
                double exprPercent = (boostValues == null ? 1 : (exprEffectivePercentage) / 100.0);
                double exprScore = scoreMergeType == 0 ? exprCalc : exprCalc * exprPercent ;//multiply score normalised with 100 exp percentage
                if (recordBoostObj != null && recordBoostObj.length() > 0) {
                    String recordVal = sortedValues.lookupOrd(sortedValues.ordValue()).utf8ToString();
                    if (recordBoostObj.has(recordVal)) {
                        float count = ((Number) recordBoostObj.get(recordVal)).floatValue();
                        float fractionScore = count / maxCount;
                        if (boostValues == null) {
                            // Without a boost, mode 0 adds the weighted fraction. Other modes
                            // multiply, e.g. score 2, fraction 0.5 and 40 percent give 2*1.5*0.4 =
                            // 1.2.
                            return scoreMergeType == 0 ? exprScore + (fractionScore * boostObjEffectivePercentage / 100) : exprScore * (fractionScore + 1) * boostObjEffectivePercentage / 100;
                        }
                        // With a boost, a non-zero mode adds the query score scaled by
                        // (fraction+1) and the record percentage, e.g. 3 + 2*1.5*0.4 = 4.2.
                        return (scoreMergeType == 0 ? exprScore + (fractionScore * boostObjEffectivePercentage / 100) : exprScore + (scores.doubleValue() * (fractionScore + 1) * boostObjEffectivePercentage / 100));
                    }
                }
                return exprScore;
            }

            @Override
            public boolean advanceExact(int doc) throws IOException {
                // Short-circuit order means the sorted field is not positioned when the boost side
                // reports no value.
                return boostValues == null ? sortedValues.advanceExact(doc) : boostValues.advanceExact(doc) && sortedValues.advanceExact(doc);
            }
        };
    }

    @Override
    public boolean needsScores() {
        // The query score is always read, either as the expression itself or as a factor.
        return true;
    }

    @Override
    public DoubleValuesSource rewrite(IndexSearcher reader) throws IOException {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CustomValueSource that = (CustomValueSource) o;
        // Equality depends on every scoring input and must stay in step with hashCode.
        return Objects.equals(boost, that.boost)
                && scoreMergeType == that.scoreMergeType
                && Float.compare(maxCount, that.maxCount) == 0
                && Objects.equals(docValueField, that.docValueField)
                && Objects.equals(recordBoostObj, that.recordBoostObj)
                && Objects.equals(exprEffectivePercentage, that.exprEffectivePercentage)
                && Objects.equals(boostObjEffectivePercentage, that.boostObjEffectivePercentage);
    }

    @Override
    public Explanation explain(LeafReaderContext ctx, int docId, Explanation scoreExplanation) throws IOException {
        Long recVal = null;
        try
        {
            // Reads the stored copy of the field as a Long. Any failure, including a missing or
            // non-numeric value, leaves recVal null, so no record bonus is described.
            recVal = Long.parseLong(ctx.reader().storedFields().document(docId).get(this.docValueField));
        }
        catch (Exception ex)
        {
            LOGGER.warn("Value for Proximity Field is not Stored");

        }
        // Recomputes the merged score by feeding the explained score as a constant in place of
        // live scores.
        final DoubleValues dv = getValues(ctx, constant(scoreExplanation.getValue().doubleValue()).getValues(ctx, null));
        if (dv.advanceExact(docId)) {
            double mergedScore = dv.doubleValue();
            double luceneScore = scoreExplanation.getValue().doubleValue();

            if (scoreMergeType == 2)
            {//expr plus record fraction
                StringBuilder sb = new StringBuilder();
                // The boost value is fetched again from a fresh value source because dv hides it.
                // A document the boost does not match shows 0.
                double exprVal = boost == null ? luceneScore : boost.getValues(ctx, constant(luceneScore).getValues(ctx, null)).advanceExact(docId) ? boost.getValues(ctx, constant(luceneScore).getValues(ctx, null)).doubleValue() : 0;
                sb.append("ExprValue=").append(exprVal);
                // Here the key is the Long's decimal form, e.g. a stored 007 looks up key 7,
                // whereas getValues uses the doc value text as is.
                if (recordBoostObj != null && recordBoostObj.length() > 0 && recVal != null && recordBoostObj.has(String.valueOf(recVal))) {
                    float count = ((Number) recordBoostObj.get("" + recVal)).floatValue();
                    float fractionScore = count / maxCount;
                    sb.append(" + RecordBoost(").append(count).append("/").append(maxCount).append(" = ").append(fractionScore).append(")");
                }
                return Explanation.match(mergedScore, sb.toString(), scoreExplanation);
            }
            float fractionScore= 0f;
            String fractStr="";

            if (recordBoostObj != null && recordBoostObj.length() > 0)
            {

                if(recVal != null && recordBoostObj.has(String.valueOf(recVal)))
                {
                    float count = ((Number) recordBoostObj.get(""+recVal)).floatValue();
                    fractionScore = count / maxCount;
                    fractStr = "(Prox.fraction - Boost "+ count +"/ MaxBoost"+maxCount+")";
                }
                 // Runs whenever the map is non-empty, even if no key matched, in which case
                 // fractionScore enters as 0.
                 fractionScore = scoreMergeType == 0 ? fractionScore * (boostObjEffectivePercentage / 100.0F) : (float) ((fractionScore + 1) * (boostObjEffectivePercentage / 100) * luceneScore);
                 fractStr = fractStr +(scoreMergeType == 0 ? "*"+boostObjEffectivePercentage/100 : "+1 )*"+boostObjEffectivePercentage/100 +"*"+luceneScore);
            }


            if(boost == null)
            {
                // Without a boost, the label is the fraction detail followed by the formula from
                // toString, and the original explanation is kept as a detail.
                return Explanation.match(dv.doubleValue(), fractStr+toString() ,scoreExplanation);
            }
            String exprScore =  describeScore(fractionScore, mergedScore, luceneScore,fractStr);
            return Explanation.match(dv.doubleValue(),exprScore+"\n"+toString());
        }
        else {
            return Explanation.noMatch(toString());
        }
    }

    private String describeScore(float fractionScore, double mergedScore, double luceneScore, String fractStr) {
        String exprScore;
        if (boost != null)
        {
             // Joins the back-derived expression description with the weighted fraction and its
             // breakdown.
             exprScore = (describeExpression(fractionScore, mergedScore, luceneScore)+" + \n"+ fractionScore+fractStr);
        }
        else
        {
            exprScore = scoreMergeType == 0 ? luceneScore + " + " + fractionScore+fractStr : luceneScore + " * " + fractionScore+fractStr+" ";
        }
        return exprScore;
    }


    private String describeExpression(float fractionScore, double mergedScore, double luceneScore)
    {
        // Derives the expression factor back from the merged score. For example, in mode 0 with no
        // fraction, a merged score of 6 and a Lucene score of 2 give 3, which the next line shows
        // as "( Exp 200.0/100+1)".
        float exprVal = (float) (fractionScore > 0 ? ((float) (mergedScore - fractionScore) / luceneScore) : (scoreMergeType == 0 ? ((float) mergedScore / luceneScore) : ((float) (mergedScore * 100) / (luceneScore*(float) exprEffectivePercentage))));//check if it is multiply then percentage to be divided
        String exprStr = "( Exp" + " " + (scoreMergeType == 0 ? (exprVal - 1) * 100 : (100 * exprVal / exprEffectivePercentage -1) * 100) + "/100+1)";
        String exprCalc = exprVal + exprStr + " * " + (exprEffectivePercentage / 100) + ")";
        return scoreMergeType == 0 ? exprCalc + " " : exprCalc + " * Lucene " + luceneScore + " ";
    }

        @Override
        public int hashCode() {
        // Uses the same seven fields as equals, so equal sources hash alike.
        return Objects.hash(boost, scoreMergeType, maxCount, docValueField, recordBoostObj, exprEffectivePercentage, boostObjEffectivePercentage);
    }

    @Override
    public String toString()
    {
        boolean expr = boost != null;
        if (scoreMergeType == 2)
        {
            String exprPart = expr ? "Expr" : "LuceneScore";
            if (recordBoostObj != null && recordBoostObj.length() > 0) {
                return exprPart + " + (recBoostVal/maxRecBoostVal)";
            }
            return exprPart;
        }

        String exprCalc = expr ? "Expr " : "";
        // In mode 0 the expression is shown unweighted; other modes append its percentage factor.
        String exprScore = expr ? (scoreMergeType == 0 ? exprCalc : exprCalc + "*" + (exprEffectivePercentage / 100)) : "";
        if (recordBoostObj != null && recordBoostObj.length()>0)
        {
            return  scoreMergeType == 0  ? exprScore+ (expr ? " +" : "" )+ " (fractionScore[recBoostVal/maxRecBoostVal] * "+ (boostObjEffectivePercentage/100) +")" : exprScore+ (expr ? " *" : "" )+ " (fractionScore[recBoostVal/maxRecBoostVal]+1) * "+ (boostObjEffectivePercentage/100) ;
        }
        return exprScore ;
    }

    @Override
    public boolean isCacheable(LeafReaderContext ctx) {
        // Without a boost this is never cacheable, since the result then depends only on the live
        // score and the per-segment field.
        return boost != null && boost.isCacheable(ctx);
    }
}
