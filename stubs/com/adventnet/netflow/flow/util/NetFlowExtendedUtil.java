/* Plain stand-in for the host's NFA module API: only lets the project's code run. */
package com.adventnet.netflow.flow.util;

import java.util.Properties;

public class NetFlowExtendedUtil
{
	private static final NetFlowExtendedUtil INSTANCE = new NetFlowExtendedUtil();

	public static NetFlowExtendedUtil getInstance()
	{
		return INSTANCE;
	}

	/* No NFA variables are known here: the message comes back as given. */
	public String replaceMessageWithNFAVariables(String message, Properties alert)
	{
		return message;
	}
}
