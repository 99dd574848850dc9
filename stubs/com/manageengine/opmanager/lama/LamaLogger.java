/* Stand-in for the host's long-term archive (LaMa) log: writes onto java.util.logging. */
package com.manageengine.opmanager.lama;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LamaLogger
{
	private static final Logger LOGGER = Logger.getLogger("LaMa");

	public static void printLog(int level, String message)
	{
		LOGGER.log(level <= 1 ? Level.WARNING : level == 2 ? Level.INFO : Level.FINE, message);
	}
}
