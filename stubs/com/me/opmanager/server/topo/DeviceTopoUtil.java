/* Plain stand-in for the hosting server's device topology utility: only lets the project's code run. */
package com.me.opmanager.server.topo;

public class DeviceTopoUtil
{
	private static final DeviceTopoUtil INSTANCE = new DeviceTopoUtil();

	public static DeviceTopoUtil getInstance()
	{
		return INSTANCE;
	}

	public static boolean isDevice(String name, boolean flag)
	{
		return false;
	}
}
