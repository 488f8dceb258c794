/*
 * Forces the Lucene IndexWriter class to load once, when this class is first initialized. Calling
 * the empty init method is enough to trigger it.
 */
package com.adventnet.zoho.search.dfslucene9;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LuceneInitializer {
    public static final Log LOGGER = LogFactory.getLog(LuceneInitializer.class.getName());

    static {
        try {
            Class.forName("org.apache.lucene.index.IndexWriter");
            LOGGER.info("IndexWriter class initialized");
        } catch (Exception e) {
            // A load failure is only logged; class initialization still completes.
            LOGGER.error("Failed to load IndexWriter", e);
        }
    }
    
    public static void init() {
        LOGGER.info("LuceneInitializer init method called");
    }
}
