/* Plain stand-in for the host's NCM module API: only lets the project's code run. */
package com.adventnet.ncm.ncmee;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class NCMEEDataCollector
{
	private static final NCMEEDataCollector INSTANCE = new NCMEEDataCollector();

	public static NCMEEDataCollector getInstance()
	{
		return INSTANCE;
	}

	/* Calls handed to this module, kept so a run can show they arrived. */
	public static final List<Object[]> RECEIVED = Collections.synchronizedList(new ArrayList<>());

	private static void keep(Object... call)
	{
		RECEIVED.add(call);
		Logger.getLogger(NCMEEDataCollector.class.getName()).info(Arrays.deepToString(call));
	}

	public void sendSyncIDBackToProbe(String probeName, long syncId)
	{
		keep("sendSyncIDBackToProbe", probeName, syncId);
	}
}
