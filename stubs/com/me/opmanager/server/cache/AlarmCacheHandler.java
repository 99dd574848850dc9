/* Plain stand-in for the hosting server's alarm cache: holds no alarms. */
package com.me.opmanager.server.cache;

public class AlarmCacheHandler
{
	private static final AlarmCacheHandler INSTANCE = new AlarmCacheHandler();

	public static AlarmCacheHandler getInstance()
	{
		return INSTANCE;
	}

	public String getEntityById(String alarmId)
	{
		return null;
	}

	public AlarmCache getAlarmCache(String entity)
	{
		return null;
	}
}
