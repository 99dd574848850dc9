/* Plain stand-in for the host's user entity sync started on a fresh probe: only lets the project's code run. */
package com.adventnet.me.opmanager.server.util;

public class SyncCentralUserEntities
{
	private static final SyncCentralUserEntities INSTANCE = new SyncCentralUserEntities();

	public static SyncCentralUserEntities getInstance()
	{
		return INSTANCE;
	}
}
