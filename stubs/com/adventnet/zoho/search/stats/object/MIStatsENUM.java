package com.adventnet.zoho.search.stats.object;

/**
 * Stands in for the statistics service's constants, which are not available here.
 */
public class MIStatsENUM
{
	public enum ScopeConstants
	{
		GLOBAL
	}
}
