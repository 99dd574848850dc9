/* Plain stand-in for the host's start-up step of its own module listeners: it starts nothing. */
package com.adventnet.me.opmanager.server.util;

public class GetModuleListener
{
	private static final GetModuleListener INSTANCE = new GetModuleListener();

	public static GetModuleListener getInstance()
	{
		return INSTANCE;
	}

	public void shutDown()
	{
	}
}
