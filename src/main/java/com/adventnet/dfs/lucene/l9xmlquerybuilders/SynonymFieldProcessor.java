/*
 * Holds a synonym JSON object and per-field analyzer settings, and turns a term into the tokens
 * its field's analyzer produces. getAnalyzedTokenList picks the analyzer from the two maps or the
 * given search analyzer, and getAttribs runs it over the text. The maps and JSON object are kept
 * by reference as given, and two of them are exposed through getters.
 */
package com.adventnet.dfs.lucene.l9xmlquerybuilders;

import com.adventnet.zoho.search.dfslucenecommon.Analyzers;
import com.adventnet.zoho.search.dfslucenecommon.Lucene4to9Interface;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.CharTermAttributeImpl;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.json.JSONObject;

public class SynonymFieldProcessor {
    private JSONObject termVsSynonymObj;
    /**
     * Field name to analyzer type code; an entry here wins over notAnalyzedStringFieldMap.
     */
    private Map perFieldAnalyzerDataMap;
    /**
     * Field name to index type code; only codes 2 and 5 change the analyzer.
     */
    private Map notAnalyzedStringFieldMap;
    private Analyzer searchAnalyzer;
    private static final Logger LOGGER = Logger.getLogger(SynonymFieldProcessor.class.getName());

    public SynonymFieldProcessor(JSONObject termVsSynonymObj, Map perFieldAnalyzerData, Map notAnalyzedStringFieldObj, Analyzer searchAnalyzer){
        this.termVsSynonymObj=termVsSynonymObj;
        this.perFieldAnalyzerDataMap=perFieldAnalyzerData;
        this.notAnalyzedStringFieldMap=notAnalyzedStringFieldObj;
        this.searchAnalyzer=searchAnalyzer;
    }

    public Map getPerFieldAnalyzerDataMap(){
        return perFieldAnalyzerDataMap;
    }

    public JSONObject getTermVsSynonymObj(){
        return termVsSynonymObj;
    }

    /**
     * A perFieldAnalyzerDataMap entry takes precedence. For not-analyzed fields, index type 2
     * selects analyzer 1 and type 5 selects analyzer 2, and the term is escaped for query syntax
     * first. Anything else uses the default search analyzer. The custom analyzers (100, 101) come
     * from the search's per-field analyzer. Map values are parsed from their string form, so a
     * non-numeric value throws NumberFormatException.
     */
    public List<String> getAnalyzedTokenList(String field,String term)throws Exception{
            // Stays -1 for a field in neither map, or for a not-analyzed field whose index type is
            // not 2 or 5. Such a field gets the default analyzer and no escaping.
            int analyzerType=-1;
            if(perFieldAnalyzerDataMap!=null && perFieldAnalyzerDataMap.containsKey(field)){
                analyzerType = Integer.valueOf(perFieldAnalyzerDataMap.get(field)+"");
            }else if(notAnalyzedStringFieldMap!=null && notAnalyzedStringFieldMap.containsKey(field)){
                int indexType = Integer.parseInt(notAnalyzedStringFieldMap.get(field)+"");
                if(indexType == 2){
                    analyzerType = 1;
                    term = QueryParser.escape(term);
                }else if(indexType == 5){
                    analyzerType = 2;
                    term = QueryParser.escape(term);
                }
            }
            Analyzers analyzers=null;
            if(analyzerType !=-1){
                analyzers = Analyzers.getAnalyzer(analyzerType);
            }else{
                analyzers = Analyzers.ZOHO_SEARCH_ANALYZER;
            }
            // Types 100 and 101 still pass through Analyzers.getAnalyzer above before the search
            // analyzer is used instead.
            Analyzer analyzer=analyzerType == 100 || analyzerType == 101 ? searchAnalyzer : analyzers.getAnalyzer(false, false, Lucene4to9Interface.getInstance("l9"));
            return getAttribs(field,term,analyzer);
    }

    /**
     * Each token is copied into a new String because the stream reuses its attribute between
     * tokens. Any error is logged and the tokens gathered so far are returned, so an empty list
     * can mean no tokens or a failure.
     */
    public ArrayList<String> getAttribs(String field, String searchString, Analyzer analyzer){
        ArrayList<String> tokenList = new ArrayList<String>();
            try{
                StringReader reader = new StringReader(searchString);
                TokenStream tok = analyzer.tokenStream(field,reader);
                tok.reset();
                while( tok.incrementToken() ){
                    CharTermAttribute attributes = tok.getAttribute(CharTermAttribute.class);
                    tokenList.add(new CharTermAttributeImpl().append(attributes).toString());
                }
                tok.close();
            }
            catch(Exception e){
                LOGGER.log(Level.SEVERE, "Exception in getting CharTermAttribute tokens in GetCharTermAttribs", e);
            }
        return tokenList;
    }
}
