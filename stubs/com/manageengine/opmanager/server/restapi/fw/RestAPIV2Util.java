/* Plain stand-in for the host's REST API utility (no MO id known): only lets the project's code run. */
package com.manageengine.opmanager.server.restapi.fw;

public class RestAPIV2Util
{
	public static long getMoID(String moID)
	{
		return -1;
	}
}
