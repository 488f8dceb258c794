/*
 * Produces highlighted summary snippets for the top hits of a search with Lucene's
 * UnifiedHighlighter. The query, field list and pre and post tags are fixed at construction.
 * getResult parses the summary query and asks the highlighter for up to three passages per field.
 * The inner formatter wraps matches in the configured tags.
 */
package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.util.SearchDFSConstants;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.uhighlight.DefaultPassageFormatter;
import org.apache.lucene.search.uhighlight.PassageFormatter;
import org.apache.lucene.search.uhighlight.UnifiedHighlighter;

public class LuceneSummaryProvider {
    private static final Log LOGGER = LogFactory.getLog(LuceneSummaryProvider.class.getName());
    private boolean fetchSummary;
    private ArrayList summaryFields;
    private String summaryQuery;
    private SearchDFSConstants.HighlightTag highlightTag;

    public LuceneSummaryProvider(boolean fetchSummary, ArrayList summaryFields, String summaryQuery, SearchDFSConstants.HighlightTag highlightTag) {
        this.fetchSummary = fetchSummary;
        this.summaryFields = summaryFields;
        this.summaryQuery = summaryQuery;
        this.highlightTag = highlightTag;
    }

    /**
     * Returns a map from each summary field to one snippet string per document in topDocs, in hit
     * order. It returns null when summaries are disabled, the field list is null or empty, or
     * anything throws, including a parse error in the summary query.
     */
    public Map<String, String[]> getResult(QueryParser parser, IndexSearcher searcher, Analyzer analyzer, TopDocs topDocs) {
        try {
            if ((fetchSummary) && (summaryFields != null) && (summaryFields.size() > 0)) {
                Query fetchSummaryQuery = parser.parse(this.summaryQuery);
                String[] highlightFields = (String[]) summaryFields.toArray(new String[summaryFields.size()]);
                int[] fragmentSizes = new int[summaryFields.size()];
                for (int i = 0; i < fragmentSizes.length; i++) {
                    // Three passages are requested for every field.
                    fragmentSizes[i] = 3;
                }
                ZSPostingsHighlighter highlighter = new ZSPostingsHighlighter(searcher, analyzer, highlightTag);
                return highlighter.highlightFields(highlightFields, fetchSummaryQuery, topDocs, fragmentSizes);
            }
        } catch (Exception e) {
            LOGGER.info("Exception in getting highlighted summary ", e);
        }

        return null;
    }

    /**
     * Joins passages with "... " and passes false as the escape flag, so text is emitted without
     * HTML escaping.
     */
    public class ZSDefaultPassageFormatter extends DefaultPassageFormatter {
        public ZSDefaultPassageFormatter(SearchDFSConstants.HighlightTag highlightTag) {
            super(highlightTag.getPreTag(), highlightTag.getPostTag(), "... ", false);
        }
    }

    /**
     * A non-static inner class, so it needs an enclosing LuceneSummaryProvider instance. It
     * overrides only the formatter, which it applies to every field.
     */
    public class ZSPostingsHighlighter extends UnifiedHighlighter {
        private SearchDFSConstants.HighlightTag highlightTag;

        public ZSPostingsHighlighter(IndexSearcher searcher, Analyzer analyzer, SearchDFSConstants.HighlightTag highlightTag) {
            super(searcher, analyzer);
            this.highlightTag = highlightTag;
        }


        @Override
        protected PassageFormatter getFormatter(String field)
        {
            return new ZSDefaultPassageFormatter(this.highlightTag);
        }
    }
}
