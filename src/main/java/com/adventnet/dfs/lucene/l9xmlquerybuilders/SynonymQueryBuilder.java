package com.adventnet.dfs.lucene.l9xmlquerybuilders;

import com.adventnet.zoho.search.dfslucenecommon.FieldPreprocessor;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.xml.DOMUtils;
import org.apache.lucene.queryparser.xml.ParserException;
import org.apache.lucene.queryparser.xml.QueryBuilder;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * This class is an implementation of QueryBuilder. The function of this class is to expand the term with
 * its synonym terms
 * Producing the BooleanQueries with Synonym terms.
 */

public class SynonymQueryBuilder implements QueryBuilder {

    private static final Log LOGGER = LogFactory.getLog("com.adventnet.zoho.search.querybuilder.xmlbuilders.SynonymQueryBuilder");
    private SynonymFieldProcessor synonymFieldProcessor;
    private FieldPreprocessor fieldPreprocessor;
    /**
     * Boost for the original query tokens; at 1 their clauses are left unwrapped. Being public and
     * static, a change applies to every instance.
     */
    public static float defaultBoost = 1.0f;

    /**
     * Creating the SynonymQueryBuilder object with the passed synonym field processor and field preprocessor
     *
     * @param fieldPreprocessor FieldPreprocessor
     * @param synonymFieldProcessor SynonymFieldProcessor
     */
    public SynonymQueryBuilder(SynonymFieldProcessor synonymFieldProcessor, FieldPreprocessor fieldPreprocessor) {
        this.synonymFieldProcessor = synonymFieldProcessor;
        this.fieldPreprocessor = fieldPreprocessor;
    }

    /**
     * Query builder method
     *
     * @param element DOM Element Object
     * @return Query  Synonym Query formed from the input DOM Element; a value with no synonym entry
     *         is searched as itself
     * @throws ParserException
     */
    @Override
    public Query getQuery(Element element) throws ParserException {
        if (synonymFieldProcessor == null) {
            //If synonym configration is not set, return null. No need to process synonym
            return null;
        }
        String field = DOMUtils.getAttributeWithInheritanceOrFail(element, "fieldName");
        String value = DOMUtils.getNonBlankTextOrFail(element);

        // The boost attribute only scales the synonym clauses; the original tokens always use
        // defaultBoost.
        float boostVal = DOMUtils.getAttribute(element, "boost", 1.0f);
        boostVal = ExtendedCoreParser.getAbsBoost(boostVal);
        boolean isOREnabled = DOMUtils.getAttribute(element, "orQuery", false);
        // orQuery decides whether the per-token clauses are optional or required. Synonym clauses
        // are SHOULD either way.
        BooleanClause.Occur occur = isOREnabled ? BooleanClause.Occur.SHOULD : BooleanClause.Occur.MUST;
        //If synonym field is ear field, we cant use plain text terms, so return null to avoid further proccess
        if (fieldPreprocessor == null || !fieldPreprocessor.isEarField(field)) {
            try {
                //Fetch synonym object from SynonymFieldProcessor
                JSONObject termVsSynonymObj = synonymFieldProcessor.getTermVsSynonymObj();
                if (termVsSynonymObj != null && termVsSynonymObj.length() > 0) {
                    // The lookup key is the whole raw value, so a multi-token value needs an entry
                    // under the same '|'-separated string.
                    if (termVsSynonymObj.has(value)) {
                        /** We have to get the synonymObj and value
                         * Synonym data will be in the format like
                         * {"keyword":[{"s":["synonym1","synonymn2",..],"s_pos":1,"e_pos":1}]}
                         */
                        JSONArray synonymArray = termVsSynonymObj.getJSONArray(value);
                        // Exactly one entry takes the single-synonym path. An empty array or
                        // several entries go to getMultiSynonymQuery, where an empty array yields
                        // one plain clause per token.
                        if (synonymArray.length() == 1) {
                            JSONObject synonymData = synonymArray.getJSONObject(0);
                            JSONArray synonymTerms = synonymData.getJSONArray("s");
                            if (synonymTerms != null && synonymTerms.length() > 0) {
                                // An absent s_pos or e_pos becomes -1, which isValidPos rejects.
                                int startPos = synonymData.has("s_pos") ? synonymData.getInt("s_pos") : -1;
                                int endPos = synonymData.has("e_pos") ? synonymData.getInt("e_pos") : -1;
                                if (isValidPos(startPos, endPos, value)) {
                                    return getSingleSynonymPosQuery(field, value, boostVal, occur, startPos, endPos, synonymTerms);
                                }
                                // With no positions the synonyms expand the whole value, and the
                                // result holds only SHOULD clauses for the synonym terms. An entry
                                // with only one position, or with positions past the token count,
                                // falls through to null.
                                if (startPos == -1 && endPos == -1) {
                                    BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();
                                    appendSynonymExpansionQuery(field, boostVal, synonymTerms, finalQuery);
                                    return finalQuery.build();
                                }
                            }
                        } else {
                            return getMultiSynonymQuery(field, value, boostVal, occur, synonymArray);
                        }
                    } else {
                        LOGGER.debug("Synonym term is not present. Term: " + value);
                        return getMultiSynonymQuery(field, value, boostVal, occur, new JSONArray());
                    }
                } else {
                    LOGGER.debug("Synonym obj is null/empty ");
                    return getMultiSynonymQuery(field, value, boostVal, occur, new JSONArray());
                }
            } catch (Exception ex) {
                LOGGER.warn("Exception while forming Synonym query ", ex);
            }
        }
        return null;
    }

