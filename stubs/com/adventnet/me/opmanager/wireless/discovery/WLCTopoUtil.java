/* Plain stand-in for the host's wireless module API: only lets the project's code run. */
package com.adventnet.me.opmanager.wireless.discovery;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class WLCTopoUtil
{
	private static final WLCTopoUtil INSTANCE = new WLCTopoUtil();

	public static WLCTopoUtil getInstance()
	{
		return INSTANCE;
	}

	private static void log(Object... call)
	{
		Logger.getLogger(WLCTopoUtil.class.getName()).info(Arrays.deepToString(call));
	}

	/* Parent keys of access points whose deletion skips the custom-field cleanup. */
	public static Set<String> stopAdvanceMonitoringAPS = ConcurrentHashMap.newKeySet();

	public void loadDataFromFileInCentral(String dataFileName)
	{
		log("loadDataFromFileInCentral", dataFileName);
	}
}
