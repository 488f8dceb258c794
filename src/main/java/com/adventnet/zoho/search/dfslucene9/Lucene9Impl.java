/*
 * Supplies the Lucene 9 objects that other code asks for through Lucene4to9Interface:
 * similarities, analyzers, query parsers, directories, readers, writer configs and index fields.
 * It has no fields, and each getter builds a new object on every call. Fields come in two shapes.
 * formField, getFieldForStreamReader and getTimeField build a FieldType per call. getIndexType and
 * getFieldType return frozen types that getField copies before setting the store flag.
 * getCustomAnalyzer turns a map of component names and parameters into an analyzer, and with a
 * cipher it adds encryption after every other filter.
 */
package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.dfslucenecommon.FieldPreprocessor;
import com.adventnet.zoho.search.dfslucenecommon.Lucene4to9Interface;
import com.adventnet.zoho.search.lucene.l9.Lucene9BooleanQuery;
import com.adventnet.zoho.search.lucene.luceneinterface.BooleanQueryInterface;
import com.adventnet.zoho.search.util.EARFilter;
import com.adventnet.zoho.search.util.L9EARCaseInsenstiveKeywordAnalyzer;
import com.adventnet.zoho.search.util.L9EARKeywordAnalyzer;
import com.adventnet.zoho.search.util.L9EARZohoSearchAnalyzer;
import com.adventnet.zoho.search.util.L9ZSResourceLoader;
import com.adventnet.zoho.search.util.L9ZohoSearchAnalyzer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.AnalyzerWrapper;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.classic.ClassicAnalyzer;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.custom.CustomAnalyzer;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.CodecReader;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.similarities.ClassicSimilarity;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.MMapDirectory;
import org.apache.lucene.store.NIOFSDirectory;
import org.json.JSONObject;

/**
 * The Lucene 9 side of Lucene4to9Interface: analyzers, similarities, fields, readers and query
 * parsers. Also loaded by name through Lucene4to9Interface.getInstance, so it keeps a public
 * no-argument constructor. The EAR analyzers are built with an empty stopword list, as the plain
 * ones are.
 */
public class Lucene9Impl implements Lucene4to9Interface {

	public Lucene9Impl() {
	}

	/**
	 * The searcher's own default, BM25.
	 */
	@Override
	public Similarity getDefaultSimilarity() {
		return IndexSearcher.getDefaultSimilarity();
	}

	@Override
	public Similarity getClassicSimilarity() {
		// TF-IDF scoring, with ClassicSimilarity's own length norm.
		return new ClassicSimilarity();
	}

	@Override
	public Similarity getSimilarityWithoutLengthNorm() {
		// With lengthNorm fixed at 1, a match scores the same in a one-word field as in a
		// hundred-word field.
		return new ClassicSimilarity() {
			@Override
			public float lengthNorm(int length) {
				return 1;
			}
		};
	}

	@Override
	public Similarity getEqualScoreSimilarity() {
		return new L9EqualScoreSimilarity();
	}

	@Override
	public Similarity getResolverSimilarity() {
		return new L9ResolverSimilarity();
	}

	/**
	 * L9EqualScoreSimilarity's tf and idf with ClassicSimilarity's length norm.
	 */
	@Override
	public Similarity getEqualScoreWithLengthNormSimilarity() {
		return new L9EqualScoreSimilarity() {
			@Override
			public float lengthNorm(int length) {
				// Example: a field of 4 terms gets 1/sqrt(4) = 0.5, and one of 16 terms gets 0.25,
				// so matches in shorter fields score higher.
				return (float) (1.0 / Math.sqrt(length));
			}
		};
	}

	@Override
	public BooleanQueryInterface getBooleanQuery() {
		// A new, empty clause holder per call, since Lucene9BooleanQuery collects clauses in
		// itself.
		return new Lucene9BooleanQuery();
	}

	@Override
	public Analyzer getZSAnalyzer(boolean applyEmailFilter, boolean indexEmailFilter) throws Exception {
		return new L9ZohoSearchAnalyzer(applyEmailFilter, indexEmailFilter);
	}

	@Override
	public Analyzer getEARAnalyzer(Cipher earCipher, boolean applyEmailFilter, boolean indexEmailFilter) throws Exception {
		return new L9EARZohoSearchAnalyzer(new StringReader(""), earCipher, applyEmailFilter, indexEmailFilter);
	}

	@Override
	public Analyzer getEARCaseInSensitiveKeywordAnalyzer(Cipher earCipher) {
		return new L9EARCaseInsenstiveKeywordAnalyzer(earCipher);
	}

