/* Plain stand-in for the host's firewall module API: only lets the project's code run. */
package com.adventnet.fa.server.api.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class FWAAudit
{
	private static final FWAAudit INSTANCE = new FWAAudit();

	public static FWAAudit getInstance()
	{
		return INSTANCE;
	}

	/* Calls handed to this module, kept so a run can show they arrived. */
	public static final List<Object[]> RECEIVED = Collections.synchronizedList(new ArrayList<>());

	private static void keep(Object... call)
	{
		RECEIVED.add(call);
		Logger.getLogger(FWAAudit.class.getName()).info(Arrays.deepToString(call));
	}

	public void putAudit(String operationKey, String resourceName, String messageKey, int status, String argument)
	{
		keep("putAudit", operationKey, resourceName, messageKey, status, argument);
	}
}
