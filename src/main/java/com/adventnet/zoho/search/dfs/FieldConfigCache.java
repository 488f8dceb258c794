/*
 * Parses a pushed configuration snapshot once into two lookups keyed by service name: the build
 * version, and the properties tree converted to plain Java maps. Getters pick a service-wide map
 * by its short key, or a module's map by module id and then key. For anything missing they return
 * an empty map rather than null, so callers can iterate without checks. The lookups are filled
 * only in the constructor.
 */
package com.adventnet.zoho.search.dfs;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The field configuration of every service at one cache level, as pushed through
 * {@link FieldConfigHelperUtil#updateFieldConfigCache(JSONObject, String)}:
 * {"&lt;service&gt;":{"build_version":n,"properties":{"a":{},"sim":{},"num_op":{},"mvfn":{},"cu_a_c":{},
 * "&lt;moduleId&gt;":{..., "nf":{field:type}, "nas":{field:type}}}}, ...}.
 */
public class FieldConfigCache
{
	private final Map<String, Long> buildVersions = new HashMap<>();
	private final Map<String, Map> serviceProperties = new HashMap<>();

	FieldConfigCache(JSONObject allServiceFieldCache)
	{
		for(String serviceName : allServiceFieldCache.keySet())
		{
			Object serviceConfig = allServiceFieldCache.get(serviceName);
			// Entries that are not objects, such as a level marker, are skipped.
			if(serviceConfig instanceof JSONObject)
			{
				// getLong throws when build_version is missing or not a number; the update then
				// fails and the level keeps its previous snapshot.
				buildVersions.put(serviceName, ((JSONObject) serviceConfig).getLong("build_version"));
				serviceProperties.put(serviceName, FieldConfigHelperUtil.convertJSONMaptoJMap(((JSONObject) serviceConfig).getJSONObject("properties")));
			}
		}
	}

	/**
	 * Null when the service is unknown.
	 */
	Long getBuildVersion(String serviceName)
	{
		return buildVersions.get(serviceName);
	}

	/**
	 * The properties map of a service, null when the service is unknown.
	 */
	Map getProperties(String serviceName)
	{
		return serviceProperties.get(serviceName);
	}

	/**
	 * Field to analyzer code.
	 */
	public Map getPerFieldAnalyzerData(String serviceName)
	{
		return getServiceMap(serviceName, "a");
	}

	/**
	 * Multi-valued fields: field to type.
	 */
	public Map getMultiValuedFields(String serviceName)
	{
		return getServiceMap(serviceName, "mvfn");
	}

	/**
	 * Custom analyzers: "perfieldca" field to analyzer name, "ca" name to its definition.
	 */
	public Map getCustomAnalyzerData(String serviceName)
	{
		return getServiceMap(serviceName, "cu_a_c");
	}

	/**
	 * Numeric fields of a module: field to Integer type code.
	 */
	public Map getNumericFieldObj(String serviceName, String moduleId)
	{
		return getModuleMap(serviceName, moduleId, "nf");
	}

	/**
	 * Not analyzed string fields of a module: field to type code.
	 */
	public Map getNotAnalyzedStringFieldsObj(String serviceName, String moduleId)
	{
		return getModuleMap(serviceName, moduleId, "nas");
	}

	private Map getServiceMap(String serviceName, String key)
	{
		Map properties = serviceProperties.get(serviceName);
		Object value = properties == null ? null : properties.get(key);
		// A missing service or key gets a new empty HashMap on every call, so anything a caller
		// adds to it is not stored in the cache.
		return value instanceof Map ? (Map) value : new HashMap();
	}

	private Map getModuleMap(String serviceName, String moduleId, String key)
	{
		Map properties = serviceProperties.get(serviceName);
		Object module = properties == null ? null : properties.get(moduleId);
		// A module id that is unknown, or that maps to something other than a map, also gives an
		// empty map.
		Object value = module instanceof Map ? ((Map) module).get(key) : null;
		return value instanceof Map ? (Map) value : new HashMap();
	}
}
