package com.adventnet.zoho.search.fs.object;

/**
 * Stands in for the block descriptor of the distributed file store, which is not available here.
 * Holds a block id and its replica locations, as handed out by {@link com.adventnet.zoho.search.fs.handler.FSClient}.
 */
public class BlockInfo
{
	private final String blockId;
	private final String[] locations;
	private String fileName;
	private String absolutePath;

	public BlockInfo(String blockId, String[] locations)
	{
		this.blockId = blockId;
		this.locations = locations;
	}

	public String getBlockId()
	{
		return blockId;
	}

	/**
	 * One entry per replica.
	 */
	public String[] getLocations()
	{
		return locations;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public void setAbsolutePath(String absolutePath)
	{
		this.absolutePath = absolutePath;
	}
}
