/* Plain stand-in for the host's push notice service: no browser sessions; logs and keeps what is pushed. */
package com.manageengine.server.pns;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javax.websocket.Session;

public class PNSProvider
{
	private static final Logger LOGGER = Logger.getLogger(PNSProvider.class.getName());
	public static final List<String> PUSHED = new CopyOnWriteArrayList<>();

	public static Map<String, Session> getAllSessions()
	{
		return Collections.emptyMap();
	}

	public static void sendToAllConnectedSessions(String message)
	{
		push("all", message);
	}

	public static void sendToSession(Session session, String message)
	{
		push(session.getId(), message);
	}

	public static void sendToSessionByModule(String message, String module, String sessions)
	{
		push(module + " " + sessions, message);
	}

	private static void push(String to, String message)
	{
		LOGGER.info("Push to " + to + ": " + message);
		PUSHED.add(message);
	}
}
