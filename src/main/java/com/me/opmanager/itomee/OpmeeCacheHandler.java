package com.me.opmanager.itomee;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Probe ID to probe name cache of an MSP central. Callers make a new handler for each use, so the
 * cache itself is shared by all instances.
 */
public class OpmeeCacheHandler {
	
	/**
	 * Static, so every handler instance reads and writes the same map.
	 */
	private static final Map<Long, String> probeIDVsName = new ConcurrentHashMap<>();
	
	public void put(long probeID, String probeName){
		probeIDVsName.put(probeID, probeName);
	}
	
	public void clear(String probeName){
		// Removes every probe ID mapped to this name, not just one.
		probeIDVsName.values().removeIf(probeName::equals);
	}
}
