/* Plain stand-in for the host's NFA module API: only lets the project's code run. */
package com.adventnet.opmeenfa.service.central;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public class CentralUtil
{
	private static final CentralUtil INSTANCE = new CentralUtil();

	public static CentralUtil getInstance()
	{
		return INSTANCE;
	}

	/* Calls handed to this module, kept so a run can show they arrived. */
	public static final List<Object[]> RECEIVED = Collections.synchronizedList(new ArrayList<>());

	private static void keep(Object... call)
	{
		RECEIVED.add(call);
		Logger.getLogger(CentralUtil.class.getName()).info(Arrays.deepToString(call));
	}

	public void updateRegionalProperties(String regionId, String name, String value)
	{
		keep("updateRegionalProperties", regionId, name, value);
	}

	public void updateRegionalCountDetails(String regionId, HashMap<Integer, Long[]> counts)
	{
		keep("updateRegionalCountDetails", regionId, counts);
	}
}
