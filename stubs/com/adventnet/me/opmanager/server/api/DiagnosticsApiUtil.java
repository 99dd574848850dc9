/* Plain stand-in for the host's diagnostics API: it names no module (used for log text only). */
package com.adventnet.me.opmanager.server.api;

import java.util.HashMap;
import java.util.Map;

public class DiagnosticsApiUtil
{
	private static final DiagnosticsApiUtil INSTANCE = new DiagnosticsApiUtil();

	public static DiagnosticsApiUtil getInstance()
	{
		return INSTANCE;
	}

	public Map getModulesMap()
	{
		return new HashMap();
	}
}
