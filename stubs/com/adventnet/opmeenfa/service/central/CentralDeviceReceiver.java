/* Plain stand-in for the host's NFA module API: only lets the project's code run. */
package com.adventnet.opmeenfa.service.central;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

public class CentralDeviceReceiver
{
	private static final CentralDeviceReceiver INSTANCE = new CentralDeviceReceiver();

	public static CentralDeviceReceiver getInstance()
	{
		return INSTANCE;
	}

	private static void log(Object... call)
	{
		Logger.getLogger(CentralDeviceReceiver.class.getName()).info(Arrays.deepToString(call));
	}

	public void updateDeviceDetails(String regionId, LinkedHashMap<String, Object> deviceDetails, HashMap<String, Object> params)
	{
		log("updateDeviceDetails", regionId, deviceDetails, params);
	}

	public void updateRuntimeConfigDetails(LinkedHashMap<String, Object> deviceDetails, HashMap<String, Object> params)
	{
		log("updateRuntimeConfigDetails", deviceDetails, params);
	}
}
