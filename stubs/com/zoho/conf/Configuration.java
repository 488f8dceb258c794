package com.zoho.conf;

/**
 * Stands in for the configuration framework of the search server, which is not available here.
 * Reads system properties.
 */
public class Configuration
{
	/**
	 * The system property of that name, else the default, read as a boolean.
	 */
	public static boolean getBoolean(String key, String defaultValue)
	{
		return Boolean.parseBoolean(System.getProperty(key, defaultValue));
	}
}
