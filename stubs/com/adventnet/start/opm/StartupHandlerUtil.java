/* Stand-in for the hosting server's start-up state: this server is the primary; keeps the hold-on flag. */
package com.adventnet.start.opm;

public class StartupHandlerUtil
{
	private static final StartupHandlerUtil INSTANCE = new StartupHandlerUtil();
	private volatile boolean holdOn = false;

	public static StartupHandlerUtil getInstance()
	{
		return INSTANCE;
	}

	public boolean isPrimaryServer()
	{
		return true;
	}

	public void setHoldOn(boolean holdOn)
	{
		this.holdOn = holdOn;
	}

	// The maintenance page only goes to the log here, so there is no file to remove.
	public void removeMaintenanceHtmlFile()
	{
	}
}
