/* Plain stand-in for the host's on-demand report result handler: only lets the project's code run. */
package com.manageengine.opmanager.server.advancedreports.ondemandreports.central;

import java.util.Properties;

public class ProbeRequestFilesHandler
{
	private static final ProbeRequestFilesHandler INSTANCE = new ProbeRequestFilesHandler();

	public static ProbeRequestFilesHandler getInstance()
	{
		return INSTANCE;
	}

	public void handleProbeRequestFile(Properties fileProps)
	{
	}
}
