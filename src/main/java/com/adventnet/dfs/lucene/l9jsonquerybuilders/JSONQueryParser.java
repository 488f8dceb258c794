/*
 * Turns a JSON query tree into a Lucene Query by recursing on each object's key. The keys bool,
 * constant_score and disjunction_max combine child objects, match_all matches every document, and
 * any other key names a leaf. Most leaves are rewritten as a classic query-parser string, such as
 * a bracketed range, a term with a star or tilde, or a quoted phrase. That string is parsed by a
 * new JSONMultiFieldQueryParser over the fields in f, sharing the analyzer, numeric-field map and
 * field preprocessor held here. Radial leaves build geo distance queries directly, and failures
 * surface, after logging, as JSONQueryParserException or ParseException.
 */
package com.adventnet.dfs.lucene.l9jsonquerybuilders;

import com.adventnet.zoho.search.dfslucenecommon.FieldPreprocessor;
import com.adventnet.zoho.search.jsonquery.JSONQueryParserException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.LatLonPoint;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.json.JSONArray;
import org.json.JSONObject;

public class JSONQueryParser {
    
    private static final Log LOGGER = LogFactory.getLog(JSONQueryParser.class.getName());    
    
    private Analyzer analyzerWrapper;
    private HashMap numericFieldMap;
    private FieldPreprocessor fieldPreprocessor;
    
    public JSONQueryParser(HashMap numericFieldMap, Analyzer analyzerWrapper, FieldPreprocessor fieldPreprocessor) {
        this.analyzerWrapper = analyzerWrapper;
        this.numericFieldMap = numericFieldMap;
        this.fieldPreprocessor = fieldPreprocessor;
    }
    
    public Query parse(JSONObject input) throws JSONQueryParserException, ParseException {

        final Query finalQuery = getQuery(input);
        LOGGER.debug(" == Final query == " + finalQuery);
        return finalQuery;
    }
        
    private Query getQuery(final JSONObject input) throws JSONQueryParserException, ParseException {        
        
        try {
            
            // Only the key that keys() yields first is read, so each object should carry one key.
            // An empty object throws NoSuchElementException, which the last catch wraps as
            // UNKNOWN_PARSER_ERROR.
            final String key = input.keys().next();
            
            if(key.equals("match_all")) {
                return new MatchAllDocsQuery();
            }
            
            // Fetched before the type checks, so every key except match_all needs an object value;
            // otherwise the JSONException is wrapped as an unknown error.
            final JSONObject innerJSON = input.getJSONObject(key);

            // Each key of the inner object sets the occur for all queries in its array, so
            // {"bool":{"must":[A],"must_not":[B]}} gives +A -B.
            if(key.equals("bool")) {

                BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();

                Iterator<String> iterator = innerJSON.keys();

                while(iterator.hasNext()) {

                    final String queryType = iterator.next();  

                    final BooleanClause.Occur occur = getOccur(queryType);

                    JSONArray innerQueries = innerJSON.getJSONArray(queryType);

                    for(int i=0; i<innerQueries.length(); i++) {

                        final JSONObject innerQueryObj = innerQueries.getJSONObject(i);

                        final Query query = getQuery(innerQueryObj);

                        booleanQueryBuilder.add(query, occur);
                    }

                }

                return booleanQueryBuilder.build();                
            }
            else if(key.equals("constant_score")) {
                
                // The score is the boost of a ConstantScoreQuery, so every match scores exactly
                // that value, 2.0 for "score":2, whatever its inner relevance.
                float boost = innerJSON.getFloat("score");
                JSONObject query = innerJSON.getJSONObject("query");
                
                Query innerQuery = getQuery(query);
                
                ConstantScoreQuery scoreQuery = new ConstantScoreQuery(innerQuery);
                
                return new BoostQuery(scoreQuery, boost);
            }
            else if(key.equals("disjunction_max")) {
                
                // A document scores its best child score plus tie_breaker times the sum of the
                // other matching children's scores.
                float tieBreaker = innerJSON.getFloat("tie_breaker");
                
                List<Query> queryList = new ArrayList<>();
                JSONArray queries = innerJSON.getJSONArray("queries");
                
                for(int i=0; i<queries.length(); i++) {
                    
                    Query innerQuery = getQuery(queries.getJSONObject(i));
                    
                    queryList.add(innerQuery);
                }
                
                return new DisjunctionMaxQuery(queryList, tieBreaker);
            }
            else {
                // Every other key, known or not, goes to getTypeMatchedQuery, which rejects names
                // it does not handle.
                return getTypeMatchedQuery(key, innerJSON);
            }        
        }
        catch(JSONQueryParserException | ParseException ex) {
            final String exceptionMessage = (ex instanceof JSONQueryParserException)? "JSON Query Parse Error =":"Lucene Parser Error =";
            LOGGER.info(exceptionMessage, ex);
            throw ex;
        }        
        catch(Exception ex) {
            LOGGER.info(" == Unknown JSONQueryParser error == ", ex);
            throw new JSONQueryParserException(ex, JSONQueryParserException.ErrorType.UNKNOWN_PARSER_ERROR);
        }
        
    }
    
