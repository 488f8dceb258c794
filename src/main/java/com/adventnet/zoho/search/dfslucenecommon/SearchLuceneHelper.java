/*
 * Builds Lucene analyzers for an index store as PerFieldAnalyzerWrapper instances, each holding a
 * default analyzer plus a map from field name to analyzer. The map is first seeded with fixed
 * analyzers for a set of internal fields, under both their old and new keys. It is then overlaid
 * with caller-supplied per-field codes, which may point at custom analyzer definitions. Every
 * analyzer is created from a numeric code through Analyzers. Codes that Analyzers marks as EAR
 * receive a Cipher that is fetched once per helper and kept in a field, so all encrypting
 * analyzers of one instance share it.
 */
package com.adventnet.zoho.search.dfslucenecommon;

import com.adventnet.zoho.search.dfs.EARUtil;
import com.adventnet.zoho.search.util.LuceneIndexConstants;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;

public class SearchLuceneHelper {

  public static final Log LOGGER = LogFactory.getLog(SearchLuceneHelper.class.getName());

  /**
   * Either passed to the constructor or filled on the first EAR analyzer request; once set it is
   * never replaced.
   */
  private Cipher encryptingCipher;

  private String serviceName;

  public SearchLuceneHelper(String serviceName) {
    this.serviceName = serviceName;
  }

  public SearchLuceneHelper(Cipher encryptingCipher, String serviceName) {
    this.encryptingCipher = encryptingCipher;
    this.serviceName = serviceName;
  }

  /**
   * The default analyzer is built with code 0 and no custom definitions; customAnalyzerMap only
   * reaches the per-field entries.
   */
  public Analyzer getAnalyzer(Map perFieldAnalyzerData, String storeName, boolean applyEmailFilter, boolean applyIndexEmailFilter, Map customAnalyzerMap, Lucene4to9Interface lucene4to9Interface) throws Exception {
    Analyzer analyzer = getAnalyzer( /*default*/0,applyEmailFilter, applyIndexEmailFilter, /*No customAnalyzerMap*/null, lucene4to9Interface);
    return new PerFieldAnalyzerWrapper(analyzer, getDefaultFieldVsAnalyzerMap(perFieldAnalyzerData, storeName, applyEmailFilter, applyIndexEmailFilter, customAnalyzerMap, lucene4to9Interface));
  }

  /**
   * Private method
   * Adds some fields (old and new keys) with fixed analyzers by default.
   * Hence each time we should not add these fields explicitly in the userData.
   * */
  private HashMap<String,Analyzer> getDefaultFieldVsAnalyzerMap(Map perFieldAnalyzerData, String storeName, boolean applyEmailFilter, boolean applyIndexEmailFilter, Map customAnalyzerMap, Lucene4to9Interface lucene4to9Interface) throws Exception{
    HashMap<String, Analyzer> fieldVsAnalyzersMap = new HashMap<>();
    // These codes are fixed and ignore the email filter flags; the same analyzers are registered
    // again under the new keys below, so a field written under either key gets the same analyzer.
    fieldVsAnalyzersMap.put(LuceneIndexConstants.Field.NONEMPTY.oldKey, getAnalyzer(7, lucene4to9Interface));
    fieldVsAnalyzersMap.put(LuceneIndexConstants.Field.LD_ID.oldKey, getAnalyzer(1, lucene4to9Interface));
    fieldVsAnalyzersMap.put(LuceneIndexConstants.Field.PARENT_LD_ID.oldKey, getAnalyzer(1, lucene4to9Interface));
    fieldVsAnalyzersMap.put("fs.id", getAnalyzer(1, lucene4to9Interface));
    fieldVsAnalyzersMap.put(LuceneIndexConstants.Field.DFS_BLOCK_ID.oldKey, getAnalyzer(1, lucene4to9Interface));

    fieldVsAnalyzersMap.put(LuceneIndexConstants.Field.NONEMPTY.newKey, getAnalyzer(7, lucene4to9Interface));
    fieldVsAnalyzersMap.put(LuceneIndexConstants.Field.LD_ID.newKey, getAnalyzer(1, lucene4to9Interface));
    fieldVsAnalyzersMap.put(LuceneIndexConstants.Field.PARENT_LD_ID.newKey, getAnalyzer(1, lucene4to9Interface));
    fieldVsAnalyzersMap.put(LuceneIndexConstants.Field.DFS_BLOCK_ID.newKey, getAnalyzer(1, lucene4to9Interface));
    // This runs after the defaults, so caller data for any of these field names overwrites the
    // fixed entries.
    addPerFieldAnalyzer(perFieldAnalyzerData, storeName, fieldVsAnalyzersMap, applyEmailFilter, applyIndexEmailFilter, customAnalyzerMap, lucene4to9Interface);
    return fieldVsAnalyzersMap;
  }

