/* Plain stand-in for the host's notification log: only lets the project's code run. */
package com.adventnet.me.opmanager.server.util;

public class NotificationSentLogs
{
	private static final NotificationSentLogs INSTANCE = new NotificationSentLogs();

	public static NotificationSentLogs getInstance()
	{
		return INSTANCE;
	}

	public void removeFromNotificationSentLog(String entity)
	{
	}
}
