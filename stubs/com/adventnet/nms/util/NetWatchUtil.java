/* Stand-in for the hosting server's network-watch settings: keeps the domain-name flag. */
package com.adventnet.nms.util;

public class NetWatchUtil
{
	private static boolean appendDomainName = false;

	public static void setAppendDomainName(boolean append)
	{
		appendDomainName = append;
	}
}
