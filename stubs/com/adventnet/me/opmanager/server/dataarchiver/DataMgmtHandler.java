/* Plain stand-in for the host's data archiver settings: no cleanup interval is set (0). */
package com.adventnet.me.opmanager.server.dataarchiver;

public class DataMgmtHandler
{
	private static final DataMgmtHandler INSTANCE = new DataMgmtHandler();

	public static DataMgmtHandler getInstance()
	{
		return INSTANCE;
	}

	public long getCleanupInterval(int dataType)
	{
		return 0;
	}
}
