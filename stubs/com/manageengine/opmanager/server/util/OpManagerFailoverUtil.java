/* Plain stand-in for the host's failover start-up (no failover configured): only lets the project's code run. */
package com.manageengine.opmanager.server.util;

public class OpManagerFailoverUtil
{
	public static void initializeServerRoleClasses()
	{
	}
}
