/*
 * Parses an XML query stream into a Lucene Query by registering custom builders on CoreParser's
 * query factory, keyed by element tag name. parse builds a DOM with the DocumentBuilder from
 * SecurityUtil and hands the root element to getQuery, which dispatches on the tag. Composite
 * builders receive the same queryFactory, so nested elements dispatch through this table too.
 * getAbsBoost is the shared boost clamp the builders call before wrapping in BoostQuery.
 */
package com.adventnet.dfs.lucene.l9xmlquerybuilders;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.zoho.search.dfs.VectorLogsParams;
import com.adventnet.zoho.search.dfslucenecommon.FieldPreprocessor;

import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.queryparser.xml.CoreParser;
import org.apache.lucene.queryparser.xml.ParserException;
import org.apache.lucene.queryparser.xml.builders.BooleanQueryBuilder;
import org.apache.lucene.queryparser.xml.builders.DisjunctionMaxQueryBuilder;
import org.apache.lucene.search.Query;
import org.w3c.dom.Document;

public class ExtendedCoreParser extends CoreParser {

    public ExtendedCoreParser(String defaultField, Analyzer analyzer, QueryParser parser, int noOfResults, Map numericFieldsMap, FieldPreprocessor fieldPreprocessor,PayloadQueryFields payloadQueryFields,SynonymFieldProcessor synonymFieldProcessor,VectorLogsParams vectorLogsParams) {
        // super must run first because it creates queryFactory with its default builders, which
        // the calls below extend; adding a builder under a tag that is already registered replaces
        // the earlier one.
        super(defaultField, analyzer);
        queryFactory.addBuilder("PhraseQuery", new PhraseQueryBuilder(fieldPreprocessor));
        queryFactory.addBuilder("WildcardQuery", new WildcardQueryBuilder());
        queryFactory.addBuilder("PrefixQuery", new PrefixQueryBuilder(fieldPreprocessor));
        queryFactory.addBuilder("FuzzyQuery", new FuzzyQueryBuilder(fieldPreprocessor));
        queryFactory.addBuilder("TermRangeQuery", new TermRangeQueryBuilder());
        queryFactory.addBuilder("ANDCriteriaQuery", new ANDCriteriaQueryBuilder());
        queryFactory.addBuilder("ORCriteriaQuery", new ORCriteriaQueryBuilder());
        queryFactory.addBuilder("RangeQuery", new RangeQueryBuilder(numericFieldsMap));
        queryFactory.addBuilder("TermQuery", new TermQueryBuilder(numericFieldsMap, fieldPreprocessor,payloadQueryFields));
        queryFactory.addBuilder("SynonymQuery", new SynonymQueryBuilder(synonymFieldProcessor, fieldPreprocessor));
        // Composite builders hold a reference to queryFactory rather than a snapshot, so at parse
        // time they also see builders registered after them, such as ConstantScoreQuery.
        queryFactory.addBuilder("BooleanQuery", new BooleanQueryBuilder(queryFactory));
        // Only the vector builder receives the classic parser, the result count and the vector log
        // settings.
        queryFactory.addBuilder("KnnVec", new VectorQueryBuilder(queryFactory, parser,vectorLogsParams, noOfResults));
        queryFactory.addBuilder("DisJunctionMaxQuery", new DisjunctionMaxQueryBuilder(queryFactory));
        queryFactory.addBuilder("MatchAllDocsQuery", new MatchAllDocsQueryBuilder());
        queryFactory.addBuilder("rBooleanQN", new ResolverBooleanQueryBuilder(queryFactory));
        queryFactory.addBuilder("rFuzzyQN", new ResolverFuzzyQueryBuilder(fieldPreprocessor));
        queryFactory.addBuilder("rTermQN", new ResolverTermQueryBuilder(numericFieldsMap, fieldPreprocessor, payloadQueryFields));
        queryFactory.addBuilder("eqBooleanQN", new EqualScoreBooleanQueryBuilder(queryFactory));
        queryFactory.addBuilder("eqFuzzyQN", new EqualScoreFuzzyQueryBuilder(fieldPreprocessor));
        queryFactory.addBuilder("eqTermQN", new EqualScoreTermQueryBuilder(numericFieldsMap, fieldPreprocessor, payloadQueryFields));
        queryFactory.addBuilder("ConstantScoreQuery", new ConstantScoreQueryBuilder(queryFactory));
        queryFactory.addBuilder("NumericRangeQuery", new NumericRangeQueryBuilder());
    }

    @Override
    public Query parse(InputStream xmlStream) throws ParserException {
        // The document root must use a registered tag; otherwise the factory dispatch raises
        // ParserException.
        return getQuery(parseXML(xmlStream).getDocumentElement());
    }

    /**
     * Static, so callers can get a DOM without a parser instance. Failures in creating the builder
     * and in parsing are wrapped in ParserException with different messages, so the failing stage
     * is visible; the stream is not closed here.
     */
    public static Document parseXML(InputStream pXmlFile) throws ParserException {
        DocumentBuilder db = null;
        Document doc = null;
        try {
            db = SecurityUtil.getDocumentBuilder();
        } catch (Exception se) {
            throw new ParserException("XML Parser configuration error", se);
        }
        try {
            doc = db.parse(pXmlFile);
        } catch (Exception se) {
            throw new ParserException("Error parsing XML stream:", se);
        }

        return doc;
    }

    public static float getAbsBoost(float boost) {
        // Clamps negatives to 0 and leaves other values as they are: -2.5 becomes 0 and 3 stays 3,
        // while NaN passes through because NaN < 0 is false.
        if (boost < 0.0f) {
            boost = 0.0f;
        }
        return boost;
    }

}
