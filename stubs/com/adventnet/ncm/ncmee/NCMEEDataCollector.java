/* Plain stand-in for the host's NCM module API: only lets the project's code run. */
package com.adventnet.ncm.ncmee;

import java.util.Arrays;
import java.util.logging.Logger;

public class NCMEEDataCollector
{
	private static final NCMEEDataCollector INSTANCE = new NCMEEDataCollector();

	public static NCMEEDataCollector getInstance()
	{
		return INSTANCE;
	}

	private static void log(Object... call)
	{
		Logger.getLogger(NCMEEDataCollector.class.getName()).info(Arrays.deepToString(call));
	}

	public void sendSyncIDBackToProbe(String probeName, long syncId)
	{
		log("sendSyncIDBackToProbe", probeName, syncId);
	}
}