    /**
     * Positions are 0-based indexes into the '|'-split value, and both must be present. For "a|b"
     * there are 2 tokens, so 0 and 1 pass and 2 fails.
     */
    private boolean isValidPos(int startPos, int endPos, String value) {
        if (startPos != -1 && endPos != -1) {
            String[] inputTokens = value.split("\\|");
            int length = inputTokens.length;
            return (endPos < length && startPos < length);
        }
        return false;
    }

    /**
     * Walks the tokens left to right. At each index the first entry whose s_pos equals it claims
     * the span up to its e_pos. Unclaimed tokens become plain clauses, and every clause gets the
     * element's occur.
     */
    private Query getMultiSynonymQuery(String field, String value, float boostVal, BooleanClause.Occur occur, JSONArray synonymArray) throws Exception {
        BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();
        String[] inputTokens = value.split("\\|");
        for (int i = 0; i < inputTokens.length; i++) {
            boolean isExists = false;
            for (int j = 0; j < synonymArray.length(); j++) {
                JSONObject synonymData = synonymArray.getJSONObject(j);
                JSONArray synonymTerms = synonymData.getJSONArray("s");
                if (synonymTerms != null && synonymTerms.length() > 0) {
                    int startPos = synonymData.has("s_pos") ? synonymData.getInt("s_pos") : -1;
                    int endPos = synonymData.has("e_pos") ? synonymData.getInt("e_pos") : -1;
                    if (isValidPos(startPos, endPos, value)) {
                        if (i == startPos) {
                            // Copies tokens startPos..endPos inclusive while advancing i. For
                            // "a|b|c" with s_pos 1 and e_pos 2 this gives [b, c]. i ends at 3, the
                            // decrement brings it to 2, and the outer i++ moves on to 3.
                            String[] matchingTerms = new String[endPos - startPos + 1];
                            //If we use the positions , then we have to collect the terms from startPos to endPos
                            for (int k = 0; i <= endPos; k++) {
                                matchingTerms[k] = inputTokens[i++].trim();
                            }
                            i = i - 1;//In for loop, i++, so it will increment the i value again, will skipping some valid token
                            Query posQuery = getSynonymExpansionPosQuery(field, boostVal, occur, matchingTerms, synonymTerms);
                            finalQuery.add(posQuery, occur);
                            isExists = true;
                            break;
                        }
                    }
                }
            }
            if (!isExists) {
                //We have to add tokens, which are not with positions
                finalQuery.add(getQuery(field, inputTokens[i].trim(), defaultBoost, false), occur);
            }
        }
        return finalQuery.build();
    }

    /**
     * Builds (span OR synonym1 OR synonym2 ...). The span is one unboosted SHOULD clause whose own
     * tokens are joined with occur.
     */
    private Query getSynonymExpansionPosQuery(String field, float boost, BooleanClause.Occur occur, String[] matchingTerms, JSONArray synonymTerms) throws Exception {
        BooleanQuery.Builder expansionQuery = new BooleanQuery.Builder();
        //This query, we will get the query builded using the matching terms from matchingTerms array
        Query matchingTermQuery = getBooleanQuery(field, matchingTerms, defaultBoost, occur, false);
        expansionQuery.add(matchingTermQuery, BooleanClause.Occur.SHOULD);
        //expansionQuery contains the query for the matching terms
        //Append synonym expansion query
        appendSynonymExpansionQuery(field, boost, synonymTerms, expansionQuery);
        return expansionQuery.build();
    }

