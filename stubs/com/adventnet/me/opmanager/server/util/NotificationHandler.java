/* Plain stand-in for the host's notification handler: no last polled value is known ("-"). */
package com.adventnet.me.opmanager.server.util;

public class NotificationHandler
{
	private static final NotificationHandler INSTANCE = new NotificationHandler();

	public static NotificationHandler getInstance()
	{
		return INSTANCE;
	}

	public String getLastPolledValue(String alarmCode, String eventType, String pollID, String entity, String source)
	{
		return "-";
	}
}
