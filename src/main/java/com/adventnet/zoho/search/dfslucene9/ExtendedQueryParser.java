/*
 * Turns classic query syntax into Lucene queries for one default field, rewriting terms according
 * to what the FieldPreprocessor reports about each field. Fields listed in fieldMap become numeric
 * point queries. Fields whose analyzer id is a payload analyzer become payload term queries when
 * scoring data is present. Edge-gram and migration fields get their terms wrapped in ##$ markers,
 * passed through checkAndEncryptQuery, or both. Migration fields OR plain, encrypted and wrapped
 * variants as SHOULD clauses of one BooleanQuery, so a document indexed in any of those forms can
 * match. The overrides that call validateField first replace a null field with the default field.
 */
package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.dfslucenecommon.Analyzers;
import com.adventnet.zoho.search.dfslucenecommon.FieldPreprocessor;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.Term;
import org.apache.lucene.queries.payloads.AveragePayloadFunction;
import org.apache.lucene.queries.payloads.PayloadFunction;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.BytesRef;
import org.json.JSONObject;

public class ExtendedQueryParser extends MultiFieldQueryParser
{
	private static final Log LOGGER		= LogFactory.getLog("com.adventnet.zoho.search.dfslucene9.Lucene9ExtendedQueryParser");
    /**
     * Maps a field name to an Integer type code that getNumericRangeQuery reads; being a key is
     * enough to route a field to numeric handling.
     */
    private Map fieldMap;
    private FieldPreprocessor fieldPreprocessor;
    /**
     * When null, payload term queries are never built, whatever the field's analyzer id.
     */
    private JSONObject scoringDataObj;
    /**
     * Maps a field name to an analyzer id; the value is turned into an int through its string
     * form, so Integer and numeric String values both work.
     */
    private Map perFieldAnalyzerData;
    private int moduleId;
    /**
     * The single field given to the constructor, used in place of a null field.
     */
    private String all_fields_key;
    public ExtendedQueryParser(String field, Analyzer a, Map fieldMap, Map fieldAnalzerData, JSONObject scoringDataObj, int moduleId, FieldPreprocessor fieldPreProc) {
    	// The parent gets a one-element field array and an empty boost map, so its per-field
    	// expansion covers only this field, with no boosts.
    	super(new String[]{field}, a, new HashMap());
    	this.all_fields_key = field;
        this.fieldMap = fieldMap;
        this.scoringDataObj=scoringDataObj;
        this.perFieldAnalyzerData =fieldAnalzerData;
        this.moduleId=moduleId;
        this.fieldPreprocessor = fieldPreProc;
    }

