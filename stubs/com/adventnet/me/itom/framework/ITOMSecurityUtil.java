/* Stand-in for the hosting server's security utility: random keys (32 hex characters, usable as an AES key) and
   AES-GCM encryption with a key derived from a text key. */
package com.adventnet.me.itom.framework;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ITOMSecurityUtil
{
	private static final ITOMSecurityUtil INSTANCE = new ITOMSecurityUtil();
	private final SecureRandom random = new SecureRandom();

	public static ITOMSecurityUtil getInstance()
	{
		return INSTANCE;
	}

	public String getSecureRandomKey()
	{
		byte[] b = new byte[16];
		random.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	// Keys held by the host's external key store; none is stored here.
	public String getExternalAuthKey(String product, String keyName)
	{
		return null;
	}

	// Base64 of (12-byte IV + AES-GCM ciphertext); the AES key is SHA-256 of the text key.
	public String encryptWithKey(String key, String plainText)
	{
		try
		{
			byte[] iv = new byte[12];
			random.nextBytes(iv);
			byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, iv));
			byte[] ct = c.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[iv.length + ct.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(ct, 0, out, iv.length, ct.length);
			return Base64.getEncoder().encodeToString(out);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