  /**
   * Works like the other public getAnalyzer, but also gives analyzers to fields listed in
   * notAnalyzedStringFields that still have no entry after the defaults and per-field data are
   * applied.
   */
  public Analyzer getAnalyzer(Map notAnalyzedStringFields, Map perFieldAnalyzerData, String storeName, boolean applyEmailFilter, boolean applyIndexEmailFilter, Map customAnalyzerMap, Lucene4to9Interface lucene4to9Interface) throws Exception {
    Analyzer analyzer = getAnalyzer( /*default*/0,applyEmailFilter, applyIndexEmailFilter, /*No customAnalyzerMap*/null, lucene4to9Interface);
    HashMap<String, Analyzer> fieldVsAnalyzerMap = getDefaultFieldVsAnalyzerMap(perFieldAnalyzerData, storeName, applyEmailFilter, applyIndexEmailFilter, customAnalyzerMap, lucene4to9Interface);
    if (null != notAnalyzedStringFields) {
      for (Object fieldName : notAnalyzedStringFields.keySet()) {
        // Fields already mapped keep their analyzer, so per-field data wins over this map.
        if(!fieldVsAnalyzerMap.containsKey(fieldName)) {
          // The value's string form is parsed, so Integer 5 and "5" both work, and a non-numeric
          // value throws NumberFormatException. Types 2 and 5 map to codes 1 and 2; any other type
          // is skipped and falls to the default analyzer.
          int fieldType = Integer.parseInt(String.valueOf(notAnalyzedStringFields.get(fieldName)));
          if(fieldType == 2) {
            fieldVsAnalyzerMap.put(String.valueOf(fieldName), getAnalyzer(1, false, false, /*No customAnalyzerMap*/null, lucene4to9Interface));
          }
          else if(fieldType == 5) {
            fieldVsAnalyzerMap.put(String.valueOf(fieldName), getAnalyzer(2, false, false, /*No customAnalyzerMap*/null, lucene4to9Interface));
          }
        }
      }
    }
    PerFieldAnalyzerWrapper analyzerWrapper = new PerFieldAnalyzerWrapper(analyzer, fieldVsAnalyzerMap);
    LOGGER.debug("  in SearchLuceneHelper, analyzerWrapper ::: "+analyzerWrapper);
    return analyzerWrapper;
  }

      /**
       * Puts one analyzer per entry of perFieldAnalyzerData into perFieldAnalyzerMap, modifying
       * and returning that same map; a null data map adds nothing.
       */
      private HashMap<String, Analyzer> addPerFieldAnalyzer(Map perFieldAnalyzerData, String storeName, HashMap perFieldAnalyzerMap, boolean applyEmailFilter, boolean applyIndexEmailFilter, Map customAnalyzerMap, Lucene4to9Interface lucene4to9Interface) throws Exception {
        boolean hasEARAnalyzers = false;
        if (null != perFieldAnalyzerData) {
            Map perFieldcustomAnalyzerMap = new HashMap();
            Map customAnalyzerDataMap = new HashMap();
            if(customAnalyzerMap != null && !customAnalyzerMap.isEmpty()) {
              // customAnalyzerMap holds two sub-maps: one from field name to custom analyzer id,
              // and one from id to that analyzer's definition.
              perFieldcustomAnalyzerMap = (Map) customAnalyzerMap.get("perfieldca");
              customAnalyzerDataMap = (Map) customAnalyzerMap.get("ca");
            }
            for (Object fieldName : perFieldAnalyzerData.keySet()) {
                int analyzerCode = Integer.parseInt(String.valueOf(perFieldAnalyzerData.get(fieldName)));
                // The flag latches: once any code is EAR it stays true for the rest of the loop.
                if(!hasEARAnalyzers) {
                    hasEARAnalyzers = Analyzers.isEARAnalyzer(analyzerCode);
                }
                Analyzer analyzer;
                // 100 and 101 are the custom analyzer codes
                if(analyzerCode != 100 && analyzerCode != 101) {
                  analyzer = getAnalyzer(analyzerCode, storeName, applyEmailFilter, applyIndexEmailFilter, null, lucene4to9Interface);
                } else {
                    if(customAnalyzerMap == null || customAnalyzerMap.isEmpty()) {
                      throw new Exception("There is no CustomAnalyzerData");
                    }
                    // Concatenation turns a missing id into the text "null", which is why the next
                    // check also tests the raw lookup for null.
                    String customAnalyzerId = perFieldcustomAnalyzerMap.get(fieldName)+"";
                    if(perFieldcustomAnalyzerMap.get(fieldName) == null || customAnalyzerId.equals("")) {
                      throw new Exception("There is no CustomAnalyzerId in PerFieldCustomAnalyzerData");
                    }
                    // Ids are looked up as strings, so a numeric id 12 is looked up as "12" and
                    // matches only a string key.
                    Map customAnalyzerData = (Map) customAnalyzerDataMap.get(customAnalyzerId);
                    if(customAnalyzerData == null || customAnalyzerData.isEmpty()) {
                      throw new Exception("There is no CustomAnalyzerData for particular field");
                    }
                    analyzer = getAnalyzer(analyzerCode, storeName, applyEmailFilter, applyIndexEmailFilter, customAnalyzerData, lucene4to9Interface);
                }
                perFieldAnalyzerMap.put(fieldName, analyzer);
            }
        }
        // When any field is EAR, the combined encrypted field also gets code 3; the old key keeps
        // a caller-supplied analyzer, while the new key is always overwritten.
        if (hasEARAnalyzers) {
            if(!perFieldAnalyzerMap.containsKey(LuceneIndexConstants.Field.ENCRYPTED_ALL_FIELDS.oldKey)) {
                perFieldAnalyzerMap.put(LuceneIndexConstants.Field.ENCRYPTED_ALL_FIELDS.oldKey, getAnalyzer(3, storeName, applyEmailFilter, applyIndexEmailFilter, null, lucene4to9Interface));
            }
            perFieldAnalyzerMap.put(LuceneIndexConstants.Field.ENCRYPTED_ALL_FIELDS.newKey, getAnalyzer(3, storeName, applyEmailFilter, applyIndexEmailFilter, null, lucene4to9Interface));
        }
        return perFieldAnalyzerMap;
    }

