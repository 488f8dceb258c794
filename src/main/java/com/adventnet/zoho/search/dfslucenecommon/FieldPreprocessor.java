/*
 * Answers per-field questions from a map of field names to analyzer codes, and encrypts query text
 * for fields whose analyzer is an EAR one. Each check reads the field's code from
 * perFieldAnalyzerData through its string form and compares it with fixed codes.
 * checkAndEncryptQuery uses isEarField to decide, then takes the store's cipher from the helper
 * and encrypts with the shared client.
 */
package com.adventnet.zoho.search.dfslucenecommon;

import com.adventnet.zoho.search.endecrypt.handler.EnDecryptClient;
import com.adventnet.zoho.search.internal.ZSComponent;
import com.adventnet.zoho.search.util.LuceneIndexConstants;

import java.util.Map;

import javax.crypto.Cipher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.queryparser.classic.ParseException;
import org.json.JSONException;

/**
 * Checks the per-field analyzer settings and encrypts queries on EAR fields.
 */
public class FieldPreprocessor {

    private static final Log LOGGER = LogFactory.getLog(FieldPreprocessor.class.getName());

    private SearchLuceneHelper luceneHelper;
    /**
     * Values may be of any type whose string form is an integer, since every check parses the
     * value after concatenating it with an empty string.
     */
    private Map perFieldAnalyzerData;
    /**
     * Names the store whose cipher checkAndEncryptQuery requests.
     */
    private String storeName;

    public FieldPreprocessor(SearchLuceneHelper luceneHelper, Map perFieldAnalyzerData, String storeName) {
        this.luceneHelper = luceneHelper;
        this.perFieldAnalyzerData = perFieldAnalyzerData;
        this.storeName = storeName;
    }

    public boolean isEarField(String field) {
        // The encrypted all-fields name counts as EAR even when it is absent from the analyzer
        // map.
        if (LuceneIndexConstants.Field.ENCRYPTED_ALL_FIELDS.equals(field)) {
            return true;
        }
        try {
            if (!perFieldAnalyzerData.containsKey(field)) {
                return false;
            }
            // Concatenating with "" turns an Integer value or a String value alike into text for
            // parseInt.
            int analyzerCode = Integer.parseInt("" + perFieldAnalyzerData.get(field));
            return Analyzers.isEARAnalyzer(analyzerCode);
        } catch (JSONException ex) {
            LOGGER.info("JSONException at EAR preprocessing", ex);
        }
        return false;
    }

    /**
     * Encrypt the given query string if it would later be applied as a query on
     * an EAR field.
     */
    public String checkAndEncryptQuery(String field, String query) throws ParseException {
        if (isEarField(field)) {
            // Any failure while getting the cipher or encrypting becomes a ParseException with the
            // original message, so callers handle it like a malformed query; non-EAR fields pass
            // through unchanged.
            try {
                Cipher cipher = luceneHelper.getEncryptingCipher(storeName);
                EnDecryptClient enDecryptClient = ZSComponent.getEnDecryptClient();
                return enDecryptClient.encrypt(cipher, query);
            } catch (Exception e) {
                LOGGER.info("Exception at EAR preprocessing", e);
                throw new ParseException(e.getMessage());
            }
        }
        return query;
    }
    public boolean isEdgeGramField(String field) {
        if (perFieldAnalyzerData.containsKey(field)) {
            int analyzerCode = Integer.parseInt("" + perFieldAnalyzerData.get(field));
            // Codes 9 and 10 both count here; isEdgeGramNonEarField accepts 9 alone, and
            // isEdgeGramNonMigrationField adds 11.
            if (analyzerCode == 9 || analyzerCode == 10) {
                return true;
            }
        }
        return false;
    }

    public boolean isEdgeGramNonEarField(String field) {
        if (perFieldAnalyzerData.containsKey(field)) {
            int analyzerCode = Integer.parseInt("" + perFieldAnalyzerData.get(field));
            if (analyzerCode == 9) {
                return true;
            }
        }
        return false;
    }

    public boolean isEdgeGramNonMigrationField(String field) {
        if (perFieldAnalyzerData.containsKey(field)) {
            int analyzerCode = Integer.parseInt("" + perFieldAnalyzerData.get(field));
            if (analyzerCode == 9 || analyzerCode == 10 || analyzerCode == 11) {
                return true;
            }
        }
        return false;
    }

    public boolean isEarEdgeGramMigrationField(String field) {
        if (perFieldAnalyzerData.containsKey(field)) {
            int analyzerCode = Integer.parseInt("" + perFieldAnalyzerData.get(field));
            // Each of the three migration checks matches a single code: 12 here, 13 in
            // isEarMigrationField and 14 in isPlainTextEarEdgeGramMigrationField.
            if (analyzerCode == 12) {
                return true;
            }
        }
        return false;
    }

    public boolean isEarMigrationField(String field) {
        if (perFieldAnalyzerData.containsKey(field)) {
            int analyzerCode = Integer.parseInt("" + perFieldAnalyzerData.get(field));
            if (analyzerCode == 13) {
                return true;
            }
        }
        return false;
    }

    public boolean isPlainTextEarEdgeGramMigrationField(String field) {
        if (perFieldAnalyzerData.containsKey(field)) {
            int analyzerCode = Integer.parseInt("" + perFieldAnalyzerData.get(field));
            if (analyzerCode == 14) {
                return true;
            }
        }
        return false;
    }

    // the global "all_fields" counts as a migration field if its "enc_all_fields" is an ear edge gram migration field
    public boolean isEdgeGramMigrationField(String field) {
        if (isEarMigrationField(field) || isEarEdgeGramMigrationField(field) || isPlainTextEarEdgeGramMigrationField(field)) {
            return true;
        } else if (field.equals("all_fields") && isEarEdgeGramMigrationField("enc_all_fields")) {
            return true;
        }
        return false;
    }
}
