/*
 * Opens a store client for writing, takes a new block for the file and opens a non-overwriting
 * output on it. writeInDFS appends UTF-8 lines to that output. closeDFSClient must be called once
 * at the end, and it closes the output and then the client.
 */
package com.adventnet.zoho.search.dfs;

import com.adventnet.zoho.search.fs.handler.FSClient;
import com.adventnet.zoho.search.fs.object.BlockInfo;
import com.adventnet.zoho.search.internal.ZSComponent;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * Writes a change file into a new block of the store: one JSON record a line, in the form that the
 * bulk operations read from change files. The block id and file name are logged, and are needed to
 * name the file in a later bulkInsert (dfs_block_id_list {fileName: blockId}).
 */
public class DFSClientWriter
{
	private static final Log LOGGER = LogFactory.getLog(DFSClientWriter.class.getName());
	private final FSClient fsClient;
	private final OutputStream out;

	DFSClientWriter(String storeName, String dfsPath, String gridName, String fileName) throws Exception
	{
		this.fsClient = ZSComponent.getFSClientForWrite(storeName, dfsPath, gridName, (short) -1);
		String blockId;
		try
		{
			BlockInfo blockInfo = fsClient.getBlockForWrite("/" + fileName);
			blockId = blockInfo.getBlockId();
			JSONObject spec = new JSONObject();
			spec.put("filePath", fileName);
			spec.put("overwrite", false);
			spec.put("replicationCount", -1);
			spec.put("gzipWrite", false);
			this.out = fsClient.write(spec);
		}
		catch(Exception e)
		{
			// Releases the client when the block or the output cannot be obtained, because the
			// caller then has no writer to close.
			fsClient.close();
			throw e;
		}
		LOGGER.info("Change file " + fileName + " is written to block " + blockId + " of store " + storeName + " path " + dfsPath);
	}

	public void writeInDFS(JSONObject processedChangeData) throws Exception
	{
		// JSONObject.toString escapes newlines inside string values, so each record stays on a
		// single line.
		out.write((processedChangeData.toString() + "\n").getBytes(StandardCharsets.UTF_8));
	}

	public void closeDFSClient() throws Exception
	{
		try
		{
			out.close();
		}
		finally
		{
			// Runs even when closing the output throws, so the client is always released.
			fsClient.close();
		}
	}
}
