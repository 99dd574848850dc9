/* Plain stand-in for the host's MSSQL monitoring add-on switch: only logs the requested state. */
package com.adventnet.me.opmanager.mssql;

import java.util.logging.Logger;

public class MSSQLMonitoringUtil
{
	public static void enableMSSQLMonitors(boolean enable)
	{
		Logger.getLogger(MSSQLMonitoringUtil.class.getName()).info("MSSQL monitors enabled: " + enable);
	}
}
