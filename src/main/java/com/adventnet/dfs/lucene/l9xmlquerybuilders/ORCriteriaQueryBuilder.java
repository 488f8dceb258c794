/*
 * Criteria builder whose getOccur returns SHOULD, so CriteriaQueryBuilder adds each listed value
 * as an optional clause.
 */
package com.adventnet.dfs.lucene.l9xmlquerybuilders;

import org.apache.lucene.queryparser.xml.QueryBuilder;
import org.apache.lucene.search.BooleanClause;

public class ORCriteriaQueryBuilder extends CriteriaQueryBuilder implements QueryBuilder {

    @Override
    BooleanClause.Occur getOccur() {
        return BooleanClause.Occur.SHOULD;
    }
}
