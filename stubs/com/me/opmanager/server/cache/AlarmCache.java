/* Stand-in for the hosting server's cached alarm entry: the alarm's event type and its probe ID. */
package com.me.opmanager.server.cache;

public class AlarmCache
{
	private final String eventType;
	private final long probeId;

	public AlarmCache(String eventType, long probeId)
	{
		this.eventType = eventType;
		this.probeId = probeId;
	}

	public String getEventType()
	{
		return eventType;
	}

	public long getProbeID()
	{
		return probeId;
	}
}