  private Analyzer getAnalyzer(int analyzerCode, boolean applyEmailFilter, boolean applyIndexEmailFilter, Map customAnalyzerMap, Lucene4to9Interface lucene4to9Interface) throws Exception {
    return getAnalyzer(analyzerCode, null, applyEmailFilter, applyIndexEmailFilter, customAnalyzerMap, lucene4to9Interface);
  }

  /**
   * Code 100 gets its custom definition without a cipher. Codes that Analyzers marks as EAR get
   * the cipher, and 101 also takes its custom definition; 101 reaches that branch only if
   * Analyzers marks it as EAR. All other codes get only the email filter flags.
   */
  private Analyzer getAnalyzer(int analyzerCode, String storeName, boolean applyEmailFiler, boolean applyIndexEmailFilter, Map customAnalyzerMap, Lucene4to9Interface lucene4to9Interface) throws Exception {
    Analyzers analyzer = Analyzers.getAnalyzer(analyzerCode);
    if(analyzerCode == 100) {
      return analyzer.getAnalyzer(null, customAnalyzerMap, lucene4to9Interface);
    } else if (analyzer.isEARAnalyzer()) {
      encryptingCipher = getEncryptingCipher(storeName);
      if(analyzerCode == 101) {
        return analyzer.getAnalyzer(encryptingCipher, customAnalyzerMap, lucene4to9Interface);
      }
      return analyzer.getAnalyzer(encryptingCipher, applyEmailFiler, applyIndexEmailFilter, lucene4to9Interface);
    } else {
      return analyzer.getAnalyzer(applyEmailFiler, applyIndexEmailFilter, lucene4to9Interface);
    }
  }

  /**
   * EARUtil is asked only when no cipher is held yet, so the first store name used decides the
   * cipher for the whole instance.
   */
  public Cipher getEncryptingCipher(String storeName) throws Exception {
    if (encryptingCipher == null) {
      encryptingCipher = EARUtil.getEncryptCipher(storeName);
    }
    return encryptingCipher;
  }

  /**
   * Shorthand with both email filters off and no store name, so an EAR code here fetches the
   * cipher with a null store unless one is already held.
   */
  private Analyzer getAnalyzer(int analyzerCode, Lucene4to9Interface lucene4to9Interface) throws Exception {
    return getAnalyzer(analyzerCode, false, false, /*No customAnalyzerMap*/null, lucene4to9Interface);
  }

  /**
   * Same shorthand as above, but passes the store name through so an EAR code can fetch its
   * cipher.
   */
  private Analyzer getAnalyzer(int analyzerCode, String storeName, Lucene4to9Interface lucene4to9Interface) throws Exception {
    return getAnalyzer(analyzerCode, storeName, false, false, /*No customAnalyzerMap*/null, lucene4to9Interface);
  }
}
