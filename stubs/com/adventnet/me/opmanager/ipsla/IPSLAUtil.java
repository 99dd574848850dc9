/* Plain stand-in for the host's IPSLA module: the module is not present, so it has no active monitor. */
package com.adventnet.me.opmanager.ipsla;

public class IPSLAUtil
{
	private static final IPSLAUtil INSTANCE = new IPSLAUtil();

	public static IPSLAUtil getInstance()
	{
		return INSTANCE;
	}

	public int getActiveMonitorsCount()
	{
		return 0;
	}
}
