/* Plain stand-in for the host's NFA module API: only lets the project's code run. */
package com.adventnet.opmeenfa.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class CentralProbeDetailsHandler
{
	private static final CentralProbeDetailsHandler INSTANCE = new CentralProbeDetailsHandler();

	public static CentralProbeDetailsHandler getInstance()
	{
		return INSTANCE;
	}

	/* Calls handed to this module, kept so a run can show they arrived. */
	public static final List<Object[]> RECEIVED = Collections.synchronizedList(new ArrayList<>());

	private static void keep(Object... call)
	{
		RECEIVED.add(call);
		Logger.getLogger(CentralProbeDetailsHandler.class.getName()).info(Arrays.deepToString(call));
	}

	public void initProbeDetailsList()
	{
	}

	public void removeProbeDetails(long probeId)
	{
		keep("removeProbeDetails", probeId);
	}
}
