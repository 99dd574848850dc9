/* Plain stand-in for the host's logical group module: only lets the project's code run. */
package com.adventnet.me.opmanager.server.util;

import java.util.Map;
import java.util.logging.Logger;

public class LogicalGroupUtil
{
	private static final LogicalGroupUtil INSTANCE = new LogicalGroupUtil();

	public static LogicalGroupUtil getInstance()
	{
		return INSTANCE;
	}

	public void handleGroupStatusAfterMoDeletion(String moName, String category, String moID, Map interfaceMoNames)
	{
		Logger.getLogger(LogicalGroupUtil.class.getName()).fine("group status after deleting " + moName);
	}
}
