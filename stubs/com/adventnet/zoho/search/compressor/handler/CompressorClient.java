package com.adventnet.zoho.search.compressor.handler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Stands in for the compression service of the search server, which is not available here.
 * Decompresses with java.util.zip.
 */
public class CompressorClient
{
	/**
	 * Decodes gzip or zlib data, told apart by their headers, and returns any other data as it is;
	 * the result is read as UTF-8 text.
	 */
	public String deCompressAuto(byte[] data) throws Exception
	{
		InputStream in = null;
		if(data.length >= 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b)
		{
			in = new GZIPInputStream(new ByteArrayInputStream(data));
		}
		else if(data.length >= 2 && (data[0] & 0x0f) == Deflater.DEFLATED && (data[0] & 0xff) >> 4 <= 7 && (((data[0] & 0xff) << 8) | (data[1] & 0xff)) % 31 == 0)
		{
			in = new InflaterInputStream(new ByteArrayInputStream(data));
		}
		if(in == null)
		{
			return new String(data, StandardCharsets.UTF_8);
		}
		try(InputStream stream = in)
		{
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
