/* Plain stand-in for the host's NFA module API: only lets the project's code run. */
package com.adventnet.opmeenfa.service.central;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Logger;

public class CentralDeviceReceiver
{
	private static final CentralDeviceReceiver INSTANCE = new CentralDeviceReceiver();

	public static CentralDeviceReceiver getInstance()
	{
		return INSTANCE;
	}

	/* Calls handed to this module, kept so a run can show they arrived. */
	public static final List<Object[]> RECEIVED = Collections.synchronizedList(new ArrayList<>());

	private static void keep(Object... call)
	{
		RECEIVED.add(call);
		Logger.getLogger(CentralDeviceReceiver.class.getName()).info(Arrays.deepToString(call));
	}

	public void updateDeviceDetails(String regionId, LinkedHashMap<String, Object> deviceDetails, HashMap<String, Object> params)
	{
		keep("updateDeviceDetails", regionId, deviceDetails, params);
	}

	public void updateRuntimeConfigDetails(LinkedHashMap<String, Object> deviceDetails, HashMap<String, Object> params)
	{
		keep("updateRuntimeConfigDetails", deviceDetails, params);
	}
}
