/* Plain stand-in for the host's websocket notice client start-up: only lets the project's code run. */
package com.manageengine.server.websocket;

public class NCInitializer
{
	private static final NCInitializer INSTANCE = new NCInitializer();

	public static NCInitializer getInstance()
	{
		return INSTANCE;
	}
}
