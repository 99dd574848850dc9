/* Plain stand-in for the hosting server's smart-update paths: only lets the project's code run. */
package com.adventnet.tools.sum.common.util;

public class SUMUtil
{
	public static void setSUMHome(String home)
	{
	}

	public static void setSmartConfDir(String confDir)
	{
	}
}
