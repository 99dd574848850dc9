/* Plain stand-in for the host's business view maps: only lets the project's code run. */
package com.adventnet.me.opmanager.server.businessview;

import com.adventnet.nms.topodb.ManagedObject;

public class BusinessViewRuntime
{
	private static final BusinessViewRuntime INSTANCE = new BusinessViewRuntime();

	public static BusinessViewRuntime getInstance()
	{
		return INSTANCE;
	}

	public void addMapSymbols(ManagedObject obj)
	{
	}

	public void addBusinessViewSymbolsToCache(ManagedObject obj, String category)
	{
	}
}