	@Override
	public Analyzer getEARKeywordAnalyzer(Cipher earCipher) {
		return new L9EARKeywordAnalyzer(earCipher);
	}

	/**
	 * The whole value as one lower-cased token; query terms are lower-cased too.
	 */
	@Override
	public Analyzer getCaseInSensitiveKeywordAnalyzer() {
		return new Analyzer() {
			@Override
			protected TokenStreamComponents createComponents(String fieldName) {
				KeywordTokenizer source = new KeywordTokenizer();
				// KeywordTokenizer emits the whole input as one token, and LowerCaseFilter
				// lower-cases it, so "Foo Bar" is indexed as "foo bar".
				return new TokenStreamComponents(source, new LowerCaseFilter(source));
			}

			@Override
			protected TokenStream normalize(String fieldName, TokenStream in) {
				return new LowerCaseFilter(in);
			}
		};
	}

	/**
	 * The reader holds the stopwords.
	 */
	@Override
	public Analyzer getClassicAnalyzer(StringReader reader) throws IOException {
		return new ClassicAnalyzer(reader);
	}

	@Override
	public Analyzer getCustomPayloadAnalyzer() {
		return new CustomPayloadAnalyzer();
	}

	/**
	 * Builds a Lucene CustomAnalyzer from the analyzer data, whose components are named as Lucene's
	 * analysis factories are, each with optional string parameters:
	 * {"charfilters": [{"name": "htmlStrip"}], "tokenizer": {"name": "standard"}, "filters":
	 * [{"name": "lowercase"}, {"name": "stop", "params": {"words": "stop.txt"}}], "resources":
	 * {"stop.txt": "a\nthe"}}. Only "tokenizer" is required. Files the parameters name are read
	 * from "resources". With a cipher, EARFilter encrypts every term last.
	 */
	@Override
	public Analyzer getCustomAnalyzer(Cipher earCipher, Map fieldAnalyzerData) throws Exception {
		// The map is built on every call, so each analyzer gets its own streams.
		Map<String, InputStream> resources = new HashMap<>();
		Map<?, ?> files = (Map<?, ?>) fieldAnalyzerData.getOrDefault("resources", Collections.emptyMap());
		// Names and contents go through String.valueOf, so a non-string value is stored as its
		// text and encoded as UTF-8.
		files.forEach((name, text) -> resources.put(String.valueOf(name), new ByteArrayInputStream(String.valueOf(text).getBytes(StandardCharsets.UTF_8))));
		CustomAnalyzer.Builder builder = CustomAnalyzer.builder(new L9ZSResourceLoader(resources));
		// A missing "charfilters" or "filters" key gives an empty list. A value of another type
		// fails the cast with ClassCastException.
		for (Map<?, ?> charFilter : (List<Map<?, ?>>) fieldAnalyzerData.getOrDefault("charfilters", Collections.emptyList())) {
			// Components are added in list order, and that order is the order of the analysis
			// chain.
			builder.addCharFilter(String.valueOf(charFilter.get("name")), getComponentParams(charFilter));
		}
		// Without a "tokenizer" entry this is null, and the next line fails with
		// NullPointerException.
		Map<?, ?> tokenizer = (Map<?, ?>) fieldAnalyzerData.get("tokenizer");
		builder.withTokenizer(String.valueOf(tokenizer.get("name")), getComponentParams(tokenizer));
		for (Map<?, ?> filter : (List<Map<?, ?>>) fieldAnalyzerData.getOrDefault("filters", Collections.emptyList())) {
			// A name no factory has, or a parameter its factory does not take, makes the builder
			// throw.
			builder.addTokenFilter(String.valueOf(filter.get("name")), getComponentParams(filter));
		}
		Analyzer analyzer = builder.build();
		// Without a cipher the built analyzer is returned as it is, and terms stay plain.
		if (earCipher == null) {
			return analyzer;
		}
		// The wrapper takes the wrapped analyzer's reuse strategy, so components are cached per
		// field or globally just as they would be without it.
		return new AnalyzerWrapper(analyzer.getReuseStrategy()) {
			@Override
			protected Analyzer getWrappedAnalyzer(String fieldName) {
				return analyzer;
			}

			@Override
			protected TokenStreamComponents wrapComponents(String fieldName, TokenStreamComponents components) {
				// The tokenizer stays the source, and EARFilter is appended after the whole
				// configured chain, so every filter sees plain text and only the final terms are
				// encrypted.
				return new TokenStreamComponents(components.getSource(), new EARFilter(components.getTokenStream(), earCipher));
			}
		};
	}

