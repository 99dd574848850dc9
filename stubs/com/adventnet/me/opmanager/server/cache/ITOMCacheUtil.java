/* Plain stand-in for the host's caches (e.g. API keys): the stand-in host caches nothing. */
package com.adventnet.me.opmanager.server.cache;

public class ITOMCacheUtil
{
	private static final ITOMCacheUtil INSTANCE = new ITOMCacheUtil();

	public static ITOMCacheUtil getInstance()
	{
		return INSTANCE;
	}

	public Object get(String cacheName, String key)
	{
		return null;
	}
}