    private void appendSynonymExpansionQuery(String field, float boost, JSONArray synonymTerms, BooleanQuery.Builder finalQuery) throws Exception {
        for (int j = 0; j < synonymTerms.length(); j++) {
            //Each synonym is added as an optional clause with a reduced boost
            String synonymTerm = "" + synonymTerms.get(j);
            Query synonymExpansionQuery = getQuery(field, synonymTerm, boost, true);
            finalQuery.add(synonymExpansionQuery, BooleanClause.Occur.SHOULD);
        }
    }

    /**
     * Terms that analyze to several tokens become a phrase; otherwise a term query on the first
     * analyzed token is built. For synonyms the boost is halved for phrases and cut to a tenth for
     * terms. With boost 2 a phrase synonym gets 1.0 and is returned unwrapped, while a term
     * synonym gets 0.2.
     */
    private Query getQuery(String field, String synonymTerm, float boost, boolean isSynonym) throws Exception {
        List<String> analyzedTokenList = synonymFieldProcessor.getAnalyzedTokenList(field, synonymTerm);
        if (analyzedTokenList.size() > 1) {
            PhraseQuery.Builder phraseQuery = new PhraseQuery.Builder();
            for (String token : analyzedTokenList) {
                phraseQuery.add(new Term(field, token));
            }
            if (isSynonym) {
                boost = boost * 0.5f; //When we have phrase query, the synonym builder's default boost will be 0.5
            }
            return boost == 1f ? phraseQuery.build() : new BoostQuery(phraseQuery.build(), boost);
        } else {
            return getTermQuery(field, analyzedTokenList.get(0), boost, isSynonym);
        }
    }


    /**
     * Single-entry case. The span startPos..endPos becomes one grouped clause, and every other
     * token becomes its own plain clause.
     */
    private Query getSingleSynonymPosQuery(String field, String value, float boost, BooleanClause.Occur occur, int startPos, int endPos, JSONArray synonymTerms) throws Exception {
        BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();
        String[] inputTokens = value.split("\\|");
        for (int i = 0; i < inputTokens.length; i++) {
            if (i == startPos) {
                // Same span copy as in getMultiSynonymQuery: i is left on endPos so the loop's i++
                // resumes after the span.
                String[] matchingTerms = new String[endPos - startPos + 1];
                //If we use the positions , then we have to collect the terms from startPos to endPos
                for (int k = 0; i <= endPos; k++) {
                    matchingTerms[k] = inputTokens[i++].trim();
                }
                i = i - 1;//In for loop, i++, so it will increment the i value again, will skipping some valid token
                Query matchingPosQuery = getSynonymExpansionPosQuery(field, boost, occur, matchingTerms, synonymTerms);
                finalQuery.add(matchingPosQuery, occur);
            } else {
                //We have to add tokens, which are not with positions
                finalQuery.add(getQuery(field, inputTokens[i].trim(), defaultBoost, false), occur);
            }
        }
        return finalQuery.build();
    }

    /**
     * A single value ignores boost and isSynonym and returns an unboosted term query.
     */
    private Query getBooleanQuery(String field, String[] values, float boost, BooleanClause.Occur occur, boolean isSynonym) {
        final BooleanQuery.Builder booleanQuery = new BooleanQuery.Builder();
        if (values.length > 1) {
            for (String value : values) {
                Query termQuery = getTermQuery(field, value, boost, isSynonym);
                booleanQuery.add(termQuery, occur);
            }
            return booleanQuery.build();
        } else {
            return getTermQuery(field, values[0], defaultBoost, false);
        }
    }

    /**
     * Values are used as given, without analysis, unlike the tokens passed through getQuery.
     */
    private Query getTermQuery(String field, String value, float boost, boolean isSynonym) {
        Query termQuery = new TermQuery(new Term(field, value));
        if (isSynonym) {
            boost = boost * 0.1f; //When we have single term as a synonym, the term's default boost will be 0.1
        }
        return boost == 1f ? termQuery : new BoostQuery(termQuery, boost);
    }

}