	/**
	 * A new mutable map each time, since the factories remove the parameters they use.
	 */
	private static Map<String, String> getComponentParams(Map<?, ?> component) {
		Map<String, String> params = new HashMap<>();
		Map<?, ?> given = (Map<?, ?>) component.get("params");
		if (given != null) {
			// Values become strings, so a number 3 is passed as "3".
			given.forEach((key, value) -> params.put(String.valueOf(key), String.valueOf(value)));
		}
		return params;
	}

	@Override
	public QueryParser getQueryParser(String analysisField, Analyzer analyzer) {
		// Terms without a field prefix search analysisField, analyzed with the given analyzer.
		return new QueryParser(analysisField, analyzer);
	}

	@Override
	public Directory NIOFSDirectoryOpen(String absolutePath) throws IOException {
		return NIOFSDirectory.open(Paths.get(absolutePath));
	}

	@Override
	public QueryParser getLucene30ExtendedQueryParser(String field, Analyzer analyzer, Map fieldMap, Map fieldAnalyzerData, JSONObject scoringDataObj, int moduleId, FieldPreprocessor fieldPreprocessor) {
		return new ExtendedQueryParser(field, analyzer, fieldMap, fieldAnalyzerData, scoringDataObj, moduleId, fieldPreprocessor);
	}

	/**
	 * A near-real-time reader that applies deletes without writing them.
	 */
	@Override
	public IndexReader getIndexReaderFromWriter(IndexWriter indexWriter) throws IOException {
		// The reader sees changes the writer has not committed. The caller owns it and must close
		// it.
		return DirectoryReader.open(indexWriter, true, false);
	}

	@Override
	public IndexReader getIndexReaders(String absolutePath) throws IOException {
		// Opens the last commit in the directory. Uncommitted changes of a live writer are not
		// seen.
		return DirectoryReader.open(new NIOFSDirectory(Paths.get(absolutePath)));
	}

	/**
	 * Every segment of the readers must be a CodecReader; each reader's segments are added in one
	 * call.
	 */
	@Override
	public void addIndexesToIndexWriter(IndexWriter writer, IndexReader... readers) throws IOException {
		for (IndexReader reader : readers) {
			List<LeafReaderContext> leaves = reader.leaves();
			CodecReader[] codecReaders = new CodecReader[leaves.size()];
			for (int i = 0; i < codecReaders.length; i++) {
				// A leaf that is not a CodecReader fails here with ClassCastException before
				// anything from this reader is added.
				codecReaders[i] = (CodecReader) leaves.get(i).reader();
			}
			// The readers stay open and still belong to the caller. The writer copies their
			// segments.
			writer.addIndexes(codecReaders);
		}
	}

	/**
	 * Counts deleted documents not yet merged away.
	 */
	@Override
	public int getNumDocs(IndexWriter indexWriter) {
		// Example: 10 documents added and 2 deleted but not yet merged away gives 10.
		return indexWriter.getDocStats().maxDoc;
	}

	/**
	 * Type 1 indexes analysed tokens, type 2 the whole value as one token; both with positions.
	 */
	@Override
	public Field formField(String fieldName, String fieldValue, Field.Store store, int indexingType) throws Exception {
		// Types other than 1 and 2 are rejected before any FieldType is built.
		if (indexingType != 1 && indexingType != 2) {
			throw new Exception("Unconfigured type");
		}
		FieldType fieldType = new FieldType();
		// Only Field.Store.YES stores. Any other store value leaves the field unstored.
		fieldType.setStored(store.equals(Field.Store.YES));
		fieldType.setTokenized(indexingType == 1);
		// Type 2 is untokenized, so one term is indexed per value, while positions are still kept.
		fieldType.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
		return new Field(fieldName, fieldValue, fieldType);
	}

	/**
	 * Analysed with positions, not stored.
	 */
	@Override
	public Field getFieldForStreamReader(String fieldName, InputStreamReader fieldValue) {
		FieldType fieldType = new FieldType();
		fieldType.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
		// Not stored: a Field with a Reader value cannot be stored, and Lucene's Field constructor
		// rejects such a type.
		fieldType.setTokenized(true);
		return new Field(fieldName, fieldValue, fieldType);
	}

	/**
	 * The unstored FieldType of the indexing type, which getField takes back.
	 */
	@Override
	public Object getIndexType(int indexingType) {
		// A store flag of 0 makes the type unstored. getField sets storing on its own copy,
		// because this type is frozen.
		return getFieldType(indexingType, 0);
	}

