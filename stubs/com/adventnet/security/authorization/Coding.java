/* Stand-in for the host's reversible encoding of stored passwords: plain Base64 both ways (a data encoding, not a secret). */
package com.adventnet.security.authorization;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Coding
{
	public static String convertToNewBase(String text)
	{
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String convertFromBase(String encoded)
	{
		return new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
	}
}
