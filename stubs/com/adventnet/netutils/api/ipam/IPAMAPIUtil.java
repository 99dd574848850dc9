/* Plain stand-in for the host's OpUtils module API: only lets the project's code run. */
package com.adventnet.netutils.api.ipam;

public class IPAMAPIUtil
{
	public static boolean isNotNull(String value)
	{
		return value != null && !value.trim().isEmpty();
	}

	/* No address is known to the module here. */
	public static String getResourceId(String ipAddress)
	{
		return null;
	}
}
