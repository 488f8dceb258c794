package com.adventnet.zoho.search.dfs;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Settings of the search layer. A setting is read from the system property of its name, else from
 * an optional search.properties on the class path, else the caller's default applies.
 */
public final class SearchProperties
{
	private static final Log LOGGER = LogFactory.getLog(SearchProperties.class.getName());
	private static final Properties FILE_PROPERTIES = loadFileProperties();

	/**
	 * The address of this machine.
	 */
	public static final String localIP = getLocalAddress();

	private SearchProperties()
	{
	}

	public static String getSearchSystemProperty(String key, String defaultValue)
	{
		String value = System.getProperty(key);
		if(value == null)
		{
			value = FILE_PROPERTIES.getProperty(key);
		}
		return value != null ? value : defaultValue;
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
		return Arrays.stream(chunks.split(",")).map(String::trim).anyMatch(c -> !c.isEmpty() && c.equals(chunkID));
	}

	private static Properties loadFileProperties()
	{
		Properties properties = new Properties();
		try(InputStream in = SearchProperties.class.getResourceAsStream("/search.properties"))
		{
			if(in != null)
			{
				properties.load(in);
			}
		}
		catch(Exception e)
		{
			LOGGER.warn("search.properties not read", e);
		}
		return properties;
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
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}
}
