/* Plain stand-in for the host's proxy settings cache: only lets the project's code run. */
package com.adventnet.me.opmanager.server.util;

public class ProxyUtil
{
	private static final ProxyUtil INSTANCE = new ProxyUtil();

	public static ProxyUtil getInstance()
	{
		return INSTANCE;
	}

	public void updateProxyPostHandle()
	{
	}
}
