/* Stand-in for the hosting server's shutdown: exits the process with the given code (10 = restart). When system property
   opm.host.noexit is "true" it only records the last requested code. */
package com.adventnet.nms.admin;

import java.util.logging.Logger;

public class ShutDownServer
{
	private static final Logger LOGGER = Logger.getLogger(ShutDownServer.class.getName());
	public static volatile Integer lastExitCode = null;

	public static void restartService()
	{
		exit(10, "restart");
	}

	public void shutDownNMSServer(boolean clean, int exitCode)
	{
		exit(exitCode, "shutdown");
	}

	static void exit(int code, String what)
	{
		LOGGER.info("Server " + what + " requested, exit code " + code);
		lastExitCode = code;
		if (!"true".equals(System.getProperty("opm.host.noexit")))
		{
			System.exit(code);
		}
	}
}
