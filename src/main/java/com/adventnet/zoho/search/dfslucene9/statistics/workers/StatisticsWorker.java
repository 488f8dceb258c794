/*
 * Base for a named statistic over fields: it holds the name, the type and the field-to-type map,
 * receives doc-value readers, feeds documents to a subclass and wraps the subclass result with
 * metadata. Callers pass the readers to setCachedDV first, which triggers preProcessCachedDV. They
 * then call process for each document and finally getResponse. getWorker always builds a
 * CommonStatisticsWorker.
 */
package com.adventnet.zoho.search.dfslucene9.statistics.workers;

import com.adventnet.zoho.search.dfslucene9.CachedDV;
import com.adventnet.zoho.search.statistics.StatisticsErrorCodes;
import com.adventnet.zoho.search.statistics.StatisticsInput;
import com.adventnet.zoho.search.statistics.Type;

import java.util.Map;

import org.json.JSONObject;

public abstract class StatisticsWorker {
    protected String statisticsName;
    protected Type statisticsType;
    protected long docCount=0L;
    JSONObject fieldNameVsType;

    Map<String, CachedDV> cachedDV = null;

    public StatisticsWorker(String statisticsName, Type statisticsType,
                            JSONObject fieldNameVsType) {
        this.statisticsName = statisticsName;
        this.statisticsType = statisticsType;
        this.fieldNameVsType = fieldNameVsType;
    }

    public void setCachedDV(Map<String, CachedDV> cachedDV) throws Exception{
        this.cachedDV = cachedDV;
        // Preprocessing runs here, so the readers must be set before the first call to process.
        preProcessCachedDV();
    }

    public JSONObject getFieldNameVsType() {
        return fieldNameVsType;
    }

    public Type getStatisticsType() {
        return statisticsType;
    }

    public void process(int doc) throws Exception {
        // docCount counts every processed document, even ones the subclass skips for missing
        // values, so a positive count does not prove that any value was added.
        docCount += 1L;
        doWork(doc);
    }

    protected abstract void preProcessCachedDV() throws Exception;
    protected abstract void doWork(int doc) throws Exception;
    protected abstract Object collectResponse() throws Exception;

    public static StatisticsWorker getWorker(StatisticsInput statisticsInput) {

        // Currently only CommonStatisticsWorker is implemented.
        return new CommonStatisticsWorker(statisticsInput);

    }

    public JSONObject getResponse() throws Exception {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("field_names", fieldNameVsType.keySet());
        jsonObject.put("analytics_name", statisticsName);
        jsonObject.put("analytics_type", statisticsType.name());
        // If process was never called, the value is an error object carrying the
        // FIELD_DOES_NOT_EXISTS_IN_INDEX code instead of the subclass result.
        if (docCount>0){
            jsonObject.put("value", collectResponse());
        }else {
            jsonObject.put("value", getFieldNotExistsResponse());
        }
        return jsonObject;
    }

    public JSONObject getFieldNotExistsResponse(){
        JSONObject resultObj = new JSONObject();
        resultObj.put("error_code", StatisticsErrorCodes.FIELD_DOES_NOT_EXISTS_IN_INDEX.getErrorCode());
        return resultObj;
    }

}
