/* Plain stand-in for the host's firewall module API: only lets the project's code run. */
package com.adventnet.fa.server.api.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class FWAInventoryUtil
{
	private static final FWAInventoryUtil INSTANCE = new FWAInventoryUtil();

	public static FWAInventoryUtil getInstance()
	{
		return INSTANCE;
	}

	/* Calls handed to this module, kept so a run can show they arrived. */
	public static final List<Object[]> RECEIVED = Collections.synchronizedList(new ArrayList<>());

	private static void keep(Object... call)
	{
		RECEIVED.add(call);
		Logger.getLogger(FWAInventoryUtil.class.getName()).info(Arrays.deepToString(call));
	}

	public void deleteResourceFromDB(String resourceId, String resourceName, Object options)
	{
		keep("deleteResourceFromDB", resourceId, resourceName, options);
	}
}
