/* Stand-in for the hosting server's shutdown API: stops the server as ShutDownServer does (exit code 0). */
package com.adventnet.nms.admin;

public class ShutDownAPIImpl
{
	private static final ShutDownAPIImpl INSTANCE = new ShutDownAPIImpl();

	public static ShutDownAPIImpl getInstance()
	{
		return INSTANCE;
	}

	public void shutDownNMSServer(boolean clean)
	{
		ShutDownServer.exit(0, "shutdown");
	}
}
