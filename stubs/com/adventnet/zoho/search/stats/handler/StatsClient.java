package com.adventnet.zoho.search.stats.handler;

import com.adventnet.zoho.search.stats.object.MIStatsENUM;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * Stands in for the statistics service of the search server, which is not available here.
 * Running averages are kept in memory and every figure and record is written to the log; it never throws.
 */
public class StatsClient
{
	private static final Log LOGGER = LogFactory.getLog(StatsClient.class.getName());
	/**
	 * scope:key to {count, sum}.
	 */
	private final Map<String, long[]> averages = new ConcurrentHashMap<>();

	public void average(MIStatsENUM.ScopeConstants scope, String key, long timestamp, long value)
	{
		try
		{
			long[] countAndSum = averages.compute(scope + ":" + key, (k, v) -> v == null ? new long[] { 1, value } : new long[] { v[0] + 1, v[1] + value });
			if(LOGGER.isDebugEnabled())
			{
				LOGGER.debug("stat " + scope + " " + key + " at " + timestamp + " value " + value + " average " + (countAndSum[1] / countAndSum[0]) + " count " + countAndSum[0]);
			}
		}
		catch(Exception e)
		{
			LOGGER.debug("stat not recorded " + key, e);
		}
	}

	public void log(String type, Map<String, Object> record)
	{
		try
		{
			LOGGER.info(type + " " + new JSONObject(record));
		}
		catch(Exception e)
		{
			LOGGER.debug("stat record not logged " + type, e);
		}
	}
}
