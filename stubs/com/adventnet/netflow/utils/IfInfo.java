/* Plain stand-in for the host's NFA module API: only lets the project's code run. */
package com.adventnet.netflow.utils;

public class IfInfo
{
	private static final IfInfo INSTANCE = new IfInfo();

	public static IfInfo getIfInfoInstance()
	{
		return INSTANCE;
	}

	/* No NFA interfaces or DPI engines are managed here. */
	public long getManagedIfAndAPCountFromDB()
	{
		return 0;
	}

	public long getManagedDPIEngineCountFromDB()
	{
		return 0;
	}

	public long getCumulativeManagedIfCountFromCache()
	{
		return 0;
	}

	public long getCumulativeManagedDPICountFromCache()
	{
		return 0;
	}

	public void setLicVal()
	{
	}
}
