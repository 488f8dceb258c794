/*
 * Carries one document through a ChangeObjectQueue: its id and its meta object, which is stored as
 * given rather than copied.
 */
package com.adventnet.zoho.search.dfs.upgrade;

import org.json.JSONObject;

/**
 * One document to be indexed by an index upgrade: its id and its index meta.
 */
public class MigrationChangeData
{
	private final String ldId;
	private final JSONObject metaIndexObj;

	public MigrationChangeData(String ldId, JSONObject metaIndexObj)
	{
		this.ldId = ldId;
		this.metaIndexObj = metaIndexObj;
	}

	public String getLdId()
	{
		return ldId;
	}

	public JSONObject getMetaIndexObj()
	{
		return metaIndexObj;
	}
}
