/*
 * Builds range queries from the fieldName, lowerTerm, upperTerm, includeLower, includeUpper and
 * boost attributes. Fields in the numeric map get a point range of their type, with exclusive
 * bounds converted to inclusive ones. Other fields, and any bound that fails to parse as a number,
 * get a lexicographic TermRangeQuery. The element-based getQuery only reads attributes and
 * delegates to the public overload.
 */
package com.adventnet.dfs.lucene.l9xmlquerybuilders;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.queryparser.xml.DOMUtils;
import org.apache.lucene.queryparser.xml.ParserException;
import org.apache.lucene.queryparser.xml.QueryBuilder;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.util.BytesRef;
import org.w3c.dom.Element;

public class RangeQueryBuilder implements QueryBuilder {
    private static final Log LOGGER = LogFactory.getLog("com.adventnet.zoho.search.querybuilder.xmlbuilders.RangeQueryBuilder");

    /**
     * The Integer cast in getQuery throws ClassCastException if a value here is not an Integer.
     */
    Map numericFieldsMap; //name -> numeric_type

    public RangeQueryBuilder(Map numericFieldsMap) {
        this.numericFieldsMap=numericFieldsMap;
    }

    public Query getQuery(Element element) throws ParserException {
        String field = DOMUtils.getAttributeWithInheritanceOrFail(element, "fieldName");
        String lowerTerm = DOMUtils.getAttributeOrFail(element, "lowerTerm");
        String upperTerm = DOMUtils.getAttributeOrFail(element, "upperTerm");
        // Both bounds default to inclusive when the attribute is absent.
        boolean lowerInclusive = DOMUtils.getAttribute(element, "includeLower", true);
        boolean upperInclusive = DOMUtils.getAttribute(element, "includeUpper", true);
        float boost = DOMUtils.getAttribute(element, "boost", 1.0F);
        boost = ExtendedCoreParser.getAbsBoost(boost);
        return getQuery(field,lowerTerm,upperTerm,lowerInclusive,upperInclusive,boost);
    }

    public Query getQuery(String field,String lowerTerm,String upperTerm,boolean lowerInclusive,boolean upperInclusive,float boost) throws ParserException {
        Query rangeQuery;
        try{
            if (numericFieldsMap.containsKey(field)){
                Integer type = (Integer) numericFieldsMap.get(field);
                // 1 = long, 2 = int, 3 = float, 4 = double
                if (type.intValue() == 1){
                    LOGGER.info("returning numeric long range query");
                    // Point ranges take inclusive bounds, so an exclusive bound moves by one:
                    // lower 5 exclusive becomes 6, and upper 10 exclusive becomes 9. addExact
                    // throws ArithmeticException instead of wrapping at the type limits, and that
                    // exception is not caught here.
                    rangeQuery=LongPoint.newRangeQuery(field,lowerInclusive?Long.parseLong(lowerTerm):java.lang.Math.addExact(Long.parseLong(lowerTerm),1L),upperInclusive?Long.parseLong(upperTerm):java.lang.Math.addExact(Long.parseLong(upperTerm),-1L));
                }
                else if(type.intValue() == 2){
                    LOGGER.info("returning numeric int range query");
                    rangeQuery=IntPoint.newRangeQuery(field,lowerInclusive?Integer.parseInt(lowerTerm):java.lang.Math.addExact(Integer.parseInt(lowerTerm),1),upperInclusive?Integer.parseInt(upperTerm):java.lang.Math.addExact(Integer.parseInt(upperTerm),-1));
                }
                else if(type.intValue() == 3){
                    LOGGER.info("returning numeric float range query");
                    // Floating types step to the adjacent representable value with nextUp or
                    // nextDown, so an exclusive lower bound of 1.5 starts just above 1.5.
                    rangeQuery=FloatPoint.newRangeQuery(field,lowerInclusive?Float.parseFloat(lowerTerm):FloatPoint.nextUp(Float.parseFloat(lowerTerm)),upperInclusive?Float.parseFloat(upperTerm):FloatPoint.nextDown(Float.parseFloat(upperTerm)));
                }
                else if(type.intValue() == 4){
                    LOGGER.info("returning numeric double range query");
                    rangeQuery=DoublePoint.newRangeQuery(field,lowerInclusive?Double.parseDouble(lowerTerm):DoublePoint.nextUp(Double.parseDouble(lowerTerm)),upperInclusive?Double.parseDouble(upperTerm):DoublePoint.nextDown(Double.parseDouble(upperTerm)));
                }
                else {
                    // Not caught by the NumberFormatException handler, so it reaches the caller.
                    throw new org.apache.lucene.queryparser.xml.ParserException("Unsupported Numeric Type");
                }
            }
            else{
                LOGGER.debug("forming term range query");
                rangeQuery =new TermRangeQuery(field,new BytesRef(lowerTerm),new BytesRef(upperTerm),lowerInclusive,upperInclusive);
            }
            return boost==1.0f?rangeQuery:new BoostQuery(rangeQuery,boost);
        } catch (NumberFormatException nfe){
            LOGGER.info("returning term range query",nfe);
            return new TermRangeQuery(field,new BytesRef(lowerTerm),new BytesRef(upperTerm),lowerInclusive,upperInclusive);
        }
    }
}
