/* Plain stand-in for the hosting server's cached alarm entry. */
package com.me.opmanager.server.cache;

public class AlarmCache
{
	private String eventType;
	private long probeId;

	public String getEventType()
	{
		return eventType;
	}

	public long getProbeID()
	{
		return probeId;
	}
}
