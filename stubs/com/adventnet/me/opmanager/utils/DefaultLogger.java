/* Stand-in for the hosting server's module debug loggers on java.util.logging. */
package com.adventnet.me.opmanager.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultLogger
{
	public static final DefaultLogger DISCOVERY_EE_DEBUG = new DefaultLogger("DISCOVERY_EE_DEBUG");

	private final Logger logger;

	private DefaultLogger(String name)
	{
		logger = Logger.getLogger(name);
	}

	public void printLog(Level level, String message)
	{
		logger.log(level, message);
	}
}
