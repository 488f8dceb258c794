/*
 * Keeps one FieldConfigCache per cache level in a concurrent map and replaces a level with a
 * single put on each push. Readers therefore see either the old snapshot or the new one, never a
 * mix. Lookups turn a null level into the default key, then answer version checks and
 * module-filtered property maps from that level's snapshot. A snapshot is fully built before it is
 * published, so pushes and reads need no further locking.
 */
package com.adventnet.zoho.search.dfs;

import com.adventnet.zoho.search.fs.exception.FSException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The field configuration of the services, kept in memory per cache level (a null level is the
 * default one) and replaced as a whole by {@link #updateFieldConfigCache(JSONObject, String)}.
 */
public final class FieldConfigHelperUtil
{
	/**
	 * Keys of a properties map that hold service-wide maps, as opposed to the maps of modules.
	 */
	private static final Set<String> SERVICE_KEYS = Set.of("a", "sim", "num_op", "mvfn", "cu_a_c");
	/**
	 * ConcurrentHashMap rejects null keys, so a null level is stored under this key.
	 */
	private static final String DEFAULT_LEVEL = "";
	private static final Map<String, FieldConfigCache> CACHES = new ConcurrentHashMap<>();

	private FieldConfigHelperUtil()
	{
	}

	/**
	 * JSON objects become HashMaps and arrays ArrayLists, through the whole tree; whole numbers stay
	 * Integer where they fit.
	 */
	public static Map convertJSONMaptoJMap(JSONObject jsonObject)
	{
		// A null object gives null, not an empty map.
		return jsonObject == null ? null : jsonObject.toMap();
	}

	/**
	 * The properties of a change limited to the listed modules: the service-wide entries and other
	 * plain values stay, the maps of modules not in moduleList go, and so does "module_list".
	 */
	public static Map getPropertiesObject(Map propertiesMap, JSONArray moduleList) throws Exception
	{
		// A shallow copy: removing entries leaves the cached map untouched, but the nested maps
		// are still shared with the cache.
		Map result = new HashMap(propertiesMap);
		result.remove("module_list");
		Set<String> modules = new HashSet<>();
		for(int i = 0; i < moduleList.length(); i++)
		{
			// Module ids are compared as strings, so a number 12 in the array matches the key
			// "12".
			modules.add(String.valueOf(moduleList.get(i)));
		}
		for(Iterator<Map.Entry> it = result.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = it.next();
			String key = String.valueOf(entry.getKey());
			// For example, with keys a, 12 and 13 all holding maps, n_fld holding "1" and a module
			// list of [12], the result keeps a, 12 and n_fld and drops 13.
			if(entry.getValue() instanceof Map && !SERVICE_KEYS.contains(key) && !modules.contains(key))
			{
				it.remove();
			}
		}
		return result;
	}

	/**
	 * The same, from the cached properties of the service at that level; callers first check
	 * {@link #isVersionMismatch(long, String, String)}.
	 */
	public static Map getPropertiesObject(String serviceName, JSONArray moduleList, String dfsFieldCacheLevel) throws Exception
	{
		// The level must have been pushed and the service must be in it: otherwise
		// getFieldConfigCache or getProperties returns null and a NullPointerException follows.
		return getPropertiesObject(getFieldConfigCache(dfsFieldCacheLevel).getProperties(serviceName), moduleList);
	}

	/**
	 * True when the level has no configuration of the service, or one of another build version.
	 */
	public static boolean isVersionMismatch(long buildVersion, String serviceName, String dfsFieldCacheLevel)
	{
		FieldConfigCache cache = getFieldConfigCache(dfsFieldCacheLevel);
		Long cachedVersion = cache == null ? null : cache.getBuildVersion(serviceName);
		// cachedVersion is unboxed for the comparison with the long argument, so equal values
		// match even outside the range of cached Long objects.
		return cachedVersion == null || cachedVersion != buildVersion;
	}

	/**
	 * The cached build version of the service, null when there is none.
	 */
	public static String getBuildVersion(String dfsFieldCacheLevel, String serviceName)
	{
		FieldConfigCache cache = getFieldConfigCache(dfsFieldCacheLevel);
		Long cachedVersion = cache == null ? null : cache.getBuildVersion(serviceName);
		return cachedVersion == null ? null : String.valueOf(cachedVersion);
	}

	/**
	 * BUILD_VERSION_IN_DFS from the JSON message of a version-mismatch exception; null when absent.
	 */
	public static String getBuildVersionInDFS(FSException ex)
	{
		try
		{
			// A null message, or one that is not JSON, ends in null through the catch.
			return new JSONObject(ex.getMessage()).optString("BUILD_VERSION_IN_DFS", null);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * True when the module properties use the new field model: "n_fld" is 1.
	 */
	public static boolean isNewFieldModel(Map propMap)
	{
		// Compares the trimmed text, so Integer 1, "1" and " 1 " all count, while 2 or "true" do
		// not.
		return propMap != null && propMap.get("n_fld") != null && "1".equals(String.valueOf(propMap.get("n_fld")).trim());
	}

	/**
	 * Replaces the configuration of the level with allServiceFieldCache: one entry a service
	 * (see {@link FieldConfigCache}); entries that are not objects, such as DFSFieldCacheLevel, are skipped.
	 */
	public static void updateFieldConfigCache(JSONObject allServiceFieldCache, String dfsFieldCacheLevel) throws Exception
	{
		// The new snapshot is built before put, so a failed parse leaves the level's previous
		// snapshot in place.
		CACHES.put(dfsFieldCacheLevel == null ? DEFAULT_LEVEL : dfsFieldCacheLevel, new FieldConfigCache(allServiceFieldCache));
	}

	/**
	 * The configuration of the level, null when none was pushed.
	 */
	public static FieldConfigCache getFieldConfigCache(String dfsFieldCacheLevel)
	{
		return CACHES.get(dfsFieldCacheLevel == null ? DEFAULT_LEVEL : dfsFieldCacheLevel);
	}
}
