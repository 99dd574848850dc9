/* Plain stand-in for the host's firewall module API: only lets the project's code run. */
package com.adventnet.la.util.nf;

import java.util.Properties;

public class FwaAlertUtil
{
	private static final FwaAlertUtil INSTANCE = new FwaAlertUtil();

	public static FwaAlertUtil getInstance()
	{
		return INSTANCE;
	}

	/* No firewall variables are known here: the message comes back as given. */
	public String replaceMessage(String message, Properties alert)
	{
		return message;
	}
}
