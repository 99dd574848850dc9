/* Plain stand-in for the host's caches. The stand-in host has no accounts: an API key (cache "apicache") is taken as
   its API layer let it in, with an entry that names no user; nothing else is cached. */
package com.adventnet.me.opmanager.server.cache;

import com.adventnet.me.opmanager.server.util.OpManagerAPICache;

public class ITOMCacheUtil
{
	private static final ITOMCacheUtil INSTANCE = new ITOMCacheUtil();

	public static ITOMCacheUtil getInstance()
	{
		return INSTANCE;
	}

	public Object get(String cacheName, String key)
	{
		return "apicache".equals(cacheName) && key != null ? new OpManagerAPICache() : null;
	}
}