    /**
     * Builds one leaf: range and term-style types become a query string for
     * JSONMultiFieldQueryParser, while radial builds geo queries directly.
     */
    private Query getTypeMatchedQuery(String queryType, JSONObject input) throws JSONQueryParserException, ParseException {
                
        final Map fieldBoostMap = new HashMap<>();
        QueryParser.Operator operatorBetweenTerms = null;
        float boost = 1.0f;        
        
        final String fields[];
        final String termStr;
        
        if(input.has("b")) {
            // String.valueOf lets b be a JSON number or a numeric string, for example 2 or "2.5";
            // every field in f then gets that same boost.
            boost = Float.parseFloat(String.valueOf(input.get("b")));
        }
        
        // operatorBetweenTerms stays null for ranges, leaving the parser's default operator in
        // place.
        if(queryType.equals("range")) {
            
            if(!input.has("f")) {
                LOGGER.info(" == Field name is not found for range query ");
                LOGGER.debug(" == range query input : " + input);
                throw new JSONQueryParserException(JSONQueryParserException.ErrorType.FIELD_NOT_FOUND, "QUERY_TYPE:"+queryType);
            }
            
             JSONArray fieldNames = input.getJSONArray("f");
            
             fields = new String[fieldNames.length()];
             
             for(int i=0; i<fieldNames.length(); i++) {
                 
                 fields[i] = fieldNames.getString(i);
                 fieldBoostMap.put(fields[i], boost);
                 
             }
            
            termStr = getTermForRangeQuery(input);
        }
        else {
            
            // Builds one distance query per field, with radius read as kilometres and multiplied
            // into metres. For example, radius 5 on field loc gives a 5000.0 m circle on
            // _zs_geo_loc.
            if(queryType.equals("radial")){
                if(input.has("latitude") && input.has("longitude") && input.has("radius") && input.has("f"))
                {
                    JSONArray fieldNames = input.getJSONArray("f");
                    List<Query> queryList = new ArrayList<Query>();
                    for(int i=0; i<fieldNames.length(); i++) 
                    {
                        double latitude = input.getDouble("latitude");
                        double longitude = input.getDouble("longitude");
                        int radius = input.getInt("radius");
                        String field = fieldNames.getString(i);
                        field = "_zs_geo_"+field;
                        double radiusMeters = (radius)*1000.0;
                        Query geoQuery = LatLonPoint.newDistanceQuery(field, latitude, longitude, radiusMeters);
                        queryList.add(geoQuery);
                    }
                    // A single field returns its query as is, and several fields are ORed. An
                    // empty f array yields an empty BooleanQuery, which matches nothing.
                    if(queryList.size() == 1)
                    {
                        return queryList.get(0);
                    }
                    else
                    {
                        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
                        for(Query query : queryList)
                        {
                          booleanQueryBuilder.add(query, BooleanClause.Occur.SHOULD);  
                        }
                        return booleanQueryBuilder.build();
                    }
                }
                else
                {
                   throw new JSONQueryParserException(JSONQueryParserException.ErrorType.FIELD_NOT_FOUND, "QUERY_TYPE:"+queryType);
                }
            }
            else{

                // getString throws when t is missing, which getQuery wraps as an unknown error. A
                // blank t reports TERM_NOT_FOUND, and since this check runs before the f check,
                // input lacking both also reports TERM_NOT_FOUND.
                final String t = input.getString("t");

                if(t == null || t.trim().isEmpty()) {

                    LOGGER.info(" == Term is not found for "+queryType);
                    LOGGER.debug(" == user input : " + input);
                    throw new JSONQueryParserException(JSONQueryParserException.ErrorType.TERM_NOT_FOUND, "QUERY_TYPE:"+queryType);
                }

                // t is not escaped, so classic syntax inside it is parsed too. For prefix, "red
                // ca" becomes "red ca*", where only the last word is a prefix.
                termStr = getTermForFieldQuery(input, queryType);
            }
            
            if(!input.has("f")) {
                
                LOGGER.info(" == fields are not found for "+queryType);
                LOGGER.debug(" == user input : " + input);
                throw new JSONQueryParserException(JSONQueryParserException.ErrorType.FIELD_NOT_FOUND, "QUERY_TYPE:"+queryType);
            }

            JSONArray fieldNames = input.getJSONArray("f");

             fields = new String[fieldNames.length()];

             for(int i=0; i<fieldNames.length(); i++) {

                 fields[i] = fieldNames.getString(i);
                 fieldBoostMap.put(fields[i], boost);

             }
             
             //isORQuery joins the terms with OR; otherwise they are joined with AND.
             final boolean isORQuery = input.has("isORQuery") && input.getBoolean("isORQuery");
             operatorBetweenTerms = isORQuery ? QueryParser.Operator.OR : QueryParser.Operator.AND;
        }
        
        // Each leaf gets its own parser carrying that leaf's fields, boosts and operator.
        JSONMultiFieldQueryParser multiFieldQueryParser = new JSONMultiFieldQueryParser(fields, analyzerWrapper, fieldBoostMap, numericFieldMap, fieldPreprocessor);
        
        if(operatorBetweenTerms != null) {
            multiFieldQueryParser.setDefaultOperator(operatorBetweenTerms);
        }
        
        try {
            
            LOGGER.debug("Query string to be parsed == " + termStr);
            // The inherited parse calls the overrides in JSONMultiFieldQueryParser, passing a null
            // field for unfielded parts such as this whole string.
            return multiFieldQueryParser.parse(termStr);
        }
        catch(ParseException ex) {
            LOGGER.info(" == Exception while parsing query == ", ex);
            throw ex;
        }
    }
    
