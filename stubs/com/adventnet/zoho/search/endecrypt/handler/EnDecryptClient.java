package com.adventnet.zoho.search.endecrypt.handler;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Cipher;

/**
 * Stands in for the encryption service of the search server, which is not available here.
 * Encrypts field values with a cipher from {@link com.adventnet.zoho.search.dfs.EARUtil} and writes
 * the result as lower-case hex, so that the same value always gives the same token and the token
 * survives tokenizers and lower-casing (an encrypted query term equals the encrypted indexed term).
 */
public class EnDecryptClient
{
	public String encrypt(Cipher cipher, String plain) throws Exception
	{
		byte[] encrypted;
		synchronized(cipher)
		{
			encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
		}
		return HexFormat.of().formatHex(encrypted);
	}

	public String decrypt(Cipher cipher, String encoded) throws Exception
	{
		byte[] encrypted = HexFormat.of().parseHex(encoded);
		synchronized(cipher)
		{
			return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
		}
	}
}
