/* Stand-in for the hosting server's watch settings: keeps the DNS-lookup flag. */
package com.adventnet.nms.util;

public class WatchUtil
{
	private static boolean dnsEnabled = true;

	public static void setDNSEnabled(boolean enabled)
	{
		dnsEnabled = enabled;
	}
}
