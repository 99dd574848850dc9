/* Plain stand-in for the host's probe data processing statistics: remembers the creation time of the last data processed per probe. */
package com.manageengine.opmanager.server.diagnostics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EEDataProcessingStatHandler
{
	private static final EEDataProcessingStatHandler INSTANCE = new EEDataProcessingStatHandler();

	public static EEDataProcessingStatHandler getInstance()
	{
		return INSTANCE;
	}

	private final Map<String, Long> lastProcessed = new ConcurrentHashMap<>();

	public void addProcessingTime(String probeName, long dataCreatedTime)
	{
		lastProcessed.put(probeName, dataCreatedTime);
	}

	// With nothing processed yet nothing is behind
	public long getLastProcessedDataTime(String probeName)
	{
		return lastProcessed.getOrDefault(probeName, System.currentTimeMillis());
	}
}
