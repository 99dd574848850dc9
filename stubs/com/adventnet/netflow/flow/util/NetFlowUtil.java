/* Plain stand-in for the host's NFA module API: only lets the project's code run. */
package com.adventnet.netflow.flow.util;

public class NetFlowUtil
{
	private static final NetFlowUtil INSTANCE = new NetFlowUtil();

	public static NetFlowUtil getInstance()
	{
		return INSTANCE;
	}

	public void populateCache()
	{
	}
}
