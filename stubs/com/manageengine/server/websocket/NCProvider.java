/* Plain stand-in for the host's websocket notice client (no link: callers fall back to HTTP): only lets the project's code run. */
package com.manageengine.server.websocket;

import java.util.Map;
import java.util.logging.Logger;

public class NCProvider
{
	private static final NCProvider INSTANCE = new NCProvider();

	public static NCProvider getInstance()
	{
		return INSTANCE;
	}

	public boolean isWSConnectionFailed()
	{
		return true;
	}

	public void sendMessage(Map message)
	{
		Logger.getLogger(NCProvider.class.getName()).info("Notice not sent, no websocket link: " + message);
	}
}
