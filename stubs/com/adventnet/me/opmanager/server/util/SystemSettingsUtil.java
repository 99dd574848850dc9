/* Plain stand-in for the host's system settings cache: only lets the project's code run. */
package com.adventnet.me.opmanager.server.util;

public class SystemSettingsUtil
{
	private static final SystemSettingsUtil INSTANCE = new SystemSettingsUtil();

	public static SystemSettingsUtil getInstance()
	{
		return INSTANCE;
	}

	public void reloadInstanceData()
	{
	}
}
