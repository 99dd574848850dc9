/* Plain stand-in for the host's alarm REST handler (the central's own alarms): only logs the request. */
package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.api.APIServletRequestWrapper;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletResponse;

public class AlarmApiHandler
{
	public void processRequest(APIServletRequestWrapper request, HttpServletResponse response) throws Exception
	{
		Logger.getLogger(AlarmApiHandler.class.getName()).info("Local alarm request not served: " + request.getParameterMap().keySet());
	}
}
