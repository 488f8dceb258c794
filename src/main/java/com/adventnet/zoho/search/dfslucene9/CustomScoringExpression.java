/*
 * Scores a document as the sum of per-rule scores, where each rule looks up one input variable's
 * value in its own value-to-score table. The rules are parsed once in the constructor from the
 * expression's source text, and evaluate walks all of them on every call.
 */
package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.ExpressionObject;

import it.unimi.dsi.fastutil.ints.Int2DoubleOpenHashMap;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.expressions.Expression;
import org.apache.lucene.search.DoubleValues;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomScoringExpression extends Expression {

    private static final Logger LOGGER = Logger.getLogger(CustomScoringExpression.class.getName());

    private double finalScore = 0;
    private double score;
    private int docValue;
    private int index;
    private ExpressionObject[] expressionObjects;

    public CustomScoringExpression(String sourceText, String[] variables) {
        super(sourceText, variables);
        expressionObjects = getExpressionObjects();
    }

    public double evaluate(DoubleValues[] functionValues) {
        finalScore = 0;
        for(int i=0; i < expressionObjects.length; i++){
            index = expressionObjects[i].getIndex();
            try {
                // The value is truncated to an int before lookup, so 3.7 is looked up as 3.
                docValue = (int)functionValues[index].doubleValue();
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Unable to fetch docValue : ", e);
            }
            score = expressionObjects[i].getScore(docValue);
            finalScore += score;
        }
        return finalScore;
    }

    // Source text is a JSON array of objects holding "index", "defaultScore" and value-to-score entries
    private ExpressionObject[] getExpressionObjects(){
        JSONArray exprJsonArray = new JSONArray(this.sourceText);
        // Rules are stored at their own index, not in array order. The indices must be distinct
        // and run from 0 to length minus 1 for every slot to be filled.
        ExpressionObject[] expressionObjects = new ExpressionObject[exprJsonArray.length()];

        for(Object obj : exprJsonArray){
            JSONObject exprJson = (JSONObject) obj;
            int index = 0;
            double defaultScore = 0;
            // For example, {"index":1,"defaultScore":0.5,"4":2.0} builds the rule for variable 1
            // with default 0.5, mapping value 4 to 2.0.
            Int2DoubleOpenHashMap valueVsScoreMap =  new Int2DoubleOpenHashMap();
            Iterator keysIterator = exprJson.keys();
            while(keysIterator.hasNext()){
                String key  = keysIterator.next().toString();
                switch (key){
                    case "index" :
                        index = exprJson.getInt(key);
                        // continue moves to the next key, so only other keys reach the default
                        // branch, where each key must parse as an integer.
                        continue;
                    case "defaultScore" :
                        defaultScore = exprJson.getDouble(key);
                        continue;
                    default:
                        valueVsScoreMap.put(Integer.parseInt(key), exprJson.getDouble(key));
                }
            }
            ExpressionObject expressionObject = new ExpressionObject(valueVsScoreMap, index, defaultScore);
            expressionObjects[index] = expressionObject;
        }
        return expressionObjects;
    }
}
