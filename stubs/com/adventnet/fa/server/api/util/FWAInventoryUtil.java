/* Plain stand-in for the host's firewall module API: only lets the project's code run. */
package com.adventnet.fa.server.api.util;

import java.util.Arrays;
import java.util.logging.Logger;

public class FWAInventoryUtil
{
	private static final FWAInventoryUtil INSTANCE = new FWAInventoryUtil();

	public static FWAInventoryUtil getInstance()
	{
		return INSTANCE;
	}

	private static void log(Object... call)
	{
		Logger.getLogger(FWAInventoryUtil.class.getName()).info(Arrays.deepToString(call));
	}

	public void deleteResourceFromDB(String resourceId, String resourceName, Object options)
	{
		log("deleteResourceFromDB", resourceId, resourceName, options);
	}
}
