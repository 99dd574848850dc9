/* Plain stand-in for the host's NFA module API: only lets the project's code run. */
package com.adventnet.opmeenfa.service.central;

import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Logger;

public class CentralUtil
{
	private static final CentralUtil INSTANCE = new CentralUtil();

	public static CentralUtil getInstance()
	{
		return INSTANCE;
	}

	private static void log(Object... call)
	{
		Logger.getLogger(CentralUtil.class.getName()).info(Arrays.deepToString(call));
	}

	public void updateRegionalProperties(String regionId, String name, String value)
	{
		log("updateRegionalProperties", regionId, name, value);
	}

	public void updateRegionalCountDetails(String regionId, HashMap<Integer, Long[]> counts)
	{
		log("updateRegionalCountDetails", regionId, counts);
	}
}
