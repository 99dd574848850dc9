/* Plain stand-in for the host's APM plug-in API: only lets the project's code run. */
package com.adventnet.me.appmanager;

public class AppManagerAuthUtil
{
	public static boolean isAppManagerInstalled()
	{
		return false;
	}
}
