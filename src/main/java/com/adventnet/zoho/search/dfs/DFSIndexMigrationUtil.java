/*
 * Supplies the two parts of a migration: a writer for a new change file and the record to write
 * into it. The record is built from the changeData the caller passes in.
 */
package com.adventnet.zoho.search.dfs;

import org.json.JSONObject;

/**
 * Copies of a parent service's index into change files of another service.
 */
public final class DFSIndexMigrationUtil
{
	private DFSIndexMigrationUtil()
	{
	}

	/**
	 * A writer of one new change file, named after the target service, in a new block of the store path.
	 */
	public static DFSClientWriter getDFSWriterClient(int featureType, String deltaServiceName, String storeName, String dfsPath, String gridName) throws Exception
	{
		// The current time in milliseconds keeps two files of the same service apart unless both
		// are created in the same millisecond.
		return new DFSClientWriter(storeName, dfsPath, gridName, "change_" + deltaServiceName + "_" + System.currentTimeMillis());
	}

	/**
	 * Turns a document into a re-index record: changeData (its id, MODULE_ID and store key) with
	 * CHANGE_DATA set to the document's fields. Null, meaning skip, when the document has no id or
	 * no module id.
	 */
	public static JSONObject getProcessedChangeData(int featureType, JSONObject metaObject, String serviceName, String storeName, String moduleId, String pkId, JSONObject allFieldsObject, JSONObject changeData) throws Exception
	{
		// An empty id or module id counts as missing, just like null.
		if(pkId == null || pkId.isEmpty() || moduleId == null || moduleId.isEmpty())
		{
			return null;
		}
		// changeData is changed in place and returned, so the caller's own object carries
		// CHANGE_DATA afterwards.
		changeData.put("CHANGE_DATA", allFieldsObject);
		return changeData;
	}
}
