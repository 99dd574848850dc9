/* Plain stand-in for the host's probe request diagnostics: counts requests and bytes per probe. */
package com.manageengine.opmanager.server.diagnostics.ee;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EEProbeRequestCountHandler
{
	private static final EEProbeRequestCountHandler INSTANCE = new EEProbeRequestCountHandler();

	public static EEProbeRequestCountHandler getInstance()
	{
		return INSTANCE;
	}

	private final Map<String, Long> requests = new ConcurrentHashMap<>();
	private final Map<String, Long> bytes = new ConcurrentHashMap<>();

	public void incrementCount(String regionID, long size)
	{
		requests.merge(regionID, 1L, Long::sum);
		bytes.merge(regionID, size, Long::sum);
	}

	public void shutdown()
	{
		requests.clear();
		bytes.clear();
	}
}
