/*
 * Presents the chosen entries of a ZipInputStream as one stream. read drains the current entry,
 * then moves to the next one, skipping any entry whose name fails the fileList filter.
 */
package com.adventnet.zoho.search.dfs;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads the bytes of the chosen entries of a zip stream one after another, in zip order and without
 * separators. The zip stream must already be positioned on the first entry.
 */
public class ConcatenatedZipEntryInputStream extends InputStream
{
	private final ZipInputStream zin;
	private final ArrayList fileList;
	private final boolean isInclude;
	private ZipEntry current;

	/**
	 * All entries.
	 */
	public ConcatenatedZipEntryInputStream(ZipInputStream zin, ZipEntry firstEntry)
	{
		this(zin, firstEntry, null, false);
	}

	/**
	 * With isInclude only the entries named in fileList, otherwise all entries except those.
	 */
	public ConcatenatedZipEntryInputStream(ZipInputStream zin, ZipEntry firstEntry, ArrayList fileList, boolean isInclude)
	{
		this.zin = zin;
		this.current = firstEntry;
		this.fileList = fileList;
		this.isInclude = isInclude;
	}

	@Override
	public int read() throws IOException
	{
		byte[] one = new byte[1];
		// Masks the byte to 0 to 255, so a data byte 0xFF is not mistaken for the -1 end marker.
		return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if(len == 0)
		{
			// A zero-length read returns 0, even at the end of the stream, as InputStream
			// requires.
			return 0;
		}
		while(current != null)
		{
			// Comparing contains(...) with isInclude keeps the listed names when isInclude is true
			// and the unlisted names when it is false; a null list keeps every entry.
			if(fileList == null || fileList.contains(current.getName()) == isInclude)
			{
				int n = zin.read(b, off, len);
				if(n != -1)
				{
					return n;
				}
			}
			// Reached for a skipped entry and for an exhausted one; getNextEntry returns null
			// after the last entry, which ends the loop with -1.
			current = zin.getNextEntry();
		}
		return -1;
	}

	@Override
	public void close() throws IOException
	{
		zin.close();
	}
}
