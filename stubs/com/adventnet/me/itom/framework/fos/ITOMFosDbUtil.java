/* Plain stand-in for the host's failover database utility (no failover configured): only lets the project's code run. */
package com.adventnet.me.itom.framework.fos;

public class ITOMFosDbUtil
{
	public static String getServingNodeIP()
	{
		return null;
	}
}
