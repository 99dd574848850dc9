/* Plain stand-in for the hosting server's smart-update client: performs no update. */
package com.adventnet.tools.sum.client;

public class SUMClient
{
	public static final int COMMANDLINE_MODE = 1;

	public SUMClient(String server, int port, int mode, String rootDir, String confDir, String country, String language)
	{
	}

	public boolean doSmartUpdate()
	{
		return false;
	}
}
