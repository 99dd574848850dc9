/* Plain stand-in for the host's MSP helper (probe state, customer cache, device and fail-over details): only lets the project's code run. */
package com.adventnet.me.opmanager.server.util;

import java.util.Properties;
import java.util.logging.Logger;
import org.w3c.dom.Element;

public class MSPUtil
{
	private static final MSPUtil INSTANCE = new MSPUtil();
	private static final Logger LOGGER = Logger.getLogger(MSPUtil.class.getName());

	public static MSPUtil getInstance()
	{
		return INSTANCE;
	}

	/* 0: the stand-in host tracks no probe installation state. */
	public int getProbeState(String probeName)
	{
		return 0;
	}

	public void removeCustomerFromCache(long customerID)
	{
		LOGGER.fine("removeCustomerFromCache " + customerID);
	}

	public void updateDeviceDetails(Properties props)
	{
		LOGGER.fine("updateDeviceDetails " + props);
	}

	public void updateProbeDetails(Properties props)
	{
		LOGGER.fine("updateProbeDetails " + props);
	}

	public void updateFailOverDetails(Element elem)
	{
		LOGGER.fine("updateFailOverDetails");
	}
}
