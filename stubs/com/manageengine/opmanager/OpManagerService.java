/* Plain stand-in for the host's service state: only lets the project's code run. */
package com.manageengine.opmanager;

public class OpManagerService
{
	// The stand-in host is up once it hands requests to the project
	public static boolean isServerStartedCompletely()
	{
		return true;
	}
}
