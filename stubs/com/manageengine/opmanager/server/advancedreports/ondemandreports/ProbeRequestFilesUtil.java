/* Plain stand-in for the host's on-demand report file clean-up: only lets the project's code run. */
package com.manageengine.opmanager.server.advancedreports.ondemandreports;

import com.me.opmanager.extranet.utils.server.FileHandler;

public class ProbeRequestFilesUtil
{
	private static final ProbeRequestFilesUtil INSTANCE = new ProbeRequestFilesUtil();

	public static ProbeRequestFilesUtil getInstance()
	{
		return INSTANCE;
	}

	public void deleteProbeRequestFilesInStartup(FileHandler zipFile)
	{
	}
}
