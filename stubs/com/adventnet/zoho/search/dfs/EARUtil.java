package com.adventnet.zoho.search.dfs;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the key service of the search server (encryption at rest), which is not available here.
 * The key of a store is HMAC-SHA256(master key, store name) used as an AES-256 key; the master key
 * is the text of the local setting {@value #MASTER_KEY_SETTING}, and no key is built in.
 * Field values use AES/ECB/PKCS5Padding, which is deterministic as term matching needs; files are
 * AES/CTR/NoPadding with the 16-byte IV in front of the encrypted bytes.
 */
public class EARUtil
{
	private static final String MASTER_KEY_SETTING = "search.ear.master.key";

	public static Cipher getEncryptCipher(String storeName) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, getStoreKey(storeName));
		return cipher;
	}

	public static Cipher getDecryptCipher(String storeName) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, getStoreKey(storeName));
		return cipher;
	}

	/**
	 * Decrypts a file stream: the IV, then the encrypted bytes.
	 */
	public static InputStream getDecryptedInputStream(String storeName, InputStream in) throws Exception
	{
		byte[] iv = in.readNBytes(16);
		if(iv.length != 16)
		{
			throw new IOException("Encrypted stream of store " + storeName + " is shorter than its IV");
		}
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, getStoreKey(storeName), new IvParameterSpec(iv));
		return new BufferedInputStream(new CipherInputStream(in, cipher));
	}

	private static SecretKeySpec getStoreKey(String storeName) throws Exception
	{
		String masterKey = SearchProperties.getSearchSystemProperty(MASTER_KEY_SETTING, null);
		if(masterKey == null || masterKey.isEmpty())
		{
			throw new IllegalStateException("EAR master key is not set: give the setting " + MASTER_KEY_SETTING);
		}
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(masterKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return new SecretKeySpec(mac.doFinal(storeName.getBytes(StandardCharsets.UTF_8)), "AES");
	}
}
