/* Plain stand-in for the host's MSP request dispatcher: no request is pending for any probe; replies are only logged. */
package com.adventnet.me.opmanager.server.api;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class MSPRequestDispatcher
{
	private static final MSPRequestDispatcher INSTANCE = new MSPRequestDispatcher();

	public static MSPRequestDispatcher getInstance()
	{
		return INSTANCE;
	}

	public void addResponseMap(Properties props, byte[] data)
	{
		Logger.getLogger(MSPRequestDispatcher.class.getName()).fine("MSP response " + props);
	}

	public Map getRequestDetails(String regionID)
	{
		return null;
	}
}
