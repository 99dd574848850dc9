/* Plain stand-in for the host's APM plug-in API: only lets the project's code run. */
package com.adventnet.me.appmanager;

public class AppManagerRequestUtil
{
	/* The plug-in licence is never applied. */
	public static boolean applyLicenseForAppManager()
	{
		return false;
	}

	public static String getAPMProbeKey()
	{
		return null;
	}
}
