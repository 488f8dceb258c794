/*
 * Detects an encrypted file by reading its first bytes. On a match it hands the rest of the stream
 * to the decryptor; otherwise it rewinds so the caller reads the plain file from its first byte.
 */
package com.adventnet.zoho.search.dfs;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Change files of the store are plain, or encrypted (EAR): an encrypted file starts with the bytes
 * "ZSEAR1", followed by the stream that {@link EARUtil#getDecryptedInputStream(String, InputStream)} reads.
 */
public final class DFSEARUtil
{
	private static final byte[] EAR_HEADER = "ZSEAR1".getBytes(StandardCharsets.US_ASCII);

	private DFSEARUtil()
	{
	}

	/**
	 * A stream of the plain content, whether or not the file is encrypted.
	 */
	public static InputStream getCompatibleInputStream(String storeName, InputStream in) throws Exception
	{
		BufferedInputStream bin = new BufferedInputStream(in);
		// The mark must cover the whole header so that reset can return to the start after a
		// mismatch.
		bin.mark(EAR_HEADER.length);
		// readNBytes returns fewer bytes for a file shorter than the header; such a file compares
		// unequal and is treated as plain.
		if(Arrays.equals(bin.readNBytes(EAR_HEADER.length), EAR_HEADER))
		{
			// The header has already been consumed here, so the decryptor starts reading right
			// after it.
			return EARUtil.getDecryptedInputStream(storeName, bin);
		}
		bin.reset();
		return bin;
	}
}
