/* Stand-in for the host's monitoring log: writes onto java.util.logging. */
package com.adventnet.me.opmanager.server;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MonitoringLogger
{
	private static final Logger LOGGER = Logger.getLogger(MonitoringLogger.class.getName());

	/* level 1 is the most important. */
	public static void printLog(int level, String message)
	{
		LOGGER.log(level <= 1 ? Level.INFO : Level.FINE, message);
	}

	public static void printErr(int level, String message, Throwable error)
	{
		LOGGER.log(Level.WARNING, message, error);
	}
}
