/* Plain stand-in for the host's firewall module API: only lets the project's code run. */
package com.adventnet.fa.server.api.handler;

import java.util.Arrays;
import java.util.logging.Logger;

public class FWAAudit
{
	private static final FWAAudit INSTANCE = new FWAAudit();

	public static FWAAudit getInstance()
	{
		return INSTANCE;
	}

	private static void log(Object... call)
	{
		Logger.getLogger(FWAAudit.class.getName()).info(Arrays.deepToString(call));
	}

	public void putAudit(String operationKey, String resourceName, String messageKey, int status, String argument)
	{
		log("putAudit", operationKey, resourceName, messageKey, status, argument);
	}
}
