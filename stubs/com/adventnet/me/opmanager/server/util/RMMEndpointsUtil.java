/* Plain stand-in for the host's RMM endpoint counters: only lets the project's code run. */
package com.adventnet.me.opmanager.server.util;

import java.util.Arrays;
import java.util.logging.Logger;

public class RMMEndpointsUtil
{
	private static final RMMEndpointsUtil INSTANCE = new RMMEndpointsUtil();
	private static final Logger LOGGER = Logger.getLogger(RMMEndpointsUtil.class.getName());

	public static RMMEndpointsUtil getInstance()
	{
		return INSTANCE;
	}

	public void updateEndpointCountOnBulkDeletion(String[] devices)
	{
		LOGGER.fine("endpoint count, bulk delete " + Arrays.toString(devices));
	}

	public void updateManagedEndpointsCount(int managed, Long siteID)
	{
		updateManagedEndpointsCount(managed, siteID, null);
	}

	public void updateManagedEndpointsCount(int managed, Long siteID, Long moID)
	{
		LOGGER.fine("endpoint count " + managed + " site " + siteID + " mo " + moID);
	}

	public void updateManagedEndpointsCount(int count, int managed, long siteID, Long moID, boolean isNCM)
	{
		LOGGER.fine("endpoint count " + count + " managed " + managed + " site " + siteID);
	}
}
