/* Plain stand-in for the host's API key cache entry: it names no user (-1). */
package com.adventnet.me.opmanager.server.util;

public class OpManagerAPICache
{
	public long getUserId()
	{
		return -1L;
	}
}
