/* Stand-in for the host's reports log: writes onto java.util.logging. */
package com.adventnet.me.opmanager.server.report;

import java.util.logging.Logger;

public class ReportsLogger
{
	private final Logger logger;

	public ReportsLogger(String name)
	{
		logger = Logger.getLogger(name);
	}

	public void info(String message)
	{
		logger.info(message);
	}
}
