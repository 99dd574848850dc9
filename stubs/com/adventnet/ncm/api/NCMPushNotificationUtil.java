/* Plain stand-in for the host's NCM module API: only lets the project's code run. */
package com.adventnet.ncm.api;

public class NCMPushNotificationUtil
{
	private static final NCMPushNotificationUtil INSTANCE = new NCMPushNotificationUtil();

	public static NCMPushNotificationUtil getInstance()
	{
		return INSTANCE;
	}

	/* Grid refresh notices go nowhere here. */
	public void crudAlertInstantlyNCMGrid(String operation, String tableName)
	{
	}

	public void crudAlertInstantlyNCMGrid(String operation, String tableName, boolean reload)
	{
	}
}