    /**
     * Builds a classic range string: {"gte":5,"lt":10} gives "[5 TO 10}", and {"gt":5} alone gives
     * "{5 TO *]".
     */
    private String getTermForRangeQuery(JSONObject input) throws JSONQueryParserException {
        
        boolean startInclusive = false;
        boolean endInclusive = false;
        String start = null;
        String end = null;
        
        if(input.has("gt")) {
            // Concatenating with "" writes a JSON number in Java's string form, so 5.5 becomes
            // "5.5".
            start = "" + input.get("gt");
        }
        
        // Checked after gt, so when both are present gte wins and makes the start inclusive; lte
        // likewise wins over lt.
        if(input.has("gte")) {
            start = "" + input.get("gte");
            startInclusive = true;
        }
        
        if(input.has("lt")) {
            end = "" + input.get("lt");
        }
        
        if(input.has("lte")) {
            end = "" + input.get("lte");
            endInclusive = true;
        }
        
        if((start != null && !start.trim().isEmpty()) || (end != null && !end.trim().isEmpty())) { //To make sure atleast one of start and end is found
            
            if(start == null) { //range query requires both start and end as we are giving both <-> either one as asterisk means its greater than or less than.
                start = "*";
                startInclusive = true;
            }
            
            if(end == null) {
                end = "*";
                endInclusive = true;
            }
            
            final String openBracket = startInclusive ? "[" : "{";
            final String closeBracket = endInclusive ? "]" : "}";
            return openBracket+start+" TO "+end+closeBracket;
        }
        
        LOGGER.info(" Start and End not found for Range query ");
        LOGGER.debug(" == range query term: " + input);
        throw new JSONQueryParserException(JSONQueryParserException.ErrorType.RANGE_NOT_PROVIDED, "QUERY_TYPE:range");
    }
    
    /**
     * Rewrites t into classic syntax. For term, "red" stays "red"; for prefix it becomes "red*",
     * and for fuzzy with _zs_ed 2 it becomes "red~2". For phrase, red car becomes "red car" in
     * quotes, which reaches getFieldQuery as quoted text.
     */
    private String getTermForFieldQuery(JSONObject queryObj, String queryType) throws JSONQueryParserException {
        
        String termStr = queryObj.getString("t");        
        
        switch(queryType) {
            
            case "term":
                break;
                
            case "prefix":
                termStr += "*";
                break;
                
            case "fuzzy":
                termStr += "~" + getFuzzyEditDistance(queryObj);
                break;
                
            case "phrase":
                termStr = "\""+termStr+"\"";
                break;
                
            default:    
                LOGGER.info(" == Unknown query type found. QueryType: "+queryType);
                throw new JSONQueryParserException(JSONQueryParserException.ErrorType.UNKNOWN_QUERY_TYPE);
        }
        
        return termStr;
    }
    
    /**
     * Maps a bool key to its occur; unrecognized keys such as "filter" become SHOULD rather than
     * failing.
     */
    private BooleanClause.Occur getOccur(String key) {
        
        switch(key) {
            
            case "must":
                return BooleanClause.Occur.MUST;
            
            case "should":
                return BooleanClause.Occur.SHOULD;
                
            case "must_not":
                return BooleanClause.Occur.MUST_NOT;
   
            default:
                return BooleanClause.Occur.SHOULD;
        }
    } 

    private int getFuzzyEditDistance(JSONObject queryObj) {        
        // Without _zs_ed the suffix is "~0", so "red" becomes "red~0".
        return queryObj.has("_zs_ed") ? queryObj.getInt("_zs_ed") : 0;
    }

}
