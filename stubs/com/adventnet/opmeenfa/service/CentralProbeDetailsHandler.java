/* Plain stand-in for the host's NFA module API: only lets the project's code run. */
package com.adventnet.opmeenfa.service;

import java.util.Arrays;
import java.util.logging.Logger;

public class CentralProbeDetailsHandler
{
	private static final CentralProbeDetailsHandler INSTANCE = new CentralProbeDetailsHandler();

	public static CentralProbeDetailsHandler getInstance()
	{
		return INSTANCE;
	}

	private static void log(Object... call)
	{
		Logger.getLogger(CentralProbeDetailsHandler.class.getName()).info(Arrays.deepToString(call));
	}

	public void initProbeDetailsList()
	{
	}

	public void removeProbeDetails(long probeId)
	{
		log("removeProbeDetails", probeId);
	}
}
