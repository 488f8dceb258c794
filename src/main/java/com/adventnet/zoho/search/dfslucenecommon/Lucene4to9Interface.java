/*
 * Declares the Lucene operations the search code needs, so callers can work against either of two
 * Lucene implementations. These operations cover similarities, analyzers, query parsers, opening
 * directories and readers, setting up index writers and building fields. getInstance picks the
 * implementation by version string and loads it by reflection, so this interface names neither
 * implementation class at compile time.
 */
package com.adventnet.zoho.search.dfslucenecommon;

import com.adventnet.zoho.search.lucene.luceneinterface.BooleanQueryInterface;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Map;

import javax.crypto.Cipher;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.store.Directory;
import org.json.JSONObject;

public interface Lucene4to9Interface {
    /**
     * Only the exact string l4 selects the Lucene 4 class; any other value gets the Lucene 9
     * class, and a null version throws NullPointerException. Each call builds a new instance, and
     * a missing class or a failed construction surfaces as the declared Exception.
     */
    static Lucene4to9Interface getInstance(String luceneVersion) throws Exception {
        if (luceneVersion.equals("l4")) {
            return (Lucene4to9Interface) Class.forName("com.adventnet.zoho.search.dfslucene4.Lucene4Impl").newInstance();
        }
        return (Lucene4to9Interface) Class.forName("com.adventnet.zoho.search.dfslucene9.Lucene9Impl").newInstance();
    }

    public Similarity getDefaultSimilarity();

    public Similarity getClassicSimilarity();

    public Similarity getSimilarityWithoutLengthNorm();

    public Similarity getEqualScoreSimilarity();

    public Similarity getResolverSimilarity();

    public Similarity getEqualScoreWithLengthNormSimilarity();

    public BooleanQueryInterface getBooleanQuery();

    public Analyzer getZSAnalyzer(boolean applyEmailFilter, boolean indexEmailFilter) throws Exception;

    /**
     * The EAR analyzers take a Cipher in addition to the filter flags of their plain counterparts.
     */
    public Analyzer getEARAnalyzer(Cipher earCipher, boolean applyEmailFilter, boolean indexEmailFilter) throws Exception;

    public Analyzer getEARCaseInSensitiveKeywordAnalyzer(Cipher earCipher);

    public Analyzer getEARKeywordAnalyzer(Cipher earCipher);

    public Analyzer getCaseInSensitiveKeywordAnalyzer();

    public Analyzer getClassicAnalyzer(StringReader reader) throws IOException;

    public Analyzer getCustomPayloadAnalyzer();

    public Analyzer getCustomAnalyzer(Cipher earCipher, Map fieldAnalyzerData) throws Exception;

    public QueryParser getQueryParser(String analysisField, Analyzer analyzer);

    public Directory NIOFSDirectoryOpen(String absolutePath) throws IOException;

    /**
     * The FieldPreprocessor passed in offers the EAR and edge-gram field checks and the query
     * encryption defined in that class.
     */
    public QueryParser getLucene30ExtendedQueryParser(String field, Analyzer analyzer, Map fieldMap, Map fieldAnalyzerData, JSONObject scoringDataObj, int moduleId, FieldPreprocessor fieldPreprocessor);

    public IndexReader getIndexReaderFromWriter(IndexWriter indexWriter) throws IOException;

    public IndexReader getIndexReaders(String absolutePath) throws IOException;

    /**
     * Varargs lets callers pass one reader or several in a single call.
     */
    public void addIndexesToIndexWriter(IndexWriter writer, IndexReader... readers) throws IOException;

    public int getNumDocs(IndexWriter indexWriter);

    Field formField(String fieldName, String fieldValue, Field.Store store, int indexingType) throws Exception;

    Field getFieldForStreamReader(String fieldName, InputStreamReader fieldValue);

    /**
     * The index type is returned as Object because its concrete type depends on the
     * implementation; getField takes that same value back as indexType.
     */
    Object getIndexType(int indexingType);

    FieldType getFieldType(int indexingType, int storeFlag);

    Field getField(String fieldName, String fieldValue, Field.Store storeFlag, Object indexType);

    Field getTimeField(String name, String value, Field.Store store, int indexFlag) throws Exception;

    IndexWriterConfig getIndexWriterConfig(Analyzer analyzer);

    IndexReader getMMapDirectoryReader(String absolutePath) throws Exception;

    int getTotalHits(TopDocs tophit);

    public Analyzer getSemiColonAnalyzer();

    Analyzer getEdgeGramAnalyzer(boolean applyEmailFilter, boolean indexEmailFilter) throws Exception;

    Analyzer getEAREdgeGramAnalyzer(Cipher earCipher, boolean applyEmailFilter, boolean indexEmailFilter) throws Exception;

    Analyzer getEdgeThreeGramAnalyzer(boolean applyEmailFilter) throws Exception;

    Analyzer getEarEdgeGramMigrationAnalyzer(Cipher earCipher, boolean applyEmailFilter, boolean indexEmailFilter) throws Exception;

    Analyzer getEarMigrationAnalyzer(Cipher earCipher, boolean applyEmailFilter, boolean indexEmailFilter) throws Exception;

    Analyzer getPlainTextEarEdgeGramMigrationAnalyzer(Cipher earCipher, boolean applyEmailFilter, boolean indexEmailFilter) throws Exception;
}
