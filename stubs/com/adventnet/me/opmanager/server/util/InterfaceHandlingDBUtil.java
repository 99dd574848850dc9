/* Plain stand-in for the host's interface lookup used before a device delete: only lets the project's code run. */
package com.adventnet.me.opmanager.server.util;

import java.util.HashMap;
import java.util.Map;

public class InterfaceHandlingDBUtil
{
	private static final InterfaceHandlingDBUtil INSTANCE = new InterfaceHandlingDBUtil();

	public static InterfaceHandlingDBUtil getInstance()
	{
		return INSTANCE;
	}

	public Map getInterfaceMoNames(String parentKey)
	{
		return new HashMap();
	}
}
