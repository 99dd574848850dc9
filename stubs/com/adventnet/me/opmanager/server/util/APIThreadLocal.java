/* Plain stand-in for the host's per-request API thread data: no API request data is kept on any thread. */
package com.adventnet.me.opmanager.server.util;

public class APIThreadLocal
{
	public static Object get()
	{
		return null;
	}
}
