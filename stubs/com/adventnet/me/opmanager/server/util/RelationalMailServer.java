/* Plain stand-in for the host's mail server cache: only lets the project's code run. */
package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

public class RelationalMailServer
{
	private static final RelationalMailServer INSTANCE = new RelationalMailServer();

	public static RelationalMailServer getInstance()
	{
		return INSTANCE;
	}

	public void postMailServerConfig(Properties config)
	{
	}
}
