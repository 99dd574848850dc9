/* Stand-in for the hosting server's start-up timing log on java.util.logging. */
package com.adventnet.start.checks;

import java.util.logging.Logger;

public class StartupLogUtil
{
	private static final Logger LOGGER = Logger.getLogger(StartupLogUtil.class.getName());
	private static final StartupLogUtil INSTANCE = new StartupLogUtil();

	public static StartupLogUtil getInstance()
	{
		return INSTANCE;
	}

	public void logMessage(String source, String message)
	{
		LOGGER.info(source + " " + message);
	}

	public void logMessage(String source, String message, long millis)
	{
		LOGGER.info(source + " " + message + " in " + millis + " ms");
	}
}
