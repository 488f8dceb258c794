/*
 * Maps stored integer analyzer codes to analyzer kinds, and for each kind builds a Lucene Analyzer
 * through one of three getAnalyzer overloads while the other two return null. Kinds whose
 * isEARAnalyzer is true answer the overload taking a Cipher and the two flags, except
 * EAR_CUSTOM_ANALYZER, which like CUSTOM_ANALYZER answers the Cipher-plus-options overload; the
 * remaining kinds answer the flag-only overload. Only the keyword and whitespace kinds construct
 * Lucene analyzers directly, and every other kind delegates to the supplied Lucene4to9Interface. A
 * static map filled once at class initialization backs the code lookups, so callers resolve a code
 * first and must then call the overload that kind answers.
 */
package com.adventnet.zoho.search.dfslucenecommon;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;

/**
 * Codes are unique but do not follow declaration order (code 5 is declared before code 4, and the
 * custom kinds use 100 and 101 before 8 appears), so lookups must go through the code map and
 * never through ordinal().
 */
public enum Analyzers {
    /**
     * Forwards both flags unchanged to the interface's ZS factory; a caller that passes an
     * encrypter reaches one of the other overloads and gets null instead of an analyzer.
     */
    ZOHO_SEARCH_ANALYZER(0){
        @Override
        public boolean isEARAnalyzer() {
            return false;
        }

        @Override
        public boolean isPayloadAnalyzer() {
            return false;
        }

        @Override
        public Analyzer getAnalyzer(boolean enableOldEmailFormat,boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int) throws Exception {
            return  lucene4to9Int.getZSAnalyzer(enableOldEmailFormat,applyAnalyzerSupport);
        }
        @Override
        public Analyzer getAnalyzer(Cipher encrypter, boolean enableOldEmailFormat, boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int) throws Exception {
            return null;
        }
        @Override
        public Analyzer getAnalyzer(Cipher encrypter, Map customAnalyzerOptions, Lucene4to9Interface lucene4to9Int) throws Exception {
            return null;
        }
    },
    /**
     * Creates a new KeywordAnalyzer on every call without dereferencing lucene4to9Int, so both
     * flags are ignored and a null interface does not fail on this path.
     */
    KEYWORD_ANALYZER(1){
        @Override
        public boolean isEARAnalyzer() {
            return false;
        }

        @Override
        public boolean isPayloadAnalyzer() {
            return false;
        }

        @Override
        public Analyzer getAnalyzer(boolean enableOldEmailFormat,boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int){
            return new KeywordAnalyzer();
        }

        @Override
        public Analyzer getAnalyzer(Cipher encrypter, boolean enableOldEmailFormat,boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int){
            return null;
        }

        @Override
        public Analyzer getAnalyzer(Cipher encrypter, Map customAnalyzerOptions, Lucene4to9Interface lucene4to9Int) throws Exception {
            return null;
        }
    },
    /**
     * Calls the interface with no arguments, so neither the email-format flag nor the
     * analyzer-support flag changes the result.
     */
    CASE_INSENSITIVE_ANALYZER(2){
        @Override
        public boolean isEARAnalyzer() {
            return false;
        }

        @Override
        public boolean isPayloadAnalyzer() {
            return false;
        }

        @Override
        public Analyzer getAnalyzer(boolean enableOldEmailFormat, boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int) throws Exception {
            return lucene4to9Int.getCaseInSensitiveKeywordAnalyzer();
        }

        @Override
        public Analyzer getAnalyzer(Cipher encrypter, boolean enableOldEmailFormat,boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int){
            return null;
        }
        @Override
        public Analyzer getAnalyzer(Cipher encrypter, Map customAnalyzerOptions, Lucene4to9Interface lucene4to9Int) throws Exception {
            return null;
        }
    },
    /**
     * Encrypter and both flags all reach the interface; the flag-only overload returns null for
     * this kind, so the caller must supply a Cipher.
     */
    EAR_ANALYZER(3){
        @Override
        public boolean isEARAnalyzer() {
            return true;
        }

        @Override
        public boolean isPayloadAnalyzer() {
            return false;
        }

        @Override
        public Analyzer getAnalyzer(boolean enableOldEmailFormat,boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int){
            return null;
        }
        @Override
        public Analyzer getAnalyzer(Cipher encrypter, boolean enableOldEmailFormat,boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int) throws Exception {
            return lucene4to9Int.getEARAnalyzer(encrypter,enableOldEmailFormat,applyAnalyzerSupport);
        }
        @Override
        public Analyzer getAnalyzer(Cipher encrypter, Map customAnalyzerOptions, Lucene4to9Interface lucene4to9Int) throws Exception {
            return null;
        }
    },
    /**
     * Carries code 5 although it is declared before the code-4 constant; only the encrypter is
     * forwarded, and both flags are dropped.
     */
    EAR_CASE_INSENSITIVE_ANALYZER(5){
        @Override
        public boolean isEARAnalyzer() {
            return true;
        }

        @Override
        public boolean isPayloadAnalyzer() {
            return false;
        }

        @Override
        public Analyzer getAnalyzer(boolean enableOldEmailFormat, boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int) throws Exception {
            return null;
        }

        @Override
        public Analyzer getAnalyzer(Cipher encrypter, boolean enableOldEmailFormat,boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int) throws Exception {
            return lucene4to9Int.getEARCaseInSensitiveKeywordAnalyzer(encrypter);
        }
        public Analyzer getAnalyzer(Cipher encrypter, Map customAnalyzerOptions, Lucene4to9Interface lucene4to9Int) throws Exception {
            return null;
        }
    },
    /**
     * Like EAR_CASE_INSENSITIVE_ANALYZER, only the encrypter reaches the interface, so the
     * caller's flags have no effect on the analyzer returned.
     */
    EAR_KEYWORD_ANALYZER(4){
        @Override
        public boolean isEARAnalyzer() {
            return true;
        }

        @Override
        public boolean isPayloadAnalyzer() {
            return false;
        }

        @Override
        public Analyzer getAnalyzer(boolean enableOldEmailFormat,boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int){
            return null;
        }
        @Override
        public Analyzer getAnalyzer(Cipher encrypter, boolean enableOldEmailFormat,boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int) throws Exception {
            return lucene4to9Int.getEARKeywordAnalyzer(encrypter);
        }
		@Override
		public Analyzer getAnalyzer(Cipher encrypter, Map customAnalyzerOptions, Lucene4to9Interface lucene4to9Int) throws Exception {
			return null;
		}
    },
    /**
     * The only constant whose isPayloadAnalyzer returns true; its analyzer comes from the
     * flag-only overload, with both flags ignored.
     */
    CUSTOM_PAYLOAD_ANALYZER(6){
        @Override
        public boolean isEARAnalyzer() {
            return false;
        }

        @Override
        public boolean isPayloadAnalyzer() {
            return true;
        }

        @Override
        public Analyzer getAnalyzer(boolean enableOldEmailFormat,boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int) throws Exception {
            return lucene4to9Int.getCustomPayloadAnalyzer();
        }
        @Override
        public Analyzer getAnalyzer(Cipher encrypter, boolean enableOldEmailFormat,boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int){
            return null;
        }
        @Override
        public Analyzer getAnalyzer(Cipher encrypter, Map customAnalyzerOptions, Lucene4to9Interface lucene4to9Int) throws Exception {
            return null;
        }
    },
    /**
     * Like the keyword kind, constructs a new WhitespaceAnalyzer per call, using neither
     * lucene4to9Int nor the flags.
     */
    WHITESPACE_ANALYZER(7){
        @Override
        public boolean isEARAnalyzer() {
            return false;
        }

        @Override
        public boolean isPayloadAnalyzer() {
            return false;
        }

        @Override
        public Analyzer getAnalyzer(boolean enableOldEmailFormat,boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int){
            return new WhitespaceAnalyzer();
        }
        @Override
        public Analyzer getAnalyzer(Cipher encrypter, boolean enableOldEmailFormat,boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int){
            return null;
        }
        @Override
        public Analyzer getAnalyzer(Cipher encrypter, Map customAnalyzerOptions, Lucene4to9Interface lucene4to9Int) throws Exception {
            return null;
        }
    },
    /**
     * Reports isEARAnalyzer false, yet answers only the overload taking a Cipher and an options
     * map; both are passed as given to getCustomAnalyzer.
     */
    CUSTOM_ANALYZER(100){
        @Override
        public boolean isEARAnalyzer() {
            return false;
        }
        @Override
        public boolean isPayloadAnalyzer() {
            return false;
        }
        @Override
        public Analyzer getAnalyzer(boolean enableOldEmailFormat,boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int){
            return null;
        }
        @Override
        public Analyzer getAnalyzer(Cipher encrypter, boolean enableOldEmailFormat,boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int){
            return null;
        }
        @Override
        public Analyzer getAnalyzer(Cipher encrypter, Map customAnalyzerOptions, Lucene4to9Interface lucene4to9Int) throws Exception {
            return lucene4to9Int.getCustomAnalyzer(encrypter,customAnalyzerOptions);
        }
    },
    /**
     * Makes the same getCustomAnalyzer call as CUSTOM_ANALYZER, so the two kinds differ only in
     * code (101 versus 100) and in isEARAnalyzer returning true here.
     */
    EAR_CUSTOM_ANALYZER(101){
        @Override
        public boolean isEARAnalyzer() {
            return true;
        }
        @Override
        public boolean isPayloadAnalyzer() {
            return false;
        }
        @Override
        public Analyzer getAnalyzer(boolean enableOldEmailFormat, boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int) throws Exception {
            return null;
        }
        @Override
        public Analyzer getAnalyzer(Cipher encrypter, Map customAnalyzerOptions, Lucene4to9Interface lucene4to9Int) throws Exception {
            return lucene4to9Int.getCustomAnalyzer(encrypter, customAnalyzerOptions);
        }
        @Override
        public Analyzer getAnalyzer(Cipher encrypter, boolean enableOldEmailFormat,boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int){
            return null;
        }
    },
    /**
     * Code 8 is declared after the custom codes 100 and 101; the interface is called with no
     * arguments, ignoring both flags.
     */
    SEMICOLON_SEPARATE_ANALYZER(8){
        @Override
        public boolean isEARAnalyzer() {
            return false;
        }
        @Override
        public boolean isPayloadAnalyzer() {
            return false;
        }
        @Override
        public Analyzer getAnalyzer(boolean enableOldEmailFormat,boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int) throws Exception {
            return  lucene4to9Int.getSemiColonAnalyzer();
        }
        @Override
        public Analyzer getAnalyzer(Cipher encrypter, boolean enableOldEmailFormat,boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int){
            return null;
        }
		@Override
		public Analyzer getAnalyzer(Cipher encrypter, Map customAnalyzerOptions, Lucene4to9Interface lucene4to9Int) throws Exception {
			return null;
		}
    },
    /**
     * Forwards both flags to the edge-gram factory; EAR_EDGE_GRAM_ANALYZER passes the same flags
     * through the Cipher overload instead.
     */
    EDGE_GRAM_ANALYZER(9){
        @Override
        public boolean isEARAnalyzer() {
            return false;
        }
        @Override
        public boolean isPayloadAnalyzer() {
            return false;
        }
        @Override
        public Analyzer getAnalyzer(boolean enableOldEmailFormat,boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int) throws Exception {
            return  lucene4to9Int.getEdgeGramAnalyzer(enableOldEmailFormat,applyAnalyzerSupport);
        }
        @Override
		public Analyzer getAnalyzer(Cipher encrypter, Map customAnalyzerOptions, Lucene4to9Interface lucene4to9Int) throws Exception {
			return null;
		}
		@Override
		public Analyzer getAnalyzer(Cipher encrypter, boolean enableOldEmailFormat,boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int) throws Exception {
			return null;
		}
    },
    EAR_EDGE_GRAM_ANALYZER(10){
        @Override
        public boolean isEARAnalyzer() {
            return true;
        }
        @Override
        public boolean isPayloadAnalyzer() {
            return false;
        }
        @Override
        public Analyzer getAnalyzer(boolean enableOldEmailFormat, boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int) throws Exception {
            return  null;
        }
        @Override
		public Analyzer getAnalyzer(Cipher encrypter, Map customAnalyzerOptions, Lucene4to9Interface lucene4to9Int) throws Exception {
			return null;
		}
		@Override
		public Analyzer getAnalyzer(Cipher encrypter, boolean enableOldEmailFormat,boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int) throws Exception {
			return  lucene4to9Int.getEAREdgeGramAnalyzer(encrypter,enableOldEmailFormat,applyAnalyzerSupport);
		}
    },
    /**
     * Only enableOldEmailFormat reaches the interface; applyAnalyzerSupport is accepted but never
     * passed on.
     */
    EDGE_THREE_GRAM_ANALYZER(11){
        @Override
        public boolean isEARAnalyzer() {
            return false;
        }
        @Override
        public boolean isPayloadAnalyzer() {
            return false;
        }
        @Override
        public Analyzer getAnalyzer(boolean enableOldEmailFormat, boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int) throws Exception {
            return  lucene4to9Int.getEdgeThreeGramAnalyzer(enableOldEmailFormat);
        }
        @Override
		public Analyzer getAnalyzer(Cipher encrypter, Map customAnalyzerOptions, Lucene4to9Interface lucene4to9Int) throws Exception {
			return null;
		}
		@Override
		public Analyzer getAnalyzer(Cipher encrypter, boolean enableOldEmailFormat,boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int) throws Exception {
			return null;
		}
    },
    /**
     * This kind and EAR_MIGRATION_ANALYZER each forward the encrypter and both flags to their own
     * interface factory, returning null from the other two overloads.
     */
    EAR_EDGEGRAM_MIGRATION_ANALYZER(12){
        @Override
        public boolean isEARAnalyzer() {
            return true;
        }
        @Override
        public boolean isPayloadAnalyzer() {
            return false;
        }
        @Override
        public Analyzer getAnalyzer(boolean enableOldEmailFormat,boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int) throws Exception {
            return null;
        }
        @Override
        public Analyzer getAnalyzer(Cipher encrypter, Map customAnalyzerOptions, Lucene4to9Interface lucene4to9Int) throws Exception {
            return null;
        }
		@Override
		public Analyzer getAnalyzer(Cipher encrypter, boolean enableOldEmailFormat,boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int) throws Exception {
			return lucene4to9Int.getEarEdgeGramMigrationAnalyzer(encrypter, enableOldEmailFormat, applyAnalyzerSupport);
		}
    },
    EAR_MIGRATION_ANALYZER(13){
        @Override
        public boolean isEARAnalyzer() {
            return true;
        }
        @Override
        public boolean isPayloadAnalyzer() {
            return false;
        }
        @Override
        public Analyzer getAnalyzer(boolean enableOldEmailFormat,boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int) throws Exception {
            return null;
        }
        @Override
		public Analyzer getAnalyzer(Cipher encrypter, boolean enableOldEmailFormat,boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int) throws Exception {
			return lucene4to9Int.getEarMigrationAnalyzer(encrypter, enableOldEmailFormat, applyAnalyzerSupport);
		}
        @Override
        public Analyzer getAnalyzer(Cipher encrypter, Map customAnalyzerOptions, Lucene4to9Interface lucene4to9Int) throws Exception {
            return null;
        }
    },PLAINTEXT_EAREDGEGRAM_MIGRATION_ANALYZER(14){
        // isEARAnalyzer is true here as well, so isEARAnalyzer(14) returns true and this kind
        // answers only the Cipher-plus-flags overload.
        @Override
        public boolean isEARAnalyzer() {
            return true;
        }
        @Override
        public boolean isPayloadAnalyzer() {
            return false;
        }
        @Override
        public Analyzer getAnalyzer(boolean enableOldEmailFormat,boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int) throws Exception {
            return null;
        }
        @Override
		public Analyzer getAnalyzer(Cipher encrypter, boolean enableOldEmailFormat,boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int) throws Exception {
			return lucene4to9Int.getPlainTextEarEdgeGramMigrationAnalyzer(encrypter, enableOldEmailFormat, applyAnalyzerSupport);
		}
        @Override
        public Analyzer getAnalyzer(Cipher encrypter, Map customAnalyzerOptions, Lucene4to9Interface lucene4to9Int) throws Exception {
            return null;
        }
    };


