/*
 * Holds scoring data, per-field analyzer data and a module id, set once in the constructor, which
 * ExtendedCoreParser passes to its term query builders. The getters return the stored references
 * without copying them.
 */
package com.adventnet.dfs.lucene.l9xmlquerybuilders;

import java.util.Map;

import org.json.JSONObject;

public class PayloadQueryFields {
    
    private JSONObject scoringDataObj;
    private Map perFieldAnalyzerDataMap;
    private int moduleId;

    public PayloadQueryFields(JSONObject scoringDataObj, Map perFieldAnalyzerDataMap, int moduleId) {
        this.scoringDataObj = scoringDataObj;
        this.perFieldAnalyzerDataMap = perFieldAnalyzerDataMap;
        this.moduleId = moduleId;
    }
    
    public JSONObject getScoringDataObj() {
        return this.scoringDataObj;
    }
    
    public Map getPerFieldAnalyzerData() {
        return this.perFieldAnalyzerDataMap;
    }
    
    public int getModuleId(){
        return this.moduleId;
    }
}
