/* Plain stand-in for the hosting server's device cache: keeps nothing. */
package com.me.opmanager.server.cache;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ManagedObject;

public class DeviceCacheHandler
{
	private static final DeviceCacheHandler INSTANCE = new DeviceCacheHandler();

	public static DeviceCacheHandler getInstance()
	{
		return INSTANCE;
	}

	public DeviceCache getDevice(String name)
	{
		return null;
	}

	public void addDevice(OpManagerObject obj, String region)
	{
	}

	public void removeDevice(ManagedObject obj)
	{
	}
}
