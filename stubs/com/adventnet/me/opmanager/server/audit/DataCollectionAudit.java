/* Plain stand-in for the host's data collection statistics: counts are only logged. */
package com.adventnet.me.opmanager.server.audit;

import java.util.logging.Logger;

public class DataCollectionAudit
{
	private static final DataCollectionAudit INSTANCE = new DataCollectionAudit();
	private static final Logger LOGGER = Logger.getLogger(DataCollectionAudit.class.getName());

	public static DataCollectionAudit getInstance()
	{
		return INSTANCE;
	}

	public void increamentModuleDataCount(String regionID, String notificationType)
	{
		LOGGER.finest("data from " + regionID + " module " + notificationType);
	}

	public void increamentModuleDataCount(String regionID, String notificationType, long processingTime)
	{
		LOGGER.finest("data from " + regionID + " module " + notificationType + " in " + processingTime + " ms");
	}

	public void incrementEventMap(String eventType, String regionID)
	{
		LOGGER.finest("event " + eventType + " from " + regionID);
	}
}
