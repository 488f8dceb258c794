/*
 * Criteria builder whose getOccur returns MUST, so the boolean branches of CriteriaQueryBuilder
 * require each listed value to match.
 */
package com.adventnet.dfs.lucene.l9xmlquerybuilders;

import org.apache.lucene.queryparser.xml.QueryBuilder;
import org.apache.lucene.search.BooleanClause;

public class ANDCriteriaQueryBuilder extends CriteriaQueryBuilder implements QueryBuilder{
  
    @Override
    BooleanClause.Occur getOccur(){
        return BooleanClause.Occur.MUST;
    }
    
}
