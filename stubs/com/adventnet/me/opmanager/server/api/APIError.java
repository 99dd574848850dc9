/* Stand-in for the host's API error replies: writes the status and a JSON error message. */
package com.adventnet.me.opmanager.server.api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class APIError
{
	private static void send(HttpServletResponse res, int status, String message) throws IOException
	{
		res.setStatus(status);
		res.setContentType("application/json");
		res.getOutputStream().write(new JSONObject().put("error", new JSONObject().put("code", status).put("message", message)).toString().getBytes(StandardCharsets.UTF_8));
	}

	public static void genError(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		send(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error while processing the request");
	}

	public static void probeRequestFailed(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		send(res, HttpServletResponse.SC_BAD_GATEWAY, "The request to the probe failed");
	}

	public static void probeNotReachable(HttpServletRequest req, HttpServletResponse res, String message) throws IOException
	{
		send(res, HttpServletResponse.SC_SERVICE_UNAVAILABLE, message);
	}

	public static void unAuthorizedAccess(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		send(res, HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized access");
	}
}
