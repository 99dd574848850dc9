/* Stand-in for the hosting server's corrupted-file handler: logs the error code. */
package com.adventnet.start.checks;

import java.util.logging.Logger;

public class FileCorruptionHandler
{
	private static final Logger LOGGER = Logger.getLogger(FileCorruptionHandler.class.getName());
	private static final FileCorruptionHandler INSTANCE = new FileCorruptionHandler();

	public static FileCorruptionHandler getInstance()
	{
		return INSTANCE;
	}

	public void handleError(int errorCode)
	{
		LOGGER.severe("Corrupted file detected, error code " + errorCode);
	}
}
