/*
 * Reads settings from JVM system properties and resolves this machine's address once, when the
 * class loads.
 */
package com.adventnet.zoho.search.dfs;

import java.net.InetAddress;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Settings of the search layer. A setting is read from the system property of its name, else the
 * caller's default applies.
 */
public final class SearchProperties
{
	private static final Log LOGGER = LogFactory.getLog(SearchProperties.class.getName());

	/**
	 * The address of this machine.
	 */
	public static final String localIP = getLocalAddress();

	private SearchProperties()
	{
	}

	public static String getSearchSystemProperty(String key, String defaultValue)
	{
		// Only system properties are read; an unset key gives the default, which may be null.
		return System.getProperty(key, defaultValue);
	}

	/**
	 * Cluster-wide settings are read the same way as the others.
	 */
	public static String getHadoopSiteConf(String key, String defaultValue)
	{
		return getSearchSystemProperty(key, defaultValue);
	}

	/**
	 * True when the chunk folder is listed in the comma-separated setting
	 * SEARCHER_CACHE_FOR_INDEXING_CHUNKS.
	 */
	public static boolean isCacheEnabledForIndexing(String chunkID)
	{
		String chunks = getSearchSystemProperty("SEARCHER_CACHE_FOR_INDEXING_CHUNKS", "");
		// Entries are trimmed and blank ones are ignored: with " c1, ,c2" the ids c1 and c2 match,
		// and an empty or null chunkID never does.
		return Arrays.stream(chunks.split(",")).map(String::trim).anyMatch(c -> !c.isEmpty() && c.equals(chunkID));
	}

	private static String getLocalAddress()
	{
		try
		{
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch(Exception e)
		{
			LOGGER.warn("Local host address not found, using the loopback address", e);
			// Falls back to the loopback address so that loading the class does not fail on a host
			// whose name cannot be resolved.
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}
}
