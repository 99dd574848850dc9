/* Stand-in for the hosting server's named loggers: each writes to the java.util.logging logger of its name.
   Numeric levels: 1 = INFO, 2 = FINE, 3 = FINER, 4 and above = FINEST. */
package com.adventnet.me.opmanager.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OpManagerLogger
{
	public static final OpManagerLogger DISTOUT = new OpManagerLogger("DISTOUT");
	public static final OpManagerLogger DISTERR = new OpManagerLogger("DISTERR");
	public static final OpManagerLogger LICENSE_OUT = new OpManagerLogger("LICENSE_OUT");
	public static final OpManagerLogger LICENSE_ERR = new OpManagerLogger("LICENSE_ERR");
	public static final OpManagerLogger EE_ARCHIVELOG = new OpManagerLogger("EE_ARCHIVELOG");
	public static final OpManagerLogger EE_ERR_TRACKER = new OpManagerLogger("EE_ERR_TRACKER");
	public static final OpManagerLogger DAIO_ERR = new OpManagerLogger("DAIO_ERR");
	public static final OpManagerLogger MSERR = new OpManagerLogger("MSERR");
	private static final OpManagerLogger GENERAL = new OpManagerLogger("OPMANAGER");

	private final Logger logger;

	public OpManagerLogger(String name)
	{
		logger = Logger.getLogger(name);
	}

	private static Level toLevel(int level)
	{
		switch (level)
		{
			case 0:
			case 1:
				return Level.INFO;
			case 2:
				return Level.FINE;
			case 3:
				return Level.FINER;
			default:
				return Level.FINEST;
		}
	}

	public void log(String message, int level)
	{
		logger.log(toLevel(level), message);
	}

	public void fail(String message, Throwable t)
	{
		logger.log(Level.SEVERE, message, t);
	}

	public void logException(Throwable t, int level)
	{
		logger.log(Level.WARNING, String.valueOf(t), t);
	}

	public static void printLog(int level, String message)
	{
		GENERAL.log(message, level);
	}

	public static void printErr(int level, String message, Exception e)
	{
		GENERAL.fail(message, e);
	}
}