    /**
     * Numeric key under which the constant is registered in CODE_VS_ANALYZER_MAP; unlike ordinal()
     * it stays the same if constants are reordered.
     */
    private int analyzedCode;

    private Analyzers(int analyzedCode) {
        this.analyzedCode = analyzedCode;
    }

    /**
     * Filled by the static block below, which runs after every constant has been constructed; an
     * enum constructor may not read this non-constant static field, so registration cannot happen
     * there. Two constants sharing a code would leave only the one declared later in the map.
     */
    private static final HashMap<Integer,Analyzers> CODE_VS_ANALYZER_MAP = new HashMap();
    static {
        for (Analyzers analyzer : Analyzers.values()) {
            CODE_VS_ANALYZER_MAP.put(analyzer.analyzedCode,analyzer);
        }
    }

    /**
     * Returns null for a code no constant carries, such as 15 or 102; the two static predicates
     * below then throw NullPointerException on that null.
     */
    public static Analyzers getAnalyzer(int analyzedCode) {
        return CODE_VS_ANALYZER_MAP.get(analyzedCode);
    }

    /**
     * Resolves the code, then asks the constant; for example code 4 gives EAR_KEYWORD_ANALYZER and
     * true, code 7 gives WHITESPACE_ANALYZER and false.
     */
    public static boolean isEARAnalyzer(int analyzedCode){
        return getAnalyzer(analyzedCode).isEARAnalyzer();
    }

    /**
     * Among known codes only 6 yields true; every other known code yields false.
     */
    public static boolean isPayloadAnalyzer(int analyzerCode) {
        return getAnalyzer(analyzerCode).isPayloadAnalyzer();
    }

    public abstract boolean isEARAnalyzer();
    public abstract boolean isPayloadAnalyzer();
    /**
     * Answered by kinds that need no encrypter; the EAR and custom kinds return null from it, and
     * any exception from the interface propagates to the caller.
     */
    public abstract Analyzer getAnalyzer(boolean enableOldEmailFormat, boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int) throws Exception;
    /**
     * Answered by the EAR kinds except EAR_CUSTOM_ANALYZER; every other kind returns null.
     */
    public abstract Analyzer getAnalyzer(Cipher encrypter, boolean enableOldEmailFormat, boolean applyAnalyzerSupport, Lucene4to9Interface lucene4to9Int) throws Exception;
    /**
     * Answered only by CUSTOM_ANALYZER and EAR_CUSTOM_ANALYZER; the map is passed through as
     * given.
     */
    public abstract Analyzer getAnalyzer(Cipher encrypter, Map customOptions, Lucene4to9Interface lucene4to9Int) throws Exception;
}