	/**
	 * Index types: 0 not indexed, 1 analysed, 2 and 5 one token, 3 analysed without norms, 4 one
	 * token without norms, 6 analysed with offsets; any other analysed. Any storeFlag but 0 stores.
	 * The type is frozen.
	 */
	@Override
	public FieldType getFieldType(int indexingType, int storeFlag) {
		FieldType fieldType = new FieldType();
		switch (indexingType) {
			case 0 -> fieldType.setIndexOptions(IndexOptions.NONE);
			// Example: type 6 gets positions and offsets, stays tokenized and keeps norms. Type 4
			// gets positions, is not tokenized and omits norms.
			case 6 -> fieldType.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS);
			default -> fieldType.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
		}
		// Types 2, 4 and 5 index the whole value as a single term.
		fieldType.setTokenized(indexingType != 2 && indexingType != 4 && indexingType != 5);
		fieldType.setOmitNorms(indexingType == 3 || indexingType == 4);
		fieldType.setStored(storeFlag != 0);
		// Once frozen, the type cannot be changed by anyone it is shared with. getField copies it
		// instead.
		fieldType.freeze();
		return fieldType;
	}

	@Override
	public Field getField(String fieldName, String fieldValue, Field.Store storeFlag, Object indexType) {
		// The copy is unfrozen, so the store flag can be set. An indexType that is not a FieldType
		// fails the cast.
		FieldType fieldType = new FieldType((FieldType) indexType);
		fieldType.setStored(storeFlag.equals(Field.Store.YES));
		return new Field(fieldName, fieldValue, fieldType);
	}

	/**
	 * Only indexFlag 2 is supported: one token, documents only, with norms.
	 */
	@Override
	public Field getTimeField(String name, String value, Field.Store store, int indexFlag) throws Exception {
		if (indexFlag != 2) {
			throw new Exception("Unconfigured FIeld");
		}
		FieldType fieldType = new FieldType();
		fieldType.setStored(store.equals(Field.Store.YES));
		fieldType.setTokenized(false);
		// DOCS keeps no frequencies or positions, so phrase queries cannot run on this field.
		fieldType.setIndexOptions(IndexOptions.DOCS);
		return new Field(name, value, fieldType);
	}

	@Override
	public IndexWriterConfig getIndexWriterConfig(Analyzer analyzer) {
		// Default settings; only the analyzer is set.
		return new IndexWriterConfig(analyzer);
	}

	@Override
	public IndexReader getMMapDirectoryReader(String absolutePath) throws Exception {
		// The directory's files are memory-mapped for reading. The caller owns the returned
		// reader.
		return DirectoryReader.open(MMapDirectory.open(Paths.get(absolutePath)));
	}

	/**
	 * The hit count, capped at Integer.MAX_VALUE.
	 */
	@Override
	public int getTotalHits(TopDocs tophit) {
		// totalHits.value is a long, so 3,000,000,000 hits reports 2,147,483,647. When the
		// relation is a lower bound, the bound itself is returned.
		return (int) Math.min(tophit.totalHits.value, Integer.MAX_VALUE);
	}

	@Override
	public Analyzer getSemiColonAnalyzer() {
		return new SemiColonAnalyzer();
	}

	@Override
	public Analyzer getEdgeGramAnalyzer(boolean applyEmailFilter, boolean indexEmailFilter) throws Exception {
		return new L9EdgeGramAnalyzer(applyEmailFilter, indexEmailFilter);
	}

	@Override
	public Analyzer getEAREdgeGramAnalyzer(Cipher earCipher, boolean applyEmailFilter, boolean indexEmailFilter) throws Exception {
		return new L9EAREdgeGramAnalyzer(new StringReader(""), earCipher, applyEmailFilter, indexEmailFilter);
	}

	@Override
	public Analyzer getEdgeThreeGramAnalyzer(boolean applyEmailFilter) throws Exception {
		return new L9EdgeThreeGramAnalyzer(applyEmailFilter);
	}

	@Override
	public Analyzer getEarEdgeGramMigrationAnalyzer(Cipher earCipher, boolean applyEmailFilter, boolean indexEmailFilter) throws Exception {
		return new L9EAREdgeGramMigrationAnalyzer(new StringReader(""), earCipher, applyEmailFilter, indexEmailFilter);
	}

	@Override
	public Analyzer getEarMigrationAnalyzer(Cipher earCipher, boolean applyEmailFilter, boolean indexEmailFilter) throws Exception {
		return new L9EARMigrationAnalyzer(new StringReader(""), earCipher, applyEmailFilter, indexEmailFilter);
	}

	@Override
	public Analyzer getPlainTextEarEdgeGramMigrationAnalyzer(Cipher earCipher, boolean applyEmailFilter, boolean indexEmailFilter) throws Exception {
		return new L9PlainTextEAREdgeGramMigrationAnalyzer(new StringReader(""), earCipher, applyEmailFilter, indexEmailFilter);
	}
}