    /**
     * Edge-gram and EAR migration fields get an OR of whole-term matches from
     * getEdgeGramPrefixQuery. all_fields goes to getAllFieldsMigrationPrefixQuery only when
     * enc_all_fields is an EAR edge-gram migration field. Any other field gets the parent's prefix
     * query on the possibly encrypted text.
     */
    protected Query getPrefixQuery(String field, String termStr) throws ParseException {

    	field = validateField(field);
        // The predicates are called on fieldPreprocessor directly, so it must be set before any
        // prefix term is parsed.
        boolean isEdgeGramField = fieldPreprocessor.isEdgeGramField(field);
        boolean isEarEdgeGramMigrationField = fieldPreprocessor.isEarEdgeGramMigrationField(field);
        boolean isEarMigrationField = fieldPreprocessor.isEarMigrationField(field);
        boolean isPlainTextEarEdgeGramMigrationField = fieldPreprocessor.isPlainTextEarEdgeGramMigrationField(field);
        // The four flags are computed once, and two of them are passed on so
        // getEdgeGramPrefixQuery knows when to add plain prefix clauses.
        if(isEdgeGramField || isEarEdgeGramMigrationField || isEarMigrationField || isPlainTextEarEdgeGramMigrationField) {
            return getEdgeGramPrefixQuery(field, termStr, isEarMigrationField, isPlainTextEarEdgeGramMigrationField);
        } else if (field.equals("all_fields") && fieldPreprocessor.isEarEdgeGramMigrationField("enc_all_fields")) {
            return getAllFieldsMigrationPrefixQuery(termStr);
        } else {
            termStr = fieldPreprocessor!=null ? fieldPreprocessor.checkAndEncryptQuery(field, termStr) : termStr;
            return super.getPrefixQuery(field, termStr);
        }
    }
    /**
     * Counts only '*' ('?' is ignored) and returns as soon as the second star is seen. Example:
     * "a*b*c" returns true at the second star, and "a*bc" returns false.
     */
    private static boolean isTokenHasManyWildcard(String token) {
    	int wildCardCount = 0;
    	
    	for(int i=0;i<token.length();i++) {
    		if(token.charAt(i) == '*' && ++wildCardCount > 1) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    @Override
    protected Query getWildcardQuery(String field, String termStr) throws ParseException {
    	
    	String termStrClone = termStr;
    	
    	// Removing trailing * if present, to get accurate tokens
        if(termStrClone.endsWith("*")){
        	termStrClone = termStrClone.substring(0, termStrClone.length()-1);
        }
    	
    	// After one trailing star is dropped, "ab*c*" is checked as "ab*c" and allowed, "a**"
    	// passes as "a*", and "a*b*c" is rejected.
    	if(isTokenHasManyWildcard(termStrClone)) {
    		throw new ParseException("More than one wildcard(*) not allowed in a token");
    	}
    	
    	// The unstripped term goes on unchanged; no field defaulting, normalization or encryption
    	// is applied on this path.
    	return super.getWildcardQuery(field, termStr);
    }

    @Override
    protected Query getRangeQuery(String field, String part1, 
                                      String part2, boolean startInclusive, boolean endInclusive) throws ParseException
    {
    	try
    	{
			// Only fields present in fieldMap are tried as numbers; every other field goes
			// straight to the parent's text range.
			if ( fieldMap != null && fieldMap.containsKey( field )) {
				return getNumericRangeQuery( field, part1, part2, startInclusive, endInclusive );
			}
		}
    	catch(Exception ex)
    	{
    		// Any failure here, such as "abc" in a long field or overflow in addExact, is logged,
    		// and the parent's text range query is used instead.
    		LOGGER.info("Exception While getting numeric Range Query ",ex);
    	}
       return super.getRangeQuery(field, part1, part2, startInclusive, endInclusive);
    }
    @Override
    protected Query getFieldQuery( String field, String queryText, int slop ) throws ParseException
    {
    	field = validateField(field);
        // Only edge-gram fields, migration or not, get custom phrase handling; every other field
        // uses the parent's phrase logic. Inside this block the first matching predicate wins, in
        // the order written.
        if (fieldPreprocessor.isEdgeGramNonMigrationField(field) || fieldPreprocessor.isEdgeGramMigrationField(field) )
        {
            if(fieldPreprocessor.isEdgeGramField(field)) {
                // Wrapped tokens: "new york" becomes ##$new##$ at position 0 and ##$york##$ at
                // position 1, each passed through checkAndEncryptQuery.
                return getPhraseQuery(field, queryText, slop,true);
            } else if(fieldPreprocessor.isEarMigrationField(field)) {
                return getEarMigrationPhraseQuery(field, field, queryText, slop, false);
            } else if(fieldPreprocessor.isEarEdgeGramMigrationField(field)){
                return getEarEdgeGramMigrationPhraseQuery(field, queryText,slop, false);
            } else if(fieldPreprocessor.isPlainTextEarEdgeGramMigrationField(field)) {
                return getEarEdgeGramMigrationPhraseQuery(field, queryText,slop, true);
            } else  if (field.equals("all_fields") && fieldPreprocessor.isEarEdgeGramMigrationField("enc_all_fields")){
                // all_fields searches its plain phrase, plus encrypted and wrapped phrases on
                // enc_all_fields.
                return getEarMigrationPhraseQuery(field, "enc_all_fields", queryText, slop, true);
            } else {
                return getPhraseQuery(field, queryText, slop, false);
            }
        }
       return super.getFieldQuery(field, queryText, slop);
    }
    /**
     * Splits on single spaces without analyzer normalization. Each piece gets the next position,
     * so slop counts moves between neighbouring tokens.
     */
    private PhraseQuery getPhraseQuery(String field, String queryText, int slop, boolean exact) throws ParseException {
        PhraseQuery.Builder pqBuilder = new PhraseQuery.Builder();
        pqBuilder.setSlop(slop);
        String[] splitTokens = queryText.split(" ");
        int pos = 0;
        for(String token : splitTokens) {
            if(exact) {
                token = "##$"+token+"##$";
            }
            token = fieldPreprocessor !=null ? fieldPreprocessor.checkAndEncryptQuery(field, token) :token;
            pqBuilder.add(new Term(field, token),pos++);
        }

        return pqBuilder.build();
    }
    /**
     * ORs up to three phrases that share the same token positions: the raw tokens on field, the
     * encrypted tokens on expandField, and, when exact is set, the encrypted ##$-wrapped tokens on
     * expandField. The callers pass an expandField that differs from field only for all_fields,
     * where it is enc_all_fields.
     */
    private Query getEarMigrationPhraseQuery(String field, String expandField, String queryText, int slop, boolean exact) throws ParseException {
        BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();
        PhraseQuery.Builder encEdgeGramPQ = new PhraseQuery.Builder();
        PhraseQuery.Builder plainPQ =  new PhraseQuery.Builder();
        PhraseQuery.Builder encPQ =  new PhraseQuery.Builder();

        String[] splitTokens = queryText.split(" ");
        int pos = 0;
        for(String token : splitTokens) {

            plainPQ.add(new Term(field, token),pos); // plain text

            String encToken = fieldPreprocessor!=null ? fieldPreprocessor.checkAndEncryptQuery(expandField,token) : token;
            encPQ.add(new Term(expandField,encToken),pos);

            if(exact) {
                String edgeGramExactToken = "##$"+token+"##$";
                edgeGramExactToken = fieldPreprocessor!=null ? fieldPreprocessor.checkAndEncryptQuery(expandField,edgeGramExactToken) : edgeGramExactToken;
                encEdgeGramPQ.add(new Term(expandField, edgeGramExactToken),pos);
            }
            pos++;
        }
        // Slop is set after the terms are added, and every variant gets the same slop.
        encPQ.setSlop(slop);
        plainPQ.setSlop(slop);

        finalQuery.add(new BooleanClause(encPQ.build(), BooleanClause.Occur.SHOULD));
        finalQuery.add(new BooleanClause(plainPQ.build(), BooleanClause.Occur.SHOULD));
        if(exact){
            encEdgeGramPQ.setSlop(slop);
            finalQuery.add(new BooleanClause(encEdgeGramPQ.build(), BooleanClause.Occur.SHOULD));
        }
        return finalQuery.build();
    }
    /**
     * Always ORs the encrypted ##$-wrapped phrase with one other phrase on the same field: the raw
     * phrase when plainText is true, otherwise the encrypted one. Only one of plainPQ and encPQ is
     * created, and every later use of it is guarded by the same flag.
     */
    private Query getEarEdgeGramMigrationPhraseQuery(String field, String queryText, int slop, boolean plainText) throws ParseException {
        BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();
        PhraseQuery.Builder plainPQ = null;
        PhraseQuery.Builder encPQ = null;
        PhraseQuery.Builder encEdgeGramPQ = new PhraseQuery.Builder();
        if(plainText) {
            plainPQ =  new PhraseQuery.Builder();
        } else {
            encPQ =  new PhraseQuery.Builder();
        }

        String[] splitTokens = queryText.split(" ");
        int pos = 0;
        for(String token : splitTokens) {
            if(plainText) {
                plainPQ.add(new Term(field, token), pos);
            } else {
                String encToken = fieldPreprocessor!=null ? fieldPreprocessor.checkAndEncryptQuery(field, token) : token;
                encPQ.add(new Term(field,encToken),pos);
            }

            String exactToken = "##$"+token+"##$";
            exactToken = fieldPreprocessor!=null ? fieldPreprocessor.checkAndEncryptQuery(field, exactToken) : exactToken;
            // The wrapped phrase is built in both cases, at the same positions as the other
            // phrase.
            encEdgeGramPQ.add(new Term(field, exactToken),pos);
            pos++;
        }

        encEdgeGramPQ.setSlop(slop);
        finalQuery.add(new BooleanClause(encEdgeGramPQ.build(), BooleanClause.Occur.SHOULD));

        if(plainText) {
            plainPQ.setSlop(slop);
            finalQuery.add(new BooleanClause(plainPQ.build(), BooleanClause.Occur.SHOULD));
        } else {
            encPQ.setSlop(slop);
            finalQuery.add(new BooleanClause(encPQ.build(), BooleanClause.Occur.SHOULD));
        }

        return finalQuery.build();

    }

    protected Query getFuzzyQuery(String field,String termStr,float minSimilarity) throws ParseException {

        field = validateField(field);
        // Fields that fail this check, including a null field now replaced by the default, use the
        // parent's fuzzy handling.
        if(fieldPreprocessor.isEdgeGramNonEarField(field)) {
            //for non-EAR edge gram fields - we should apply exact term query

            // normalize query term using lucene analyzer API
            BytesRef termByteRef = getAnalyzer().normalize(field,termStr);

            // add exact pattern and tokenize
            termStr = "##$" + termByteRef.utf8ToString() + "##$";
            Term t = new Term(field,termStr);
            // A prefix length of 4 covers the three marker characters plus the first letter. So
            // "hello~" becomes ##$hello##$ and is compared only against terms starting with ##$h.
            // No encryption is applied on this path.
            return newFuzzyQuery(t,minSimilarity, 4);
        }

        return super.getFuzzyQuery(field,termStr,minSimilarity);
    }


    /**
     * A numeric field becomes an exact point match, the range [text, text]. A payload-analyzed
     * field becomes a payload term query. If either of these throws, the term falls through to the
     * edge-gram checks below, as every other field does.
     */
    protected Query getFieldQuery(String field, String fieldText, boolean quoted) throws ParseException {

    	field = validateField(field);
	   try
	   {
		   if(fieldMap != null && fieldMap.containsKey(field))
		   {
			   return getNumericRangeQuery(field,fieldText,fieldText,true,true);
		   }
	       else if(this.scoringDataObj!=null && this.perFieldAnalyzerData.containsKey(field) && Analyzers.isPayloadAnalyzer(Integer.parseInt(""+this.perFieldAnalyzerData.get(field))))
		   {
	    	   // Reached only when scoring data is present and the field's analyzer id is a
	    	   // payload analyzer. A null perFieldAnalyzerData or a non-numeric id throws, and the
	    	   // exception is caught below.
	    	   LOGGER.debug("Forming ExtendedPayloadTermQuery");
			   return getExtendedPayloadTermQuery(field,fieldText);
		   }
	   }
	   catch(Exception ex)
	   {
	    	   // Logged at info and ignored, so a bad value such as "x" in an int field is
	    	   // searched as ordinary text.
	    	   LOGGER.info("Exception While getting numeric Field Query ",ex);
	   }
       // Non-migration edge-gram fields get a single term; migration edge-gram fields get a
       // BooleanQuery of variants.
       if (fieldPreprocessor.isEdgeGramNonMigrationField(field) ){
           return getEdgeGramFieldQuery(field, fieldText);
       } else if(fieldPreprocessor.isEdgeGramMigrationField(field)) {
            return getMigrationFieldQuery(field,fieldText);
       } else {
           return super.getFieldQuery(field, fieldText, quoted);
       }

    }

    /**
     * Type codes from fieldMap are 1 long, 2 int, 3 float and 4 double; any other value throws.
     * Each inclusive flag applies to its own end, and an open end (null, from "*") is the type's
     * MIN/MAX.
     */
    private Query getNumericRangeQuery( String field, String part1, String part2, boolean startInclusive, boolean endInclusive ) throws Exception
    {
    	// The cast requires Integer values in fieldMap; a null or differently typed value throws,
    	// and the caller falls back.
    	Integer type = ( Integer )fieldMap.get( field );
    	if( type.intValue() == 1 )	//LONG
    	{
    		LOGGER.info("returning numeric long range query");
    		// An exclusive end shifts inward, so {5 TO 10} becomes [6, 9]. addExact throws at
    		// Long.MAX_VALUE or Long.MIN_VALUE instead of wrapping, and the caller then falls
    		// back.
    		long start = part1 == null ? Long.MIN_VALUE : startInclusive ? Long.parseLong( part1 ) : Math.addExact(Long.parseLong( part1 ), 1L );
    		long end = part2 == null ? Long.MAX_VALUE : endInclusive ? Long.parseLong( part2 ) : Math.addExact(Long.parseLong( part2 ), -1L );
    		return LongPoint.newRangeQuery( field, start, end );
    	}
    	else if( type.intValue() == 2 )	//INTEGER
    	{
    		LOGGER.info("returning numeric int range query");
    		// Works like the long branch, but Integer.parseInt rejects values outside the int
    		// range, such as 3000000000, which sends the caller to its fallback.
    		int start = part1 == null ? Integer.MIN_VALUE : startInclusive ? Integer.parseInt( part1 ) : Math.addExact(Integer.parseInt( part1 ), 1 );
    		int end = part2 == null ? Integer.MAX_VALUE : endInclusive ? Integer.parseInt( part2 ) : Math.addExact(Integer.parseInt( part2 ), -1 );
    		return IntPoint.newRangeQuery( field, start, end );
    	}
    	else if( type.intValue() == 3 )	//FLOAT
    	{
    		LOGGER.info("returning numeric float range query");
    		// Floats have no +1 step, so nextUp/nextDown move to the adjacent representable value
    		// to make an end exclusive.
    		float start = part1 == null ? -Float.MAX_VALUE : startInclusive ? Float.parseFloat( part1 ) : FloatPoint.nextUp(Float.parseFloat( part1 ));
    		float end = part2 == null ? Float.MAX_VALUE : endInclusive ? Float.parseFloat( part2 ) : FloatPoint.nextDown(Float.parseFloat( part2 ));
    		return FloatPoint.newRangeQuery( field, start, end );
    	}
    	else if( type.intValue() == 4 ) //DOUBLE
    	{
    		LOGGER.info("returning numeric double range query");
    		// Open ends are plus or minus Double.MAX_VALUE, so indexed infinities lie outside an
    		// open range; the float branch does the same with Float.MAX_VALUE.
    		double start = part1 == null ? -Double.MAX_VALUE : startInclusive ? Double.parseDouble( part1 ) : DoublePoint.nextUp(Double.parseDouble( part1 ));
    		double end = part2 == null ? Double.MAX_VALUE : endInclusive ? Double.parseDouble( part2 ) : DoublePoint.nextDown(Double.parseDouble( part2 ));
    		return DoublePoint.newRangeQuery( field, start, end );
    	}
    	// Reached for any code outside 1 to 4; both callers catch this and fall back.
    	throw new Exception( "unsupported numeric field type:" + type +" for field:" + field );
    }

    /**
     * The term is built from the raw text without analysis. A new scorer is created for each query
     * from scoringDataObj and moduleId, and AveragePayloadFunction averages the payload scores.
     */
    private ExtendedPayloadTermQuery getExtendedPayloadTermQuery(String field, String fieldText) throws Exception {
    	Term t = new Term(field,fieldText);
        PayloadScorer recruitPayloadScorer = new RecruitPayloadScorer(this.scoringDataObj, this.moduleId);
        PayloadFunction payloadFunction = new AveragePayloadFunction();
        return new ExtendedPayloadTermQuery(t, payloadFunction, recruitPayloadScorer);
	}

    /**
     * ORs exact-term matches on the normalized text t. The encrypted t is always included. For EAR
     * migration fields, only a plain prefix query on t is added. Otherwise the encrypted ##$t##$
     * is added, plus a plain prefix query on t for plain-text EAR edge-gram migration fields.
     * Example: "jo*" on an isEdgeGramField field gives jo OR ##$jo##$, each encrypted if the
     * preprocessor does so.
     */
    private Query getEdgeGramPrefixQuery(String field, String termStr, boolean isEarMigrationField, boolean isPlainTextEarEdgeGramMigrationField) throws ParseException{
        /*
            edge gram
            enc edge gram
            plain text field with edgegram(plain text edgegram)
            plain text ear edge gram
         */
        termStr = getAnalyzer().normalize(field, termStr).utf8ToString();
        String exactTermStr = "##$"+termStr+"##$";
        // The normalized prefix is always tried as a whole term, since an edge-gram field holds
        // prefixes as terms.
        BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();

        String encTermStr = fieldPreprocessor!=null ? fieldPreprocessor.checkAndEncryptQuery(field, termStr) : termStr;
        Query edgeGramQuery = new TermQuery(new Term(field,encTermStr)); // edge gram term is added
        finalQuery.add(new BooleanClause(edgeGramQuery, BooleanClause.Occur.SHOULD));

        if(isEarMigrationField) {
            // Uses the unencrypted normalized text, and this branch returns before the wrapped
            // term is added.
            Query prefixQuery = super.getPrefixQuery(field,termStr);
            finalQuery.add(new BooleanClause(prefixQuery, BooleanClause.Occur.SHOULD));
            return finalQuery.build();
        }
        exactTermStr = fieldPreprocessor!=null ? fieldPreprocessor.checkAndEncryptQuery(field, exactTermStr) : exactTermStr;
        Query exactQuery = new TermQuery(new Term(field, exactTermStr)); // adding edge gram + exact term
        finalQuery.add(new BooleanClause(exactQuery, BooleanClause.Occur.SHOULD));

        if(isPlainTextEarEdgeGramMigrationField) {
            Query prefixQuery = super.getPrefixQuery(field,termStr);
            finalQuery.add(new BooleanClause(prefixQuery, BooleanClause.Occur.SHOULD)); // plain text term is added
        }

        return finalQuery.build();

    }
    /**
     * termStr is used without analyzer normalization in all three clauses, unlike
     * getEdgeGramPrefixQuery.
     */
    private Query getAllFieldsMigrationPrefixQuery(String termStr) throws ParseException{
        String exactTermStr = "##$"+termStr+"##$";
        BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();

        // add the term prefix for creating query (all_fields with prefix query)
        finalQuery.add(new BooleanClause(new PrefixQuery(new Term("all_fields",termStr)),BooleanClause.Occur.SHOULD));

        // also match the encrypted term itself in enc_all_fields
        termStr = fieldPreprocessor != null ? fieldPreprocessor.checkAndEncryptQuery("enc_all_fields", termStr) :termStr;
        finalQuery.add(new BooleanClause(new TermQuery(new Term("enc_all_fields",termStr)),BooleanClause.Occur.SHOULD));

        exactTermStr = fieldPreprocessor != null ? fieldPreprocessor.checkAndEncryptQuery("enc_all_fields", exactTermStr) : exactTermStr;
        finalQuery.add(new BooleanClause(new TermQuery(new Term("enc_all_fields",exactTermStr)), BooleanClause.Occur.SHOULD)); // adding edge gram + exact term

        return finalQuery.build();
    }
    /**
     * The text is normalized with the field's analyzer. The wrapped form is used only for
     * isEdgeGramField fields. Other non-migration edge-gram fields search the bare term, encrypted.
     */
    private Query getEdgeGramFieldQuery(String field, String fieldText) throws ParseException {

        fieldText = getAnalyzer().normalize(field, fieldText).utf8ToString();
        if (fieldPreprocessor.isEdgeGramField(field)) {
            fieldText = "##$"+fieldText+"##$";
        }

        fieldText= fieldPreprocessor!=null ? fieldPreprocessor.checkAndEncryptQuery(field,fieldText) : fieldText;
        return new TermQuery(new Term(field, fieldText));

    }

    /**
     * Each of the three clauses is dropped by a different predicate. The plain check looks at
     * field, while the encrypted and wrapped checks look at expandField. Example: for all_fields
     * with normalized text t, the plain t clause is on all_fields, and the encrypted t and
     * encrypted ##$t##$ clauses are on enc_all_fields, each kept unless its predicate excludes it.
     */
    private Query getMigrationFieldQuery(String field, String fieldText) throws ParseException{

        fieldText = getAnalyzer().normalize(field, fieldText).utf8ToString();
        //For edgeGram fields(plain text, enc) with migration - apply normal term query
        //     plain           enc              exact term query
        //normal query          no              yes - search plain and exact term query
        //normal query          yes             yes - search enc and exact term query

        // for all_fields the enc and exact term queries are fired on enc_all_fields
        String expandField = field;
        if(field.equals("all_fields")) {
            expandField = "enc_all_fields";
        }
        BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();

        if(!fieldPreprocessor.isEarEdgeGramMigrationField(field)) {
            finalQuery.add(new BooleanClause(new TermQuery(new Term(field,fieldText)), BooleanClause.Occur.SHOULD));
        }
        if(!fieldPreprocessor.isPlainTextEarEdgeGramMigrationField(expandField)) {
            String encFieldText = fieldPreprocessor != null ? fieldPreprocessor.checkAndEncryptQuery(expandField, fieldText) : fieldText;
            finalQuery.add(new BooleanClause(new TermQuery(new Term(expandField, encFieldText)), BooleanClause.Occur.SHOULD));
        }
        if(!fieldPreprocessor.isEarMigrationField(expandField)) {//for ear - migration field will not have exact terms
            // fieldText is overwritten here, so wrapping has to stay the last use of the
            // normalized text.
            fieldText = "##$"+fieldText+"##$";
            fieldText = fieldPreprocessor != null ? fieldPreprocessor.checkAndEncryptQuery(expandField, fieldText) : fieldText;
            finalQuery.add(new BooleanClause(new TermQuery(new Term(expandField, fieldText)), BooleanClause.Occur.SHOULD));
        }

        return finalQuery.build();
    }
    /**
     * The literal "all_fields" is used only when the constructor was given a null field as well.
     */
    private String validateField(String field) {
		if(field==null)
		{
			field = this.all_fields_key != null ? this.all_fields_key : "all_fields";
		}
		return field;
    	
    }
}
