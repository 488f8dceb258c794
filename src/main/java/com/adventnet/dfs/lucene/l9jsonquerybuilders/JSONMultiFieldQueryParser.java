/*
 * Builds Lucene queries for text searched across several fields, running unfielded fuzzy, prefix
 * and plain terms through each field's own analyzer before they become queries. Per field, the
 * tokens are joined with MUST when the default operator is AND and with SHOULD otherwise. Each
 * field's group is then added as a SHOULD clause, so a match in one field is enough. Fielded or
 * quoted input goes to the inherited multi-field logic, which for ranges calls back into these
 * overrides once per field. Bounds on fields in the numeric map become point range queries, and
 * wildcard queries are always rejected.
 */
package com.adventnet.dfs.lucene.l9jsonquerybuilders;

import com.adventnet.zoho.search.dfslucenecommon.FieldPreprocessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class JSONMultiFieldQueryParser extends MultiFieldQueryParser
{

    private static final Log LOGGER = LogFactory.getLog(JSONMultiFieldQueryParser.class.getName());

    /**
     * Maps a field name to an Integer type code read by getRangeQuery: 1 is long, 2 int, 3 float
     * and 4 double. A field not in the map, or a null map, gets the inherited text range.
     */
    private HashMap numericFieldsMap;
    /**
     * Used only by getPrefixQuery, to spot edge-gram fields and to pass their terms through
     * checkAndEncryptQuery.
     */
    private FieldPreprocessor fieldPreprocessor;

    public JSONMultiFieldQueryParser(String[] fields, Analyzer analyzerWrapper, Map fieldVsBoostMap, HashMap numericFieldsMap, FieldPreprocessor fieldPreprocessor)
    {
        super(fields, analyzerWrapper, fieldVsBoostMap);
        this.numericFieldsMap = numericFieldsMap;
        this.fieldPreprocessor = fieldPreprocessor;
        setAllowLeadingWildcard(false);
    }
    
    /**
     * For an unfielded fuzzy term, each field's analyzer splits termStr into tokens. Each token
     * becomes a fuzzy query built by calling this method again with that field, which takes the
     * inherited single-field path. Example: a term the analyzer splits into two tokens gives, per
     * field, two fuzzy clauses that are both MUST under AND, and the fields are then ORed.
     */
    @Override
    protected Query getFuzzyQuery(String field, String termStr, float minSimilarity) throws ParseException  {
        
        if(field != null) {
            return super.getFuzzyQuery(field, termStr, minSimilarity);
        }
        
        List<BooleanClause> clauses = new ArrayList<>();
        
        try {
            
            for(int i=0; i<fields.length; i++) {
                
                List<BooleanClause> innerClauses = new ArrayList<>();                
                TokenStream tokenStream = getAnalyzer().tokenStream(fields[i], termStr);
                CharTermAttribute charTermAttribute = tokenStream.addAttribute(CharTermAttribute.class);
                // The TokenStream contract needs reset before incrementToken, and end then close
                // afterwards; without close the analyzer cannot hand out a stream for the next
                // field.
                tokenStream.reset();
                
                BooleanClause.Occur occur = BooleanClause.Occur.SHOULD;
                if(getDefaultOperator() == QueryParser.Operator.AND) {
                    occur = BooleanClause.Occur.MUST;
                }
                
                while(tokenStream.incrementToken()) {
                    
                    final String token = charTermAttribute.toString();
                    innerClauses.add(new BooleanClause(getFuzzyQuery(fields[i], token, minSimilarity), occur));                    
                }

                tokenStream.end();
                tokenStream.close();

                addFieldClause(clauses, innerClauses);
                
            }            
        }
        catch(Exception ex) {
            // An exception stops the loop and is only logged; clauses already gathered for earlier
            // fields are still combined and returned.
            LOGGER.info("Exception While getting Fuzzy Query ", ex);
        }        
        
        // The inherited getBooleanQuery returns null for an empty list, so the result is null when
        // no field produced a token.
        return getBooleanQuery(clauses);
    }
    
    /**
     * Works like getFuzzyQuery, except that an edge-gram field skips tokenizing and is matched by
     * exact term queries instead of a prefix query.
     */
    @Override
    protected Query getPrefixQuery(String field, String termStr) throws ParseException   {
        
        if(field != null) {
            return super.getPrefixQuery(field, termStr);
        }
        
        List<BooleanClause> clauses = new ArrayList<>();
        
        try {
            
            for(int i=0; i<fields.length; i++) {
                
                // An edge-gram field holds every prefix as a term, so, as in the classic parser,
                // the normalized text is searched whole and as the exact "##$text##$" term.
                if(fieldPreprocessor.isEdgeGramField(fields[i])) {
                    // normalize runs only the analyzer's normalizing filters, not its tokenizer,
                    // so the prefix stays a single term even when it contains spaces.
                    final String prefix = getAnalyzer().normalize(fields[i], termStr).utf8ToString();
                    BooleanQuery.Builder edgeGramQuery = new BooleanQuery.Builder();
                    edgeGramQuery.add(new TermQuery(new Term(fields[i], fieldPreprocessor.checkAndEncryptQuery(fields[i], prefix))), BooleanClause.Occur.SHOULD);
                    edgeGramQuery.add(new TermQuery(new Term(fields[i], fieldPreprocessor.checkAndEncryptQuery(fields[i], "##$" + prefix + "##$"))), BooleanClause.Occur.SHOULD);
                    // Added directly rather than through addFieldClause, so an edge-gram field
                    // always contributes a clause. In this class only this branch and
                    // getFieldQuery apply the field boosts.
                    clauses.add(new BooleanClause(new BoostQuery(edgeGramQuery.build(), boosts.get(fields[i])), BooleanClause.Occur.SHOULD));
                    continue;
                }
                List<BooleanClause> innerClauses = new ArrayList<>();                
                TokenStream tokenStream = getAnalyzer().tokenStream(fields[i], termStr);
                CharTermAttribute charTermAttribute = tokenStream.addAttribute(CharTermAttribute.class);
                tokenStream.reset();
                
                BooleanClause.Occur occur = BooleanClause.Occur.SHOULD;
                if(getDefaultOperator() == QueryParser.Operator.AND) {
                    occur = BooleanClause.Occur.MUST;
                }
                
                while(tokenStream.incrementToken()) {
                    
                    final String token = charTermAttribute.toString();
                    // The token goes back in with its field set, so it takes the fielded path to
                    // the inherited prefix handling.
                    innerClauses.add(new BooleanClause(getPrefixQuery(fields[i], token), occur));
                }

                tokenStream.end();
                tokenStream.close();
                
                addFieldClause(clauses, innerClauses);
                
            }            
        }
        catch(Exception ex) {
            LOGGER.info("Exception While getting Prefix Query ", ex);
        }        
        
        return getBooleanQuery(clauses);
    }
    
    /**
     * Handles unquoted, unfielded text: each field's analyzer tokenizes it, and every token
     * becomes a TermQuery in that field, boosted by the field's boost. Example: if the analyzer
     * splits the text into red and car, then under AND the result is (+title:red +title:car) OR
     * (+body:red +body:car) over fields title and body.
     */
    @Override
    protected Query getFieldQuery(String field, String queryText, boolean quoted) throws ParseException   {
        
        if(field == null && !quoted) {
            
            List<BooleanClause> clauses = new ArrayList<>();
            
            try {
            
                for(int i=0; i<fields.length; i++) {

                    List<String> tokens = new ArrayList<>();

                    TokenStream tokenStream = getAnalyzer().tokenStream(fields[i], queryText);
                    CharTermAttribute charTermAttribute = tokenStream.addAttribute(CharTermAttribute.class);
                    tokenStream.reset();

                    while(tokenStream.incrementToken()) {
                        // Each analyzed token is searched as it is: analyzing it again would
                        // encrypt an EAR token twice or re-gram an edge-gram token.
                        tokens.add(charTermAttribute.toString());
                    }

                    tokenStream.end();
                    tokenStream.close();

                    List<BooleanClause> innerClauses = new ArrayList<>();
                    
                    BooleanClause.Occur occur = BooleanClause.Occur.SHOULD;
                    if(getDefaultOperator() == QueryParser.Operator.AND) {
                        occur = BooleanClause.Occur.MUST;
                    }
                    
                    for(String token : tokens) {
                        innerClauses.add(new BooleanClause(new BoostQuery(new TermQuery(new Term(fields[i], token)), boosts.get(fields[i])), occur));
                    }

                    addFieldClause(clauses, innerClauses);
                }            
            }
            catch(Exception ex) {
                LOGGER.info("Exception While getting Field Query ", ex);
            }
            
            return getBooleanQuery(clauses);
        }
        
        // Quoted text, such as a phrase leaf from JSONQueryParser, and fielded text take the
        // inherited path, which builds phrase or single-field queries.
        return super.getFieldQuery(field, queryText, quoted);
    }
    
    /**
     * Adds one field's query as a SHOULD clause, unless the field's analyzer left no tokens and so
     * no query.
     */
    private void addFieldClause(List<BooleanClause> clauses, List<BooleanClause> innerClauses) throws ParseException {
        Query innerQuery = getBooleanQuery(innerClauses);
        if(innerQuery != null) {
            clauses.add(new BooleanClause(innerQuery, BooleanClause.Occur.SHOULD));
        }
    }
    
    /**
     * A range with no field first goes to the inherited multi-field code, which calls back here
     * once per field and ORs the results. On that pass a field in numericFieldsMap gets a point
     * range query of its type, and any other field gets a term range.
     */
    @Override
    protected Query getRangeQuery(String field, String part1, String part2, boolean startInclusive, boolean endInclusive) throws ParseException{
        
        try {
            
            if(field != null && (numericFieldsMap != null && numericFieldsMap.containsKey(field)))
            {
                Integer type = (Integer)numericFieldsMap.get(field);

                if(type == 1)
                {
                    LOGGER.debug("returning numeric long range query");
                    // A bound is parsed as a double, then cast, so "10.9" on a long field becomes
                    // 10. A null bound, which the parser passes for "*", means that side is open.
                    // An exclusive bound steps inward, so {5 TO 10} becomes [6, 9].
                    long start = (part1 == null)? Long.MIN_VALUE : Math.addExact((long) Double.parseDouble(part1), startInclusive ? 0L : 1L);
                    // Casting truncates toward zero and saturates, so -10.9 becomes -10 and 1e30
                    // becomes Long.MAX_VALUE. Stepping past the limit, as with an exclusive start
                    // of Long.MAX_VALUE, makes Math.addExact throw ArithmeticException.
                    long end = (part2 == null)?  Long.MAX_VALUE : Math.addExact((long) Double.parseDouble(part2), endInclusive ? 0L : -1L);
                    return LongPoint.newRangeQuery(field, start, end);
                }
                else if(type == 2)
                {
                    LOGGER.debug("returning numeric int range query");
                    // Same rules with int limits: a bound of 3e9 saturates to Integer.MAX_VALUE
                    // before any step.
                    int start = (part1 == null)? Integer.MIN_VALUE : Math.addExact((int) Double.parseDouble(part1), startInclusive ? 0 : 1);
                    int end = (part2 == null)?  Integer.MAX_VALUE : Math.addExact((int) Double.parseDouble(part2), endInclusive ? 0 : -1);
                    return IntPoint.newRangeQuery(field, start, end);
                }
                else if(type == 3)
                {
                    LOGGER.debug("returning numeric float range query");
                    // Floats and doubles step to the adjacent representable value.
                    float start = (part1 == null)? -Float.MAX_VALUE : startInclusive ? (float) Double.parseDouble(part1) : FloatPoint.nextUp((float) Double.parseDouble(part1));
                    // Open ends use the largest finite float, so infinite values stay outside the
                    // range. Each bound is parsed as a double, then narrowed to float, which can
                    // round it.
                    float end = (part2 == null)? Float.MAX_VALUE : endInclusive ? (float) Double.parseDouble(part2) : FloatPoint.nextDown((float) Double.parseDouble(part2));
                    return FloatPoint.newRangeQuery(field, start, end);
                }
                else if(type == 4)
                {
                    LOGGER.debug("returning numeric double range query");
                    // Example: {1.5 TO 2.5} runs from the double just above 1.5 to the one just
                    // below 2.5.
                    double start = (part1 == null)? -Double.MAX_VALUE : startInclusive ? Double.parseDouble(part1) : DoublePoint.nextUp(Double.parseDouble(part1));
                    double end = (part2 == null)? Double.MAX_VALUE : endInclusive ? Double.parseDouble(part2) : DoublePoint.nextDown(Double.parseDouble(part2));
                    return DoublePoint.newRangeQuery(field, start, end);
                }
                else
                {
                    throw new ParseException("unsupported numeric type for field : "+field+ " type "+type);
                }
            }
        }
        catch(Exception ex) {
            // Catches the unsupported-type ParseException, number parsing errors and overflow
            // alike, and rethrows each unchanged. This compiles because only ParseException or
            // unchecked exceptions can reach here.
            LOGGER.info("Exception While getting numeric Range Query ", ex);
            throw ex;
        }
        
        // Reached for a null field, which lets the inherited code loop over the fields, and for
        // fields not listed as numeric.
        return super.getRangeQuery(field, part1, part2, startInclusive, endInclusive);
        
    }
    
    @Override
    protected Query getWildcardQuery(String field, String termStr) throws ParseException    {       
        // Any term with a wildcard other than one trailing star is refused, for example "c?t" or
        // "ca*t"; a term ending in a single star goes to getPrefixQuery instead.
        throw new ParseException("Unsupported query type");
    }
    
}
