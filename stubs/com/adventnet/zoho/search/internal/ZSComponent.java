package com.adventnet.zoho.search.internal;

import com.adventnet.zoho.search.compressor.handler.CompressorClient;
import com.adventnet.zoho.search.endecrypt.handler.EnDecryptClient;
import com.adventnet.zoho.search.fs.handler.FSClient;
import com.adventnet.zoho.search.fs.handler.FSMethodClient;
import com.adventnet.zoho.search.stats.handler.StatsClient;

/**
 * Stands in for the search server's component registry, which is not available here.
 * Gives static access to the stand-in clients: one shared instance each, and a new file store
 * client for every store operation.
 */
public final class ZSComponent
{
	private static final FSMethodClient FS_METHOD_CLIENT = new FSMethodClient();
	private static final CompressorClient COMPRESSOR_CLIENT = new CompressorClient();
	private static final EnDecryptClient EN_DECRYPT_CLIENT = new EnDecryptClient();
	private static final StatsClient STATS_CLIENT = new StatsClient();

	private ZSComponent()
	{
	}

	public static FSMethodClient getFSMethodClient()
	{
		return FS_METHOD_CLIENT;
	}

	/**
	 * A client that reads the blocks of one store path.
	 */
	public static FSClient getFSClient(String storeName, String dfsPath, String blockId) throws Exception
	{
		return new FSClient(storeName, dfsPath, null, (short) -1);
	}

	/**
	 * A client that writes new blocks, with ids starting with gridName, into one store path.
	 */
	public static FSClient getFSClientForWrite(String storeName, String dfsPath, String gridName, short replication) throws Exception
	{
		return new FSClient(storeName, dfsPath, gridName, replication);
	}

	public static CompressorClient getCompressorClient()
	{
		return COMPRESSOR_CLIENT;
	}

	public static EnDecryptClient getEnDecryptClient()
	{
		return EN_DECRYPT_CLIENT;
	}

	public static StatsClient getStatsClient()
	{
		return STATS_CLIENT;
	}
}
